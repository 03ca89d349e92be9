/*
 * Stand-in for the Java binding of the native recognition library, which no registry serves.
 * Only the preset constant that BelritraSDKScanSettings reads; ScanSettings.createWithPreset
 * applies that preset.
 */
package com.belritra.recognition;

public class Native {
    public static int SC_HIDDEN_PRESET_ENABLE_PRE4_6_SETTINGS_get() {
        return 1;
    }
}
