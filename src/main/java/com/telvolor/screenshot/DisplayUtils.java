/*
 * Static helpers for the UI and the capture service: dp conversion, app-name substitution, device
 * feature checks, random ids, a network check for ads, left padding, a simple message dialog, and
 * parsing of capture method names such as noroot17 and root1.
 */
package com.telvolor.screenshot;

import android.app.AlertDialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.TypedValue;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import com.telvolor.screenshot.util.AppUtils;

import java.security.SecureRandom;

public final class DisplayUtils {

    /**
     * 62 characters; generateId picks each one uniformly with SecureRandom.
     */
    static final String ID_CHARACTERS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    public static int dpToPx(Context context, int dp) {
        // The cast truncates: at density 2.625, 15 dp is 39.375 px and becomes 39.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Puts the app's name where a long text holds "%appname%".
     */
    public static String formatText(Context context, String text) {
        return text.replace("%appname%", AppUtils.getAppName(context, "current"));
    }

    public static boolean isServiceRunning(Context context) {
        // Reads a static flag of the service class, so the context goes unused.
        return serviceAll.running;
    }

    public static boolean hasShakeSensor(Context context) {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // An accelerometer is enough for shake detection; a missing sensor service counts as no
        // sensor.
        return sensorManager != null && sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null;
    }

    public static boolean hasCameraButton(Context context) {
        // Asks the framework whether any input device has a camera key.
        return KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_CAMERA);
    }

    /**
     * A length of 0 or less gives an empty string.
     */
    public static String generateId(int length) {
        SecureRandom random = new SecureRandom();
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < length; i++) {
            id.append(ID_CHARACTERS.charAt(random.nextInt(ID_CHARACTERS.length())));
        }
        return id.toString();
    }

    /**
     * Ads are only requested while a network connection is up.
     */
    @SuppressWarnings("deprecation")
    public static boolean canShowAds(Context context) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // Requires a connected network; one that is only connecting gives false.
            return networkInfo != null && networkInfo.isConnected();
        } catch (Exception e) { }
        return false;
    }

    public static String padLeft(String text, String pad, int length) {
        StringBuilder padded = new StringBuilder(text);
        while (padded.length() < length) {
            // Pads with whole copies of pad, so a multi-character pad can overshoot: padLeft("7",
            // "00", 2) gives "007". Text that is already long enough comes back unchanged.
            padded.insert(0, pad);
        }
        return padded.toString();
    }

    public static void showMessage(Context context, String title, String message) {
        // Any failure while showing the dialog is swallowed.
        try {
            new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                    .setPositiveButton(R.string.close, null).show();
        } catch (Exception e) { }
    }

    public static boolean isRootMethod(String method) {
        // A prefix test: "root1" counts as root, but "noroot17" does not, because it begins with
        // "no".
        return method.startsWith("root");
    }

    /**
     * The method's number: "noroot17" gives 17, "root1" gives 1.
     */
    public static String getMethodName(String method) {
        // Every non-digit is removed, so a name with no digits gives an empty string.
        return method.replaceAll("[^0-9]", "");
    }
}
