package com.calnefen.hawk;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;
import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.robolectric.Robolectric;

/** Plays Cordova's host: its own PluginManager and CordovaInterfaceImpl, a double of the web view. */
final class CordovaHost {
  /**
   * A real Robolectric activity, so plugins get a working context and permission requests.
   */
  final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
  final CordovaInterfaceImpl cordova = new CordovaInterfaceImpl(activity);
  final CordovaWebView webView = mock(CordovaWebView.class);
  final List<PluginResult> results = new ArrayList<>();
  final List<String> callbackIds = new ArrayList<>();
  final PluginManager pluginManager;
  private int nextId;

  CordovaHost() {
    when(webView.getContext()).thenReturn(activity);
    when(webView.getPreferences()).thenReturn(new CordovaPreferences());
    // ArrayList.add always returns true, so && runs both adds and the two lists stay
    // index-aligned: callbackIds.get(i) belongs to results.get(i).
    doAnswer(inv -> results.add(inv.getArgument(0)) && callbackIds.add(inv.getArgument(1)))
        .when(webView).sendPluginResult(any(PluginResult.class), anyString());
    ConfigXmlParser parser = new ConfigXmlParser();
    parser.parse(activity); // res/xml/config.xml, from the aapt apk
    // Only plugins declared in config.xml can be reached through exec.
    pluginManager = new PluginManager(webView, cordova, parser.getPluginEntries());
    // Plugins asking the web view for its manager get this same one, the one onReset is called on.
    when(webView.getPluginManager()).thenReturn(pluginManager);
  }

  /** What cordova.exec(ok, fail, service, action, args) reaches; returns the callback id. */
  String exec(String service, String action, String jsonArgs) {
    // Ids look like "GprinteropenBt3". The counter keeps them unique per host, so results of
    // separate calls never mix.
    String id = service + action + nextId++;
    pluginManager.exec(service, action, id, jsonArgs);
    return id;
  }

  /** Runs what the main looper has queued, such as delivered broadcasts. */
  static void idle() {
    // Delivered broadcasts, service connections and posted work wait until this runs.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Every result sent to the callback, in order. */
  List<PluginResult> resultsFor(String callbackId) {
    List<PluginResult> sent = new ArrayList<>();
    for (int i = 0; i < results.size(); i++) {
      if (callbackIds.get(i).equals(callbackId)) sent.add(results.get(i));
    }
    return sent;
  }

  /** The last result sent to the callback, or null when none was sent. */
  PluginResult last(String callbackId) {
    List<PluginResult> sent = resultsFor(callbackId);
    return sent.isEmpty() ? null : sent.get(sent.size() - 1);
  }

  static void assertSent(PluginResult result, PluginResult.Status status, String message) {
    // getStatus returns the int ordinal, not the enum.
    assertEquals(status.ordinal(), result.getStatus());
    assertEquals(message, result.getMessage());
  }
}
