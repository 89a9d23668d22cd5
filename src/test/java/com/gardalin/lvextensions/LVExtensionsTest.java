/*
 * Drives the LVExtensions plugin's actions through CordovaHost. Robolectric shadows set the device
 * state each action reads, and each test compares the exact string the JavaScript side would get.
 * setUp builds a new host for every test, so no plugin or shadow state carries over between tests.
 * The fixed qualifiers give a 360×640 dp screen at xhdpi, which the viewport and keyboard figures
 * rely on. The camera permission request is asynchronous: exec returns null, and the answer is
 * read later with host.answer() once the permission result has been fed to Cordova.
 */
package com.gardalin.lvextensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Size;
import android.view.Display;
import android.view.Surface;
import android.view.View;

import com.gardalin.CordovaHost;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LVExtensionsTest {
  private CordovaHost host;

  @Before
  public void setUp() throws Exception {
    host = new CordovaHost();
  }

  private String exec(String action, Object... args) {
    return host.exec("LVExtensions", action, args);
  }

  @Test
  public void convertsTextToBytesAndBack() {
    // 'H' and 'i' are 72 and 105 in ASCII.
    assertEquals("[72,105]", exec("stringToBytes", "Hi", "ASCII"));
    assertEquals("Hi", exec("bytesToString", new JSONArray(List.of(72, 105)), "ASCII"));
  }

  @Test
  public void mapsCharsetNames() throws Exception {
    // Each case is a charset name, a character, and the bytes expected for it. With an empty name,
    // "é" becomes 63, which is '?', so decoding those bytes could not give back "é".
    String[][] cases = {
        {"", "é", "[63]"}, {"UTF8", "é", "[195,169]"}, {"LATIN1", "é", "[233]"}, {"LATIN2", "ő", "[245]"},
        {"1250", "Š", "[138]"}, {"1251", "Ж", "[198]"}, {"1252", "é", "[233]"}, {"1253", "Ω", "[217]"}, {"1254", "ş", "[254]"},
        {"UTF-16BE", "A", "[0,65]"}};
    for (String[] c : cases) {
      // The charset name is the assertion message, so a failure shows which mapping broke.
      assertEquals(c[0], c[2], exec("stringToBytes", c[1], c[0]));
      if (!c[0].isEmpty()) assertEquals(c[0], c[1], exec("bytesToString", new JSONArray(c[2]), c[0]));
    }
  }

  @Test
  public void reportsConversionErrors() {
    // The first argument is a string instead of a JSON array.
    assertEquals("error: Invalid argument", exec("bytesToString", "not an array"));
    // No arguments at all.
    assertEquals("error: Invalid argument", exec("stringToBytes"));
    assertEquals("error: Invalid character set", exec("bytesToString", new JSONArray(List.of(65)), "NO-SUCH-SET"));
    // A name with a space and '!' gets the same error as a well-formed but unknown name.
    assertEquals("error: Invalid character set", exec("bytesToString", new JSONArray(List.of(65)), "bad name!"));
    assertEquals("error: Invalid character set", exec("stringToBytes", "A", "NO-SUCH-SET"));
    // The byte 255 never occurs in valid UTF-8, so decoding must fail.
    assertEquals("error: Invalid byte sequence", exec("bytesToString", new JSONArray(List.of(255)), "UTF8"));
  }

  @Test
  public void listsCameras() {
    CameraManager cameras = host.activity.getSystemService(CameraManager.class);
    shadowOf(cameras).addCamera("0", camera(CameraCharacteristics.LENS_FACING_FRONT,
        CameraCharacteristics.CONTROL_AF_MODE_OFF, CameraCharacteristics.CONTROL_AF_MODE_AUTO));
    shadowOf(cameras).addCamera("1", camera(CameraCharacteristics.LENS_FACING_BACK,
        CameraCharacteristics.CONTROL_AF_MODE_OFF));
    // The resolution is 1920×1080 = 2073600, the larger of the two sizes each camera reports.
    // Camera "0" lists AUTO among its focus modes and so reports "yes"; camera "1" has only OFF
    // and reports "no".
    assertEquals("[{\"facing\":\"front\",\"autoFocus\":\"yes\",\"resolution\":2073600},"
        + "{\"facing\":\"back\",\"autoFocus\":\"no\",\"resolution\":2073600}]", exec("getCameras"));
  }

  /**
   * Builds camera characteristics with the given facing and focus modes, plus the same two JPEG
   * output sizes for every camera.
   */
  private static CameraCharacteristics camera(int facing, int... autoFocusModes) {
    CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
    ShadowCameraCharacteristics shadow = Shadow.extract(camera);
    shadow.set(CameraCharacteristics.LENS_FACING, facing);
    shadow.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, autoFocusModes);
    // 0x21 is the internal format that camera2 reports as ImageFormat.JPEG
    shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
        .addOutputSize(0x21, new Size(1920, 1080)).addOutputSize(0x21, new Size(640, 480)).build());
    return camera;
  }

  @Test
  public void answersSystemInfo() throws Exception {
    BluetoothAdapter adapter = host.activity.getSystemService(BluetoothManager.class).getAdapter();
    adapter.setName("Test phone");
    shadowOf(adapter).setEnabled(true);
    long installed = 1_700_000_000_000L;
    shadowOf(host.activity.getPackageManager())
        .getInternalMutablePackageInfo(host.activity.getPackageName()).lastUpdateTime = installed;
    // The expected text uses the same pattern and the JVM's default time zone, so the assertion
    // holds wherever the test runs.
    String buildDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(installed));
    assertEquals("{\"name\":\"Test phone\",\"btEnabled\":true,\"build_date\":\"" + buildDate + "\"}",
        exec("getSystemInfo"));
  }

  @Test
  public void answersViewport() {
    // The width is 360 dp × density 2 = 720 pixels, and vx and vy are the dp sizes from the
    // qualifiers.
    assertEquals("{\"width\":720,\"height\":1168,\"vx\":360,\"vy\":640,\"density\":2}", exec("getViewport"));
  }

  @Test
  public void answersScreenOrientation() {
    Display display = host.activity.getWindowManager().getDefaultDisplay();
    // Rotation 0 in a portrait configuration is primary, and rotation 180 is secondary.
    assertEquals("portrait-primary", exec("getScreenOrientation"));
    shadowOf(display).setRotation(Surface.ROTATION_180);
    assertEquals("portrait-secondary", exec("getScreenOrientation"));
    // The landscape cases also need the configuration switched to landscape, not only the display
    // rotation.
    RuntimeEnvironment.setQualifiers("+land");
    shadowOf(display).setRotation(Surface.ROTATION_90);
    assertEquals("landscape-primary", exec("getScreenOrientation"));
    shadowOf(display).setRotation(Surface.ROTATION_270);
    assertEquals("landscape-secondary", exec("getScreenOrientation"));
  }

  @Test
  public void answersConnectivity() {
    ConnectivityManager connectivity = host.activity.getSystemService(ConnectivityManager.class);
    // With no active network the answer is "none".
    shadowOf(connectivity).setActiveNetworkInfo(null);
    assertEquals("none", exec("getConnectivity"));
    // A Wi-Fi network that exists but is not connected still counts as "none".
    shadowOf(connectivity).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI, false));
    assertEquals("none", exec("getConnectivity"));
    shadowOf(connectivity).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI, true));
    assertEquals("wifi", exec("getConnectivity"));
    shadowOf(connectivity).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE, true));
    assertEquals("cellular", exec("getConnectivity"));
  }

  /**
   * The detailed state and the state both follow the connected flag, so the NetworkInfo is
   * consistent whichever one the plugin reads.
   */
  private static NetworkInfo network(int type, boolean connected) {
    return ShadowNetworkInfo.newInstance(
        connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
        connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
  }

  @Test
  public void asksForCameraPermission() throws Exception {
    // Before any request, the status is "notDetermined".
    assertEquals("notDetermined", exec("getCameraPermissionStatus"));
    // The plugin waits for the user's answer, so exec has nothing to return yet.
    assertNull(exec("getCameraPermission"));
    answerPermission(PackageManager.PERMISSION_DENIED);
    // The denial reaches the error callback and is picked up by polling.
    assertEquals("error: denied", host.answer());

    assertNull(exec("getCameraPermission"));
    // The grant is recorded on the application so that the later status check sees "authorized".
    shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    answerPermission(PackageManager.PERMISSION_GRANTED);
    assertEquals("authorized", host.answer());
    assertEquals("authorized", exec("getCameraPermissionStatus"));
  }

  // The activity hands the user's answer to Cordova, as CordovaActivity does
  private void answerPermission(int result) throws Exception {
    // Reads the request the plugin made through the activity and checks that it asked only for
    // CAMERA.
    ShadowActivity.PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
    assertEquals(List.of(Manifest.permission.CAMERA), List.of(request.requestedPermissions));
    // The original request code lets Cordova route the result to the plugin that is waiting for
    // it.
    host.cordova.onRequestPermissionResult(request.requestCode, request.requestedPermissions, new int[] {result});
  }

  @Test
  public void answersNotificationStatus() {
    NotificationManager notifications = host.activity.getSystemService(NotificationManager.class);
    shadowOf(notifications).setNotificationsEnabled(true);
    assertEquals("authorized", exec("getLocalNotificationStatus"));
    shadowOf(notifications).setNotificationsEnabled(false);
    assertEquals("denied", exec("getLocalNotificationStatus"));
    // While notifications are disabled, requesting authorization answers "denied" straight away.
    assertEquals("denied", exec("requestNotificationAuthorization"));
  }

  @Test
  public void firesKeyboardEvents() {
    // The keyboard covers the bottom of the window: the visible frame shrinks, the content does not
    Display display = host.activity.getWindowManager().getDefaultDisplay();
    View root = host.activity.getWindow().getDecorView();
    // Drains any JavaScript already queued, so the assertions below see only what these layouts
    // produce.
    host.javascript();
    // A 1000-pixel frame hides 280 pixels and fires no event.
    shadowOf(display).setHeight(1000);
    root.getViewTreeObserver().dispatchOnGlobalLayout();
    assertEquals(List.of(), host.javascript());
    // A 500-pixel frame fires keyboardshow with a keyboardHeight of 334.
    shadowOf(display).setHeight(500);
    root.getViewTreeObserver().dispatchOnGlobalLayout();
    assertEquals(List.of("cordova.fireWindowEvent('native.keyboardshow', { 'keyboardHeight':334});"),
        host.javascript());
    // Restoring the full 1280 pixels fires keyboardhide.
    shadowOf(display).setHeight(1280);
    root.getViewTreeObserver().dispatchOnGlobalLayout();
    assertEquals(List.of("cordova.fireWindowEvent('native.keyboardhide')"), host.javascript());
  }

  @Test
  public void refusesUnknownAction() {
    // An action name the plugin does not know goes to the error callback.
    assertEquals("error: Invalid action", exec("noSuchAction"));
  }
}
