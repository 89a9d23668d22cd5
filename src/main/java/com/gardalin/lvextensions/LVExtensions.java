/*
 * Provides a Cordova plugin of device queries that execute dispatches by action name. The queries
 * cover charset conversion between strings and byte arrays, camera listing, viewport size,
 * Bluetooth and build info, screen orientation, connectivity, and camera and notification
 * permission status. initialize caches the display density, installs a layout listener that sends
 * keyboard show and hide window events into the web view, and replaces the StrictMode VM policy.
 * Camera listing uses camera2 on API 23 and up; on older versions it falls back to the legacy
 * Camera API behind a permission check. cameraCallbackContext holds a callback across a permission
 * request, and onRequestPermissionResult answers it according to request code 233 (finish listing)
 * or 234 (report permission).
 */
package com.gardalin.lvextensions;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.StrictMode;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Size;
import android.view.Surface;
import android.view.View;
import android.view.ViewTreeObserver;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LVExtensions extends CordovaPlugin {

  /**
   * Display scale factor, 1 until initialize runs; the keyboard listener and getViewport use it to
   * turn pixels into density-independent units.
   */
  double density  = 1;

  private static final String PORTRAIT = "portrait";
  private static final String PORTRAIT_PRIMARY = "portrait-primary";
  private static final String PORTRAIT_SECONDARY = "portrait-secondary";
  private static final String LANDSCAPE_PRIMARY = "landscape-primary";
  private static final String LANDSCAPE_SECONDARY = "landscape-secondary";

  /**
   * A later permission request overwrites this field, so only the most recent pending callback
   * gets the permission result.
   */
  CallbackContext cameraCallbackContext = null;
    
  @Override
  public void initialize(CordovaInterface cordova, final CordovaWebView webView) {
    super.initialize(cordova, webView);

    density = cordova.getActivity().getResources().getDisplayMetrics().density;

    // Fire keyboard show/hide events when the visible frame changes

     final View activityRootView = cordova.getActivity().getWindow().getDecorView().findViewById(android.R.id.content);
     final View rootView = activityRootView.getRootView();
     // Runs on every global layout pass, so it must stay cheap; it reports only changes in the
     // height difference.
     rootView.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {
       // Kept in the listener object between layout passes, so each pass compares against the
       // previous one.
       int previousHeightDiff = 0;
       @Override
       public void onGlobalLayout() {
         Rect r = new Rect();
         rootView.getWindowVisibleDisplayFrame(r);
         int currentHeight = r.height();

         int screenHeight = activityRootView.getHeight();

         // Example: view height 1920 px, visible frame 1100 px, density 2.625 gives
         // (1920-1100)/2.625 = 312.
         int keyboardHeight = (int) ((screenHeight - currentHeight) / density);

         // A show event fires for any new value above 100, so a change from 312 to 250 fires show
         // again with 250. A hide event fires only when the value drops by more than 100, for
         // example from 312 to 0.
         if (keyboardHeight > 100 && keyboardHeight != previousHeightDiff) {
           webView.sendJavascript("cordova.fireWindowEvent('native.keyboardshow', { 'keyboardHeight':" + Integer.toString(keyboardHeight) + "});");
         } else if (keyboardHeight != previousHeightDiff && previousHeightDiff - keyboardHeight > 100) {
           webView.sendJavascript("cordova.fireWindowEvent('native.keyboardhide')");

         }
         previousHeightDiff = keyboardHeight;
       }});

    // Reset the VM policy to one without any checks

    StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
    // A builder with no detect calls yields a policy with no checks; setVmPolicy applies it to the
    // whole process.
    StrictMode.setVmPolicy(builder.build());

  }

  private String convertCharset(String in)
  {
    // Blank names map to US-ASCII; names not listed pass through unchanged for Charset.forName to
    // resolve or reject.
    if(in.equalsIgnoreCase("ASCII") || in.trim().length() == 0) return "US-ASCII";
    else if(in.equalsIgnoreCase("UTF8")) return "UTF-8";
    else if(in.equalsIgnoreCase("LATIN1")) return "ISO-8859-1";
    else if(in.equalsIgnoreCase("LATIN2")) return "ISO-8859-2";
    else if(in.equalsIgnoreCase("1250")) return "Cp1250";
    else if(in.equalsIgnoreCase("1251")) return "Cp1251";
    else if(in.equalsIgnoreCase("1252")) return "Cp1252";
    else if(in.equalsIgnoreCase("1253")) return "Cp1253";
    else if(in.equalsIgnoreCase("1254")) return "Cp1254";
    else
      return in;
  }

  private void bytesToString(JSONArray data, CallbackContext cb)
  {
    try {

      // Each element is cast to byte, so 255 and -1 both become 0xFF, and 256 wraps to 0.
      JSONArray in = data.getJSONArray(0);
      String charset = data.optString(1, "US-ASCII");
      charset = convertCharset(charset);

      byte toDecode[] = new byte[in.length()];

      for (int i = 0; i < toDecode.length; i++)
        toDecode[i] = (byte) in.getInt(i);

      // forName throws IllegalCharsetNameException or UnsupportedCharsetException, which map to
      // "Invalid character set" below.
      Charset charSet = Charset.forName(charset);
      CharsetDecoder decoder = charSet.newDecoder();
      // REPORT makes decode throw CharacterCodingException instead of inserting replacement
      // characters, which produces the "Invalid byte sequence" error.
      decoder.onMalformedInput(CodingErrorAction.REPORT);
      decoder.onUnmappableCharacter(CodingErrorAction.REPORT);

      CharBuffer parsed = decoder.decode(ByteBuffer.wrap(toDecode));

      cb.success(parsed.toString());
    } catch (JSONException e) {
      cb.error("Invalid argument");
    } catch(IllegalCharsetNameException | UnsupportedCharsetException e)
    {
      cb.error("Invalid character set");
    } catch (CharacterCodingException e)
    {
      cb.error("Invalid byte sequence");
    }
  }

  private void stringToBytes(JSONArray data, CallbackContext cb)
  {
    try {

      String in = data.getString(0);
      String charset = data.optString(1, "US-ASCII");
      charset = convertCharset(charset);

      byte b[] = in.getBytes(charset);

      JSONArray out = new JSONArray();

      // Masking with 0xFF yields 0..255, for example byte -61 becomes 195, so the output feeds
      // straight back into bytesToString.
      for(int i = 0; i < b.length; i++) out.put((b[i] & 0xFF));

      cb.success(out);


    } catch (JSONException e) {
      cb.error("Invalid argument");
    } catch(UnsupportedEncodingException e)
    {
      cb.error("Invalid character set");
    }
  }

  private void getCameras(CallbackContext cb)
  {
    // camera2 reads characteristics without opening any camera; the older path opens each camera,
    // so it first checks CAMERA permission.
    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
      try
      {
        JSONArray cameras = new JSONArray();

        CameraManager manager = (CameraManager) cordova.getActivity().getSystemService(Context.CAMERA_SERVICE);

        String cams[] = manager.getCameraIdList();

        for (String cam : cams)
        {
          CameraCharacteristics camera = manager.getCameraCharacteristics(cam);

          JSONObject c = new JSONObject();
          // Any LENS_FACING value other than front, external included, is reported as "back".
          c.put("facing", camera.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT ? "front" : "back");

          // autoFocus becomes "yes" only when CONTROL_AF_MODE_AUTO is among the advertised modes.
          int afModes[] = camera.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
          c.put("autoFocus", "no");
          for (int afMode : afModes) {
            if (afMode == CameraCharacteristics.CONTROL_AF_MODE_AUTO) {
              c.put("autoFocus", "yes");
              break;
            }
          }

          StreamConfigurationMap map =camera.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

          // The largest JPEG output size as a pixel count, or -1 when none are listed; the long
          // cast keeps products such as 4000*3000 = 12000000 safe from int overflow.
          long resolution = -1;
          for (Size size : map.getOutputSizes(ImageFormat.JPEG)) resolution = Math.max(resolution, size.getWidth() * (long) size.getHeight());

          c.put("resolution", resolution);
          cameras.put(c);
        }

        cb.success(cameras);
      } catch (Exception e)
      {
        // Any failure discards the partial list and returns only the exception message.
        cb.error(e.getMessage());
      }

    } else {
      if (cordova.hasPermission(Manifest.permission.CAMERA)) {
        getCameraList(cb);
      } else {
        cameraCallbackContext = cb;
        // Code 233 makes onRequestPermissionResult continue with getCameraList once permission is
        // granted.
        cordova.requestPermission(this, 233, Manifest.permission.CAMERA);
      }
    }
  }


  @Override
  public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults)
          throws JSONException {

    // For code 233 only the first result is handled because of the break. If grantResults is
    // empty, neither branch runs and the stored callback gets no reply.
    for(int r: grantResults)
    {

      if (requestCode==233) {
        if(r == PackageManager.PERMISSION_DENIED)
          this.cameraCallbackContext.error("Camera permission denied");
        if(r == PackageManager.PERMISSION_GRANTED)
          getCameraList(this.cameraCallbackContext);
        break;
      } else if(requestCode == 234) {
        if (r == PackageManager.PERMISSION_GRANTED)
          this.cameraCallbackContext.success("authorized");
        else
          this.cameraCallbackContext.error("denied");
      }
    }
  }

  private void getCameraList(CallbackContext cb)
  {
    JSONArray cameras = new JSONArray();

    int numCameras = Camera.getNumberOfCameras();

    for(int i = 0; i < numCameras; i++)
    {
      try {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(i, info);

        JSONObject c = new JSONObject();
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
          c.put("facing", "front");
        else
          c.put("facing", "back");

        // Each camera is opened only to read its parameters and is released once the values are
        // copied.
        Camera camera = Camera.open(i);
        Camera.Parameters params = camera.getParameters();

        // Reports "no" only when the current focus mode is fixed; any other mode counts as
        // autofocus.
        c.put("autoFocus", Camera.Parameters.FOCUS_MODE_FIXED.equals(params.getFocusMode()) ? "no" : "yes");

        long resolution = -1;
        // Same metric as the camera2 path: the maximum width*height over the supported picture
        // sizes, or -1 when there are none.
        for(int j = 0; j < params.getSupportedPictureSizes().size(); j++)
        {
          resolution = Math.max(resolution, params.getSupportedPictureSizes().get(j).width * (long)params.getSupportedPictureSizes().get(j).height);
        }

        c.put("resolution", resolution);

        camera.release();

        cameras.put(c);

      }catch(Exception e)
      {
        // The first camera that fails aborts the whole list with that error.
        cb.error(e.getMessage());
        return;
      }
    }

    cb.success(cameras);
  }

  private void getViewport(CallbackContext cb)
  {
    JSONObject out = new JSONObject();

    try {
      // width and height are the web view's raw pixels, while vx and vy are the visible frame
      // divided by density; for example a 1080x1794 frame at 2.625 gives about 411.4 by 683.4.
      out.put("width", webView.getView().getWidth());
      out.put("height", webView.getView().getHeight());
      Rect rg = new Rect();
      webView.getView().getWindowVisibleDisplayFrame(rg);
      out.put("vx", rg.width() / density);
      out.put("vy", rg.height() / density);
      out.put("density", density);
    } catch(JSONException e)
    {}

    cb.success(out);
  }

  private String buildTime()
  {
    try {
      Context context = cordova.getActivity();
      PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

      // lastUpdateTime is the package's install or last update time in milliseconds since the
      // epoch, formatted in the device's default time zone; any failure yields "".
      return sdf.format(new Date(pi.lastUpdateTime));
    }catch(Exception e)
    {
      e.printStackTrace();
    }

    return "";
  }

  private void getSystemInfo(CallbackContext cb)
  {
    JSONObject out = new JSONObject();

    try {
      BluetoothAdapter mBluetoothAdapter = ((BluetoothManager)cordova.getActivity().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

      // A null adapter means the device has no Bluetooth, reported as name "none" and btEnabled
      // false.
      out.put("name", mBluetoothAdapter != null ? mBluetoothAdapter.getName() : "none");
      out.put("btEnabled", mBluetoothAdapter != null ? mBluetoothAdapter.isEnabled() : false);

      out.put("build_date", buildTime());
    } catch(JSONException e)
    {}

    cb.success(out);
  }

  private void getScreenOrientation(CallbackContext cb)
  {
    // Stays "portrait" when the configuration is neither portrait nor landscape.
    String orientation = PORTRAIT;

    Activity activity = cordova.getActivity();

    int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
    int configOrientation = activity.getResources().getConfiguration().orientation;

    if (configOrientation == Configuration.ORIENTATION_PORTRAIT) {
      switch (rotation) {
        case Surface.ROTATION_0:
        case Surface.ROTATION_270:
          orientation = PORTRAIT_PRIMARY;
          break;
        case Surface.ROTATION_90:
        case Surface.ROTATION_180:
          orientation = PORTRAIT_SECONDARY;
          break;
        default:
          break;
      }
    } else if (configOrientation == Configuration.ORIENTATION_LANDSCAPE) {

      // Example: a landscape configuration with ROTATION_90 gives "landscape-primary", and with
      // ROTATION_270 gives "landscape-secondary".
      switch (rotation) {
        case Surface.ROTATION_0:
        case Surface.ROTATION_90:
          orientation = LANDSCAPE_PRIMARY;
          break;
        case Surface.ROTATION_180:
        case Surface.ROTATION_270:
          orientation = LANDSCAPE_SECONDARY;
          break;
        default:
          break;
      }
    }

    cb.success(orientation);
  }

  private void getConnectivity(CallbackContext cb)
  {
    ConnectivityManager conMgr = (ConnectivityManager) cordova.getActivity().getSystemService (Context.CONNECTIVITY_SERVICE);
    String connection = "none";
    NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
    // Any connected type other than Wi-Fi, such as mobile or ethernet, is reported as "cellular".
    if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
      if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
        connection = "wifi";
      } else {
        connection = "cellular";
      }
    }

    cb.success(connection);
  }

  private void getCameraPermission(CallbackContext cb) {
    cameraCallbackContext = cb;
    // Code 234 makes onRequestPermissionResult answer "authorized" or "denied".
    cordova.requestPermission(this, 234, Manifest.permission.CAMERA);
  }

  private void getCameraPermissionStatus(CallbackContext cb) {
    Activity activity = cordova.getActivity();
    // Before API 23 this is always "authorized"; from API 23 on, any state other than granted,
    // including an earlier denial, reads as "notDetermined".
    cb.success(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) ? "notDetermined" : "authorized");
  }

  private void getLocalNotificationStatus(CallbackContext cb) {
    NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(cordova.getActivity());
    boolean isNotificationEnabled = notificationManagerCompat.areNotificationsEnabled();
    cb.success(isNotificationEnabled ? "authorized" : "denied");
  }

  private void requestNotificationAuthorization(CallbackContext cb) {
    // No request is shown to the user; the current notification status is returned as it stands.
    getLocalNotificationStatus(cb);
  }
  
  @Override
  public boolean execute(String action, JSONArray data, CallbackContext cb) throws JSONException
  {
    // Each action name is tested separately, and ret stays false only when none matches, which
    // makes Cordova treat the action as invalid.
    boolean ret = false;

    if(action.equals("getCameras")) { ret = true; getCameras(cb); }
    if(action.equals("getSystemInfo")) { ret = true; getSystemInfo(cb); }
    if(action.equals("getViewport")) { ret = true; getViewport(cb); }
    if(action.equals("bytesToString")) { ret = true; bytesToString(data, cb); }
    if(action.equals("stringToBytes")) { ret = true; stringToBytes(data, cb); }
    if(action.equals("getScreenOrientation")) { ret = true; getScreenOrientation(cb); }
    if(action.equals("getConnectivity")) { ret = true; getConnectivity(cb); }
    if(action.equals("getCameraPermission")) { ret = true; getCameraPermission(cb); }
    if(action.equals("getCameraPermissionStatus")) { ret = true; getCameraPermissionStatus(cb); }
    if(action.equals("requestNotificationAuthorization")) { ret = true; requestNotificationAuthorization(cb); }
    if(action.equals("getLocalNotificationStatus")) { ret = true; getLocalNotificationStatus(cb); }

    return ret;
  }
}
