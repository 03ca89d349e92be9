/*
 * Wraps one ScanSettings object behind an older symbology and working-range API. Old enum and
 * checksum values are translated to the newer ones through ScanSettingsHelper, and most other
 * getters and setters forward straight to the wrapped object. Instances come only from the static
 * factories: getPre43DefaultSettings keeps the preset's symbology choices, getDefaultSettings
 * first disables each symbology in Barcode.ALL_SYMBOLOGIES, and fromJSON starts from the latter
 * and applies what the JSON object lists. Every method reads or changes the same mSettings, and
 * getScanSettings returns that very reference, so changes made through either path are seen by
 * both.
 */
package com.zenberix.scanditsdk;

import android.graphics.PointF;
import android.graphics.RectF;

import com.zenberix.scanditsdk.interfaces.BelritraSDK.Symbology;
import com.zenberix.scanditsdk.interfaces.BelritraSDK.WorkingRange;
import com.belritra.barcodepicker.ScanSettings;
import com.belritra.barcodepicker.internal.ScanSettingsHelper;
import com.belritra.recognition.Barcode;
import com.belritra.recognition.BarcodeScannerSettings;
import com.belritra.recognition.Native;
import com.belritra.recognition.SymbologySettings;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class BelritraSDKScanSettings {
    /**
     * The single settings object all methods delegate to; final, so it is never swapped after
     * construction.
     */
    private final ScanSettings mSettings;

    /**
     * Private, so callers must use the factories; the starting state is whatever the preset
     * returned by the Native call configures.
     */
    private BelritraSDKScanSettings() {
        mSettings = ScanSettings.createWithPreset(Native.SC_HIDDEN_PRESET_ENABLE_PRE4_6_SETTINGS_get());
    }

    /**
     * Maps the enum to the integer stored in ScanSettings: STANDARD_RANGE becomes 1 and LONG_RANGE
     * becomes 2. Any other constant falls to default and leaves the current range unchanged.
     */
    public void setWorkingRange(WorkingRange range) {
        switch (range) {
            case STANDARD_RANGE:
                mSettings.setWorkingRange(1);
                break;
            case LONG_RANGE:
                mSettings.setWorkingRange(2);
                break;
            default:
                break;
        }
    }

    /**
     * Only a stored 2 reads back as LONG_RANGE; any other integer, including values set directly
     * on the ScanSettings, is reported as STANDARD_RANGE.
     */
    public WorkingRange getWorkingRange() {
        return mSettings.getWorkingRange() == 2 ? WorkingRange.LONG_RANGE : WorkingRange.STANDARD_RANGE;
    }

    /**
     * Only switches symbologies on; those not in the array keep their current state, and an empty
     * array changes nothing.
     */
    public void enableSymbologies(Symbology[] symbologies) {
        for (Symbology sym : symbologies) {
            mSettings.setSymbologyEnabled(ScanSettingsHelper.oldToNewSymbology(sym), true);
        }
    }

    public boolean isSymbologyEnabled(Symbology symbology) {
        return mSettings.isSymbologyEnabled(ScanSettingsHelper.oldToNewSymbology(symbology));
    }

    public void enableSymbology(Symbology symbology) {
        mSettings.setSymbologyEnabled(ScanSettingsHelper.oldToNewSymbology(symbology), true);
    }

    /**
     * Probes each old Symbology constant through isSymbologyEnabled into a new set, so the result
     * is a snapshot, and editing it does not change the settings.
     */
    public Set<Symbology> getEnabledSymbologies() {
        HashSet<Symbology> enabled = new HashSet<Symbology>();
        for (Symbology sym : Symbology.values()) {
            if (isSymbologyEnabled(sym)) {
                enabled.add(sym);
            }
        }
        return enabled;
    }

    public static BelritraSDKScanSettings getPre43DefaultSettings() {
        return new BelritraSDKScanSettings();
    }

    /**
     * Clearing each entry of Barcode.ALL_SYMBOLOGIES removes whatever the preset had enabled, so
     * callers start from no symbologies and opt in one by one.
     */
    public static BelritraSDKScanSettings getDefaultSettings() {
        BelritraSDKScanSettings settings = new BelritraSDKScanSettings();
        for (int sym : Barcode.ALL_SYMBOLOGIES) {
            settings.mSettings.setSymbologyEnabled(sym, false);
        }
        return settings;
    }

    /**
     * Sets the same flag on both Data Matrix and QR; other symbologies are left as they were.
     */
    public void enableColorInverted2dRecognition(boolean enabled) {
        SymbologySettings dmSettings = mSettings.getSymbologySettings(Barcode.SYMBOLOGY_DATA_MATRIX);
        dmSettings.setColorInvertedEnabled(enabled);
        SymbologySettings qrSettings = mSettings.getSymbologySettings(Barcode.SYMBOLOGY_QR);
        qrSettings.setColorInvertedEnabled(enabled);
    }

    /**
     * True only when both Data Matrix and QR have it on; a mixed state, e.g. one changed through
     * getSymbologySettings directly, reports false.
     */
    public boolean isColorInverted2dRecognitionEnabled() {
        SymbologySettings dmSettings = mSettings.getSymbologySettings(Barcode.SYMBOLOGY_DATA_MATRIX);
        SymbologySettings qrSettings = mSettings.getSymbologySettings(Barcode.SYMBOLOGY_QR);
        return dmSettings.isColorInvertedEnabled() && qrSettings.isColorInvertedEnabled();
    }

    /**
     * The checksum argument is an old-style value converted by oldToNewChecksum;
     * getChecksumForSymbology converts back with newToOldChecksum.
     */
    public void setChecksumForSymbology(Symbology symbology, int checksum) {
        SymbologySettings symSettings = mSettings.getSymbologySettings(ScanSettingsHelper.oldToNewSymbology(symbology));
        symSettings.setChecksums(ScanSettingsHelper.oldToNewChecksum(checksum));
    }

    public int getChecksumForSymbology(Symbology  symbology) {
        SymbologySettings symSettings = mSettings.getSymbologySettings(ScanSettingsHelper.oldToNewSymbology(symbology));
        return ScanSettingsHelper.newToOldChecksum(symSettings.getChecksums());
    }

    /**
     * Shortcut for the MSI Plessey case of getChecksumForSymbology.
     */
    public int getMsiPlesseyChecksumType() {
        return getChecksumForSymbology(Symbology.MSI_PLESSEY);
    }

    public void setMsiPlesseyChecksumType(int checksumType) {
        setChecksumForSymbology(Symbology.MSI_PLESSEY, checksumType);
    }

    /**
     * Returns the live wrapped instance, so changes made on it show up in every getter here.
     */
    public ScanSettings getScanSettings() {
        return mSettings;
    }

    public void enableMicroDataMatrix(boolean enabled) {
        mSettings.setMicroDataMatrixEnabled(enabled);
    }

    public boolean isMicroDataMatrixEnabled() {
        return mSettings.isMicroDataMatrixEnabled();
    }

    public void setCodeCachingDuration(int duration) {
        mSettings.setCodeCachingDuration(duration);
    }

    public int getCodeCachingDuration() {
        return mSettings.getCodeCachingDuration();
    }

    public void setCodeDuplicateFilter(int duration) {
        mSettings.setCodeDuplicateFilter(duration);
    }

    public int getCodeDuplicateFilter() {
        return mSettings.getCodeDuplicateFilter();
    }

    public boolean is2dRecognitionForced() {
        return mSettings.isForce2dRecognitionEnabled();
    }

    public void force2dRecognition(boolean enable) {
        mSettings.setForce2dRecognitionEnabled(enable);
    }

    public void enableHighDensityMode(boolean enable) {
        mSettings.setHighDensityModeEnabled(enable);
    }

    public boolean isHighDensityModeEnabled() {
        return mSettings.isHighDensityModeEnabled();
    }

    public void enableRestrictedAreaScanning(boolean enable) {
        mSettings.setRestrictedAreaScanningEnabled(enable);
    }

    public boolean isRestrictedAreaScanningEnabled() {
        return mSettings.isRestrictedAreaScanningEnabled();
    }

    public void setScanningHotSpotHeight(float height) {
        mSettings.setScanningHotSpotHeight(height);
    }

    public float getScanningHotSpotHeight() {
        return mSettings.getScanningHotSpotHeight();
    }

    public void setActiveScanningArea(int orientation, RectF rect) {
        mSettings.setActiveScanningArea(orientation, rect);
    }

    public RectF getActiveScanningArea(int orientation) {
        return mSettings.getActiveScanningArea(orientation);
    }

    public void setMaxNumCodesPerFrame(int num) {
        mSettings.setMaxNumberOfCodesPerFrame(num);
    }

    public int getMaxNumCodesPerFrame() {
        return mSettings.getMaxNumberOfCodesPerFrame();
    }

    public void setDeviceName(String deviceName) {
        mSettings.setDeviceName(deviceName);
    }

    public String getDeviceName() {
        return mSettings.getDeviceName();
    }

    /**
     * Serializes the whole wrapped ScanSettings, so its keys are not necessarily the ones fromJSON
     * reads.
     */
    public JSONObject toJSON() throws JSONException {
        return mSettings.toJSON();
    }

    /**
     * Reads a property as an int, while setProperty accepts any Object value.
     */
    public int getProperty(String key) {
        return mSettings.getProperty(key);
    }

    public void setProperty(String key, Object value) {
        mSettings.setProperty(key, value);
    }

    public int getCameraFacingPreference() {
        return mSettings.getCameraFacingPreference();
    }

    public void setCameraFacingPreference(int preference) {
        mSettings.setCameraFacingPreference(preference);
    }

    public void setScanningHotSpot(float x, float y) {
        mSettings.setScanningHotSpot(x, y);

    }

    public PointF getScanningHotSpot() {
        return mSettings.getScanningHotSpot();
    }

    public void setRelativeZoom(float zoomPercentage) {
        mSettings.setRelativeZoom(zoomPercentage);
    }

    public float getRelativeZoom() {
        return mSettings.getRelativeZoom();
    }

    public BarcodeScannerSettings getBarcodeScannerSettings() {
        return mSettings.getBarcodeScannerSettings();
    }

    /**
     * Starts from getDefaultSettings, so any symbology not listed stays disabled and any absent
     * key keeps its default. Example:
     * {"enabledSymbologies":["MSI_PLESSEY"],"workingRange":"LONG_RANGE"} yields only MSI Plessey
     * enabled and a stored working range of 2.
     */
    public static BelritraSDKScanSettings fromJSON(JSONObject obj) throws JSONException {
        BelritraSDKScanSettings settings = getDefaultSettings();
        JSONArray enabledSym = obj.optJSONArray("enabledSymbologies");

        // A missing or non-array value is skipped. An entry that is not an exact Symbology
        // constant name makes valueOf throw IllegalArgumentException, which is not a
        // JSONException.
        if (enabledSym != null) {
            for (int i = 0; i < enabledSym.length(); i++) {
                settings.enableSymbology(Symbology.valueOf(enabledSym.getString(i)));
            }
        }

        // The string must match a WorkingRange constant name exactly, or valueOf throws.
        if (obj.has("workingRange")) {
            settings.setWorkingRange(WorkingRange.valueOf(obj.getString("workingRange")));
        }
        if (obj.has("microDataMatrixEnabled")) {
            settings.enableMicroDataMatrix(obj.getBoolean("microDataMatrixEnabled"));
        }
        if (obj.has("inverted2DCodesEnabled")) {
            settings.enableColorInverted2dRecognition(obj.getBoolean("inverted2DCodesEnabled"));
        }
        if (obj.has("2dRecognitionForced")) {
            settings.force2dRecognition(obj.getBoolean("2dRecognitionForced"));
        }
        if (obj.has("restrictedAreaScanning")) {
            settings.enableRestrictedAreaScanning(obj.getBoolean("restrictedAreaScanning"));
        }
        // Each property value is read with getBoolean, so a value that is not a boolean or a
        // "true"/"false" string throws JSONException, ending the parse partway.
        if (obj.has("properties")) {
            JSONObject properties = obj.getJSONObject("properties");
            Iterator<String> keys = properties.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                settings.setProperty(key, properties.getBoolean(key));
            }
        }
        return settings;
    }

    /**
     * Returns whatever map the wrapped ScanSettings exposes for its properties.
     */
    public Map<String, Object> getProperties() {
        return mSettings.getProperties();
    }
}
