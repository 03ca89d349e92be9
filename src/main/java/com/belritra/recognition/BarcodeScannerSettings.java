package com.belritra.recognition;

import java.util.HashMap;
import java.util.Map;

/**
 * The engine-level settings: the SymbologySettings of each symbology, made on first use.
 */
public class BarcodeScannerSettings {
    private final Map<Integer, SymbologySettings> mSymbologySettings = new HashMap<Integer, SymbologySettings>();

    /**
     * The same instance comes back for a symbology on every call, so changes made through it
     * persist.
     */
    public SymbologySettings getSymbologySettings(int symbology) {
        SymbologySettings settings = mSymbologySettings.get(symbology);
        if (settings == null) {
            settings = new SymbologySettings();
            mSymbologySettings.put(symbology, settings);
        }
        return settings;
    }
}
