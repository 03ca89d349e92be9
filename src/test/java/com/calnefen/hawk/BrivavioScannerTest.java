/*
 * Drives the BrivavioScanner Cordova plugin through CordovaHost, using Robolectric broadcasts.
 * getBarCode holds one kept callback that first answers NO_RESULT and then receives each scanned
 * code. The tests cover which broadcast actions and extra keys are read, the refusal of a second
 * listener, cancelScan, a page reset, and the settings broadcast sent by initBroadcastName.
 */
package com.calnefen.hawk;

import static com.calnefen.hawk.CordovaHost.assertSent;
import static com.calnefen.hawk.CordovaHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import java.util.List;
import org.apache.cordova.PluginResult;
import org.apache.cordova.PluginResult.Status;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BrivavioScannerTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final CordovaHost host = new CordovaHost();

  /**
   * Broadcasts are delivered on the main looper, so idle must run before any result is checked.
   */
  private void scan(String action, String extra, String code) {
    app.sendBroadcast(new Intent(action).putExtra(extra, code));
    idle();
  }

  @Test
  public void getBarCodeStreamsTheCodesOfAllFourScannerBroadcasts() {
    String scanner = host.exec("BrivavioScanner", "getBarCode", "[]");
    // A NO_RESULT answer with keep-callback leaves the JavaScript callback open for later codes.
    assertSent(host.last(scanner), Status.NO_RESULT, "\"No result\"");
    assertTrue(host.last(scanner).getKeepCallback());

    scan("com.brivavio.framework.scan_ok", "scan_data", "A1");
    scan("com.android.server.scannerservice.youbang", "scannerdata", "A2");
    scan("nlscan.action.SCANNER_RESULT", "SCAN_BARCODE1", "A3");
    scan("com.android.server.scannerservice.broadcast", "scannerdata", "A4");
    // A known action with a different extra key gives no result, so only the first four scans
    // count.
    scan("com.brivavio.framework.scan_ok", "scannerdata", "wrong extra");

    List<PluginResult> sent = host.resultsFor(scanner);
    // Five results: the initial NO_RESULT at index 0 and one per matching scan, which is why the
    // loop starts at 1.
    assertEquals(5, sent.size());
    for (int i = 1; i <= 4; i++) {
      assertSent(sent.get(i), Status.OK, "\"A" + i + "\"");
      assertTrue(sent.get(i).getKeepCallback());
    }

    String second = host.exec("BrivavioScanner", "getBarCode", "[]");
    assertSent(host.last(second), Status.ERROR, "\"Scanner listener already running.\"");
  }

  @Test
  public void cancelScanStopsListeningAndSendsAnEmptyCode() {
    String scanner = host.exec("BrivavioScanner", "getBarCode", "[]");
    String cancel = host.exec("BrivavioScanner", "cancelScan", "[]");
    assertSent(host.last(cancel), Status.OK, "\"OK\"");
    // Cancelling closes the listener by sending it an empty code.
    assertSent(host.last(scanner), Status.OK, "\"\"");

    int sent = host.results.size();
    scan("com.brivavio.framework.scan_ok", "scan_data", "late");
    // Counts every result, not just the scanner callback's, so a late send to any callback fails
    // the test.
    assertEquals(sent, host.results.size());
  }

  @Test
  public void getBarCodeListensAgainAfterThePageReloads() {
    host.exec("BrivavioScanner", "getBarCode", "[]");
    // onReset is what runs on a page reload. The next getBarCode is accepted only because the
    // reset ended the first listener, where otherwise it is refused as already running.
    host.pluginManager.onReset();
    String again = host.exec("BrivavioScanner", "getBarCode", "[]");
    assertSent(host.last(again), Status.NO_RESULT, "\"No result\"");
    scan("com.brivavio.framework.scan_ok", "scan_data", "after reload");
    assertSent(host.last(again), Status.OK, "\"after reload\"");
  }

  @Test
  public void initBroadcastNameSendsTheScannerSettings() {
    String init = host.exec("BrivavioScanner", "initBroadcastName", "[]");
    assertSent(host.last(init), Status.OK, "\"OK\"");
    // Robolectric records every sent broadcast, and the settings broadcast is taken as the last
    // one.
    List<Intent> sent = shadowOf(app).getBroadcastIntents();
    Intent settings = sent.get(sent.size() - 1);
    assertEquals("com.android.scanner.service_settings", settings.getAction());
    assertEquals("com.android.server.scannerservice.youbang", settings.getStringExtra("action_barcode_broadcast"));
    assertEquals("NONE", settings.getStringExtra("endchar"));
  }
}
