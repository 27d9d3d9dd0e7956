/*
 * Runs as a long-lived service that turns several triggers into screenshots: a tap on its
 * notification, a floating overlay button, accelerometer shakes, power connect or disconnect, the
 * camera button broadcast, and new images in the system screenshot folders. Every trigger except
 * the folders calls takeScreenshot, which on its own thread waits out the countdown, names the
 * file with buildFileName and asks CaptureEngine to capture; folder images go through saveFromFile
 * instead. Both paths end in finishScreenshot, which rewrites the file through processImage when
 * rotation, colour swap or date stamp is set, scans it into the media store and posts toast,
 * vibration and viewer to the main thread. onCreate registers the triggers, the action broadcast
 * re-applies one of them after a setting changes, and onDestroy removes them all.
 */
package com.telvolor.screenshot;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaScannerConnection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.telvolor.screenshot.util.AppUtils;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * The capture service: while it runs, its triggers take screenshots, which are saved with every
 * stored capture setting applied.
 */
public final class serviceAll extends Service {

    /**
     * True from onCreate until onDestroy; static, so it can be read without a reference to the
     * instance.
     */
    static boolean running = false;
    static final int NOTIFICATION_ID = 1;
    /**
     * FILENAME_FIELDS, CALENDAR_FIELDS and FIELD_WIDTHS are parallel by index: placeholder name,
     * Calendar field it is filled from, and the width passed to DisplayUtils.padLeft with "0". For
     * example, index 6 fills %dayofyear% from DAY_OF_YEAR with width 3.
     */
    static final String[] FILENAME_FIELDS = {"year", "month", "day", "hour", "minute", "second", "dayofyear", "millisecond", "weekofyear"};
    static final int[] CALENDAR_FIELDS = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY, Calendar.MINUTE,
            Calendar.SECOND, Calendar.DAY_OF_YEAR, Calendar.MILLISECOND, Calendar.WEEK_OF_YEAR};
    static final int[] FIELD_WIDTHS = {4, 2, 2, 2, 2, 2, 3, 3, 2};

    /**
     * Handler on the main looper; toasts, vibration and activity starts from worker threads are
     * posted through it.
     */
    PrefStore prefs;
    Handler handler;
    /**
     * Null until onStartCommand receives the projection permission data; it is passed to
     * CaptureEngine on every capture, null or not.
     */
    MediaProjection projection;
    View overlayIcon;
    SensorEventListener shakeListener;
    /**
     * Time in ms of the last shake that was accepted, used for the two-second debounce in
     * applyShake.
     */
    long lastShake = 0;
    /**
     * Kept so stopFolderListener can stop every observer and so the observers stay referenced
     * while they watch.
     */
    ArrayList<FileObserver> folderObservers = new ArrayList<FileObserver>();
    /**
     * Mirrors whether powerReceiver is registered, since unregistering a receiver that is not
     * registered throws.
     */
    boolean powerRegistered = false;
    /**
     * Path of the last folder image handled; one new file raises several events, and this lets
     * only the first of them save it.
     */
    String lastFolderImage = "";

    /**
     * Settings changes arrive as broadcasts with type "updatesettings" and a "what" naming one
     * trigger; only that trigger is re-applied, unknown values are ignored, and exceptions are
     * dropped so a failing re-apply leaves the receiver running.
     */
    final BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (!"updatesettings".equals(intent.getStringExtra("type"))) return;
                String what = intent.getStringExtra("what");
                if ("overlayicon".equals(what)) applyOverlayIcon();
                else if ("notificationicon".equals(what)) applyNotification();
                else if ("shake".equals(what)) applyShake();
                else if ("folderlistener".equals(what)) applyFolderListener();
                else if ("power".equals(what)) applyPower();
            } catch (Exception e) { }
        }
    };

    /**
     * Registered by applyPower for both connect and disconnect, so either change of the power
     * state takes a screenshot.
     */
    final BroadcastReceiver powerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            takeScreenshot();
        }
    };

    /**
     * Registered for the whole life of the service but acts only while sett_buttoncamera_enable is
     * on; the flag is read on each broadcast, so no re-apply is needed. When it acts on an ordered
     * broadcast it aborts it, so lower-priority receivers don't also handle the button.
     */
    final BroadcastReceiver cameraReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (prefs.getBoolean("sett_buttoncamera_enable", false)) {
                takeScreenshot();
                if (isOrderedBroadcast()) abortBroadcast();
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // No binding is offered; the service is driven only by start intents and broadcasts.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        prefs = new PrefStore(this);
        handler = new Handler(Looper.getMainLooper());
        // The action name carries this app's package name, and RECEIVER_NOT_EXPORTED keeps
        // broadcasts from other apps out.
        registerReceiver(actionReceiver, new IntentFilter(AppUtils.getPackageName(this, "current") + ".action"), Context.RECEIVER_NOT_EXPORTED);
        IntentFilter cameraFilter = new IntentFilter(Intent.ACTION_CAMERA_BUTTON);
        // One below SYSTEM_HIGH_PRIORITY, so for an ordered broadcast this receiver runs before
        // receivers with ordinary priority and can abort it.
        cameraFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY - 1);
        registerReceiver(cameraReceiver, cameraFilter, Context.RECEIVER_EXPORTED);
        // The notification is not shown here; onStartCommand shows it because it needs to know
        // whether projection data has arrived.
        applyOverlayIcon();
        applyShake();
        applyFolderListener();
        applyPower();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The "data" extra is the permission result of the media projection consent. The intent
        // itself is null when the system restarts the sticky service.
        Intent data = intent == null ? null : (Intent) intent.getParcelableExtra("data");
        // The notification goes up first, so when getMediaProjection is called the service is
        // already in the foreground with the media projection type. forProjection stays true on
        // later starts because projection is then non-null.
        applyNotification(data != null || projection != null);
        try {
            if (data != null) {
                MediaProjectionManager manager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                // A missing result code falls back to RESULT_CANCELED.
                projection = manager.getMediaProjection(intent.getIntExtra("result-code", Activity.RESULT_CANCELED), data);
            }
        } catch (Exception e) { }
        // The "capture" action is what the notification's PendingIntent sends when the
        // notification is tapped.
        if (intent != null && "capture".equals(intent.getAction())) takeScreenshot();
        // After a kill the system recreates the service with a null intent, which is why the
        // intent is null-checked above.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        running = false;
        try { unregisterReceiver(actionReceiver); } catch (Exception e) { }
        try { unregisterReceiver(cameraReceiver); } catch (Exception e) { }
        removeOverlayIcon();
        stopShake();
        stopFolderListener();
        // The flag guards the call, because powerReceiver is registered only while
        // sett_power_enable is on.
        if (powerRegistered) unregisterReceiver(powerReceiver);
        powerRegistered = false;
        try { if (projection != null) projection.stop(); } catch (Exception e) { }
        super.onDestroy();
    }

    /* triggers */

    final void applyNotification() {
        // Reuses the current projection state, so re-applying after a settings change keeps the
        // media projection foreground type.
        applyNotification(projection != null);
    }

    /**
     * Shows the running notification while sett_notificationicon_show is on. A tap takes a
     * screenshot while sett_serviceiconclick_enable is on, else opens the main screen.
     */
    final void applyNotification(boolean forProjection) {
        if (!prefs.getBoolean("sett_notificationicon_show", true)) {
            // Removes the notification and takes the service out of the foreground.
            stopForeground(true);
            return;
        }
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Calling this again with the same channel id does not create a second channel.
        manager.createNotificationChannel(new NotificationChannel("capture", getString(R.string.screenshot_easy), NotificationManager.IMPORTANCE_LOW));
        PendingIntent tapIntent;
        if (prefs.getBoolean("sett_serviceiconclick_enable", true)) {
            // A tap starts this service with the action "capture", and onStartCommand turns that
            // into takeScreenshot. The service and activity branches both use request code 0, and
            // FLAG_UPDATE_CURRENT updates the matching pending intent in place.
            tapIntent = PendingIntent.getService(this, 0, new Intent(this, serviceAll.class).setAction("capture"), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            tapIntent = PendingIntent.getActivity(this, 0, new Intent(this, viewStart1.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }
        Notification notification = new Notification.Builder(this, "capture")
                .setSmallIcon(R.drawable.ic_action_picture_dark)
                .setContentTitle(AppUtils.getAppName(this, "current"))
                .setContentText(getString(prefs.getBoolean("sett_serviceiconclick_enable", true) ? R.string.tap_to_take_screenshot : R.string.capture_running))
                .setContentIntent(tapIntent).setOngoing(true).build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Type 0 is used while there is no projection, so the service is not declared as a
            // media projection service before it has one.
            startForeground(NOTIFICATION_ID, notification, forProjection ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION : 0);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    /**
     * A small floating button over other apps, in the stored theme's colour; a tap takes a
     * screenshot.
     */
    final void applyOverlayIcon() {
        // Removing first means repeated calls never stack a second button, and turning the setting
        // off leaves none.
        removeOverlayIcon();
        if (!prefs.getBoolean("sett_overlayicon_enable", false)) return;
        try {
            Button button = new Button(this);
            button.setText(R.string.overlay_button);
            button.setTextColor(Color.WHITE);
            button.setBackgroundColor(ThemeUtils.getThemeColor(this));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    takeScreenshot();
                }
            });
            // A 48 dp square in the top end corner. FLAG_NOT_FOCUSABLE lets key input go to the
            // app below. Without overlay permission addView throws, the catch drops it, and
            // overlayIcon stays null.
            int size = DisplayUtils.dpToPx(this, 48);
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(size, size, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.TOP | Gravity.END;
            ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).addView(button, params);
            // Set only after addView succeeded, so removeOverlayIcon never removes a view that was
            // never added.
            overlayIcon = button;
        } catch (Exception e) { }
    }

    final void removeOverlayIcon() {
        try {
            if (overlayIcon != null) ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).removeView(overlayIcon);
        } catch (Exception e) { }
        overlayIcon = null;
    }

    /**
     * Acceleration beyond gravity above sett_shake_threshold1 takes a screenshot; further shakes
     * within two seconds are ignored.
     */
    final void applyShake() {
        // Stopping first means a changed threshold replaces the old listener instead of adding a
        // second one.
        stopShake();
        if (!prefs.getBoolean("sett_shake_enable", false)) return;
        // The threshold is read once here; a new value takes effect only on the next applyShake,
        // which the "shake" action triggers.
        final int threshold = prefs.getInt("sett_shake_threshold1", ShakeThresholds.DEFAULT_THRESHOLD);
        SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Without an accelerometer, shake capture silently stays off.
        if (sensor == null) return;
        shakeListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                float x = event.values[0], y = event.values[1], z = event.values[2];
                // The length of the acceleration vector minus standard gravity, about 0 at rest.
                // Values (25, 0, 9.8) give sqrt(625 + 96.04) ≈ 26.85, minus 9.81 ≈ 17.0; values
                // (5, 0, 9.8) give about 11.0 − 9.81 ≈ 1.2.
                double force = Math.sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH;
                long now = System.currentTimeMillis();
                // lastShake moves only on an accepted shake, so continuous shaking captures at
                // most once every two seconds.
                if (force > threshold && now - lastShake > 2000) {
                    lastShake = now;
                    takeScreenshot();
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) { }
        };
        sensorManager.registerListener(shakeListener, sensor, SensorManager.SENSOR_DELAY_UI);
    }

    final void stopShake() {
        if (shakeListener != null) ((SensorManager) getSystemService(Context.SENSOR_SERVICE)).unregisterListener(shakeListener);
        shakeListener = null;
    }

    /**
     * The button combo: an image the system writes to its screenshot folders is taken as the
     * screenshot.
     */
    @SuppressWarnings("deprecation")
    final void applyFolderListener() {
        stopFolderListener();
        // On unless turned off, unlike the other triggers, which default to off.
        if (!prefs.getBoolean("sett_folderlistener_enable", true)) return;
        File[] folders = {new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Screenshots"),
                new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Screenshots")};
        for (final File folder : folders) {
            // The folder is created first so the observer has a path to watch.
            FileUtils.prepareDirectory(folder);
            // A new file gives CREATE and then CLOSE_WRITE (or MOVED_TO); only its first event counts.
            FileObserver observer = new FileObserver(folder.getAbsolutePath(), FileObserver.CREATE | FileObserver.CLOSE_WRITE | FileObserver.MOVED_TO) {
                @Override
                public void onEvent(int event, String name) {
                    // String.valueOf turns a null name into "null", so building the path cannot
                    // throw before name is checked.
                    String path = new File(folder, String.valueOf(name)).getAbsolutePath();
                    // The whole lower-cased name must end in .png, .jpg or .jpeg, so other files
                    // in these folders are ignored.
                    if (name == null || !name.toLowerCase().matches(".*\\.(png|jpg|jpeg)") || path.equals(lastFolderImage)) return;
                    lastFolderImage = path;
                    // Runs on the observer's event thread, which the decode retries in
                    // saveFromFile block for up to about two seconds.
                    saveFromFile(path);
                }
            };
            observer.startWatching();
            folderObservers.add(observer);
        }
    }

    final void stopFolderListener() {
        for (FileObserver observer : folderObservers) observer.stopWatching();
        folderObservers.clear();
    }

    final void applyPower() {
        boolean enabled = prefs.getBoolean("sett_power_enable", false);
        // Registering and unregistering happen only on a change, and powerRegistered always ends
        // equal to the setting.
        if (enabled && !powerRegistered) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_POWER_CONNECTED);
            filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
            registerReceiver(powerReceiver, filter, Context.RECEIVER_EXPORTED);
        } else if (!enabled && powerRegistered) {
            unregisterReceiver(powerReceiver);
        }
        powerRegistered = enabled;
    }

    /* taking and saving */

    /**
     * Waits sett_timeout seconds, showing the seconds left while sett_countdown is on, then
     * captures with the stored method into the save folder.
     */
    public final void takeScreenshot() {
        // Each trigger gets its own thread, so the countdown sleeps and the capture stay off the
        // main thread; triggers that overlap run in parallel.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // With sett_timeout 3, the toasts show 3, 2 and 1 one second apart before the
                    // capture; 0 or a negative value captures at once.
                    for (int left = prefs.getInt("sett_timeout", 0); left > 0; left--) {
                        if (prefs.getBoolean("sett_countdown", true)) showToast("" + left);
                        Thread.sleep(1000);
                    }
                    String format = prefs.getString("sett_imageformat", "png");
                    String dir = ImageUtils.getSaveDirectory(serviceAll.this, prefs);
                    FileUtils.prepareDirectory(new File(dir));
                    // Named after the folder exists, so the exists() loop in buildFileName checks
                    // the real folder contents.
                    String name = buildFileName(prefs, dir);
                    // The result array holds a status in result[0] and the saved path in
                    // result[1]; any status other than "ok" ends without a save.
                    String[] result = CaptureEngine.capture(serviceAll.this, prefs.getString("sett_capturemethod_type", "noroot16"), dir, name, format, projection);
                    if (result[0].equals("ok")) finishScreenshot(result[1]);
                } catch (Exception e) { }
            }
        }).start();
    }

    /**
     * Saves an image the system wrote as a new screenshot in the save folder.
     */
    final void saveFromFile(String source) {
        try {
            Bitmap bitmap = null;
            // The first event can arrive before the image is fully written, so decoding is tried
            // up to 10 times, 200 ms apart, about two seconds in all.
            for (int i = 0; i < 10 && bitmap == null; i++) {
                bitmap = BitmapFactory.decodeFile(source);
                if (bitmap == null) Thread.sleep(200);
            }
            String dir = ImageUtils.getSaveDirectory(this, prefs);
            FileUtils.prepareDirectory(new File(dir));
            // dir and the name are joined with no separator added, the same way buildFileName
            // checks for an existing file.
            String path = dir + buildFileName(prefs, dir);
            // The source image in the system folder is left in place; the save folder gets a new
            // copy in the stored format.
            if (bitmap != null && CaptureEngine.writeBitmap(bitmap, path, prefs.getString("sett_imageformat", "png"))) finishScreenshot(path);
        } catch (Exception e) { }
    }

    /**
     * The file name from sett_ssfilename with its placeholders filled, ".jpg" for the format "jpg"
     * else ".png", never the name of a file already in dir.
     */
    static String buildFileName(PrefStore prefs, String dir) {
        String name = prefs.getString("sett_ssfilename", "%year%_%month%_%day%_%hour%.%minute%.%second%");
        Calendar calendar = Calendar.getInstance();
        for (int i = 0; i < FILENAME_FIELDS.length; i++) {
            // Calendar.MONTH counts from 0, so 1 is added: index 0 is written as 1 before padding.
            int value = calendar.get(CALENDAR_FIELDS[i]) + (CALENDAR_FIELDS[i] == Calendar.MONTH ? 1 : 0);
            name = name.replace("%" + FILENAME_FIELDS[i] + "%", DisplayUtils.padLeft(value + "", "0", FIELD_WIDTHS[i]));
        }
        // The stored counter advances only when the pattern uses it, and it advances before the
        // uniqueness check, so each name built with it uses the next number.
        if (name.contains("%incrementalcounter%")) {
            int counter = prefs.getInt("sett_incrementalcounter", 0) + 1;
            prefs.putInt("sett_incrementalcounter", counter);
            name = name.replace("%incrementalcounter%", "" + counter);
        }
        // Any format other than "jpg" gets ".png".
        String ending = prefs.getString("sett_imageformat", "png").equals("jpg") ? ".jpg" : ".png";
        String fileName = name + ending;
        // On a clash a suffix is added: if shot.png exists the name becomes shot_1.png, then
        // shot_2.png, and so on.
        for (int i = 1; new File(dir + fileName).exists(); i++) fileName = name + "_" + i + ending;
        return fileName;
    }

    /**
     * Applies rotation, colour switch and date stamp, then the toast, vibration and viewer that
     * the settings ask for.
     */
    final void finishScreenshot(final String path) {
        int rotation = prefs.getInt("sett_screenshot_rotate", 0);
        String switchColors = prefs.getString("sett_screenshot_switchcolors", "");
        boolean stamp = prefs.getBoolean("sett_screenshot_text_datetime", false);
        // The file is decoded and written again only when some processing is set; otherwise it
        // stays exactly as captured.
        if (rotation != 0 || !switchColors.equals("") || stamp) {
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            if (bitmap != null) {
                // The stamp uses the default locale's date-time format at the moment of
                // processing, not at the moment of capture.
                bitmap = processImage(bitmap, rotation, switchColors, stamp ? DateFormat.getDateTimeInstance().format(new Date()) : null);
                CaptureEngine.writeBitmap(bitmap, path, prefs.getString("sett_imageformat", "png"));
            }
        }
        // The scan makes the file visible to galleries, and it comes after the file's last write.
        MediaScannerConnection.scanFile(this, new String[]{path}, null, null);
        // finishScreenshot runs on a capture thread or the observer thread, so the UI work is
        // posted to the main looper.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (prefs.getBoolean("sett_notification_toast", false)) {
                        Toast.makeText(serviceAll.this, getString(R.string.saved) + ": " + new File(path).getName(), Toast.LENGTH_SHORT).show();
                    }
                    // No vibration for the capture method "noroot5", even when vibration is on.
                    if (prefs.getBoolean("sett_notification_vibrate", true) && !prefs.getString("sett_capturemethod_type", "noroot16").equals("noroot5")) {
                        ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE));
                    }
                    if (!prefs.getBoolean("sett_savesilently", false)) {
                        // NEW_TASK is required to start an activity from a service context.
                        startActivity(new Intent(serviceAll.this, viewScreenshotTaken.class).putExtra("IMAGE_PATH", path).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                } catch (Exception e) { }
            }
        });
    }

    /**
     * Rotates by the given degrees, swaps the two named colour channels ("r-g", "g-b", "b-r") and
     * draws the stamp text, when given, in the bottom left corner.
     */
    static Bitmap processImage(Bitmap source, int rotation, String switchColors, String stamp) {
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        // With a matrix, createBitmap sizes the result for the rotation, so a 360x640 image turned
        // by 90 becomes 640x360. The mutable ARGB_8888 copy is what setPixels and Canvas need.
        Bitmap bitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true).copy(Bitmap.Config.ARGB_8888, true);
        if (!switchColors.equals("")) {
            // The whole image is held in one int array: for 640x360 that is 230400 pixels.
            int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            for (int i = 0; i < pixels.length; i++) {
                int a = Color.alpha(pixels[i]), r = Color.red(pixels[i]), g = Color.green(pixels[i]), b = Color.blue(pixels[i]);
                // "r-g" exchanges red and green, so opaque red (255, 0, 0) becomes opaque green
                // (0, 255, 0). Any other value leaves every pixel unchanged, although the loop
                // still runs.
                if (switchColors.equals("r-g")) pixels[i] = Color.argb(a, g, r, b);
                else if (switchColors.equals("g-b")) pixels[i] = Color.argb(a, r, b, g);
                else if (switchColors.equals("b-r")) pixels[i] = Color.argb(a, b, g, r);
            }
            bitmap.setPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        }
        if (stamp != null) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.WHITE);
            // Text size is one 25th of the width, at least 12 px: 640 / 25 = 25 px. The baseline
            // then sits 12.5 px from the left edge and 12.5 px above the bottom, at y = 347.5 for
            // a height of 360.
            paint.setTextSize(Math.max(12, bitmap.getWidth() / 25));
            // The black shadow keeps the white text readable on light areas.
            paint.setShadowLayer(2, 1, 1, Color.BLACK);
            new Canvas(bitmap).drawText(stamp, paint.getTextSize() / 2, bitmap.getHeight() - paint.getTextSize() / 2, paint);
        }
        return bitmap;
    }

    /**
     * Called from the countdown thread, so the toast is posted to the main looper.
     */
    final void showToast(final String text) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(serviceAll.this, text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
