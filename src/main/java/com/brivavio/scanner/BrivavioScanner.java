/*
 * Relays barcode scan broadcasts from the device's scanner service to a single JavaScript callback
 * held by this Cordova plugin. getBarCode stores the callback, registers one receiver for four
 * broadcast actions and answers NO_RESULT with keep-callback. Each received intent then goes to
 * updateScannerInfo, which picks the data extra by action and hands any non-empty value to
 * sendUpdate. cancelScan unregisters, sends a closing empty result and clears the callback.
 * initBroadcastName sends a settings broadcast naming A9_SCAN_ACTION. The receiver and callback
 * fields are shared state, and a second getBarCode is refused while a callback is held.
 */
package com.brivavio.scanner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

public class BrivavioScanner extends CordovaPlugin {

  private static final String ACTION_SCAN_OK = "com.brivavio.framework.scan_ok";
  private static final String A9_SCAN_ACTION = "com.android.server.scannerservice.youbang";//A9
  private static final String NEWLAND_SCAN_ACTION = "nlscan.action.SCANNER_RESULT";//Newland

  private static final String LOG_TAG = "ScannerManager";

  private static final String GET_BAR_CODE         = "getBarCode";
  private static final String CANCEL_SCAN         = "cancelScan";
  private static final String INIT_NAME = "initBroadcastName";

  

  private static final String SHT35_4G_SCAN_ACTION = "com.android.server.scannerservice.broadcast";
  /**
   * Set by getBarCode and cleared by cancelScan or onReset; while it is non-null, any further
   * getBarCode call is refused.
   */
  private CallbackContext scannerCallbackContext = null;

  /**
   * Registered on the WebView's context and set back to null only after a successful unregister,
   * so getBarCode registers again only when this is null.
   */
  BroadcastReceiver receiver = null;


  /**
   * Returns false only for an unrecognised action, which lets Cordova report it as invalid; every
   * handled action returns true.
   */
  @Override
  public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
    boolean pluginResult = true;

    LOG.e(LOG_TAG, "the action is : ", action);
    if (action.equals(GET_BAR_CODE)) {
      // 识别二维码
      if (this.scannerCallbackContext != null) {
        // Only one JavaScript listener is allowed: the new caller gets an error and the stored
        // callback stays in place.
        callbackContext.error("Scanner listener already running.");
      } else {
        this.scannerCallbackContext = callbackContext;
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_SCAN_OK);
        filter.addAction(A9_SCAN_ACTION);
        filter.addAction(NEWLAND_SCAN_ACTION);
        filter.addAction(SHT35_4G_SCAN_ACTION);
        // If the receiver is still set, nothing is registered again, and the existing registration
        // keeps delivering to whatever callback is now stored.
        if (this.receiver == null) {
            this.receiver = new BroadcastReceiver() {
              @Override
              public void onReceive(Context context, Intent intent) {
                updateScannerInfo(intent);
              }
            };
    
            webView.getContext().registerReceiver(this.receiver, filter);
        }
        // NO_RESULT with keepCallback keeps the JavaScript callback open, so each later scan can
        // be sent to it as its own OK result.
        PluginResult pluginResultt = new PluginResult(PluginResult.Status.NO_RESULT);
        pluginResultt.setKeepCallback(true);
        callbackContext.sendPluginResult(pluginResultt);
      }
    } else if (action.equals(CANCEL_SCAN)) {
          // 取消识别
          this.removeScannerListener();
          // This must come before the callback is cleared, since sendUpdate does nothing without
          // one; the empty OK with keepCallback false is the last message and closes the callback.
          this.sendUpdate("", false);
          this.scannerCallbackContext = null;
          callbackContext.success();
      }else if(action.equals(INIT_NAME)){
        // The extras set action_barcode_broadcast to A9_SCAN_ACTION and endchar to NONE; results
        // sent under that action are read from the scannerdata extra below.
        Intent intent = new Intent("com.android.scanner.service_settings");
        intent.putExtra("action_barcode_broadcast", A9_SCAN_ACTION);
        intent.putExtra("endchar", "NONE");
        cordova.getActivity().sendBroadcast(intent);
        callbackContext.success();
      } else {
        pluginResult = false;
    }

    return pluginResult;
  }

  /**
   * Unregisters only; scannerCallbackContext is left as it is.
   */
  public void onDestroy() {
    this.removeScannerListener();
  }

  /**
   * Also clears the callback, so a later getBarCode is accepted instead of being refused as
   * already running.
   */
  public void onReset() {
    this.removeScannerListener();
    this.scannerCallbackContext = null;
  }

  /**
   * 消除接口
   */
  private void removeScannerListener() {
    if (this.receiver != null) {
        try {
            // unregisterReceiver throws if the receiver is not registered; the error is logged and
            // the field is left set.
            webView.getContext().unregisterReceiver(this.receiver);
            this.receiver = null;
        } catch (Exception e) {
            LOG.e(LOG_TAG, "Error unregistering scanner receiver: " + e.getMessage(), e);
        }
    }
}

/**
 * 扫码回调
 */
private void updateScannerInfo(Intent ScannerIntent) {
  // Each action has its own extra key: scan_data, scannerdata (used by two actions) or
  // SCAN_BARCODE1. Null or empty data, and any other action, produces no message.
  if (ScannerIntent != null) {
      String action = ScannerIntent.getAction();

      if (action != null) {
          if (action.equals(ACTION_SCAN_OK)) {
              String ScanData = ScannerIntent.getStringExtra("scan_data");
              if (ScanData != null && ScanData.length() > 0) {
                  LOG.i(LOG_TAG, "=====================ScanData in EditText: ", ScanData);
                  this.sendUpdate(ScanData, true);
              }
          } else if (action.equals(A9_SCAN_ACTION)) {
              //A9
              String ScanData = ScannerIntent.getStringExtra("scannerdata");
              if (ScanData != null && ScanData.length() > 0) {
                  LOG.i(LOG_TAG, "=====================ScanData in EditText: ", ScanData);
                  this.sendUpdate(ScanData, true);
              }
          } else if (action.equals(NEWLAND_SCAN_ACTION)) {
              //Newland
              String ScanData = ScannerIntent.getStringExtra("SCAN_BARCODE1");
              if (ScanData != null && ScanData.length() > 0) {
                  LOG.i(LOG_TAG, "=====================ScanData in EditText: ", ScanData);
                  this.sendUpdate(ScanData, true);
              }
          } else if (action.equals(SHT35_4G_SCAN_ACTION)) {
            String ScanData = ScannerIntent.getStringExtra("scannerdata");
            if (ScanData != null && ScanData.length() > 0) {
                LOG.i(LOG_TAG, "=====================ScanData in EditText: ", ScanData);
                this.sendUpdate(ScanData, true);
            }
        }
      }
  }
}

/**
 * Scans that arrive while no callback is held are dropped here. A keepCallback of true leaves the
 * JavaScript callback open for more scans, and false closes it.
 */
private void sendUpdate(String info, boolean keepCallback) {
    if (this.scannerCallbackContext != null) {
        PluginResult result = new PluginResult(PluginResult.Status.OK, info);
        result.setKeepCallback(keepCallback);
        this.scannerCallbackContext.sendPluginResult(result);

    }
}
}
