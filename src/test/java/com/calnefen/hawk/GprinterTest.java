/*
 * Exercises the Gprinter Cordova plugin end to end under Robolectric. A real GpPrintService is
 * bound, the Bluetooth adapter is a shadow, and the tests expect printed output in a file named
 * after the printer address. Most actions answer at once and are read through host.last.
 * Successful New variants, discovery that waits on a permission request, and startEvent answer
 * later, so their first result is null until the main looper is idled. startEvent opens one kept
 * listener that receives JSON events for Bluetooth, bonding, connection, printer status and print
 * completion.
 */
package com.calnefen.hawk;

import static com.calnefen.hawk.CordovaHost.assertSent;
import static com.calnefen.hawk.CordovaHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import com.gprinter.service.GpPrintService;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.apache.cordova.PluginResult;
import org.apache.cordova.PluginResult.Status;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class GprinterTest {
  /**
   * A Bluetooth address, used both as the device to connect to and as the name of the output file.
   */
  private static final String PRINTER = "00:11:22:33:44:55";
  private static final String AT_PRINTER = "[\"" + PRINTER + "\"]";
  private final Application app = RuntimeEnvironment.getApplication();
  private final CordovaHost host = new CordovaHost();
  private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
  /**
   * Where the printed bytes are expected to appear; tests compare its whole contents.
   */
  private final File printed = new File(app.getFilesDir(), PRINTER + ".prn");

  @Before
  public void bindableServiceAndBluetoothOn() {
    // Creating the service and registering its binder for the bind intent lets binding to
    // GpPrintService succeed inside the test. The connection callback still waits for the looper.
    GpPrintService service = Robolectric.buildService(GpPrintService.class).create().get();
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, GpPrintService.class),
        new ComponentName(app, GpPrintService.class), service.onBind(null));
    // Tests start with Bluetooth on; those that need it off switch it off themselves.
    shadowOf(adapter).setEnabled(true);
  }

  private PluginResult exec(String action, String args) {
    // Returns the action's last result, or null when the action defers its answer.
    return host.last(host.exec("Gprinter", action, args));
  }

  private String startEventsAfterInit() {
    // Init answers 0 at once, but the service is bound only once idle runs; before that, later
    // actions still answer 16.
    assertSent(exec("initPrinterService", "[]"), Status.OK, "0");
    idle();
    // Returns the listener's callback id so tests can read the events sent to it.
    return host.exec("Gprinter", "startEvent", "[]");
  }

  private void connect() {
    assertSent(exec("connectPrinterDev", AT_PRINTER), Status.OK, "0");
    // Idle lets the connection go ahead. The connect test shows the listener then receives three
    // connection events.
    idle();
  }

  private void broadcast(Intent intent) {
    app.sendBroadcast(intent);
    idle();
  }

  /** The events sent to the listener, each as its JSON text. */
  private List<String> events(String listener) {
    // Every event must keep the callback open, because a final result would end the listener.
    List<String> events = new ArrayList<>();
    for (PluginResult result : host.resultsFor(listener)) {
      assertTrue(result.getKeepCallback());
      events.add(result.getMessage());
    }
    return events;
  }

  private static String status(String eventName, int statusCode) {
    // Builds the JSON of a status event; for example, status("btstatusevent", 2) gives
    // {"eventName":"btstatusevent","statusCode":2}.
    return "{\"eventName\":\"" + eventName + "\",\"statusCode\":" + statusCode + "}";
  }

  @Test
  public void initAndCloseBindTheServiceAndOtherActionsAnswerNoInitOutsideThem() {
    // Before init every action is refused with 16. The same happens right after init, until idle
    // runs the binding.
    assertSent(exec("btIsEnabled", "[]"), Status.ERROR, "16");
    assertSent(exec("initPrinterService", "[]"), Status.OK, "0");
    assertSent(exec("btIsEnabled", "[]"), Status.ERROR, "16");
    idle();
    assertSent(exec("btIsEnabled", "[]"), Status.OK, "0");
    assertSent(exec("closePrinterService", "[]"), Status.OK, "0");
    // Close must unbind exactly one service connection, after which actions answer 16 again.
    assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    assertSent(exec("getMatchBtList", "[]"), Status.ERROR, "16");
  }

  @Test
  public void btIsEnabledAndOpenBt() {
    startEventsAfterInit();
    shadowOf(adapter).setEnabled(false);
    // With Bluetooth off the answer is ERROR 1. openBt must turn the adapter on and answer 0.
    assertSent(exec("btIsEnabled", "[]"), Status.ERROR, "1");
    assertSent(exec("openBt", "[]"), Status.OK, "0");
    assertTrue(adapter.isEnabled());
    assertSent(exec("btIsEnabled", "[]"), Status.OK, "0");
  }

  @Test
  public void getMatchBtListListsTheBondedDevicesAndNoneWithBluetoothOff() {
    startEventsAfterInit();
    BluetoothDevice bonded = ShadowBluetoothDevice.newInstance(PRINTER);
    shadowOf(bonded).setName("GP-58");
    shadowOf(adapter).setBondedDevices(Collections.singleton(bonded));
    // Each bonded device becomes an object holding its name and address, inside a JSON array.
    assertSent(exec("getMatchBtList", "[]"), Status.OK,
        "[{\"bluetoothName\":\"GP-58\",\"bluetoothAddr\":\"" + PRINTER + "\"}]");
    shadowOf(adapter).setEnabled(false);
    // With Bluetooth off the answer is the string "[]" in quotes, not an empty JSON array.
    assertSent(exec("getMatchBtList", "[]"), Status.OK, "\"[]\"");
  }

  @Test
  public void discoveryAsksForLocationAndReportsFoundDevicesAndItsEnd() throws Exception {
    String listener = startEventsAfterInit();
    // Runs once denied and once granted, because discoveryBt asks for coarse location each time
    // the permission is not held.
    for (int grant : new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
      String discovery = host.exec("Gprinter", "discoveryBt", "[]");
      // No answer arrives until the permission result does.
      assertNull(host.last(discovery));
      // Feeds the request code the plugin used back into CordovaInterfaceImpl, as Android would
      // after the permission dialog.
      host.cordova.onRequestPermissionResult(shadowOf(host.activity).getLastRequestedPermission().requestCode,
          new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, new int[] {grant});
      assertEquals(grant == PackageManager.PERMISSION_GRANTED, adapter.isDiscovering());
      // Denied answers ERROR 15 and leaves discovery off; granted answers 0 and starts discovery.
      assertSent(host.last(discovery), grant == PackageManager.PERMISSION_GRANTED ? Status.OK : Status.ERROR,
          grant == PackageManager.PERMISSION_GRANTED ? "0" : "15");
    }
    assertSent(exec("cancelDiscoveryBt", "[]"), Status.OK, "0");
    assertFalse(adapter.isDiscovering());
    // Once the permission is already granted, discoveryBt answers at once without asking.
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    assertSent(exec("discoveryBt", "[]"), Status.OK, "0");
    assertTrue(adapter.isDiscovering());

    BluetoothDevice named = ShadowBluetoothDevice.newInstance(PRINTER);
    shadowOf(named).setName("GP-58");
    broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, named));
    // A found device that has no name is expected to produce no event.
    broadcast(new Intent(BluetoothDevice.ACTION_FOUND)
        .putExtra(BluetoothDevice.EXTRA_DEVICE, ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB")));
    broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
    // Exactly two events are expected: the named device, then the end of discovery.
    assertEquals(List.of("{\"bluetoothName\":\"GP-58\",\"bluetoothAddr\":\"" + PRINTER + "\",\"eventName\":\"btfindevent\"}",
        "{\"eventName\":\"btfindfinishedevent\"}"), events(listener));
    assertFalse(adapter.isDiscovering());
  }

  @Test
  public void bondBtDevReportsTheBondStateAndNeedsAnEventListener() {
    assertSent(exec("initPrinterService", "[]"), Status.OK, "0");
    idle();
    // bondBtDev with no listener is refused with 9.
    assertSent(exec("bondBtDev", AT_PRINTER), Status.ERROR, "9");
    String listener = host.exec("Gprinter", "startEvent", "[]");
    BluetoothDevice device = adapter.getRemoteDevice(PRINTER);
    for (int state : new int[] {BluetoothDevice.BOND_NONE, BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_BONDED}) {
      shadowOf(device).setBondState(state);
      // Each call answers 0, whether the device is unbonded, bonding or already bonded.
      assertSent(exec("bondBtDev", AT_PRINTER), Status.OK, "0");
    }
    shadowOf(device).setBondState(BluetoothDevice.BOND_NONE);
    broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    // Four events are expected, with codes 0 to 3 in order, after the three calls and one
    // bond-state broadcast.
    assertEquals(List.of(status("btstatusevent", 0), status("btstatusevent", 1), status("btstatusevent", 2),
        status("btstatusevent", 3)), events(listener));
  }

  @Test
  public void onlyOneEventListenerUntilStopEventReleasesIt() {
    String listener = host.exec("Gprinter", "startEvent", "[]");
    // startEvent keeps its callback open and sends nothing yet; it works without init.
    assertNull(host.last(listener));
    assertSent(exec("startEvent", "[]"), Status.ERROR, "\"event listener already running.\"");
    host.exec("Gprinter", "stopEvent", "[]");
    // stopEvent closes the first listener with an empty object and no keep-callback, which frees
    // the slot for a new startEvent.
    assertSent(host.last(listener), Status.OK, "{}");
    assertFalse(host.last(listener).getKeepCallback());
    assertNull(exec("startEvent", "[]"));
  }

  @Test
  public void bluetoothOnAndOffBecomeStatusEvents() {
    String listener = startEventsAfterInit();
    for (int state : new int[] {BluetoothAdapter.STATE_ON, BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_OFF}) {
      // Three adapter state broadcasts yield only two events, with codes 10 and 11.
      broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
    }
    assertEquals(List.of(status("btstatusevent", 10), status("btstatusevent", 11)), events(listener));
  }

  @Test
  public void connectAndDisconnectFollowTheServiceConnectionState() {
    String listener = startEventsAfterInit();
    // An empty address and a string that is not an address are both refused with 7.
    assertSent(exec("connectPrinterDev", "[\"\"]"), Status.ERROR, "7");
    assertSent(exec("connectPrinterDevNew", "[\"\"]"), Status.ERROR, "7");
    assertSent(exec("connectPrinterDev", "[\"printer\"]"), Status.ERROR, "7");
    // Answers 14 while nothing is connected.
    assertSent(exec("queryConectionStatus", "[]"), Status.OK, "14");
    assertSent(exec("connectPrinterDev", AT_PRINTER), Status.OK, "0");
    // A second connect before idle is refused with 8, the same code queryConectionStatus reports
    // once the printer is connected.
    assertSent(exec("connectPrinterDev", AT_PRINTER), Status.ERROR, "8");
    idle();
    assertSent(exec("queryConectionStatus", "[]"), Status.OK, "8");
    assertSent(exec("connectPrinterDevNew", AT_PRINTER), Status.ERROR, "8");

    assertSent(exec("disConnection", "[]"), Status.OK, "0");
    idle();
    assertSent(exec("queryConectionStatus", "[]"), Status.OK, "14");
    // On success the New variants answer only after the looper runs.
    String connecting = host.exec("Gprinter", "connectPrinterDevNew", AT_PRINTER);
    assertNull(host.last(connecting));
    idle();
    assertSent(host.last(connecting), Status.OK, "0");
    String disconnecting = host.exec("Gprinter", "disConnectionNew", "[]");
    assertNull(host.last(disconnecting));
    idle();
    assertSent(host.last(disconnecting), Status.OK, "0");
    // Each connect sends codes 6, 7 and 9, and each disconnect sends 4, for both the plain and the
    // New variants.
    assertEquals(List.of(status("connectionevent", 6), status("connectionevent", 7), status("connectionevent", 9),
        status("connectionevent", 4), status("connectionevent", 6), status("connectionevent", 7),
        status("connectionevent", 9), status("connectionevent", 4)), events(listener));
  }

  @Test
  public void printerStatusComesAsItsBitsToTheCallerAndTheListener() {
    String listener = startEventsAfterInit();
    // Querying status before any connection answers 14.
    assertSent(exec("queryPrinterStatus", "[500]"), Status.ERROR, "14");
    connect();
    assertSent(exec("queryPrinterStatus", "[500]"), Status.OK, "0");
    idle();
    String query = host.exec("Gprinter", "queryPrinterStatusNew", "[500]");
    assertNull(host.last(query));
    idle();
    assertSent(host.last(query), Status.OK, "{\"normal\":true}");
    // A template intent. new Intent(status) copies it, so each broadcast starts with request code
    // 0xfe and adds its own status value.
    Intent status = new Intent("action.device.real.status").putExtra("printer.request_code", 0xfe);
    broadcast(new Intent(status).putExtra("action.printer.real.status", 0x0a));
    broadcast(new Intent(status).putExtra("action.printer.real.status", 0x13));
    // This broadcast overrides the request code to 1.
    broadcast(new Intent(status).putExtra("printer.request_code", 1).putExtra("action.printer.real.status", 0));

    List<String> events = events(listener);
    // Only events from index 3 on are compared. This skips the three connection events that
    // connect() brings, leaving four printer status events.
    assertEquals(List.of("{\"normal\":true,\"eventName\":\"printerstatusevent\"}",
        "{\"normal\":true,\"eventName\":\"printerstatusevent\"}",
        "{\"normal\":false,\"offLine\":false,\"paperErr\":true,\"coverOpen\":false,\"errOccurs\":true,\"eventName\":\"printerstatusevent\"}",
        "{\"normal\":false,\"timeout\":true,\"eventName\":\"printerstatusevent\"}"),
        events.subList(3, events.size()));
  }

  @Test
  public void printTextSendsTheLinesAsEscPosBytes() throws Exception {
    String listener = startEventsAfterInit();
    String lines = "[{\"text\":\"合计\",\"justify\":\"center\",\"bold\":true,\"underline\":true,\"fontSize\":30,"
        + "\"lineSpace\":10,\"wordSpace\":2,\"printPosition\":5},{\"printLine\":{\"type\":0,\"printWidthMm\":58}}]";
    // Printing before connecting answers 14.
    assertSent(exec("printText", lines), Status.ERROR, "14");
    connect();
    // An empty line list succeeds.
    assertSent(exec("printText", "[]"), Status.OK, "0");
    // A bold value that is not a boolean is refused with 7. The check that follows confirms none
    // of these three calls created the output file.
    assertSent(exec("printText", "[{\"text\":\"x\",\"bold\":\"maybe\"}]"), Status.ERROR, "7");
    assertFalse(printed.exists());

    assertSent(exec("printText", lines), Status.OK, "0");
    // The expected bytes of one job, in hex. Comparing the whole file pins the exact sequence
    // written for both lines.
    String job = "1b40" + "1b6101" + "1b4501" + "1b2d02" + "1c2d02" + "1b4d00" + "1d2122" + "1b3315" + "1b2004"
        + "1b240b00" + "bacfbcc6" + "0a" + "1b4d00" + "1d2100" + "2d".repeat(32) + "0a" + "0a0a" + "0a" + "100401";
    assertEquals(job, hex(Files.readAllBytes(printed.toPath())));

    String printing = host.exec("Gprinter", "printTextNew", lines);
    assertNull(host.last(printing));
    idle();
    assertSent(host.last(printing), Status.OK, "0");
    // printTextNew appends a second identical job to the same file instead of replacing it, and
    // reports completion to the listener.
    assertEquals(job + job, hex(Files.readAllBytes(printed.toPath())));
    assertTrue(events(listener).contains("{\"eventName\":\"printfinishedevent\",\"printFinished\":true}"));
  }

  @Test
  public void printTestPagePrintsAPageOnTheConnectedPrinter() throws Exception {
    startEventsAfterInit();
    assertSent(exec("printTestPage", "[]"), Status.ERROR, "14");
    connect();
    assertSent(exec("printTestPage", "[]"), Status.OK, "0");
    // The test page is read as GBK and must include the printer address.
    assertTrue(new String(Files.readAllBytes(printed.toPath()), "GBK").contains("Test page " + PRINTER));
  }

  private static String hex(byte[] bytes) {
    // BigInteger with signum 1 reads the bytes as unsigned. A width of two digits per byte keeps
    // leading zero bytes; for example, {0x00, 0x1b} is 27, formatted with %04x as "001b".
    return String.format("%0" + bytes.length * 2 + "x", new BigInteger(1, bytes));
  }
}
