/*
 * An immutable record of one barcode result: its symbology code, GS1 flag, decoded text, raw
 * bytes, corner location and whether it was decoded. The constructor stores each argument as
 * given, with no null checks and no copies. So getRawData and getLocation hand back the very
 * objects passed in, and a caller who changes the byte array changes this barcode's data. The
 * integer constants name the symbologies, and ALL_SYMBOLOGIES lists the known ones for code that
 * walks through them all, such as ScanSettings.toJSON.
 */
package com.belritra.recognition;

/**
 * A barcode that the recognition engine located in a frame, and decoded when it was recognized.
 */
public class Barcode {
    /**
     * The constants run from 0 to 25 with no gaps. Zero is the only one left out of
     * ALL_SYMBOLOGIES, which lists 1 to 25 in ascending order, so index i holds i + 1. A symbology
     * added later must be listed there too before ScanSettings.toJSON will write it. Code names
     * zero UNKNOWN.
     */
    public static final int SYMBOLOGY_UNKNOWN = 0;
    public static final int SYMBOLOGY_EAN13 = 1;
    public static final int SYMBOLOGY_EAN8 = 2;
    public static final int SYMBOLOGY_UPCA = 3;
    public static final int SYMBOLOGY_UPCE = 4;
    public static final int SYMBOLOGY_CODE11 = 5;
    public static final int SYMBOLOGY_CODE128 = 6;
    public static final int SYMBOLOGY_CODE25 = 7;
    public static final int SYMBOLOGY_CODE39 = 8;
    public static final int SYMBOLOGY_CODE93 = 9;
    public static final int SYMBOLOGY_INTERLEAVED_2_OF_5 = 10;
    public static final int SYMBOLOGY_QR = 11;
    public static final int SYMBOLOGY_DATA_MATRIX = 12;
    public static final int SYMBOLOGY_MSI_PLESSEY = 13;
    public static final int SYMBOLOGY_PDF417 = 14;
    public static final int SYMBOLOGY_MICRO_PDF417 = 15;
    public static final int SYMBOLOGY_GS1_DATABAR = 16;
    public static final int SYMBOLOGY_GS1_DATABAR_EXPANDED = 17;
    public static final int SYMBOLOGY_GS1_DATABAR_LIMITED = 18;
    public static final int SYMBOLOGY_CODABAR = 19;
    public static final int SYMBOLOGY_AZTEC = 20;
    public static final int SYMBOLOGY_MAXICODE = 21;
    public static final int SYMBOLOGY_TWO_DIGIT_ADD_ON = 22;
    public static final int SYMBOLOGY_FIVE_DIGIT_ADD_ON = 23;
    public static final int SYMBOLOGY_KIX = 24;
    public static final int SYMBOLOGY_RM4SCC = 25;

    /**
     * Every known symbology, SYMBOLOGY_UNKNOWN left out.
     */
    public static final int[] ALL_SYMBOLOGIES = {
        SYMBOLOGY_EAN13, SYMBOLOGY_EAN8, SYMBOLOGY_UPCA, SYMBOLOGY_UPCE, SYMBOLOGY_CODE11,
        SYMBOLOGY_CODE128, SYMBOLOGY_CODE25, SYMBOLOGY_CODE39, SYMBOLOGY_CODE93,
        SYMBOLOGY_INTERLEAVED_2_OF_5, SYMBOLOGY_QR, SYMBOLOGY_DATA_MATRIX, SYMBOLOGY_MSI_PLESSEY,
        SYMBOLOGY_PDF417, SYMBOLOGY_MICRO_PDF417, SYMBOLOGY_GS1_DATABAR,
        SYMBOLOGY_GS1_DATABAR_EXPANDED, SYMBOLOGY_GS1_DATABAR_LIMITED, SYMBOLOGY_CODABAR,
        SYMBOLOGY_AZTEC, SYMBOLOGY_MAXICODE, SYMBOLOGY_TWO_DIGIT_ADD_ON,
        SYMBOLOGY_FIVE_DIGIT_ADD_ON, SYMBOLOGY_KIX, SYMBOLOGY_RM4SCC
    };

    private final int mSymbology;
    private final boolean mGs1DataCarrier;
    /**
     * Not checked for null; CodeTest builds barcodes with null data, null raw bytes and a null
     * location.
     */
    private final String mData;
    private final byte[] mRawData;
    private final Quadrilateral mLocation;
    private final boolean mRecognized;

    public Barcode(int symbology, boolean isGs1DataCarrier, String data, byte[] rawData,
                   Quadrilateral location, boolean isRecognized) {
        mSymbology = symbology;
        mGs1DataCarrier = isGs1DataCarrier;
        mData = data;
        mRawData = rawData;
        mLocation = location;
        mRecognized = isRecognized;
    }

    public int getSymbology() {
        return mSymbology;
    }

    public boolean isGs1DataCarrier() {
        return mGs1DataCarrier;
    }

    public String getData() {
        return mData;
    }

    public byte[] getRawData() {
        return mRawData;
    }

    public Quadrilateral getLocation() {
        return mLocation;
    }

    /**
     * False for a code that was only located, not decoded.
     */
    public boolean isRecognized() {
        return mRecognized;
    }
}
