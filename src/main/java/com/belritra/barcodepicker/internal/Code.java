/*
 * Exposes a recognition Barcode through the BelritraSDKCode interface by handing each getter
 * straight to the wrapped instance. It also turns integer symbology constants into the string
 * names this interface reports. getSymbologyString feeds the barcode's symbology and its GS1 flag
 * into symbologyToString to build that name.
 */
package com.belritra.barcodepicker.internal;

import com.zenberix.scanditsdk.interfaces.BelritraSDKCode;
import com.belritra.recognition.Barcode;
import com.belritra.recognition.Quadrilateral;

/**
 * Adapts a recognition Barcode to the BelritraSDKCode interface. Every getter reads the wrapped
 * Barcode, so constructing with null fails only later, on first access.
 */
public class Code implements BelritraSDKCode {

    public static enum Hint {
        RECOGNIZED_WITH_LOCATION,
        RECOGNIZED_WITHOUT_LOCATION,
        NEARLY_RECOGNIZED_WITH_LOCATION,
        LOCATED_WITH_LOW_CONFIDENCE,
        LOCATED_WITH_HIGH_CONFIDENCE,
        NO_BARCODE,
        UNKNOWN
    }

    /**
     * Tests the constants in order and returns the first match, falling back to "UNKNOWN" for any
     * other value. The GS1 flag changes the name only for CODE128, QR and DATA_MATRIX: CODE128
     * with true gives "GS1-128", while EAN13 with true still gives "EAN13". SYMBOLOGY_UPCA is
     * reported as "UPC12", not under its constant's own name.
     */
    static public String symbologyToString(int sym, boolean isGs1DataCarrier) {
        return sym == Barcode.SYMBOLOGY_EAN13 ? "EAN13" :
               sym == Barcode.SYMBOLOGY_EAN8 ? "EAN8" :
               sym == Barcode.SYMBOLOGY_UPCA ? "UPC12" :
               sym == Barcode.SYMBOLOGY_UPCE ? "UPCE" :
               sym == Barcode.SYMBOLOGY_CODE11 ? "CODE11" :
               sym == Barcode.SYMBOLOGY_CODE128 ? (isGs1DataCarrier ? "GS1-128" : "CODE128") :
               sym == Barcode.SYMBOLOGY_CODE25 ? "CODE25" :
               sym == Barcode.SYMBOLOGY_CODE39 ? "CODE39" :
               sym == Barcode.SYMBOLOGY_CODE93 ? "CODE93" :
               sym == Barcode.SYMBOLOGY_INTERLEAVED_2_OF_5 ? "ITF" :
               sym == Barcode.SYMBOLOGY_QR ? (isGs1DataCarrier ? "GS1-QR" : "QR") :
               sym == Barcode.SYMBOLOGY_DATA_MATRIX ? (isGs1DataCarrier ? "GS1-DATAMATRIX" : "DATAMATRIX") :
               sym == Barcode.SYMBOLOGY_MSI_PLESSEY ? "MSI" :
               sym == Barcode.SYMBOLOGY_PDF417 ? "PDF417" :
               sym == Barcode.SYMBOLOGY_MICRO_PDF417 ? "MICROPDF417" :
               sym == Barcode.SYMBOLOGY_GS1_DATABAR ? "GS1-DATABAR" :
               sym == Barcode.SYMBOLOGY_GS1_DATABAR_EXPANDED ? "GS1-DATABAR-EXPANDED" :
               sym == Barcode.SYMBOLOGY_GS1_DATABAR_LIMITED ? "GS1-DATABAR-LIMITED" :
               sym == Barcode.SYMBOLOGY_CODABAR ? "CODABAR" :
               sym == Barcode.SYMBOLOGY_AZTEC ? "AZTEC" :
               sym == Barcode.SYMBOLOGY_MAXICODE ? "MAXICODE" :
               sym == Barcode.SYMBOLOGY_TWO_DIGIT_ADD_ON ? "TWO-DIGIT-ADD-ON" :
               sym == Barcode.SYMBOLOGY_FIVE_DIGIT_ADD_ON ? "FIVE-DIGIT-ADD-ON" :
               sym == Barcode.SYMBOLOGY_KIX ? "KIX" :
               sym == Barcode.SYMBOLOGY_RM4SCC ? "RM4SCC" : "UNKNOWN";
    }

    /**
     * Set by the constructor. Every getter calls through it on each access, so results reflect the
     * wrapped Barcode at call time.
     */
    Barcode mCode = null;

    public Code(Barcode code) {
        mCode = code;
    }

    /**
     * Both inputs come from the same Barcode, so a GS1 QR code yields "GS1-QR" and a plain one
     * "QR".
     */
    public String getSymbologyString() {
        return symbologyToString(mCode.getSymbology(), mCode.isGs1DataCarrier());
    }

    public String getData() {
        return mCode.getData();
    }

    public byte[] getRawByteData() {
        return mCode.getRawData();
    }

    public Quadrilateral getLocation() {
        return mCode.getLocation();
    }

    /**
     * Decoded here means the wrapped Barcode reports itself as recognized.
     */
    public boolean isDecoded() {
        return mCode.isRecognized();
    }
}
