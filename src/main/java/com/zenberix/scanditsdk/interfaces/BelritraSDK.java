/*
 * Enumerations for the older API: the symbology names and the two working ranges.
 */
package com.zenberix.scanditsdk.interfaces;

/**
 * Enumerations of the older scanning API.
 */
@Deprecated
public interface BelritraSDK {
    /**
     * Listed in the same order as Barcode's constants, so each ordinal is one less than the
     * matching Barcode value. For example, QR has ordinal 10 and SYMBOLOGY_QR is 11.
     */
    public static enum Symbology {
        EAN13,
        EAN8,
        UPC12,
        UPCE,
        CODE11,
        CODE128,
        CODE25,
        CODE39,
        CODE93,
        ITF,
        QR,
        DATAMATRIX,
        MSI_PLESSEY,
        PDF417,
        MICRO_PDF417,
        GS1_DATABAR,
        GS1_DATABAR_EXPANDED,
        GS1_DATABAR_LIMITED,
        CODABAR,
        AZTEC,
        MAXICODE,
        TWO_DIGIT_ADD_ON,
        FIVE_DIGIT_ADD_ON,
        KIX,
        RM4SCC
    }

    public static enum WorkingRange {
        STANDARD_RANGE,
        LONG_RANGE
    }
}
