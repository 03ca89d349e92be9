/*
 * Exposes a Gp printer service to a Cordova web app as JavaScript actions. The actions cover
 * Bluetooth setup, pairing, connecting, status queries and text printing. execute routes each
 * action to a helper. initPrinterService must run first: it binds the print service and registers
 * one broadcast receiver, and until the service connects every action except startEvent and
 * stopEvent fails with NO_INIT. Some actions answer their JavaScript callback at once. Others, the
 * "New" variants and discovery awaiting permission, park the callback in a field, and a later
 * broadcast or permission result completes it. State changes are also streamed as JSON events to
 * the single callback kept by startEvent. portParameter's open flag, gpService and
 * connectionStatus are shared state, written by the receiver and read by the actions.
 */
package com.gprinter.cordova.plugin;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.gprinter.aidl.GpService;
import com.gprinter.command.EscCommand;
import com.gprinter.command.GpCom;
import com.gprinter.command.GpUtils;
import com.gprinter.io.PortParameters;
import com.gprinter.service.GpPrintService;

import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Gprinter extends CordovaPlugin {

    /**
     * Event names sent as the "eventName" key of each JSON object pushed to the event listener, so
     * the web side can tell events apart.
     */
    final public static String PRINTER_EVENT = "printerstatusevent";
    final public static String BT_FIND_EVENT = "btfindevent";
    final public static String BT_STATUS_EVENT = "btstatusevent";
    final public static String CONN_EVENT = "connectionevent";
    final public static String PRINT_FINISHED_EVENT = "printfinishedevent";
    final public static String BT_FIND_FINISHED_EVENT = "btfindfinishedevent";
    
    private static final String DEBUG_TAG = "Gprinter";
    /**
     * Request code passed with every status query and checked in printerStatusReceiver, so status
     * broadcasts carrying any other request code produce no event and no reply.
     */
    private static final int MAIN_QUERY_PRINTER_STATUS = 0xfe;

    private static final int LOCATION_PERMISSION_CODE = 1;
    private static final int REQUEST_PRINT_LABEL = 0xfd;
    private static final int REQUEST_PRINT_RECEIPT = 0xfc;

    /**
     * Pixel-to-point factor used by pxToPoint; for example 10 px becomes round(21.167) = 21
     * points.
     */
    public static final double PX_POINT = 2.1167;
    /**
     * Inputs to getPrintLine: millimetres lost to margins, points per millimetre, and the point
     * width of one font A character.
     */
    public static final int PAGE_MARGIN = 10;
    public static final int MM_POINT = 8;
    public static final int FONTA_WIDTH_POINT = 12;
    public static final int FONTB_WIDTH_POINT = 9;

    private static final String[] permissions = { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION };


    /**
     * Tracks the binding to the print service. gpService is non-null only between
     * onServiceConnected and onServiceDisconnected, and execute treats a null gpService as not
     * initialised.
     */
    class PrinterServiceConnection implements ServiceConnection {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(DEBUG_TAG, "onServiceDisconnected() called");
            gpService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            gpService = GpService.Stub.asInterface(service);
        }
    }
    
    /**
     * Numeric codes returned to JavaScript; callback() sends SUCCESS through success and every
     * other code through error.
     */
    public class RESULT_CODE {
        public static final int SUCCESS = 0;
        public static final int NOT_OPENT = 1 ;
        public static final int OPEN_BT_FAILED	    = 2;
        public static final int NOT_SUPPORT         =3;
        public static final int TIMEOUT             = 4;
        public static final int CONN_BREAK          = 5;
        public static final int START_SERVICE_FAILED= 6;
        public static final int PARAMETER_ERROR= 7;
        public static final int CONNECTED= 8;
        public static final int UNKNOW_ERROR= 9;
        public static final int LISTENING= 10;
        public static final int CONNECTING= 11;
        public static final int INVALID_PRINTER=12;
        public static final int PRINTER_ERROR= 13;
        public static final int NOT_CONN= 14;
        public static final int NO_PERMISSION = 15;
        public static final int NO_INIT = 16;
    }


    /**
     * Values of the "statusCode" key in Bluetooth and connection events; they are a separate
     * numbering from RESULT_CODE, so for example CONN_BREAK is 4 here but 5 there.
     */
    public class EVENT_CODE {
        public static final int BT_BOND_BONDING	= 1 ;
        public static final int BT_BOND_BONDED	= 2 ;
        public static final int BT_BOND_NONE	= 3 ;
        public static final int CONN_BREAK      = 4;
        public static final int CONN_LISTEN     = 5 ;
        public static final int CONN_CONNECTING = 6 ;
        public static final int CONN_CONNECTED = 7 ;
        public static final int CONN_INVALID_PRINTER = 8 ;
        public static final int CONN_VALID_PRINTER = 9 ;
        public static final int BT_STATE_ON = 10;
        public static final int BT_STATE_OFF = 11;
    }


    PrinterServiceConnection printerServiceConnection = null;

    private BluetoothAdapter bluetoothAdapter = null;
    private PortParameters portParameter = null;
    private GpService gpService = null;

    /**
     * Long-lived listener set by startEvent; every event is sent through it with keepCallback so
     * the JavaScript side can receive many results.
     */
    private CallbackContext eventCallbackContext  = null;
    /**
     * Discovery call waiting for the location permission; onRequestPermissionResult completes and
     * clears it.
     */
    private CallbackContext findBtCallbackContext = null;
    private CallbackContext findBtCbCtx = null;
    /**
     * Pending replies for the "New" actions, each completed and cleared by the broadcast receiver
     * when the matching service broadcast arrives; a second call before that replaces the earlier
     * context.
     */
    private CallbackContext conPrinterCbCtx = null;
    private CallbackContext queryPrinterStatusCbCtx = null;
    private CallbackContext printCbCtx = null;
    private CallbackContext disconCbCtx = null;

    /**
     * Printer slot passed to every service call; it stays 0, so one printer is handled at a time.
     */
    private int PrinterId = 0;
    /**
     * Last connection state seen in an "action.connect.status" broadcast, reported by the
     * queryConectionStatus action.
     */
    private int connectionStatus = RESULT_CODE.NOT_CONN;

    private void callback(CallbackContext callbackContext, int resultCode) {
        if (resultCode == RESULT_CODE.SUCCESS) {
            callbackContext.success(resultCode);
        } else {
            callbackContext.error(resultCode);
        }
    }

    /**
     * Fetches the default adapter lazily. It returns NOT_SUPPORT when the device has no adapter,
     * NOT_OPENT when Bluetooth is off and SUCCESS when it is on.
     */
    private int btIsEnabled() {
        if (bluetoothAdapter == null) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter == null) {
                return RESULT_CODE.NOT_SUPPORT;
            }
        }
        return bluetoothAdapter.isEnabled() ? RESULT_CODE.SUCCESS : RESULT_CODE.NOT_OPENT;
    }

    /**
     * Asks Android to switch Bluetooth on only when it is off. The success reply means the request
     * was accepted, and the adapter reaching on arrives later as a BT_STATE_ON event. With
     * Bluetooth already on the reply is SUCCESS, and with no adapter it is NOT_SUPPORT.
     */
    private void openBt(CallbackContext callbackContext) {
        int btStatus = btIsEnabled();
        if (btStatus == RESULT_CODE.NOT_OPENT) {
            if (bluetoothAdapter.enable()) {
                callbackContext.success(RESULT_CODE.SUCCESS);
            } else {
                callbackContext.error(RESULT_CODE.OPEN_BT_FAILED);
            }
        } else {
            callback(callbackContext, btStatus);
        }
    }

    private void discoveryBt(CallbackContext callbackContext) {
        // From API 23 discovery needs the coarse location permission. When it is missing, the
        // callback is parked and answered from onRequestPermissionResult instead of here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !PermissionHelper.hasPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
			PermissionHelper.requestPermission(this,LOCATION_PERMISSION_CODE,Manifest.permission.ACCESS_COARSE_LOCATION);
            findBtCallbackContext = callbackContext;
        } else {
            Log.i(DEBUG_TAG, "start discovery bluetooth devices");
            bluetoothAdapter.startDiscovery();
            callbackContext.success(RESULT_CODE.SUCCESS);
        }
    }

    /**
     * Completes a discovery request parked by discoveryBt; results for other request codes, or
     * with nothing parked, are ignored. Clearing the field afterwards stops a later result from
     * answering the same call twice.
     */
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        if (requestCode == LOCATION_PERMISSION_CODE && findBtCallbackContext != null) {
            // Only one permission is requested, so only the first grant result is checked; a
            // cancelled request leaves the results empty and counts as refused.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                bluetoothAdapter.startDiscovery();
                findBtCallbackContext.success(RESULT_CODE.SUCCESS);
            } else {
                findBtCallbackContext.error(RESULT_CODE.NO_PERMISSION);
            }
            findBtCallbackContext = null;
        }
    }

    /**
     * Always replies SUCCESS; found devices stop arriving as events once discovery is cancelled.
     */
    private void cancelDiscoveryBt(CallbackContext callbackContext) {
        bluetoothAdapter.cancelDiscovery();
        callbackContext.success(RESULT_CODE.SUCCESS);
    }

    /**
     * Reports the bond state as a BT_STATUS_EVENT and answers the call. For an unbonded device it
     * starts pairing and emits statusCode 0, and the pairing progress follows as separate
     * bond-state events. Without an event listener sendEventData fails, and the call gets
     * UNKNOW_ERROR even when pairing was started.
     */
    private void bondBtDev(String address, CallbackContext callbackContext) {
        int btStatusCode = RESULT_CODE.SUCCESS;
        int btStatus = btIsEnabled();
        if(btIsEnabled() != RESULT_CODE.SUCCESS) {
            callbackContext.error(btStatus);
        } else {
            JSONObject resJson = new JSONObject();
            BluetoothDevice remoteBtDev = bluetoothAdapter.getRemoteDevice(address);

            if (remoteBtDev.getBondState() == BluetoothDevice.BOND_NONE) {
                remoteBtDev.createBond();
            } else if (remoteBtDev.getBondState() == BluetoothDevice.BOND_BONDED) {
                btStatusCode = EVENT_CODE.BT_BOND_BONDED;
            } else if (remoteBtDev.getBondState() == BluetoothDevice.BOND_BONDING) {
                btStatusCode = EVENT_CODE.BT_BOND_BONDING;
            } else {
                callbackContext.error(RESULT_CODE.UNKNOW_ERROR);
                return;
            }

            try {
                resJson.put("eventName", BT_STATUS_EVENT);
                resJson.put("statusCode", btStatusCode);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.i(DEBUG_TAG, "info JSONObject put");
                callbackContext.error(RESULT_CODE.UNKNOW_ERROR);
                return;
            }

            if (!sendEventData(resJson, true)) {
                callbackContext.error(RESULT_CODE.UNKNOW_ERROR);
                Log.i(DEBUG_TAG, "sendEventDate error");
            } else {
                callbackContext.success(RESULT_CODE.SUCCESS);
            }
        }
    }

    /**
     * One receiver handles both system Bluetooth broadcasts and the three print-service actions;
     * initPrinterService and closePrinterService pair this registration with unregisterReceiver.
     */
    private void broadcastRegister() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction("action.connect.status");
        filter.addAction("action.device.real.status");
        filter.addAction("action.device.receipt.response");
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        webView.getContext().registerReceiver(broadcastReceiver, filter);
    }

    /**
     * Builds a BT_FIND_EVENT for a found device, or returns null for devices without a name. A
     * null result makes sendEventData send nothing.
     */
    private JSONObject btFindReceiver(String action, Intent intent) {
        BluetoothDevice btDev;
		JSONObject resJson = null;
        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            if(intent.hasExtra(BluetoothDevice.EXTRA_DEVICE)) {
                btDev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if(btDev != null && btDev.getName() != null) {
                    resJson = new JSONObject();
                    Log.i(DEBUG_TAG, "discorvery btDev jsonobject found");
                    try {
                        resJson.put("bluetoothName", btDev.getName());
                        resJson.put("bluetoothAddr", btDev.getAddress());
                        resJson.put("eventName", BT_FIND_EVENT);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.i(DEBUG_TAG, "discorvery btDev jsonobject put error");
                        resJson = null;
                    }
                }
            }
        }
        return resJson;
    }

    /**
     * Maps bond changes and adapter on/off changes to EVENT_CODE values. Intermediate states such
     * as turning on or turning off return null, so they raise no event.
     */
    private JSONObject btStatusReceiver(String action, Intent intent) {
        JSONObject resJson = new JSONObject();
        int statusCode = -1;
        if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
            BluetoothDevice btBev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (btBev.getBondState() == BluetoothDevice.BOND_NONE) {
                statusCode = EVENT_CODE.BT_BOND_NONE;
            } else if (btBev.getBondState() == BluetoothDevice.BOND_BONDING) {
                statusCode = EVENT_CODE.BT_BOND_BONDING;
            } else if (btBev.getBondState() == BluetoothDevice.BOND_BONDED) {
                statusCode = EVENT_CODE.BT_BOND_BONDED;
            } else {
                return null;
            }
        } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            // A missing extra reads as 0, which matches neither STATE_ON nor STATE_OFF and so
            // yields no event.
            int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
            if (blueState == BluetoothAdapter.STATE_ON) {
                statusCode = EVENT_CODE.BT_STATE_ON;
            } else if (blueState == BluetoothAdapter.STATE_OFF) {
                statusCode = EVENT_CODE.BT_STATE_OFF;
            } else {
                return null;
            }
        } else {
            return null;
        }

        try {
            resJson.put("eventName", BT_STATUS_EVENT);
            resJson.put("statusCode", statusCode);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.i(DEBUG_TAG, "info JSONObject put");
            resJson = null;
        }

        return resJson;
    }

	/**
	 * Turns the service's connection broadcast into a CONN_EVENT, updates connectionStatus and
	 * completes parked connect and disconnect calls. A missing "connect.status" extra reads as 0
	 * and is handled as a break; values above 5 return null and change nothing.
	 */
	private JSONObject ConnStatusReceiver(String action, Intent intent) {
        JSONObject resJson = null;
        if("action.connect.status".equals(action)) {
            resJson = new JSONObject();
            // connection state reported by the print service
            int type = intent.getIntExtra("connect.status", 0);
            int statusCode = -1;
            if (type == 0) {
                // A break marks the port closed. It fails a pending connectPrinterDevNew with
                // NOT_CONN and completes a pending disConnectionNew with SUCCESS.
                statusCode = EVENT_CODE.CONN_BREAK;
                portParameter.setPortOpenState(false);
                connectionStatus = RESULT_CODE.NOT_CONN;
                if(conPrinterCbCtx != null) {
                    conPrinterCbCtx.error(RESULT_CODE.NOT_CONN);
                    conPrinterCbCtx = null;
                }
                if(disconCbCtx != null) {
                    disconCbCtx.success(RESULT_CODE.SUCCESS);
                    disconCbCtx = null;
                }
            } else if (type == 1) {
                statusCode = EVENT_CODE.CONN_LISTEN;
                connectionStatus = RESULT_CODE.LISTENING;
            } else if (type == 2) {
                statusCode = EVENT_CODE.CONN_CONNECTING;
                connectionStatus = RESULT_CODE.CONNECTING;
            } else if (type == 3) {
                statusCode = EVENT_CODE.CONN_CONNECTED;
                connectionStatus = RESULT_CODE.CONNECTED;
            } else if (type == 4) {
                statusCode = EVENT_CODE.CONN_INVALID_PRINTER;
                connectionStatus = RESULT_CODE.INVALID_PRINTER;
            } else if (type == 5) {
                // Only this state marks the port open; type 3 sets connectionStatus to CONNECTED
                // but leaves the open flag false. Until this state arrives, print and query
                // actions still answer NOT_CONN.
                statusCode = EVENT_CODE.CONN_VALID_PRINTER;
                connectionStatus = RESULT_CODE.CONNECTED;
                portParameter.setPortOpenState(true);
                if(conPrinterCbCtx != null) {
                    conPrinterCbCtx.success(RESULT_CODE.SUCCESS);
                    conPrinterCbCtx = null;
                }
            } else {
                return null;
            }

            try {
                resJson.put("eventName", CONN_EVENT);
                resJson.put("statusCode", statusCode);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.i(DEBUG_TAG, "info JSONObject put");
                resJson = null;
            }
        }

        return resJson;
    }

    /**
     * Decodes the status byte of a reply to a MAIN_QUERY_PRINTER_STATUS query into flags, answers
     * a parked queryPrinterStatusNew call and returns the event. Status 6, for example, gives
     * normal false, offLine false, paperErr true, coverOpen true and errOccurs false.
     */
    private JSONObject printerStatusReceiver(String action, Intent intent) throws JSONException{
        JSONObject resJson = null;
        if("action.device.real.status".equals(action)) {
            resJson = new JSONObject();
            int id = intent.getIntExtra("printer.request_code", -1);

            if (id != MAIN_QUERY_PRINTER_STATUS) {
                return null;
            }

            // A missing status extra defaults to 16, whose 0x10 bit reports a timeout.
            int status = intent.getIntExtra("action.printer.real.status", 16);

            if (status == 0) {
            	resJson.put("normal", true);
            } else {
                resJson.put("normal", false);
                // When the 0x10 timeout bit is set, the other four flags are not written at all.
                if ((status & 0x10) > 0) {
                    resJson.put("timeout", true);
                } else {
                    if ((status & 1) > 0) {
                        resJson.put("offLine", true);
                    } else {
                    	resJson.put("offLine", false);
                    }
                    if ((status & 2) > 0) {
                    	resJson.put("paperErr", true);
                    } else {
                    	resJson.put("paperErr", false);
                    }
                    if ((status & 4) > 0) {
                    	resJson.put("coverOpen", true);
                    } else {
                    	resJson.put("coverOpen", false);
                    }
                    if ((status & 8) > 0) {
                    	resJson.put("errOccurs", true);
                    } else {
                    	resJson.put("errOccurs", false);
                    }
                }
            }

            // The parked query is answered before "eventName" is put, so that key is added only
            // after the reply is sent.
            if (queryPrinterStatusCbCtx != null) {
                queryPrinterStatusCbCtx.success(resJson);
                queryPrinterStatusCbCtx = null;
            }

            resJson.put("eventName", PRINTER_EVENT);
        }

        return resJson;
    }

    /**
     * Replies with the paired devices as name and address objects. When Bluetooth is off or
     * missing, the reply is the string "[]" rather than a JSONArray; a device whose entry fails to
     * build is skipped.
     */
    private void getMatchBtList(CallbackContext callbackContext) {
        int btStatus = btIsEnabled();
        if (btStatus != RESULT_CODE.SUCCESS) {
            callbackContext.success("[]");
            return;
        }

        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        JSONArray btObjList = new JSONArray();

        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                JSONObject btObj = new JSONObject();
                try {
                    btObj.put("bluetoothName", device.getName());
                    btObj.put("bluetoothAddr", device.getAddress());
                    btObjList.put(btObj);
                } catch (JSONException e) {
                    Log.i(DEBUG_TAG, "getMatchbtList json put");
                }
            }
        }
        callbackContext.success(btObjList);
    }

    /**
     * Can be called again. A previous binding, even one still waiting for the service, is unbound
     * and unregistered before fresh parameters, receiver and binding are set up; an open port is
     * closed first. If closing the port fails, the old binding is kept and nothing new is set up.
     */
    private void initPrinterService(CallbackContext callbackContext) {
        if(printerServiceConnection != null) {
            if (gpService != null && portParameter.getPortOpenState()) {
                try {
                    gpService.closePort(PrinterId);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    callbackContext.error(RESULT_CODE.UNKNOW_ERROR);
                    Log.i(DEBUG_TAG, "gpService closePort");
                    return;
                }
            }
            webView.getContext().unbindService(printerServiceConnection);
            webView.getContext().unregisterReceiver(broadcastReceiver);
        }

        // Fresh parameters start with the port closed; only a type 5 connection broadcast sets it
        // open.
        portParameter = new PortParameters();
        // bluetooth port
        portParameter.setPortType(4);
        portParameter.setPortNumber(0);
        portParameter.setPortOpenState(false);

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // The receiver is registered before binding, so connection broadcasts from the service are
        // not missed; a repeated call has already unregistered the old registration above.
        broadcastRegister();

        printerServiceConnection = new PrinterServiceConnection();

        if (printerServiceConnection == null) {
            callbackContext.error(RESULT_CODE.START_SERVICE_FAILED);
            Log.i(DEBUG_TAG, "PrinterServiceconnection failed");
        } else {
            Intent intent = new Intent(webView.getContext(), GpPrintService.class);
            // A true result only means the binding was requested. gpService is set later in
            // onServiceConnected, and until then execute still answers NO_INIT.
            if (webView.getContext().bindService(intent, printerServiceConnection, Context.BIND_AUTO_CREATE)) {
                callbackContext.success(RESULT_CODE.SUCCESS);
            } else {
                callbackContext.error(RESULT_CODE.START_SERVICE_FAILED);
                Log.i(DEBUG_TAG, "bindService failed");
            }
        }
    }

    /**
     * Closes an open port, unbinds the service, unregisters the receiver and clears the shared
     * state. If closePort throws, nothing is released and the call gets UNKNOW_ERROR. Afterwards
     * gpService is null, so every action except initPrinterService, startEvent and stopEvent
     * answers NO_INIT.
     */
    private void closePrinterService(CallbackContext callbackContext) {
        if (portParameter.getPortOpenState()) {
            try {
                gpService.closePort(PrinterId);
            } catch (RemoteException e) {
                e.printStackTrace();
                callbackContext.error(RESULT_CODE.UNKNOW_ERROR);
                Log.i(DEBUG_TAG, "closePort error");
                return;
            }
        }
        portParameter = null;
        bluetoothAdapter = null;
        webView.getContext().unbindService(printerServiceConnection);
        webView.getContext().unregisterReceiver(broadcastReceiver);
        gpService = null;
        printerServiceConnection = null;
        callbackContext.success(RESULT_CODE.SUCCESS);
    }

    /**
     * Asks the service to open a Bluetooth port to the given address and replies from the open
     * call's return value. The open flag itself is set later by the type 5 broadcast.
     */
    private void connectPrinterDev(String btAddress, CallbackContext  callbackContext) {
        int rc = 0;
        if (btAddress.isEmpty()) {
            callbackContext.error(RESULT_CODE.PARAMETER_ERROR);
        } else if (portParameter.getPortOpenState()) {
            callbackContext.error(RESULT_CODE.CONNECTED);
        } else {
            portParameter.setBluetoothAddr(btAddress);

            try {
                rc = gpService.openPort(PrinterId, portParameter.getPortType(), portParameter.getBluetoothAddr(), 0);
            } catch (RemoteException e) {
                e.printStackTrace();
                Log.i(DEBUG_TAG, "openPort error");
                callbackContext.error(RESULT_CODE.UNKNOW_ERROR);
                return;
            }

            // The service returns an ordinal of GpCom.ERROR_CODE; for example 0 would select
            // values()[0].
            GpCom.ERROR_CODE r = GpCom.ERROR_CODE.values()[rc];
            if (r == GpCom.ERROR_CODE.SUCCESS) {
                callbackContext.success(RESULT_CODE.SUCCESS);
            } else if (r == GpCom.ERROR_CODE.DEVICE_ALREADY_OPEN) {
                callbackContext.error(RESULT_CODE.CONNECTED);
            } else if (r == GpCom.ERROR_CODE.INVALID_DEVICE_PARAMETERS || r == GpCom.ERROR_CODE.INVALID_BLUETOOTH_ADDRESS) {
                callbackContext.error(RESULT_CODE.PARAMETER_ERROR);
            } else {
                callbackContext.error(RESULT_CODE.UNKNOW_ERROR);
            }
        }
    }

    /**
     * Same checks and open call as connectPrinterDev, but on SUCCESS the callback is parked.
     * ConnStatusReceiver then answers it with SUCCESS once the printer is reported valid, or with
     * NOT_CONN if the connection breaks first.
     */
    private void connectPrinterDevNew(String btAddress, CallbackContext  callbackContext) {
        int rc = 0;
        if (btAddress.isEmpty()) {
            callbackContext.error(RESULT_CODE.PARAMETER_ERROR);
        } else if (portParameter.getPortOpenState()) {
            callbackContext.error(RESULT_CODE.CONNECTED);
        } else {
            portParameter.setBluetoothAddr(btAddress);

            try {
                rc = gpService.openPort(PrinterId, portParameter.getPortType(), portParameter.getBluetoothAddr(), 0);
            } catch (RemoteException e) {
                e.printStackTrace();
                Log.i(DEBUG_TAG, "openPort error");
                callbackContext.error(RESULT_CODE.UNKNOW_ERROR);
                return;
            }

            GpCom.ERROR_CODE r = GpCom.ERROR_CODE.values()[rc];
            if (r == GpCom.ERROR_CODE.SUCCESS) {
                conPrinterCbCtx = callbackContext;
            } else if (r == GpCom.ERROR_CODE.DEVICE_ALREADY_OPEN) {
                callbackContext.error(RESULT_CODE.CONNECTED);
            } else if (r == GpCom.ERROR_CODE.INVALID_DEVICE_PARAMETERS || r == GpCom.ERROR_CODE.INVALID_BLUETOOTH_ADDRESS) {
                callbackContext.error(RESULT_CODE.PARAMETER_ERROR);
            } else {
                callbackContext.error(RESULT_CODE.UNKNOW_ERROR);
            }
        }
    }

    /**
     * Pushes one event to the listener. It returns false only when there is an event but no
     * listener. A null event sends nothing and counts as success, which is how receivers drop
     * broadcasts they ignore. keepCallback false ends the JavaScript callback.
     */
    private boolean sendEventData(JSONObject info, boolean keepCallback) {
        PluginResult result;
        boolean isValid = true;
        if (info != null) {
            if (eventCallbackContext == null) {
                isValid = false;
            } else {
                result = new PluginResult(PluginResult.Status.OK, info);
                result.setKeepCallback(keepCallback);
                eventCallbackContext.sendPluginResult(result);
            }
        }

        return isValid;
    }

    /**
     * Only one listener is kept; a second startEvent gets an error string while the first stays
     * active. The context is not answered here, so it stays open for events.
     */
    private void startEvent(CallbackContext callbackContext) {
        if(eventCallbackContext != null) {
            callbackContext.error("event listener already running.");
        } else {
            eventCallbackContext = callbackContext;
        }
    }

    private void stopEvent() {
        // The empty final result without keepCallback closes the JavaScript listener before the
        // reference is dropped; with no listener nothing is sent.
        sendEventData(new JSONObject(), false);
        eventCallbackContext = null;
    }

    /**
     * Sends a status query and parks the callback; printerStatusReceiver answers it with the
     * decoded flags when the matching broadcast arrives. The timeout value is passed to the
     * service unchanged.
     */
    private void queryPrinterStatusNew(int timeout, CallbackContext callbackContext) {
        if (!portParameter.getPortOpenState()) {
            callbackContext.error(RESULT_CODE.NOT_CONN);
        } else {
            Log.i(DEBUG_TAG, "start query printer status");
            try {
                gpService.queryPrinterStatus(PrinterId, timeout, MAIN_QUERY_PRINTER_STATUS);
                queryPrinterStatusCbCtx = callbackContext;
            } catch (RemoteException e) {
                callbackContext.error(RESULT_CODE.UNKNOW_ERROR);
                e.printStackTrace();
                Log.i(DEBUG_TAG, "queryPrinterStatus error");
            }
        }
    }

    /**
     * Replies SUCCESS as soon as the query is sent; the status itself arrives only as a
     * PRINTER_EVENT on the event listener.
     */
    private void queryPrinterStatus(int timeout, CallbackContext callbackContext) {
        if (!portParameter.getPortOpenState()) {
            callbackContext.error(RESULT_CODE.NOT_CONN);
        } else {
            try {
                gpService.queryPrinterStatus(PrinterId, timeout, MAIN_QUERY_PRINTER_STATUS);
                callbackContext.success(RESULT_CODE.SUCCESS);
            } catch (RemoteException e) {
                callbackContext.error(RESULT_CODE.UNKNOW_ERROR);
                e.printStackTrace();
                Log.i(DEBUG_TAG, "queryPrinterStatus error");
            }
        }
    }

    /**
     * Replies SUCCESS once the service accepts the request; nothing further reports completion.
     */
    private void printTestPage(CallbackContext callbackContext) {
        if (!portParameter.getPortOpenState()) {
            callbackContext.error(RESULT_CODE.NOT_CONN);
        } else {
            try {
                gpService.printeTestPage(PrinterId);
                callbackContext.success(RESULT_CODE.SUCCESS);
            } catch (RemoteException e) {
                callbackContext.error(RESULT_CODE.UNKNOW_ERROR);
                e.printStackTrace();
                Log.i(DEBUG_TAG, "printTestPage error");
            }
        }
    }

    /**
     * Rounds rather than truncates; 3 px gives 6.35, so 6 points.
     */
    private int pxToPoint(int px) {
        return (int)Math.round(px*PX_POINT);
    }

    /**
     * Appends the given number of newlines. Null text stays null, and a count of zero or less
     * returns the text unchanged.
     */
    private String addLineFeeds(String text, int number) {
        if(text != null) {
            for(int i = 0; i < number; i++) {
                text = text + "\n";
            }
        }
        return text;
    }

    /**
     * Applies one line object's formatting keys to escPrint as ESC commands, then appends its text
     * with one newline. Text is added only after the loop, so it is printed with every setting the
     * loop has seen. Unknown keys are ignored, and a key of the wrong type throws JSONException to
     * the caller.
     */
    private void setEscCommand(EscCommand escPrint, JSONObject lineJson) throws JSONException{
        String text = null;
        Iterator<String> lineIterator = lineJson.keys();
        while(lineIterator.hasNext()) {
            String key = lineIterator.next();

            if(key.equals("printLine")) {
                JSONObject printLineObj = lineJson.getJSONObject(key);
                text = getPrintLine(printLineObj.getInt("type"), printLineObj.getInt("printWidthMm"), escPrint);
                // printLine ends the loop: keys reached after it are not applied, and its
                // generated line replaces any text already read.
                break;
            } else if (key.equals("justify")) {
                // Any value other than left, right or center falls back to left justification.
                String value = lineJson.getString(key);
                if(value.equals("left"))
                    escPrint.addSelectJustification(EscCommand.JUSTIFICATION.LEFT);
                else if(value.equals("right"))
                    escPrint.addSelectJustification(EscCommand.JUSTIFICATION.RIGHT);
                else if(value.equals("center"))
                    escPrint.addSelectJustification(EscCommand.JUSTIFICATION.CENTER);
                else
                    escPrint.addSelectJustification(EscCommand.JUSTIFICATION.LEFT);
            } else if (key.equals("wordSpace")) {
                int value = lineJson.getInt(key);
                if(value < 0)
                    value = 0;
                // Negative values become 0. Above 60 px the point value exceeds 127 and wraps in
                // the byte cast; for example 61 px gives 129 points, which becomes -127.
                escPrint.addSetRightSideCharacterSpacing((byte)pxToPoint(value));
            } else if (key.equals("underline")) {
                boolean value = lineJson.getBoolean(key);
                if(value) {
                    escPrint.addTurnUnderlineModeOnOrOff(EscCommand.UNDERLINE_MODE.UNDERLINE_2DOT);
                    escPrint.addSetKanjiUnderLine(EscCommand.UNDERLINE_MODE.UNDERLINE_2DOT);
                }
                else {
                    escPrint.addTurnUnderlineModeOnOrOff(EscCommand.UNDERLINE_MODE.OFF);
                    escPrint.addSetKanjiUnderLine(EscCommand.UNDERLINE_MODE.OFF);
                }
            } else if (key.equals("printPosition")) {
                int value = lineJson.getInt(key);
                if(value < 0)
                    value = 0;
                // Cast to short, so the position is in points from pxToPoint; 100 px gives 212.
                escPrint.addSetAbsolutePrintPosition((short)pxToPoint(value));
            } else if (key.equals("lineSpace")) {
                int value = lineJson.getInt(key);
                if(value < 0)
                    value = 0;
                // Same clamping and byte cast as wordSpace; for example 20 px gives 42 points.
                escPrint.addSetLineSpacing((byte)pxToPoint(value));
            } else if (key.equals("bold")) {
                boolean value = lineJson.getBoolean(key);
                if(value)
                    escPrint.addTurnEmphasizedModeOnOrOff(EscCommand.ENABLE.ON);
                else
                    escPrint.addTurnEmphasizedModeOnOrOff(EscCommand.ENABLE.OFF);
            } else if (key.equals("fontSize")) {
                //char size: map the font size to a zoom level 0..5
                int value = lineJson.getInt(key);
                int size = 0;
                // fontSize also switches to font A before the zoom is chosen.
                escPrint.addSelectCharacterFont(EscCommand.FONT.FONTA);
                // Each band above 17 is 11 units wide, and the band index selects the zoom
                // ordinal; 24 gives size 1, 45 gives size 3, and anything above 61 gives 5.
                if(value <= 17)
                    size = 0;
                else if(value > 17 && value <= 28)
                    size = 1;
                else if(value > 28 && value <= 39)
                    size = 2;
                else if(value > 39 && value <= 50)
                    size = 3;
                else if(value > 50 && value <= 61)
                    size = 4;
                else 
                    size = 5;
                escPrint.addSetCharcterSize(EscCommand.WIDTH_ZOOM.values()[size], EscCommand.HEIGHT_ZOOM.values()[size]);
            } else if (key.equals("text")) {
                text = lineJson.getString(key);
            }
        }

        if(text != null) {
            text = addLineFeeds(text, 1);
            escPrint.addText(text);
        }
    }

    /**
     * Builds one ESC command stream from the line list and sends it in a single call. The stream
     * is initialize, each line in array order, two blank lines, print-and-feed, then a status
     * query. An empty list replies SUCCESS without sending anything. A malformed line throws to
     * execute, which answers PARAMETER_ERROR.
     */
    private void printText(JSONArray lineList, CallbackContext callbackContext) throws JSONException {
        if (!portParameter.getPortOpenState()) {
            callbackContext.error(RESULT_CODE.NOT_CONN);
        } else {
            if (lineList.length() <= 0) {
                callbackContext.success(RESULT_CODE.SUCCESS);
            } else {
                EscCommand escPrint = new EscCommand();
                escPrint.addInitializePrinter();
                for (int index= 0; index < lineList.length(); index ++) {
                    JSONObject lineJson = lineList.getJSONObject(index);
                    setEscCommand(escPrint, lineJson);
                }

                escPrint.addText(addLineFeeds("",2));
                escPrint.addPrintAndLineFeed();
                escPrint.addQueryPrinterStatus();
                Vector<Byte> datas = escPrint.getCommand();
                byte[] bytes = GpUtils.ByteTo_byte(datas);
                // Base64.DEFAULT may break the output into lines.
                String escCommandBase64 = Base64.encodeToString(bytes, Base64.DEFAULT);
                int rs;

                try {
                    rs = gpService.sendEscCommand(PrinterId, escCommandBase64);
                    // sendEscCommand returns an ERROR_CODE ordinal; anything but SUCCESS is
                    // reported as UNKNOW_ERROR.
                    GpCom.ERROR_CODE r = GpCom.ERROR_CODE.values()[rs];

                    if (r == GpCom.ERROR_CODE.SUCCESS) {
                        callbackContext.success(RESULT_CODE.SUCCESS);
                    } else {
                        callbackContext.error(RESULT_CODE.UNKNOW_ERROR);
                    }
                } catch (RemoteException e) {
                    callbackContext.error(RESULT_CODE.UNKNOW_ERROR);
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sends the same command stream as printText. On SUCCESS it parks the callback, and the
     * receiver completes it when an "action.device.receipt.response" broadcast arrives.
     */
    private void printTextNew(JSONArray lineList, CallbackContext callbackContext) throws JSONException {
        if (!portParameter.getPortOpenState()) {
            callbackContext.error(RESULT_CODE.NOT_CONN);
        } else {
            if (lineList.length() <= 0) {
                callbackContext.success(RESULT_CODE.SUCCESS);
            } else {
                EscCommand escPrint = new EscCommand();
                escPrint.addInitializePrinter();
                for (int index= 0; index < lineList.length(); index ++) {
                    JSONObject lineJson = lineList.getJSONObject(index);
                    setEscCommand(escPrint, lineJson);
                }

                escPrint.addText(addLineFeeds("",2));
                escPrint.addPrintAndLineFeed();
                escPrint.addQueryPrinterStatus();
                Vector<Byte> datas = escPrint.getCommand();
                byte[] bytes = GpUtils.ByteTo_byte(datas);
                String escCommandBase64 = Base64.encodeToString(bytes, Base64.DEFAULT);
                int rs;

                try {
                    rs = gpService.sendEscCommand(PrinterId, escCommandBase64);
                    GpCom.ERROR_CODE r = GpCom.ERROR_CODE.values()[rs];

                    if (r == GpCom.ERROR_CODE.SUCCESS) {
                        printCbCtx = callbackContext;
                    } else {
                        callbackContext.error(RESULT_CODE.UNKNOW_ERROR);
                    }
                } catch (RemoteException e) {
                    callbackContext.error(RESULT_CODE.UNKNOW_ERROR);
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Builds a separator line as wide as the paper allows in font A at normal size, and selects
     * that font and size on escPrint as a side effect. A paper width of 10 mm or less gives no
     * characters and an empty line.
     */
    private String getPrintLine(int type, int printWidth, EscCommand escPrint) {
        String line = "";
        int printableWidth = printWidth-PAGE_MARGIN;
        // For 58 mm paper: (58 - 10) * 8 / 12 = 32 characters; for 80 mm: 560 / 12 truncates to
        // 46.
        int charNum = (printableWidth * MM_POINT) / FONTA_WIDTH_POINT;
        escPrint.addSelectCharacterFont(EscCommand.FONT.FONTA);
        escPrint.addSetCharcterSize(EscCommand.WIDTH_ZOOM.MUL_1, EscCommand.HEIGHT_ZOOM.MUL_1);
        String lineType = "";
        // Type 0 draws dashes; any other type draws underscores.
        if(type == 0) {
            lineType = "-";
        } else {
            lineType = "_";
        }

        for(int index = 0; index < charNum; index++) {
            line += lineType;
        }
        return line;
    }

    /**
     * Replies SUCCESS as soon as closePort returns; the port is marked closed only when the break
     * broadcast arrives.
     */
    private void disConnection(CallbackContext callbackContext) {
        try {
            gpService.closePort(PrinterId);
            callbackContext.success(RESULT_CODE.SUCCESS);
        } catch (RemoteException e) {
            callbackContext.error(RESULT_CODE.UNKNOW_ERROR);
            e.printStackTrace();
        }
    }

    /**
     * Parks the callback until ConnStatusReceiver sees a connection break and answers it with
     * SUCCESS.
     */
    private void disConnectionNew(CallbackContext callbackContext) {
        try {
            gpService.closePort(PrinterId);
            disconCbCtx = callbackContext;
        } catch (RemoteException e) {
            callbackContext.error(RESULT_CODE.UNKNOW_ERROR);
            e.printStackTrace();
        }
    }

    /**
     * Dispatches JavaScript actions. initPrinterService is always allowed; everything else except
     * startEvent and stopEvent first needs a bound service. Returning false for an unknown name
     * lets Cordova report the action as not found.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        boolean rtv = true;

        if (action.equals("initPrinterService")) {
            initPrinterService(callbackContext);
        } else if(!action.equals("startEvent") && !action.equals("stopEvent") && gpService == null) {
            callbackContext.error(RESULT_CODE.NO_INIT);
        } else if (action.equals("btIsEnabled")) {
            callback(callbackContext, btIsEnabled());
        } else if (action.equals("openBt")) {
            openBt(callbackContext);
        } else if (action.equals("getMatchBtList")) {
            getMatchBtList(callbackContext);
        } else if (action.equals("startEvent")) {
            startEvent(callbackContext);
        } else if (action.equals("connectPrinterDev")) {
            connectPrinterDev(args.getString(0), callbackContext);
        } else if (action.equals("connectPrinterDevNew")) {
            connectPrinterDevNew(args.getString(0), callbackContext);
        } else if (action.equals("queryPrinterStatus")) {
            queryPrinterStatus(args.getInt(0),callbackContext);
        } else if (action.equals("queryPrinterStatusNew")) {
            queryPrinterStatusNew(args.getInt(0),callbackContext);
        } else if (action.equals("printTestPage")) {
            printTestPage(callbackContext);
        } else if (action.equals("printText")) {
            try {
                // The whole args array is the line list, one JSON object per printed line.
                printText(args, callbackContext);
            } catch (JSONException e) {
                callbackContext.error(RESULT_CODE.PARAMETER_ERROR);
                e.printStackTrace();
            }
        } else if (action.equals("printTextNew")) {
            try {
                printTextNew(args, callbackContext);
            } catch (JSONException e) {
                callbackContext.error(RESULT_CODE.PARAMETER_ERROR);
                e.printStackTrace();
            }
        } else if(action.equals("disConnectionNew")) {
            disConnectionNew(callbackContext);
        } else if (action.equals("disConnection")) {
            disConnection(callbackContext);
        } else if (action.equals("discoveryBt")) {
            discoveryBt(callbackContext);
        } else if (action.equals("cancelDiscoveryBt")) {
            cancelDiscoveryBt(callbackContext);
        } else if (action.equals("stopEvent")) {
            stopEvent();
        } else if (action.equals("closePrinterService")) {
            closePrinterService(callbackContext);
        } else if (action.equals("bondBtDev")) {
            bondBtDev(args.getString(0), callbackContext);
        } else if (action.equals("queryConectionStatus")) {
            // Reports the last state set by ConnStatusReceiver, starting at NOT_CONN before any
            // broadcast.
            callbackContext.success(connectionStatus);
        } else {
            rtv = false;
        }

        return rtv;
    }

    /**
     * Runs for every registered action. It converts each broadcast into an event JSON, or into
     * null when it is to be ignored, and sends the result to the event listener. The connection,
     * status and receipt branches also complete parked JavaScript calls.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

    	@Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The receipt branch fills this initial object directly; every other branch replaces
            // it.
            JSONObject resJson = new JSONObject();

			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                Log.i(DEBUG_TAG, "discoveryFound");
                resJson = btFindReceiver(action, intent);
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                Log.i(DEBUG_TAG, "discoveryFinished");
                try {
                    resJson = new JSONObject();
					resJson.put("eventName", BT_FIND_FINISHED_EVENT);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.i(DEBUG_TAG, "jsonobject put error");
                    return;
                }
                // Discovery has already ended here; the finished event tells the web side no more
                // devices will be found.
                bluetoothAdapter.cancelDiscovery();
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)
                    || BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                Log.i(DEBUG_TAG, "bluetooth change");
                resJson = btStatusReceiver(action, intent);
            } else if ("action.connect.status".equals(action)) {
                resJson = ConnStatusReceiver(action, intent);
            } else if ("action.device.real.status".equals(action)) {
                Log.i(DEBUG_TAG, "printer status");
                try {
                    resJson = printerStatusReceiver(action, intent);
                } catch (JSONException e) {
                    resJson = null;
                    e.printStackTrace();
                    Log.i(DEBUG_TAG, "JSONObject put");
                }
            } else if ("action.device.receipt.response".equals(action)) {
                try {
                    // A receipt response completes the call parked by printTextNew and is always
                    // reported as finished.
                    resJson.put("eventName", PRINT_FINISHED_EVENT);
                    resJson.put("printFinished", true);
                    if (printCbCtx != null) {
                        printCbCtx.success(RESULT_CODE.SUCCESS);
                        printCbCtx = null;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.i(DEBUG_TAG, "JSONObject put");
                }
            } else {
                return;
            }

            // A null result from any branch is skipped inside sendEventData; only a missing
            // listener is logged.
            if (!sendEventData(resJson, true)) {
                Log.i(DEBUG_TAG, "sendEventDate error");
            }
        }
    };

}
