/*
 * Robolectric tests run serviceAll end to end. setUp stores a capture method, a save folder under
 * the app's external files dir and the fixed file name "shot", so each capture lands at a known
 * path. Each test enables one trigger, starts the service through a ServiceController and waits in
 * awaitShot until the media scanner has seen the file, then checks image content, toast, vibration
 * or the started viewer. tearDown destroys the service so receivers, sensor listeners and
 * observers don't carry over between tests.
 */
package com.telvolor.screenshot;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Vibrator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CaptureServiceTest {

    Application app;
    PrefStore prefs;
    File saveDir;
    ServiceController<serviceAll> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = new PrefStore(app);
        saveDir = new File(app.getExternalFilesDir(null), "shots");
        prefs.putInt("screenshotmethodfound", 1);
        prefs.putString("sett_capturemethod_type", "root1");
        prefs.putString("sett_ssdir", saveDir.getAbsolutePath() + "/");
        // A name with no placeholders makes buildFileName return shot.png, and shot_1.png for a
        // second capture into the same folder.
        prefs.putString("sett_ssfilename", "shot");
    }

    @After
    public void tearDown() {
        if (controller != null) controller.destroy();
    }

    serviceAll start() {
        // A start with no intent extras gives no projection but does show the notification, which
        // the tap test reads back.
        controller = Robolectric.buildService(serviceAll.class).create().startCommand(0, 1);
        return controller.get();
    }

    File awaitShot(String name) throws InterruptedException {
        final File file = new File(saveDir, name);
        // the media scan comes last, once the file is processed
        TestSupport.waitFor(() -> ShadowMediaScannerConnection.getSavedPaths().contains(file.getAbsolutePath()));
        // The scan comes after the last write, so once the path is scanned the file is complete.
        assertTrue(name + " saved", file.exists());
        return file;
    }

    @Test
    public void notificationTapSavesWithEverySettingApplied() throws Exception {
        prefs.putInt("sett_screenshot_rotate", 90);
        prefs.putString("sett_screenshot_switchcolors", "r-g");
        prefs.putBoolean("sett_screenshot_text_datetime", true);
        prefs.putBoolean("sett_notification_toast", true);
        serviceAll service = start();
        // The PendingIntent's saved intent is sent to onStartCommand again, just as a real tap
        // would deliver it.
        Intent tap = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals("capture", tap.getAction());
        controller.withIntent(tap).startCommand(0, 2);

        File shot = awaitShot("shot.png");
        TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
        Bitmap bitmap = BitmapFactory.decodeFile(shot.getAbsolutePath());
        // the stand-in's 360x640 colour bars, turned by 90 degrees: the red bar is now a row band
        assertEquals(640, bitmap.getWidth());
        assertEquals(360, bitmap.getHeight());
        // After the "r-g" swap, red pixels read as green while blue pixels stay blue.
        assertEquals(Color.GREEN, bitmap.getPixel(320, 247));
        assertEquals(Color.BLUE, bitmap.getPixel(320, 300));
        boolean stamped = false;
        // Row 350 lies at the stamp's baseline of 347.5 (text size 640 / 25 = 25), so any
        // non-white pixel in the first 200 columns shows the text was drawn.
        for (int x = 0; x < 200; x++) stamped |= bitmap.getPixel(x, 350) != Color.WHITE;
        assertTrue("date stamp drawn over the white bar", stamped);
        assertEquals(app.getString(R.string.saved) + ": shot.png", ShadowToast.getTextOfLatestToast());
        // Vibration is on by default, and the method "root1" is not the excluded "noroot5".
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        Intent viewer = shadowOf(service).getNextStartedActivity();
        assertEquals(viewScreenshotTaken.class.getName(), viewer.getComponent().getClassName());
        assertEquals(shot.getAbsolutePath(), viewer.getStringExtra("IMAGE_PATH"));
    }

    @Test
    public void countdownThenJpegSavedSilently() throws Exception {
        // A timeout of 1 shows a single countdown toast, "1", before the capture.
        prefs.putInt("sett_timeout", 1);
        prefs.putString("sett_imageformat", "jpg");
        prefs.putBoolean("sett_savesilently", true);
        prefs.putBoolean("sett_notification_vibrate", false);
        serviceAll service = start();
        service.takeScreenshot();
        File shot = awaitShot("shot.jpg");
        assertEquals("1", ShadowToast.getTextOfLatestToast());
        byte[] head = java.nio.file.Files.readAllBytes(shot.toPath());
        // A JPEG file starts with the bytes FF D8, so these two bytes prove the jpg format was
        // written.
        assertEquals((byte) 0xFF, head[0]);
        assertEquals((byte) 0xD8, head[1]);
        // sett_savesilently suppresses the viewer activity.
        assertNull(shadowOf(service).getNextStartedActivity());
        assertFalse(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
    }

    @Test
    public void overlayIconTapTakesScreenshot() throws Exception {
        prefs.putBoolean("sett_overlayicon_enable", true);
        serviceAll service = start();
        assertNotNull(service.overlayIcon);
        service.overlayIcon.performClick();
        awaitShot("shot.png");
    }

    @Test
    public void shakeAboveThresholdTakesOneScreenshot() throws Exception {
        SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensorManager).addSensor(sensor);
        prefs.putBoolean("sett_shake_enable", true);
        prefs.putInt("sett_shake_threshold1", 10);
        start();
        // 9.8 plus 5 is below the threshold of 10 beyond gravity
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[]{5, 0, 9.8f}).build());
        Thread.sleep(500);
        assertFalse(new File(saveDir, "shot.png").exists());
        // Two strong events in a row: the first is about 17 beyond gravity and is accepted, and
        // the second falls inside the two-second window, so no shot_1.png may appear.
        for (int i = 0; i < 2; i++) {
            shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[]{25, 0, 9.8f}).build());
        }
        awaitShot("shot.png");
        Thread.sleep(1000);
        assertFalse("a repeat within two seconds is ignored", new File(saveDir, "shot_1.png").exists());
    }

    @Test
    public void powerConnectTakesScreenshot() throws Exception {
        prefs.putBoolean("sett_power_enable", true);
        start();
        // Both connect and disconnect are registered, so a connect alone must capture.
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        awaitShot("shot.png");
    }

    @Test
    public void cameraButtonTakesScreenshotOnlyWhenEnabled() throws Exception {
        start();
        // sett_buttoncamera_enable defaults to off, so this first broadcast must not save
        // anything.
        app.sendBroadcast(new Intent(Intent.ACTION_CAMERA_BUTTON));
        Thread.sleep(500);
        TestSupport.waitFor(() -> true);
        assertFalse(new File(saveDir, "shot.png").exists());
        // The flag is read on each broadcast, so setting it needs no re-apply or restart.
        prefs.putBoolean("sett_buttoncamera_enable", true);
        app.sendBroadcast(new Intent(Intent.ACTION_CAMERA_BUTTON));
        awaitShot("shot.png");
    }

    @Test
    public void imageInSystemScreenshotFolderIsSavedAsScreenshot() throws Exception {
        // A 180-degree turn keeps the 20x10 size, and a solid red image stays red at any pixel.
        prefs.putInt("sett_screenshot_rotate", 180);
        start();
        File systemShot = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Screenshots/Screenshot_1.png");
        // The folder listener is on by default and watches this folder, so writing the PNG here
        // triggers saveFromFile.
        TestSupport.writePng(systemShot, 20, 10, Color.RED);
        File shot = awaitShot("shot.png");
        Bitmap bitmap = BitmapFactory.decodeFile(shot.getAbsolutePath());
        assertEquals(20, bitmap.getWidth());
        assertEquals(Color.RED, bitmap.getPixel(5, 5));
    }

    @Test
    public void bootStartsServiceOnlyWhenEnabled() {
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // Without sett_startonboot, the boot broadcast must not start the service.
        new BootReceiver().onReceive(app, boot);
        assertNull(shadowOf(app).getNextStartedService());
        prefs.putBoolean("sett_startonboot", true);
        new BootReceiver().onReceive(app, boot);
        assertEquals(serviceAll.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
