/*
 * Robolectric tests for the main screen, driving viewStart1 and its CaptureControlFragment through
 * clicks, dialogs, menus and started intents, then checking the results in PrefStore and in
 * serviceAll. Each test seeds preferences first, then calls startMain. startMain sets the activity
 * up and waits until capture-method detection has written screenshotmethodfound, so assertions do
 * not race that check. Tests that start serviceAll keep its controller in the service field so
 * tearDown destroys it. Service intents, activity launches and dialogs are read back through
 * Robolectric shadows.
 */
package com.telvolor.screenshot;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    Application app;
    PrefStore prefs;
    /**
     * Set only by tests that build serviceAll; tearDown destroys it so a running service does not
     * carry over into the next test.
     */
    ServiceController<serviceAll> service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = new PrefStore(app);
    }

    @After
    public void tearDown() {
        if (service != null) service.destroy();
    }

    ActivityController<viewStart1> startMain() throws InterruptedException {
        ActivityController<viewStart1> controller = Robolectric.buildActivity(viewStart1.class).setup();
        // -1 is the "not written yet" default; detection has finished once the key holds any other
        // value, including 0 for no method found.
        TestSupport.waitFor(() -> prefs.getInt("screenshotmethodfound", -1) != -1);
        return controller;
    }

    static CaptureControlFragment controls(Activity activity) {
        // The capture controls live in the fragment added under the tag "start"; each test that
        // clicks a control finds it this way.
        return (CaptureControlFragment) activity.getFragmentManager().findFragmentByTag("start");
    }

    @Test
    public void firstStartDetectsMethodAndShowsTriggers() throws Exception {
        viewStart1 activity = startMain().get();
        CaptureControlFragment fragment = controls(activity);
        // The section's visibility is waited for on its own rather than assumed from the
        // preference write that startMain waited on.
        TestSupport.waitFor(() -> fragment.triggersSection.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, fragment.triggersSection.getVisibility());
        assertEquals(1, prefs.getInt("screenshotmethodfound", -1));
        assertEquals("root1", prefs.getString("sett_capturemethod_type", ""));
        // A full progress bar, with progress equal to max, marks the finished detection.
        assertEquals(fragment.progressBar.getMax(), fragment.progressBar.getProgress());
    }

    @Test
    public void noMethodShowsButtonComboInstructionsAndHowToBeforeStart() throws Exception {
        // Seeding 0 skips detection and selects the no-method path, on which the
        // button-combination section is shown.
        prefs.putInt("screenshotmethodfound", 0);
        prefs.putBoolean("sett_overlayicon_enable", true);
        viewStart1 activity = startMain().get();
        CaptureControlFragment fragment = controls(activity);
        assertEquals(View.VISIBLE, fragment.icsSection.getVisibility());
        // The overlay icon was enabled beforehand; on the no-method path the screen turns it off.
        assertFalse(prefs.getBoolean("sett_overlayicon_enable", true));

        // With no method, the capture button first shows a how-to dialog. Ticking its checkbox and
        // confirming records mssg_icssdahu3, then starts serviceAll and switches the label to the
        // stop text.
        fragment.captureButton.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TestSupport.view(dialog.getWindow().getDecorView(), CheckBox.class).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> true);
        assertTrue(prefs.getBoolean("mssg_icssdahu3", false));
        assertEquals(serviceAll.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(app.getString(R.string.stop_capture), fragment.captureButton.getText().toString());
    }

    @Test
    public void captureButtonStartsAndStopsService() throws Exception {
        prefs.putInt("screenshotmethodfound", 1);
        prefs.putString("sett_capturemethod_type", "root1");
        viewStart1 activity = startMain().get();
        CaptureControlFragment fragment = controls(activity);
        fragment.captureButton.performClick();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(serviceAll.class.getName(), started.getComponent().getClassName());
        // Building the service from the exact intent the click sent makes it run, so
        // DisplayUtils.isServiceRunning reports it; the second click must then stop it and restore
        // the start label.
        service = Robolectric.buildService(serviceAll.class, started).create().startCommand(0, 1);
        assertTrue(DisplayUtils.isServiceRunning(app));

        fragment.captureButton.performClick();
        assertEquals(serviceAll.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(app.getString(R.string.start_capture), fragment.captureButton.getText().toString());
    }

    @Test
    public void projectionMethodAsksConsentAndHandsGrantToService() throws Exception {
        prefs.putInt("screenshotmethodfound", 1);
        prefs.putString("sett_capturemethod_type", "noroot17");
        viewStart1 activity = startMain().get();
        controls(activity).captureButton.performClick();
        // noroot17 does not start the service directly: it asks for consent through
        // startActivityForResult with request code 12, and the service is started only from the
        // result.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(12, request.requestCode);
        // Worked trace: the grant intent carries token 7. The service intent must carry RESULT_OK
        // as "result-code" and the whole grant intent as "data", so reading the token back out
        // yields 7.
        Intent grant = new Intent().putExtra("token", 7);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, grant);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(Activity.RESULT_OK, started.getIntExtra("result-code", 0));
        assertEquals(7, ((Intent) started.getParcelableExtra("data")).getIntExtra("token", 0));
    }

    @Test
    public void triggerSwitchesAreStoredAndReachRunningService() throws Exception {
        SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // An accelerometer must exist in the shadow SensorManager, or the shake trigger would have
        // no sensor to register a listener on.
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        prefs.putInt("screenshotmethodfound", 1);
        // The service runs before the screen opens, so each switch change has to reach this
        // already running instance.
        service = Robolectric.buildService(serviceAll.class).create().startCommand(0, 1);
        serviceAll running = service.get();
        CaptureControlFragment fragment = controls(startMain().get());

        ((View) fragment.overlayIconSwitch.getParent()).performClick();
        ((View) fragment.powerSwitch.getParent()).performClick();
        ((View) fragment.notificationIconSwitch.getParent()).performClick();
        ((View) fragment.comboButtonSwitch.getParent()).performClick();
        // Each switch is toggled by clicking its parent row; waiting for overlayIcon shows the
        // changes have reached the running service before the assertions.
        TestSupport.waitFor(() -> running.overlayIcon != null);
        assertTrue(prefs.getBoolean("sett_overlayicon_enable", false));
        assertNotNull(running.overlayIcon);
        assertTrue(running.powerRegistered);
        assertTrue(running.folderObservers.isEmpty());
        assertFalse(shadowOf(shadowOf(running).getLastForegroundNotification().contentIntent).isServiceIntent());

        ((View) fragment.shakeSwitch.getParent()).performClick();
        // The shake switch opens a threshold dialog instead of toggling at once.
        AlertDialog thresholdDialog = ShadowAlertDialog.getLatestAlertDialog();
        SeekBar seekBar = TestSupport.view(thresholdDialog.getWindow().getDecorView(), SeekBar.class);
        seekBar.setProgress(3);
        // setProgress does not call onStopTrackingTouch, so the test calls it itself; that call is
        // what stores the value.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        TestSupport.waitFor(() -> running.shakeListener != null);
        // Worked value: progress 3 stores MIN_THRESHOLD + 3, since the seek bar counts from the
        // minimum threshold.
        assertEquals(ShakeThresholds.MIN_THRESHOLD + 3, prefs.getInt("sett_shake_threshold1", 0));
        assertTrue(shadowOf(sensorManager).hasListener(running.shakeListener));
    }

    @Test
    public void menuOpensSettingsScreenshotsAndContact() throws Exception {
        prefs.putInt("screenshotmethodfound", 1);
        viewStart1 activity = startMain().get();
        // Menu items are addressed by id from Menu.FIRST: FIRST opens viewSettings for a result
        // with request code 5, FIRST + 1 opens viewStart2, and FIRST + 5 opens a chooser.
        shadowOf(activity).clickMenuItem(Menu.FIRST);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(viewSettings.class.getName(), settings.intent.getComponent().getClassName());
        assertEquals(5, settings.requestCode);
        shadowOf(activity).clickMenuItem(Menu.FIRST + 1);
        assertEquals(viewStart2.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(Menu.FIRST + 5);
        // The contact item wraps its mail intent in a chooser, so the mail intent is read from
        // EXTRA_INTENT.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertEquals(app.getString(R.string.contact_email_android), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void ratingPromptAfterEnoughStartsAndDaysOpensStorePage() throws Exception {
        PrefStore rater = new PrefStore(app, "apprater1");
        // Four days since first start and ten starts are past what AppRater needs (RulesTest shows
        // two days is too few), so the rating dialog appears during startMain.
        rater.putLong("firsttimeappstarted", System.currentTimeMillis() - 4 * 24 * 60 * 60 * 1000L);
        rater.putInt("started", 10);
        prefs.putInt("screenshotmethodfound", 1);
        viewStart1 activity = startMain().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> true);
        assertTrue(rater.getBoolean("didclickrate", false));
        // Confirming records the click and turns the prompt off for good, then opens the store
        // page.
        assertFalse(rater.getBoolean("showagain", true));
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals("market://details?id=com.telvolor.screenshot", store.getDataString());
    }

    @Test
    public void socialPromptListsPagesAndOpensThem() throws Exception {
        // The rating prompt is switched off first, so the social prompt is the dialog that shows
        // after startup.
        new PrefStore(app, "apprater1").putBoolean("showagain", false);
        PrefStore social = new PrefStore(app, "socialmedia1");
        social.putLong("firsttimeappstarted", System.currentTimeMillis() - 4 * 24 * 60 * 60 * 1000L);
        social.putInt("started", 10);
        prefs.putInt("screenshotmethodfound", 1);
        startMain();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = TestSupport.view(dialog.getWindow().getDecorView(), ListView.class);
        // The social dialog lists eight pages; clicking position 4 must start a view intent for
        // that page's address.
        assertEquals(8, list.getAdapter().getCount());
        shadowOf(list).performItemClick(4);
        assertEquals("http://www.examplestudio.example/", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void themeAndLanguageTakeEffectAfterRestart() throws Exception {
        prefs.putInt("screenshotmethodfound", 1);
        viewStart1 activity = startMain().get();
        prefs.putString("settings_themetype", "dark_grey_1");
        prefs.putString("sett_language1", "de");
        // Theme and language are read when the activity is created, so applySettingsChange
        // finishes this instance and starts a new one.
        controls(activity).applySettingsChange();
        assertTrue(activity.isFinishing());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        // The activity built from the restart intent must carry the dark grey theme and the German
        // locale.
        viewStart1 restarted = Robolectric.buildActivity(viewStart1.class, restart).setup().get();
        assertEquals(R.style.theme_dark_grey_1, (int) shadowOf(restarted).callGetThemeResId());
        assertEquals(new Locale("de"), restarted.getResources().getConfiguration().getLocales().get(0));
    }

    /**
     * The qualifiers give a wide landscape screen. There, the screenshot list sits in
     * fragment_right beside the controls, and settings open as a dialog fragment tagged
     * settingsdialog.
     */
    @Test
    @Config(qualifiers = "w800dp-h480dp-land")
    public void wideScreenShowsListBesideControlsAndSettingsAsDialog() throws Exception {
        prefs.putInt("screenshotmethodfound", 1);
        // the value the settings' theme spinner stores; a theme change would restart the screen
        prefs.putString("settings_themetype", "default");
        viewStart1 activity = startMain().get();
        ScreenshotFragment list = (ScreenshotFragment) activity.getFragmentManager().findFragmentByTag("screenshots");
        assertTrue(list.isAdded());
        assertEquals(R.id.fragment_right, ((View) list.getView().getParent()).getId());
        shadowOf(activity).clickMenuItem(Menu.FIRST);
        TestSupport.waitFor(() -> activity.getFragmentManager().findFragmentByTag("settingsdialog") != null);
        SettingsFragment settings = (SettingsFragment) activity.getFragmentManager().findFragmentByTag("settingsdialog");
        assertTrue(settings.getDialog().isShowing());

        java.io.File folder = new java.io.File(app.getExternalFilesDir(null), "other");
        // One 8 by 8 PNG goes in a new folder. After the dialog is dismissed, the path is stored
        // with a trailing slash and the list reloads to that single image.
        TestSupport.writePng(new java.io.File(folder, "a.png"), 8, 8, 0xFF00FF00);
        settings.folderEdit.setText(folder.getAbsolutePath());
        settings.getDialog().dismiss();
        TestSupport.waitFor(() -> list.images.size() == 1);
        assertEquals(folder.getAbsolutePath() + "/", prefs.getString("sett_ssdir", ""));
        assertEquals(1, list.images.size());
    }
}
