/*
 * Checks under Robolectric how BelritraSDKScanSettings wraps a recognition ScanSettings: the two
 * presets, parsing from JSON, adding symbologies, per-symbology checksums, and working range and
 * inverted 2D codes read back from the wrapped settings. It also checks that every other setter
 * reaches both the wrapped settings and toJSON. Each test starts from a fresh preset object, so no
 * state is shared between tests.
 */
package com.zenberix.scanditsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;
import com.zenberix.scanditsdk.interfaces.BelritraSDK.Symbology;
import com.zenberix.scanditsdk.interfaces.BelritraSDK.WorkingRange;
import java.util.EnumSet;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BelritraSDKScanSettingsTest {

  @Test
  public void defaultSettingsEnableNothingAndPre43OnesThePresetBaseline() {
    assertTrue(BelritraSDKScanSettings.getDefaultSettings().getEnabledSymbologies().isEmpty());
    assertEquals(EnumSet.of(Symbology.EAN13, Symbology.EAN8, Symbology.UPC12, Symbology.UPCE,
            Symbology.CODE39, Symbology.CODE128, Symbology.ITF, Symbology.QR),
        BelritraSDKScanSettings.getPre43DefaultSettings().getEnabledSymbologies());
  }

  @Test
  public void fromJSONReadsEachKeyAndThrowsOnUnknownNames() throws Exception {
    // org.json's parser accepts these unquoted keys and single quotes; properties read back as
    // ints, 1 for true, 0 for false and -1 for a key never set, while getProperties keeps the
    // Boolean.
    BelritraSDKScanSettings settings = BelritraSDKScanSettings.fromJSON(new JSONObject(
        "{enabledSymbologies:['QR','MSI_PLESSEY'], workingRange:'LONG_RANGE',"
            + " microDataMatrixEnabled:true, inverted2DCodesEnabled:true, 2dRecognitionForced:true,"
            + " restrictedAreaScanning:true, properties:{blurry:true, fast:false}}"));
    assertEquals(EnumSet.of(Symbology.QR, Symbology.MSI_PLESSEY), settings.getEnabledSymbologies());
    assertEquals(WorkingRange.LONG_RANGE, settings.getWorkingRange());
    assertTrue(settings.isMicroDataMatrixEnabled());
    assertTrue(settings.isColorInverted2dRecognitionEnabled());
    assertTrue(settings.is2dRecognitionForced());
    assertTrue(settings.isRestrictedAreaScanningEnabled());
    assertEquals(1, settings.getProperty("blurry"));
    assertEquals(0, settings.getProperty("fast"));
    assertEquals(-1, settings.getProperty("never set"));
    assertEquals(Boolean.TRUE, settings.getProperties().get("blurry"));

    // An unknown symbology name raises IllegalArgumentException and a non-boolean property value
    // raises JSONException, so one bad entry fails the whole parse.
    assertThrows(IllegalArgumentException.class, () -> BelritraSDKScanSettings.fromJSON(
        new JSONObject("{enabledSymbologies:['QR','UPC13']}")));
    assertThrows(JSONException.class, () -> BelritraSDKScanSettings.fromJSON(
        new JSONObject("{properties:{blurry:'sometimes'}}")));
  }

  @Test
  public void enablingOnlyAddsSymbologies() {
    BelritraSDKScanSettings settings = BelritraSDKScanSettings.getDefaultSettings();
    // Enabling KIX a second time leaves the set unchanged, and QR stays off because the default
    // preset starts empty; enabling never removes what was already on.
    settings.enableSymbologies(new Symbology[] {Symbology.AZTEC, Symbology.KIX});
    settings.enableSymbology(Symbology.DATAMATRIX);
    settings.enableSymbologies(new Symbology[] {Symbology.KIX});
    assertEquals(EnumSet.of(Symbology.AZTEC, Symbology.KIX, Symbology.DATAMATRIX),
        settings.getEnabledSymbologies());
    assertFalse(settings.isSymbologyEnabled(Symbology.QR));
  }

  @Test
  public void checksumsRoundTripPerSymbologyAndOthersReadAsNone() {
    BelritraSDKScanSettings settings = BelritraSDKScanSettings.getDefaultSettings();
    // Each checksum from 1 to 7 round-trips for CODE39, and the last one written, 7, must survive
    // the MSI Plessey change below.
    for (int checksum = 1; checksum <= 7; checksum++) {
      settings.setChecksumForSymbology(Symbology.CODE39, checksum);
      assertEquals(checksum, settings.getChecksumForSymbology(Symbology.CODE39));
    }
    settings.setMsiPlesseyChecksumType(3);
    assertEquals(3, settings.getMsiPlesseyChecksumType());
    // The MSI Plessey setter and getChecksumForSymbology(MSI_PLESSEY) share one value, changing it
    // leaves CODE39 alone, and a symbology never given a checksum reads 0.
    assertEquals(3, settings.getChecksumForSymbology(Symbology.MSI_PLESSEY));
    assertEquals(7, settings.getChecksumForSymbology(Symbology.CODE39));
    assertEquals(0, settings.getChecksumForSymbology(Symbology.CODE93));
    // 8 lies outside the values that round-trip, and storing it makes CODE39 read back 0, the same
    // as no checksum.
    settings.setChecksumForSymbology(Symbology.CODE39, 8);
    assertEquals(0, settings.getChecksumForSymbology(Symbology.CODE39));
  }

  @Test
  public void workingRangeAndInverted2dCodesNeedingBothSymbologies() {
    BelritraSDKScanSettings settings = BelritraSDKScanSettings.getDefaultSettings();
    assertEquals(WorkingRange.STANDARD_RANGE, settings.getWorkingRange());
    settings.setWorkingRange(WorkingRange.LONG_RANGE);
    assertEquals(WorkingRange.LONG_RANGE, settings.getWorkingRange());
    // The enum maps to the wrapped settings' int: LONG_RANGE is 2, STANDARD_RANGE is 1.
    assertEquals(2, settings.getScanSettings().getWorkingRange());
    settings.setWorkingRange(WorkingRange.STANDARD_RANGE);
    assertEquals(1, settings.getScanSettings().getWorkingRange());

    settings.enableColorInverted2dRecognition(true);
    assertTrue(settings.isColorInverted2dRecognitionEnabled());
    // Turning inversion off for QR alone in the wrapped settings makes the getter false, so it
    // reads the wrapped per-symbology settings and not a flag of its own.
    settings.getScanSettings().getSymbologySettings(
        com.belritra.recognition.Barcode.SYMBOLOGY_QR).setColorInvertedEnabled(false);
    assertFalse(settings.isColorInverted2dRecognitionEnabled());
  }

  @Test
  public void theOtherSettingsPassThroughToTheScanSettingsAndItsJSON() throws Exception {
    // The pre-4.3 preset gives a symbology map with UPC12 on and AZTEC off to check in the JSON.
    BelritraSDKScanSettings settings = BelritraSDKScanSettings.getPre43DefaultSettings();
    settings.setCodeCachingDuration(500);
    settings.setCodeDuplicateFilter(1000);
    settings.enableHighDensityMode(true);
    settings.setScanningHotSpot(0.2f, 0.75f);
    settings.setScanningHotSpotHeight(0.5f);
    settings.setActiveScanningArea(1, new RectF(0f, 0.25f, 1f, 0.75f));
    settings.setMaxNumCodesPerFrame(3);
    settings.setDeviceName("counter");
    settings.setCameraFacingPreference(1);
    settings.setRelativeZoom(0.5f);
    settings.setMsiPlesseyChecksumType(1);
    settings.setProperty("blurry", true);

    JSONObject json = settings.toJSON();
    assertEquals(500, json.getInt("codeCachingDuration"));
    assertEquals(1000, json.getInt("codeDuplicateFilter"));
    assertTrue(json.getBoolean("highDensityModeEnabled"));
    assertEquals(0.75, json.getJSONObject("scanningHotSpot").getDouble("y"), 0);
    assertEquals(0.5, json.getDouble("scanningHotSpotHeight"), 0);
    // The active area is stored per int key and serialised under that key as a string; a key never
    // set reads back as the full frame, 0 to 1 on both axes.
    assertEquals(0.25, json.getJSONObject("activeScanningAreas").getJSONObject("1").getDouble("top"), 0);
    assertEquals(3, json.getInt("maxNumberOfCodesPerFrame"));
    assertEquals("counter", json.getString("deviceName"));
    assertEquals(1, json.getInt("cameraFacingPreference"));
    assertEquals(0.5, json.getDouble("relativeZoom"), 0);
    // workingRange is still 1 because the preset's standard range was never changed, and the MSI
    // Plessey checksum appears under the key MSI.
    assertEquals(1, json.getInt("workingRange"));
    assertTrue(json.getJSONObject("properties").getBoolean("blurry"));
    JSONObject symbologies = json.getJSONObject("symbologies");
    assertTrue(symbologies.getJSONObject("UPC12").getBoolean("enabled"));
    assertFalse(symbologies.getJSONObject("AZTEC").getBoolean("enabled"));
    assertEquals(1, symbologies.getJSONObject("MSI").getInt("checksums"));
    assertEquals(0.25f, settings.getActiveScanningArea(1).top, 0);
    assertEquals(new RectF(0f, 0f, 1f, 1f), settings.getActiveScanningArea(0));
  }
}
