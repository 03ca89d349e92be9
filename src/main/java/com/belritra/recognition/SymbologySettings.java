/*
 * The on/off, colour-inverted and checksum state of one symbology, all starting off. A freshly
 * created entry is therefore disabled and has no checksum.
 */
package com.belritra.recognition;

/**
 * The settings of one symbology. The checksums are a bit set of CHECKSUM_ values.
 */
public class SymbologySettings {
    public static final int CHECKSUM_NONE = 0;
    /**
     * Each CHECKSUM_ value is its own bit, so several combine with |; for example, MOD_10 | MOD_43
     * is 0x41.
     */
    public static final int CHECKSUM_MOD_10 = 0x01;
    public static final int CHECKSUM_MOD_11 = 0x02;
    public static final int CHECKSUM_MOD_1010 = 0x04;
    public static final int CHECKSUM_MOD_1110 = 0x08;
    public static final int CHECKSUM_MOD_103 = 0x10;
    public static final int CHECKSUM_MOD_47 = 0x20;
    public static final int CHECKSUM_MOD_43 = 0x40;

    private boolean mEnabled = false;
    private boolean mColorInvertedEnabled = false;
    private int mChecksums = CHECKSUM_NONE;

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isColorInvertedEnabled() {
        return mColorInvertedEnabled;
    }

    public void setColorInvertedEnabled(boolean enabled) {
        mColorInvertedEnabled = enabled;
    }

    public int getChecksums() {
        return mChecksums;
    }

    public void setChecksums(int checksums) {
        // Stores any int as given, including bits that match no CHECKSUM_ constant.
        mChecksums = checksums;
    }
}
