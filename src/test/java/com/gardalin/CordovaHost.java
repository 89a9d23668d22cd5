package com.gardalin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebViewImpl;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Test helper: runs the plugins in cordova-android as an app does. plugin.xml is read by the
 * host's ConfigXmlParser, a CordovaWebViewImpl is put in a Robolectric activity, and actions go
 * through the prompt bridge that cordova.js uses, so results come back as JavaScript reads them.
 */
public class CordovaHost {
  public final Activity activity;
  public final CordovaInterfaceImpl cordova;
  private final WebView view;
  private final int bridgeSecret;
  private int callbackCount;
  private String lastCallbackId;

  public CordovaHost() throws Exception {
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    XmlPullParser xml = XmlPullParserFactory.newInstance().newPullParser();
    xml.setInput(new FileReader("plugin.xml"));
    ConfigXmlParser config = new ConfigXmlParser();
    config.parse(xml);
    cordova = new CordovaInterfaceImpl(activity);
    CordovaWebViewImpl webView = new CordovaWebViewImpl(CordovaWebViewImpl.createEngine(activity, config.getPreferences()));
    webView.init(cordova, config.getPluginEntries(), config.getPreferences());
    activity.setContentView(webView.getView());
    cordova.onCordovaInit(webView.getPluginManager());
    shadowOf(Looper.getMainLooper()).runToEndOfTasks();
    view = (WebView) webView.getView();
    // A WebView hands its frame to the browser engine, which Robolectric lacks: set it as that does
    view.setRight(view.getMeasuredWidth());
    view.setBottom(view.getMeasuredHeight());
    bridgeSecret = Integer.parseInt(prompt("", "gap_init:0"));
  }

  private String prompt(String message, String defaultValue) {
    JsPromptResult result = new JsPromptResult(r -> { });
    shadowOf(view).getWebChromeClient()
        .onJsPrompt(view, "file:///android_asset/www/index.html", message, defaultValue, result);
    return result.getStringResult();
  }

  /**
   * Runs an action as cordova.exec does. Returns what its success callback gets (a string, or JSON
   * text), "error: " and what its error callback gets, or null while no answer has come.
   */
  public String exec(String service, String action, Object... args) {
    lastCallbackId = service + ++callbackCount;
    String header = new JSONArray(List.of(bridgeSecret, service, action, lastCallbackId)).toString();
    return answer(prompt(new JSONArray(List.of(args)).toString(), "gap:" + header));
  }

  /** Polls as cordova.js does, and returns the answer to the last exec, or null. */
  public String answer() {
    return answer(poll());
  }

  /** Polls as cordova.js does, and returns the JavaScript that the plugins sent to the page. */
  public List<String> javascript() {
    List<String> scripts = new ArrayList<>();
    for (String message : unpack(poll()))
      if (message.startsWith("J")) scripts.add(message.substring(1));
    return scripts;
  }

  private String poll() {
    return prompt("", "gap_poll:" + bridgeSecret);
  }

  private String answer(String packed) {
    for (String message : unpack(packed)) {
      // "S01 <callbackId> <payload>" for success, "F<status> <callbackId> <payload>" for an error
      String[] parts = message.split(" ", 3);
      if (parts.length < 3 || !parts[1].equals(lastCallbackId)) continue;
      String payload = parts[2].startsWith("s") ? parts[2].substring(1) : parts[2];
      return message.startsWith("S") ? payload : "error: " + payload;
    }
    return null;
  }

  private static List<String> unpack(String packed) {
    List<String> messages = new ArrayList<>();
    for (int i = 0; packed != null && i < packed.length() && packed.charAt(i) != '*'; ) {
      int space = packed.indexOf(' ', i);
      int end = space + 1 + Integer.parseInt(packed.substring(i, space));
      messages.add(packed.substring(space + 1, end));
      i = end;
    }
    return messages;
  }
}
