/*
 * Holds a barcode picker's configuration as plain mutable fields, plus a BarcodeScannerSettings
 * that owns the state of each symbology. createWithPreset builds a default instance and may enable
 * a fixed list of symbologies. Every symbology method goes through getSymbologySettings, which
 * creates an entry on first request, so even reading a symbology leaves an entry behind. toJSON
 * walks every known symbology and every stored field into one JSONObject. No setter checks its
 * argument, and several getters return the stored object itself, so a caller who changes that
 * object changes these settings.
 */
package com.belritra.barcodepicker;

import android.graphics.PointF;
import android.graphics.RectF;

import com.belritra.barcodepicker.internal.Code;
import com.belritra.recognition.Barcode;
import com.belritra.recognition.BarcodeScannerSettings;
import com.belritra.recognition.Native;
import com.belritra.recognition.SymbologySettings;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The settings of a barcode picker, kept as plain state. Symbology settings live in the
 * BarcodeScannerSettings it hands out.
 */
public class ScanSettings {
    /**
     * Enabled by the preset that Native.SC_HIDDEN_PRESET_ENABLE_PRE4_6_SETTINGS_get() names.
     */
    private static final int[] PRE4_6_SYMBOLOGIES = {
        Barcode.SYMBOLOGY_EAN13, Barcode.SYMBOLOGY_EAN8, Barcode.SYMBOLOGY_UPCA,
        Barcode.SYMBOLOGY_UPCE, Barcode.SYMBOLOGY_CODE39, Barcode.SYMBOLOGY_CODE128,
        Barcode.SYMBOLOGY_INTERLEAVED_2_OF_5, Barcode.SYMBOLOGY_QR
    };

    /**
     * Final, and handed out by getBarcodeScannerSettings, so symbology changes made through the
     * returned object are what toJSON later reports.
     */
    private final BarcodeScannerSettings mScannerSettings = new BarcodeScannerSettings();
    /**
     * Keyed by orientation. Only orientations passed to setActiveScanningArea get an entry, and
     * only those appear in toJSON.
     */
    private final Map<Integer, RectF> mActiveScanningAreas = new HashMap<Integer, RectF>();
    private final Map<String, Object> mProperties = new HashMap<String, Object>();
    private int mWorkingRange = 1;
    private boolean mMicroDataMatrixEnabled = false;
    /**
     * Starts at -1 and is stored and serialized exactly as given.
     */
    private int mCodeCachingDuration = -1;
    private int mCodeDuplicateFilter = 0;
    private boolean mForce2dRecognitionEnabled = false;
    private boolean mHighDensityModeEnabled = false;
    private boolean mRestrictedAreaScanningEnabled = false;
    private PointF mScanningHotSpot = new PointF(0.5f, 0.5f);
    private float mScanningHotSpotHeight = 0.25f;
    private int mMaxNumberOfCodesPerFrame = 1;
    private String mDeviceName = null;
    private int mCameraFacingPreference = 0;
    private float mRelativeZoom = 0f;

    /**
     * A preset other than the one Native names enables no symbology.
     */
    public static ScanSettings createWithPreset(int preset) {
        // Native's preset id is read on each call. The enabling goes through setSymbologyEnabled,
        // which creates each listed symbology's entry on first use.
        ScanSettings settings = new ScanSettings();
        if (preset == Native.SC_HIDDEN_PRESET_ENABLE_PRE4_6_SETTINGS_get()) {
            // Enables the eight listed symbologies; every other symbology keeps the disabled
            // default of SymbologySettings.
            for (int sym : PRE4_6_SYMBOLOGIES) {
                settings.setSymbologyEnabled(sym, true);
            }
        }
        return settings;
    }

    public BarcodeScannerSettings getBarcodeScannerSettings() {
        return mScannerSettings;
    }

    public SymbologySettings getSymbologySettings(int symbology) {
        // Delegates to BarcodeScannerSettings, which creates and stores a disabled entry for a
        // symbology it has not seen. So this never returns null, and even a plain lookup adds an
        // entry.
        return mScannerSettings.getSymbologySettings(symbology);
    }

    public void setSymbologyEnabled(int symbology, boolean enabled) {
        getSymbologySettings(symbology).setEnabled(enabled);
    }

    public boolean isSymbologyEnabled(int symbology) {
        // A symbology that was never set reads false, from the default of its new entry.
        return getSymbologySettings(symbology).isEnabled();
    }

    public void setWorkingRange(int range) {
        mWorkingRange = range;
    }

    public int getWorkingRange() {
        return mWorkingRange;
    }

    public void setMicroDataMatrixEnabled(boolean enabled) {
        mMicroDataMatrixEnabled = enabled;
    }

    public boolean isMicroDataMatrixEnabled() {
        return mMicroDataMatrixEnabled;
    }

    public void setCodeCachingDuration(int duration) {
        mCodeCachingDuration = duration;
    }

    public int getCodeCachingDuration() {
        return mCodeCachingDuration;
    }

    public void setCodeDuplicateFilter(int duration) {
        mCodeDuplicateFilter = duration;
    }

    public int getCodeDuplicateFilter() {
        return mCodeDuplicateFilter;
    }

    public void setForce2dRecognitionEnabled(boolean enabled) {
        mForce2dRecognitionEnabled = enabled;
    }

    public boolean isForce2dRecognitionEnabled() {
        return mForce2dRecognitionEnabled;
    }

    public void setHighDensityModeEnabled(boolean enabled) {
        mHighDensityModeEnabled = enabled;
    }

    public boolean isHighDensityModeEnabled() {
        return mHighDensityModeEnabled;
    }

    public void setRestrictedAreaScanningEnabled(boolean enabled) {
        mRestrictedAreaScanningEnabled = enabled;
    }

    public boolean isRestrictedAreaScanningEnabled() {
        return mRestrictedAreaScanningEnabled;
    }

    public void setScanningHotSpot(float x, float y) {
        // Replaces the point rather than changing it, so a PointF returned earlier by
        // getScanningHotSpot keeps its old coordinates.
        mScanningHotSpot = new PointF(x, y);
    }

    public PointF getScanningHotSpot() {
        // Returns the stored PointF itself, so setting its x or y changes these settings and what
        // toJSON writes.
        return mScanningHotSpot;
    }

    public void setScanningHotSpotHeight(float height) {
        mScanningHotSpotHeight = height;
    }

    public float getScanningHotSpotHeight() {
        return mScanningHotSpotHeight;
    }

    /**
     * One area per orientation; an orientation without one gets the whole frame.
     */
    public void setActiveScanningArea(int orientation, RectF rect) {
        // A later call for the same orientation replaces the earlier rectangle. The rectangle is
        // kept by reference, not copied.
        mActiveScanningAreas.put(orientation, rect);
    }

    public RectF getActiveScanningArea(int orientation) {
        RectF rect = mActiveScanningAreas.get(orientation);
        // The fallback is a new RectF from 0,0 to 1,1 on each call and is never stored, so it does
        // not show up in toJSON's activeScanningAreas.
        return rect != null ? rect : new RectF(0f, 0f, 1f, 1f);
    }

    public void setMaxNumberOfCodesPerFrame(int num) {
        mMaxNumberOfCodesPerFrame = num;
    }

    public int getMaxNumberOfCodesPerFrame() {
        return mMaxNumberOfCodesPerFrame;
    }

    public void setDeviceName(String deviceName) {
        mDeviceName = deviceName;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public void setCameraFacingPreference(int preference) {
        mCameraFacingPreference = preference;
    }

    public int getCameraFacingPreference() {
        return mCameraFacingPreference;
    }

    public void setRelativeZoom(float zoomPercentage) {
        mRelativeZoom = zoomPercentage;
    }

    public float getRelativeZoom() {
        return mRelativeZoom;
    }

    public void setProperty(String key, Object value) {
        // A second put with the same key overwrites the first. A value of any type is kept, though
        // getProperty reads only Boolean and Number values.
        mProperties.put(key, value);
    }

    /**
     * A boolean reads as 1 or 0, a number as its int value; a property never set, or of another
     * type, reads as -1.
     */
    public int getProperty(String key) {
        Object value = mProperties.get(key);
        if (value instanceof Boolean) {
            // Boolean is tested first because it is not a Number; for example, true gives 1.
            return (Boolean) value ? 1 : 0;
        }
        // intValue truncates floating values toward zero, so 2.9 reads as 2 and -2.9 as -2. A
        // stored null fails both instanceof tests, just like a missing key, and reads -1.
        return value instanceof Number ? ((Number) value).intValue() : -1;
    }

    public Map<String, Object> getProperties() {
        // Returns the live map, not a copy, so a put through it acts like setProperty.
        return mProperties;
    }

    /**
     * Every setting; each symbology under its name, with its own settings.
     */
    public JSONObject toJSON() throws JSONException {
        // Each pass calls getSymbologySettings, so after toJSON every symbology in ALL_SYMBOLOGIES
        // has a stored entry.
        JSONObject symbologies = new JSONObject();
        for (int sym : Barcode.ALL_SYMBOLOGIES) {
            SymbologySettings symSettings = getSymbologySettings(sym);
            // checksums is written as the raw int bit set; for example, CHECKSUM_MOD_10 together
            // with CHECKSUM_MOD_11 is written as 3.
            symbologies.put(Code.symbologyToString(sym, false), new JSONObject()
                    .put("enabled", symSettings.isEnabled())
                    .put("colorInvertedEnabled", symSettings.isColorInvertedEnabled())
                    .put("checksums", symSettings.getChecksums()));
        }
        JSONObject areas = new JSONObject();
        for (Map.Entry<Integer, RectF> area : mActiveScanningAreas.entrySet()) {
            RectF rect = area.getValue();
            // Orientation keys become strings because JSON object keys are strings; for example,
            // orientation 1 becomes the key "1".
            areas.put(String.valueOf(area.getKey()), new JSONObject().put("left", rect.left)
                    .put("top", rect.top).put("right", rect.right).put("bottom", rect.bottom));
        }
        // A null deviceName maps to JSONObject.NULL, because org.json drops a key whose put value
        // is null; this keeps the key present with a JSON null. A NaN or infinite float (hot spot,
        // height, zoom or an area coordinate) makes put throw JSONException.
        return new JSONObject()
                .put("symbologies", symbologies)
                .put("workingRange", mWorkingRange)
                .put("microDataMatrixEnabled", mMicroDataMatrixEnabled)
                .put("codeCachingDuration", mCodeCachingDuration)
                .put("codeDuplicateFilter", mCodeDuplicateFilter)
                .put("force2dRecognitionEnabled", mForce2dRecognitionEnabled)
                .put("highDensityModeEnabled", mHighDensityModeEnabled)
                .put("restrictedAreaScanningEnabled", mRestrictedAreaScanningEnabled)
                .put("scanningHotSpot", new JSONObject().put("x", mScanningHotSpot.x).put("y", mScanningHotSpot.y))
                .put("scanningHotSpotHeight", mScanningHotSpotHeight)
                .put("activeScanningAreas", areas)
                .put("maxNumberOfCodesPerFrame", mMaxNumberOfCodesPerFrame)
                .put("deviceName", mDeviceName == null ? JSONObject.NULL : mDeviceName)
                .put("cameraFacingPreference", mCameraFacingPreference)
                .put("relativeZoom", mRelativeZoom)
                .put("properties", new JSONObject(mProperties));
    }
}
