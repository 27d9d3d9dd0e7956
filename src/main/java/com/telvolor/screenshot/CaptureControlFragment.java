/*
 * Runs the main capture screen. On first run, or after the SDK level or root state changes, it
 * tries each CaptureEngine method on a background thread and stores the outcome under
 * "screenshotmethodfound": -1 means untested, 0 means no method passed and 1 means a method
 * passed. updateCaptureState reads that value and, through showState, shows one of four views: the
 * detecting bar, the trigger switches, the button-combo instructions or the no-method panel. All
 * trigger switches but the camera-button one store their preference and pass it to a running
 * service through sendSettingUpdate. The start/stop button may first ask for screen-capture
 * consent, then requestStart and toggleCaptureService start or stop serviceAll.
 */
package com.telvolor.screenshot;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SwitchCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telvolor.screenshot.util.AppUtils;
import com.telvolor.screenshot.util.MenuHelper;

import java.util.ArrayList;

public final class CaptureControlFragment extends Fragment {

    /**
     * Consent data from the screen-capture request. onActivityResult saves it, and
     * toggleCaptureService passes it to the service as the "data" extra when the method type is
     * "noroot17"; it stays null until a consent result arrives.
     */
    Intent resultData;
    /**
     * The two request codes tell onActivityResult which startActivityForResult call answered: 12
     * for the capture-consent intent and 5 (settingsRequestCode) for the viewSettings activity.
     */
    int projectionRequestCode = 12;
    int settingsRequestCode = 5;
    /**
     * Result code of the consent request, forwarded as the "result-code" extra. It starts at -1,
     * the value of Activity.RESULT_OK, and is overwritten only by an accepted consent result.
     */
    int resultCode = -1;
    /**
     * Panels that showState hides and shows. loadingSection holds a scroll view with
     * detectingSection and noMethodSection, while captureSection holds the start button and
     * captureContainer, which in turn scrolls triggersSection and icsSection.
     */
    LinearLayout captureContainer, loadingSection, noMethodSection, detectingSection, triggersSection, icsSection, captureSection;
    /**
     * Start/stop button. Its text and background are set from the service state when the view is
     * built and are flipped by toggleCaptureService on each start or stop.
     */
    Button captureButton = null;
    /**
     * Width used for the capture button's layout params; onCreateView resets it to FILL_PARENT
     * before building.
     */
    int layoutWidth = LinearLayout.LayoutParams.FILL_PARENT;
    /**
     * During the method test, methodNames is replaced by CaptureEngine's list and testedMethods
     * gains one entry per attempt; the UI thread reads both sizes to set the progress bar's max
     * and position.
     */
    ArrayList<String> methodNames = new ArrayList<>(), testedMethods = new ArrayList<>();
    Thread captureTestThread;
    /**
     * languageSetting, settingsSignature and themeType are snapshots taken when the view is built;
     * applySettingsChange compares them with the store to detect a language, image-settings or
     * theme change.
     */
    String stringOne = "", stringTwo = "", stringThree = "", languageSetting = "auto", settingsSignature = "", themeType = "";
    long timestampOne = 0L, timestampTwo = 0L;
    /**
     * Last known "screenshotmethodfound" value. updateCaptureState keeps it in step, and
     * applySettingsChange reruns checkDeviceChanges when the stored value no longer matches it.
     */
    int cachedMethod = -1;
    serviceAll captureService = null;
    /**
     * Factory that attaches an empty argument bundle; no arguments are read anywhere in this
     * class.
     */
    static CaptureControlFragment newInstance() {
        final CaptureControlFragment f = new CaptureControlFragment();
        final Bundle args = new Bundle();
        f.setArguments(args);
        return f;
    }
    /**
     * Preference store shared by every method here; onCreateView or onActivityCreated creates it,
     * whichever runs first, and the other keeps that instance.
     */
    PrefStore settings;
    /**
     * Bold hint inside the button-combo panel. It is hidden while the service runs, hidden by
     * toggleCaptureService on start and shown again on stop.
     */
    TextView icsHintText;
    /**
     * Horizontal bar in the detecting panel. It stays null if its creation failed, which is why
     * every update checks for null first.
     */
    ProgressBar progressBar;
    /**
     * The close and continue handlers read dialogFactory.dontShowAgainCheck right after a dialog
     * built by this instance is closed, to store the don't-show-again choice.
     */
    DialogFactory dialogFactory = new DialogFactory();
    /**
     * Shared by the automatic prompt and the rate menu item; each path first assigns its activity
     * and prefs fields, each with its own preference file name, and only then calls show.
     */
    AppRater rater = new AppRater();
    MenuHelper menuHelper = new MenuHelper();
    /**
     * Same sharing rule as the rater: the automatic path uses the "socialmedia1" store and the
     * menu path uses "socialmedia_temp", both set just before showDialog.
     */
    SocialMediaDialog socialPrompt = new SocialMediaDialog();
    ViewFactory viewFactory = new ViewFactory();

    /**
     * Trigger switches, assigned while the view is built. shakeSwitch stays null without a shake
     * sensor, cameraButtonSwitch stays null without a camera button, and comboButtonSwitch stays
     * null below ICE_CREAM_SANDWICH, since those rows are never created.
     */
    SwitchCompat cameraButtonSwitch, powerSwitch, overlayIconSwitch, notificationIconSwitch, comboButtonSwitch, shakeSwitch;

    /**
     * Refreshes the setting snapshots, places a fresh ScreenshotFragment when a right pane exists,
     * may show one rating or social prompt, then increments the start counter and creates the
     * unique id once.
     */
    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // onCreateView may already have made the store; reusing it keeps one PrefStore for the
        // fragment's listeners and threads.
        if (settings == null) {
            settings = new PrefStore(h());
        }

        // Needed for onCreateOptionsMenu, onPrepareOptionsMenu and onOptionsItemSelected of this
        // fragment to be called at all.
        setHasOptionsMenu(true);

        themeType = settings.getString("settings_themetype", "");
        languageSetting = settings.getString("sett_language1", "auto");
        // Signature of the image-related settings, compared later in applySettingsChange to decide
        // whether the screenshots pane must refresh.
        settingsSignature = ImageUtils.getSettingsSignature(h(), settings);
        cachedMethod = settings.getInt("screenshotmethodfound", -1);

        // When a fragment_right container is present, any added "screenshots" fragment is removed
        // and a new ScreenshotFragment replaces the container under the same tag, so
        // applySettingsChange can find it by that tag.
        if (h().findViewById(R.id.fragment_right) != null) {
            Fragment fragment = h().getSupportFragmentManager().findFragmentByTag("screenshots");
            if (fragment != null && fragment.isAdded()) {
                final FragmentTransaction fragmentTransaction = h().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.remove(fragment);
                fragmentTransaction.commit();
            }
            final FragmentTransaction fragmentTransaction = h().getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.fragment_right, ScreenshotFragment.newInstance(), "screenshots");
            fragmentTransaction.commit();
        }

        try {
            // The prompt logic is posted to the UI thread, and every exception inside it is
            // caught, so a failing prompt cannot interrupt the rest of this method.
            h().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Reads the store again rather than the field. Prompts appear only when
                        // capture is usable: method 1, or method 0 on ICE_CREAM_SANDWICH and later
                        // where the button combo works; -1, or 0 on older systems, shows nothing.
                        int cachedMethod = settings.getInt("screenshotmethodfound", -1);
                        if (cachedMethod == 1 || (cachedMethod == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
                            // Evaluated up front, but used only in the else branch, so when the
                            // rater wants to show, the social prompt waits; at most one dialog
                            // appears per start.
                            boolean socialPromptDue = socialPrompt.shouldShowPrompt(h());
                            if (rater.shouldShow(h())) { // apprater
                                try {
                                    // The rater gets a fresh "apprater1" store, the show time is
                                    // recorded and the start counter reset before show(true); the
                                    // same keys are written again in the retry branch.
                                    rater.activity = h(); rater.prefs = new PrefStore(rater.activity, "apprater1");
                                    rater.prefs.putLong("lastshown", System.currentTimeMillis());
                                    rater.prefs.putInt("startedinbetween", 0); rater.show(true);
                                } catch (Exception ec1) {
                                    try { // retry after switching off the regular prompt
                                        // The retry also writes "showagain" false before repeating
                                        // the timing keys and show(true); if that second attempt
                                        // throws too, nothing more is tried this start.
                                        rater.prefs.putBoolean("showagain", false); rater.prefs.putLong("lastshown", System.currentTimeMillis());
                                        rater.prefs.putInt("startedinbetween", 0); rater.show(true);
                                    } catch (Exception ec2) { }
                                }
                            } else if (socialPromptDue) { // socialmedia
                                try {
                                    // Mirrors the rater path with the "socialmedia1" store: record
                                    // lastshown, reset startedinbetween, then showDialog(true),
                                    // with the same one-retry fallback below.
                                    socialPrompt.context = h(); socialPrompt.prefs = new PrefStore(socialPrompt.context, "socialmedia1");
                                    socialPrompt.prefs.putLong("lastshown", System.currentTimeMillis());
                                    socialPrompt.prefs.putInt("startedinbetween", 0); socialPrompt.showDialog(true);
                                } catch (Exception ec1) {
                                    try {
                                        socialPrompt.prefs.putBoolean("showagain", false); socialPrompt.prefs.putLong("lastshown", System.currentTimeMillis());
                                        socialPrompt.prefs.putInt("startedinbetween", 0); socialPrompt.showDialog(true);
                                    } catch (Exception ec3) { }
                                }
                            } // end socialmedia
                            // end apprater/socialmedia
                        }
                    } catch (Exception ef) { }
                }
            });
        } catch (Exception ex) { }
        try {
            // Start counter read by onCreateOptionsMenu: above 5 starts, and with no rating click
            // recorded, the rate item moves into the action bar.
            settings.putInt("started_app", settings.getInt("started_app", 0) + 1);
        } catch (Exception e) { } catch (Error e) { }
        try {
            // Writes an id from DisplayUtils.generateId(22) only while "unique_id_gen" is still
            // empty, so later starts keep the first id.
            if (settings.getString("unique_id_gen", "").equals("")) {
                String uniqueId = DisplayUtils.generateId(22);
                settings.putString("unique_id_gen", uniqueId);
            }
        } catch (Exception e) { } catch (Error e) { }
    }

    /**
     * Builds the whole view tree in code, with no layout file for the main structure. It starts in
     * the loading state and then calls checkDeviceChanges, which either launches the method test
     * or switches straight to a final state.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // In the fragment lifecycle onCreateView runs before onActivityCreated, so the store may
        // not exist yet and is created here.
        if (settings == null) {
            settings = new PrefStore(h());
        }

        // Snapshots are refreshed each time the view is built, so applySettingsChange compares
        // against the values the current views were built from.
        themeType = settings.getString("settings_themetype", "");
        languageSetting = settings.getString("sett_language1", "auto");
        settingsSignature = ImageUtils.getSettingsSignature(h(), settings);
        cachedMethod = settings.getInt("screenshotmethodfound", -1);

        layoutWidth = LinearLayout.LayoutParams.FILL_PARENT;

        // Root of the returned view; loadingSection is added first and captureSection last, and
        // showState decides which of them is visible.
        LinearLayout layout = viewFactory.createFillLayout(h());
        {

            // The scroll view wraps the loading contents so the no-method text and its buttons can
            // scroll on small screens.
            ScrollView loadingScroll = viewFactory.createScrollView(h());

            LinearLayout loadingSections = viewFactory.createFillLayout(h());
            {

                // Hidden until showState("loading") or a no-method state makes it visible; its
                // centre gravity places the scroll view in the middle.
                loadingSection = viewFactory.createFillLayout(h());
                loadingSection.setVisibility(View.GONE);
                loadingSection.setGravity(Gravity.CENTER);
                {

                    loadingScroll.addView(loadingSections);
                    loadingSection.addView(loadingScroll);

                    detectingSection = viewFactory.createVerticalLayout(h());
                    detectingSection.setVisibility(View.GONE);

                    noMethodSection = viewFactory.createVerticalLayout(h());
                    noMethodSection.setVisibility(View.GONE);
                    {

                        loadingSections.addView(detectingSection);
                        loadingSections.addView(noMethodSection);

                        // The no-method panel shows an explanation and two buttons from
                        // part_twobuttons1: Button01 starts uninstallApp and Button02 opens
                        // sendContactEmail.
                        noMethodSection.addView(viewFactory.createTextView(h(), DisplayUtils.formatText(h(), h().getString(R.string.no_capture_method_found_txt))));
                        View view = inflater.inflate(R.layout.part_twobuttons1, container, false);
                        view.setPadding(0, DisplayUtils.dpToPx(h(), 10), 0, DisplayUtils.dpToPx(h(), 10));
                        ((Button)view.findViewById(R.id.Button01)).setText(R.string.uninstall);
                        ((Button)view.findViewById(R.id.Button01)).setOnClickListener(new UninstallClickListener());
                        ((Button)view.findViewById(R.id.Button02)).setText(R.string.contact);
                        ((Button)view.findViewById(R.id.Button02)).setOnClickListener(new ContactClickListener());
                        noMethodSection.addView(view);

                        noMethodSection.setPadding(DisplayUtils.dpToPx(h(), 5), DisplayUtils.dpToPx(h(), 5), DisplayUtils.dpToPx(h(), 5), DisplayUtils.dpToPx(h(), 5));

                        // Label shown above the progress bar while the test thread runs.
                        detectingSection.addView(viewFactory.createCenteredTextView(h(), h().getString(R.string.detecting) + "..."));

                        // Built in its own try block; if creation fails the panel keeps only its
                        // label, and the null checks in the test thread skip the bar updates.
                        try {
                            progressBar = new ProgressBar(h(), null, android.R.attr.progressBarStyleHorizontal);
                            progressBar.setPadding(DisplayUtils.dpToPx(h(), 5), DisplayUtils.dpToPx(h(), 5), DisplayUtils.dpToPx(h(), 5), DisplayUtils.dpToPx(h(), 5));
                            detectingSection.addView(progressBar);
                        } catch (Exception e) { } catch (Error e) { }


                    }

                }
                layout.addView(loadingSection);

                captureSection = viewFactory.createFillLayout(h());
                captureSection.setVisibility(View.GONE);
                {

                    LinearLayout captureButtons = viewFactory.createVerticalLayout(h());
                    {

                        LinearLayout captureArea = viewFactory.createFillLayout(h());
                        {
                            // FILL_PARENT width with weight 1.0 lets the button take the full row
                            // of its vertical container, with a 50 dp minimum height.
                            captureButton = new Button(h()); final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(layoutWidth, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F);
                            captureButton.setMinHeight(DisplayUtils.dpToPx(h(), 50));
                            captureButton.setLayoutParams(params);
                            captureButton.setText(R.string.start_capture);
                            captureButton.setTextColor(Color.WHITE);
                            captureButton.setBackgroundResource(DeviceUtils.getDrawableId(h(), "button_stopped"));
                            captureButton.setOnClickListener(new StartCaptureClickListener());

                            // The button first gets the stopped look, then the look is matched to
                            // the running service, so reopening the screen during capture shows
                            // the stop label; if the check throws, the stopped look stays.
                            try {
                                if (DisplayUtils.isServiceRunning(h())) {
                                    captureButton.setBackgroundResource(DeviceUtils.getDrawableId(h(), "button_started"));
                                    captureButton.setText(R.string.stop_capture);
                                } else {
                                    captureButton.setBackgroundResource(DeviceUtils.getDrawableId(h(), "button_stopped"));
                                    captureButton.setText(R.string.start_capture);
                                }
                            } catch (Exception e) { }

                            captureButtons.addView(captureButton);
                        }
                        captureButtons.setPadding(DisplayUtils.dpToPx(h(), 5), DisplayUtils.dpToPx(h(), 5), DisplayUtils.dpToPx(h(), 5), DisplayUtils.dpToPx(h(), 5));

                        // showState changes its gravity: TOP when the trigger list shows, CENTER
                        // for the button-combo instructions.
                        captureContainer = viewFactory.createFillLayout(h());
                        captureContainer.setGravity(Gravity.CENTER);
                        {

                            ScrollView triggersScroll = viewFactory.createScrollView(h());

                            LinearLayout screenCaptureTRs = viewFactory.createFillLayout(h());
                            {

                                triggersScroll.addView(screenCaptureTRs);
                                captureContainer.addView(triggersScroll);

                                triggersSection = viewFactory.createVerticalLayout(h());
                                triggersSection.setVisibility(View.GONE);

                                icsSection = viewFactory.createVerticalLayout(h());
                                icsSection.setVisibility(View.GONE);
                                {
                                    // One variable is reused for each inflated row and divider;
                                    // each view is added to triggersSection before the variable is
                                    // reassigned.
                                    View view = null;

                                    // 1st item separator

                                    if (DeviceUtils.isDarkTheme(h())) {
                                        view = inflater.inflate(R.layout.part_divider_horiz_dark, container, false);
                                    } else {
                                        view = inflater.inflate(R.layout.part_divider_horiz_light, container, false);
                                    }
                                    triggersSection.addView(view);

                                    // overlay icon
                                    view = inflater.inflate(R.layout.part_textviewswitch1, container, false);
                                    // Each trigger row is a part_textviewswitch1 inflation with 10
                                    // dp top and bottom padding; Text01 carries the label and
                                    // Switch01 the toggle.
                                    view.setPadding(0, DisplayUtils.dpToPx(h(), 10), 0, DisplayUtils.dpToPx(h(), 10));
                                    ((TextView)view.findViewById(R.id.Text01)).setText(R.string.overlay_icon);

                                    // Starts from "sett_overlayicon_enable" with default false;
                                    // each change stores the new value and sends "overlayicon" to
                                    // a running service.
                                    overlayIconSwitch = (SwitchCompat)view.findViewById(R.id.Switch01);
                                    overlayIconSwitch.setChecked(settings.getBoolean("sett_overlayicon_enable", false));
                                    overlayIconSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                        @Override
                                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                            try {
                                                settings.putBoolean("sett_overlayicon_enable", isChecked);
                                                sendSettingUpdate("overlayicon");
                                            } catch (Exception e) { }
                                        }
                                    });

                                    // Tapping anywhere on the row flips the switch, which fires
                                    // the change listener above, so row and switch taps take the
                                    // same path.
                                    view.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            try {
                                                overlayIconSwitch.setChecked(!overlayIconSwitch.isChecked());
                                            } catch (Exception e) { } catch (Error e) { }
                                        }
                                    });

                                    triggersSection.addView(view);

                                    // divider
                                    if (DeviceUtils.isDarkTheme(h())) {
                                        view = inflater.inflate(R.layout.part_divider_horiz_dark, container, false);
                                    } else {
                                        view = inflater.inflate(R.layout.part_divider_horiz_light, container, false);
                                    }
                                    triggersSection.addView(view);

                                    // 2nd item notificationicon
                                    view = inflater.inflate(R.layout.part_textviewswitch1, container, false);
                                    view.setPadding(0, DisplayUtils.dpToPx(h(), 10), 0, DisplayUtils.dpToPx(h(), 10));
                                    ((TextView)view.findViewById(R.id.Text01)).setText(R.string.notification_icon);

                                    // Defaults to true, like the button-combo switch; the other
                                    // triggers default to false.
                                    notificationIconSwitch = (SwitchCompat)view.findViewById(R.id.Switch01);
                                    notificationIconSwitch.setChecked(settings.getBoolean("sett_serviceiconclick_enable", true));
                                    notificationIconSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                        @Override
                                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                            try {
                                                settings.putBoolean("sett_serviceiconclick_enable", isChecked);
                                                sendSettingUpdate("notificationicon");
                                            } catch (Exception e) { }
                                        }
                                    });

                                    view.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            try {
                                                notificationIconSwitch.setChecked(!notificationIconSwitch.isChecked());
                                            } catch (Exception e) { } catch (Error e) { }
                                        }
                                    });

                                    triggersSection.addView(view);

                                    // divider
                                    if (DeviceUtils.isDarkTheme(h())) {
                                        view = inflater.inflate(R.layout.part_divider_horiz_dark, container, false);
                                    } else {
                                        view = inflater.inflate(R.layout.part_divider_horiz_light, container, false);
                                    }
                                    triggersSection.addView(view);

                                    // shake
                                    if (DisplayUtils.hasShakeSensor(h())) {
                                        // The shake row exists only when
                                        // DisplayUtils.hasShakeSensor is true; otherwise the else
                                        // branch forces "sett_shake_enable" to false so a stored
                                        // true cannot stay on without a row to turn it off.
                                        view = inflater.inflate(R.layout.part_textviewswitch1, container, false);
                                        view.setPadding(0, DisplayUtils.dpToPx(h(), 10), 0, DisplayUtils.dpToPx(h(), 10));
                                        ((TextView)view.findViewById(R.id.Text01)).setText(R.string.shake);

                                        shakeSwitch = (SwitchCompat)view.findViewById(R.id.Switch01);
                                        shakeSwitch.setChecked(settings.getBoolean("sett_shake_enable", false));
                                        shakeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                            @Override
                                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                                try {
                                                    settings.putBoolean("sett_shake_enable", isChecked);
                                                    sendSettingUpdate("shake");
                                                } catch (Exception e) { } catch (Error e) { }
                                                try {
                                                    // Turning shake on opens the threshold dialog unless
                                                    // "set_shake_ewhjifu4" is true; that key holds the
                                                    // dialog's don't-show-again box as stored by the
                                                    // Close button.
                                                    if (isChecked && !settings.getBoolean("set_shake_ewhjifu4", false)) {
                                                        // The seek bar runs from 0 to MAX_THRESHOLD minus
                                                        // MIN_THRESHOLD and starts at the stored threshold
                                                        // minus MIN; for example, with a MIN of 5 and a
                                                        // stored 12 it would start at 7.
                                                        AlertDialog.Builder builder =
                                                                dialogFactory.createSeekBarDialog(h(), String.valueOf(getString(R.string.threshold)), settings.getInt("sett_shake_threshold1", ShakeThresholds.DEFAULT_THRESHOLD) - ShakeThresholds.MIN_THRESHOLD, ShakeThresholds.MAX_THRESHOLD - ShakeThresholds.MIN_THRESHOLD, new SeekBar.OnSeekBarChangeListener() {
                                                                    @Override
                                                                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { }
                                                                    @Override
                                                                    public void onStartTrackingTouch(SeekBar seekBar) { }
                                                                    @Override
                                                                    public void onStopTrackingTouch(SeekBar seekBar) {
                                                                        try {
                                                                            // Only the final position is saved, when the finger
                                                                            // lifts; adding MIN back turns a progress of 7 into
                                                                            // 12 in the example above, and the service is told
                                                                            // again with "shake".
                                                                            int newValue = seekBar.getProgress() + ShakeThresholds.MIN_THRESHOLD;
                                                                            settings.putInt("sett_shake_threshold1", newValue);
                                                                            sendSettingUpdate("shake");
                                                                        } catch (Exception e) { } catch (Error e) { }
                                                                    }
                                                                });
                                                        // Closing stores the don't-show-again checkbox, so
                                                        // unchecking it keeps the dialog coming on the next
                                                        // switch-on.
                                                        builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                try {
                                                                    settings.putBoolean("set_shake_ewhjifu4", dialogFactory.dontShowAgainCheck.isChecked());
                                                                } catch (Exception e) { } catch (Error e) { }
                                                            }
                                                        });
                                                        builder.show();

                                                    }
                                                } catch (Exception e) { } catch (Error e) { }
                                            }
                                        });

                                        view.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                try {
                                                    shakeSwitch.setChecked(!shakeSwitch.isChecked());
                                                } catch (Exception e) { } catch (Error e) { }
                                            }
                                        });

                                        triggersSection.addView(view);

                                        // divider
                                        if (DeviceUtils.isDarkTheme(h())) {
                                            view = inflater.inflate(R.layout.part_divider_horiz_dark, container, false);
                                        } else {
                                            view = inflater.inflate(R.layout.part_divider_horiz_light, container, false);
                                        }
                                        triggersSection.addView(view);
                                    } else {
                                        // No shake sensor: the preference is cleared so the
                                        // service never acts on an old true value.
                                        settings.putBoolean("sett_shake_enable", false);
                                    }

                                    // camera button
                                    if (DisplayUtils.hasCameraButton(h())) {
                                        // The camera-button row exists only when
                                        // DisplayUtils.hasCameraButton is true; unlike the other
                                        // rows its listener stores the flag without calling
                                        // sendSettingUpdate.
                                        view = inflater.inflate(R.layout.part_textviewswitch1, container, false);
                                        view.setPadding(0, DisplayUtils.dpToPx(h(), 10), 0, DisplayUtils.dpToPx(h(), 10));
                                        ((TextView)view.findViewById(R.id.Text01)).setText(R.string.camera_button);

                                        cameraButtonSwitch = (SwitchCompat)view.findViewById(R.id.Switch01);
                                        cameraButtonSwitch.setChecked(settings.getBoolean("sett_buttoncamera_enable", false));
                                        cameraButtonSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                            @Override
                                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                                try {
                                                    settings.putBoolean("sett_buttoncamera_enable", isChecked);
                                                } catch (Exception e) { }
                                            }
                                        });

                                        view.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                try {
                                                    cameraButtonSwitch.setChecked(!cameraButtonSwitch.isChecked());
                                                } catch (Exception e) { } catch (Error e) { }
                                            }
                                        });

                                        triggersSection.addView(view);

                                        // divider
                                        if (DeviceUtils.isDarkTheme(h())) {
                                            view = inflater.inflate(R.layout.part_divider_horiz_dark, container, false);
                                        } else {
                                            view = inflater.inflate(R.layout.part_divider_horiz_light, container, false);
                                        }
                                        triggersSection.addView(view);
                                    } else {
                                        try {
                                            // No camera button: the preference is forced false, as
                                            // for the missing shake sensor.
                                            settings.putBoolean("sett_buttoncamera_enable", false);
                                        } catch (Exception e) { }
                                    }

                                    // button combo
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                                        // The button-combo row is built only on ICE_CREAM_SANDWICH
                                        // and later; older systems get
                                        // "sett_folderlistener_enable" forced false in the else
                                        // branch.
                                        view = inflater.inflate(R.layout.part_textviewswitch1, container, false);
                                        view.setPadding(0, DisplayUtils.dpToPx(h(), 10), 0, DisplayUtils.dpToPx(h(), 10));
                                        ((TextView)view.findViewById(R.id.Text01)).setText(R.string.button_combo);

                                        comboButtonSwitch = (SwitchCompat)view.findViewById(R.id.Switch01);
                                        comboButtonSwitch.setChecked(settings.getBoolean("sett_folderlistener_enable", true));
                                        comboButtonSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                            @Override
                                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                                try {
                                                    settings.putBoolean("sett_folderlistener_enable", isChecked);
                                                    sendSettingUpdate("folderlistener");
                                                } catch (Exception e) { }
                                                try {
                                                    // Turning the combo on shows the same how-to text as
                                                    // the ics panel, unless "set_folderlistener_w4tr3"
                                                    // was stored true by the dialog's Close button.
                                                    if (isChecked && !settings.getBoolean("set_folderlistener_w4tr3", false)) {
                                                        AlertDialog.Builder builder =
                                                                dialogFactory.createMessageDialog(h(), h().getString(R.string.button_combo), DisplayUtils.formatText(h(), h().getString(R.string.ics_howto_take_screenshot_txt)));
                                                        builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                try {
                                                                    settings.putBoolean("set_folderlistener_w4tr3", dialogFactory.dontShowAgainCheck.isChecked());
                                                                } catch (Exception e) { } catch (Error e) { }
                                                            }
                                                        });
                                                        builder.show();
                                                    }
                                                } catch (Exception e) { } catch (Error e) { }
                                            }
                                        });

                                        view.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                try {
                                                    comboButtonSwitch.setChecked(!comboButtonSwitch.isChecked());
                                                } catch (Exception e) { } catch (Error e) { }
                                            }
                                        });
                                        triggersSection.addView(view);

                                        // divider
                                        if (DeviceUtils.isDarkTheme(h())) {
                                            view = inflater.inflate(R.layout.part_divider_horiz_dark, container, false);
                                        } else {
                                            view = inflater.inflate(R.layout.part_divider_horiz_light, container, false);
                                        }
                                        triggersSection.addView(view);
                                    } else {
                                        settings.putBoolean("sett_folderlistener_enable", false);
                                    }

                                    // power connect
                                    view = inflater.inflate(R.layout.part_textviewswitch1, container, false);
                                    // The power row is always built; it stores "sett_power_enable"
                                    // and sends "power" on each change.
                                    view.setPadding(0, DisplayUtils.dpToPx(h(), 10), 0, DisplayUtils.dpToPx(h(), 10));
                                    ((TextView)view.findViewById(R.id.Text01)).setText(R.string.power_connect_disconnect);

                                    powerSwitch = (SwitchCompat)view.findViewById(R.id.Switch01);
                                    powerSwitch.setChecked(settings.getBoolean("sett_power_enable", false));
                                    powerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                        @Override
                                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                            try {
                                                settings.putBoolean("sett_power_enable", isChecked);
                                                sendSettingUpdate("power");
                                            } catch (Exception e) { }
                                        }
                                    });

                                    view.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            try {
                                                powerSwitch.setChecked(!powerSwitch.isChecked());
                                            } catch (Exception e) { } catch (Error e) { }
                                        }
                                    });

                                    triggersSection.addView(view);

                                    // divider
                                    if (DeviceUtils.isDarkTheme(h())) {
                                        view = inflater.inflate(R.layout.part_divider_horiz_dark, container, false);
                                    } else {
                                        view = inflater.inflate(R.layout.part_divider_horiz_light, container, false);
                                    }
                                    triggersSection.addView(view);

                                    // ics how to

                                    icsSection.addView(viewFactory.createCenteredTextView(h(), DisplayUtils.formatText(h(), h().getString(R.string.ics_howto_take_screenshot_txt))));

                                    // A leading newline spaces the hint from the how-to text above
                                    // it. It is hidden below when the service already runs, and
                                    // toggleCaptureService flips it on later starts and stops.
                                    icsHintText = viewFactory.createCenteredTextView(h(), "\n" + DisplayUtils.formatText(h(), h().getString(R.string.only_works_if_capture_service_started)));
                                    icsSection.addView(icsHintText);
                                    try {
                                        icsHintText.setTypeface(Typeface.DEFAULT_BOLD);
                                    } catch (Exception e) { }
                                    try {
                                        if (DisplayUtils.isServiceRunning(h())) {
                                            icsHintText.setVisibility(View.GONE);
                                        }
                                    } catch (Exception e) { }

                                }
                                // Both panels share one scroll view; showState makes at most one
                                // of them visible at a time.
                                screenCaptureTRs.addView(triggersSection);
                                screenCaptureTRs.addView(icsSection);

                                screenCaptureTRs.setPadding(DisplayUtils.dpToPx(h(), 5), DisplayUtils.dpToPx(h(), 5), DisplayUtils.dpToPx(h(), 5), DisplayUtils.dpToPx(h(), 5));
                            }

                        }

                        captureArea.addView(captureContainer);
                        captureSection.addView(captureButtons);
                        captureSection.addView(captureArea);
                    }

                }

                // Loading is shown before checkDeviceChanges, so the detecting panel is visible if
                // a test starts; with a stored method, updateCaptureState replaces it at once with
                // triggers, ics or none.
                showState("loading");

                // Runs before captureSection is attached to the root, which works because
                // showState only changes visibility and does not depend on the tree being
                // complete.
                checkDeviceChanges();

                layout.addView(captureSection);

            }

        }

        return layout;
    }

    /**
     * Hides all six panels, then shows the set for nState: "loading" shows the detecting bar,
     * "triggers" the switch list, "ics" the combo instructions, and "none" or any other value the
     * no-method panel. A menu refresh follows, because the menu items depend on the stored method
     * value.
     */
    private void showState(String nState) {
        try {
            loadingSection.setVisibility(View.GONE); noMethodSection.setVisibility(View.GONE); detectingSection.setVisibility(View.GONE);
            captureSection.setVisibility(View.GONE); triggersSection.setVisibility(View.GONE); icsSection.setVisibility(View.GONE);
            if (nState.equals("loading")) { loadingSection.setVisibility(View.VISIBLE); detectingSection.setVisibility(View.VISIBLE); }
            else if (nState.equals("triggers")) { captureContainer.setGravity(Gravity.TOP); captureSection.setVisibility(View.VISIBLE); triggersSection.setVisibility(View.VISIBLE); }
            else if (nState.equals("ics")) { captureContainer.setGravity(Gravity.CENTER); captureSection.setVisibility(View.VISIBLE); icsSection.setVisibility(View.VISIBLE); }
            else if (nState.equals("none")) { loadingSection.setVisibility(View.VISIBLE); noMethodSection.setVisibility(View.VISIBLE); }
            else { loadingSection.setVisibility(View.VISIBLE); noMethodSection.setVisibility(View.VISIBLE); }
            // Posted to the UI thread and limited to HONEYCOMB and later;
            // supportInvalidateOptionsMenu makes the menu prepare again, which here rebuilds it
            // through onCreateOptionsMenu.
            h().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            h().supportInvalidateOptionsMenu();
                        }
                    } catch (Exception e) { }
                }
            });
        } catch (Exception e) { }
    }

    private void notifyParentActivity() {
        // lets the main activity refresh once the capture method is known
        try {
            // The cast throws ClassCastException when h() is not a viewStart1; the catch drops it,
            // so in that case updateCaptureMethod is simply not called.
            final viewStart1 parentActivity = (viewStart1)h();
            if (parentActivity != null) {
                parentActivity.updateCaptureMethod();
            }
        } catch (Exception e) { }
    }

    /**
     * Each prepare rebuilds the menu through onCreateOptionsMenu, so changes in starts, rating
     * clicks or method value show up on the next refresh.
     */
    @Override
    public final void onPrepareOptionsMenu(Menu menu) {
        onCreateOptionsMenu(menu, h().getMenuInflater());
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        try {

            // Removes every id this fragment adds (FIRST to FIRST+5) before adding again, so
            // repeated calls from onPrepareOptionsMenu do not duplicate items.
            menu.removeItem(Menu.FIRST); menu.removeItem(Menu.FIRST + 1); menu.removeItem(Menu.FIRST + 2); menu.removeItem(Menu.FIRST + 3);
            menu.removeItem(Menu.FIRST + 4); menu.removeItem(Menu.FIRST + 5);
            {

                // SHOW_AS_ACTION_WITH_TEXT alone has no IF_ROOM or ALWAYS bit, so such items stay in
                // the overflow.
                MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, Menu.FIRST, 0, R.string.settings)
                        .setIcon(R.drawable.ic_action_settings_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

                // The screenshots item appears only when there is no fragment_right, because with
                // that pane ScreenshotFragment is already placed by onActivityCreated.
                if (h().findViewById(R.id.fragment_right) == null) {
                    MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, Menu.FIRST + 1, 0, R.string.screenshots)
                            .setIcon(R.drawable.ic_action_picture_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                }

                try {
                    // Read from the store rather than the field, so a test that just finished is
                    // reflected on the next menu refresh.
                    int cachedMethod = settings.getInt("screenshotmethodfound", -1);
                    // Same gate as the automatic prompt in onActivityCreated: a method was found, or none
                    // was found but the button combo works (ICE_CREAM_SANDWICH+).
                    if (cachedMethod == 1 || (cachedMethod == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
                        // The rate item is shown in the bar only after more than 5 starts and
                        // while neither "apprater1" nor "apprater1_temp" has "didclickrate".
                        // Otherwise it still exists but goes to the overflow (WITH_TEXT only).
                        if (settings.getInt("started_app", 0) > 5 &&
                                !new PrefStore(h(), "apprater1").getBoolean("didclickrate", false) &&
                                !new PrefStore(h(), "apprater1_temp").getBoolean("didclickrate", false)
                                ) {
                            MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, Menu.FIRST + 2, 0, R.string.rate_five_stars)
                                    .setIcon(R.drawable.ic_action_good_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                            AppUtils.isUnregistered(h());
                        } else {
                            try {
                                if (AppUtils.isUnregistered(h()) && (settings.getInt("started_app", 0) <= 8 ||
                                        new PrefStore(h(), "appbuy1").getBoolean("didclickbuy", false) ||
                                        new PrefStore(h(), "appbuy1_temp").getBoolean("didclickbuy", false))) {
                                    // no upgrade item is offered here
                                }
                            } catch (Exception e) { }
                            MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, Menu.FIRST + 2, 0, R.string.rate_five_stars)
                                    .setIcon(R.drawable.ic_action_good_dark), MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                        }
                    }
                } catch (Exception e) { }

                // Contact is added in every state, WITH_TEXT only, so it always sits in the
                // overflow.
                MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, Menu.FIRST + 5, 0, R.string.contact)
                        .setIcon(R.drawable.ic_action_email_dark), MenuItem.SHOW_AS_ACTION_WITH_TEXT);


            }

        } catch (Exception e) { } super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Routes by item id; each handled id returns true even if its action threw, and any other id
     * falls through to the superclass.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        try {

            int id = item.getItemId();

            if (id == Menu.FIRST + 4) {
                menuHelper.show(h());
                return true;
            } else if (id == Menu.FIRST) {
                try {
                    // With fragment_right, any existing "settingsdialog" is removed before a new
                    // SettingsFragment is shown under that tag, so only one is open; that path
                    // does not pass through onActivityResult. Without it, viewSettings is started
                    // and its result arrives with settingsRequestCode.
                    if (h().findViewById(R.id.fragment_right) != null) {
                        Fragment fragment = h().getSupportFragmentManager().findFragmentByTag("settingsdialog");
                        if (fragment != null && fragment.isAdded()) {
                            final FragmentTransaction fragmentTransaction = h().getSupportFragmentManager().beginTransaction();
                            fragmentTransaction.remove(fragment); fragmentTransaction.commit();
                        }
                        SettingsFragment settingsfragment = SettingsFragment.newInstance();
                        settingsfragment.show(h().getSupportFragmentManager(), "settingsdialog");
                    } else {
                        final Intent settingsIntent = new Intent(h(), viewSettings.class);
                        startActivityForResult(settingsIntent, settingsRequestCode);
                    }
                } catch (Exception e) { } return true;
            } else if (id == Menu.FIRST + 1) {
                try {
                    // Opens viewStart2 on layouts without the right pane, where the screenshots
                    // item is offered.
                    final Intent intent = new Intent(h(), viewStart2.class);
                    startActivity(intent);
                } catch (Exception e) { } return true;
            } else if (id == Menu.FIRST + 2) {
                try {
                    // The menu uses the "apprater1_temp" store and show(false). The automatic
                    // prompt in onActivityCreated uses "apprater1" and show(true), so a manual rating does
                    // not touch the automatic prompt's timing keys.
                    rater.activity = h(); rater.prefs = new PrefStore(rater.activity, "apprater1_temp");
                    rater.show(false);
                } catch (Exception e) { } return true;
            } else if (id == Menu.FIRST + 3) {
                try {
                    // Like the rate item, the menu path uses its own store, "socialmedia_temp",
                    // and showDialog(false), so the automatic prompt's keys in "socialmedia1" are
                    // untouched.
                    socialPrompt.context = h(); socialPrompt.prefs = new PrefStore(socialPrompt.context, "socialmedia_temp");
                    socialPrompt.showDialog(false);
                } catch (Exception e) { } return true;
            } else if (id == Menu.FIRST + 5) {
                try {
                    // Shares the static helper used by the no-method panel's contact button.
                    sendContactEmail(h()); // email
                } catch (Exception e) { } return true;
            }

        } catch (Exception e) { } return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    /**
     * Any result other than RESULT_CANCELED counts as accepted. A settings result calls
     * applySettingsChange; a consent result keeps its code and data in fields before
     * toggleCaptureService, which reads them while building the service intent.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (requestCode == settingsRequestCode) {
                if (resultCode != Activity.RESULT_CANCELED) {
                    applySettingsChange();
                }
            } else if (requestCode == projectionRequestCode) {
                if (resultCode != Activity.RESULT_CANCELED) {
                    // this. is required because the parameter shadows the field of the same name.
                    this.resultCode = resultCode;
                    this.resultData = data;
                    toggleCaptureService();
                }
            }
        } catch (Exception e) { } catch (Error e) { }
    }

    /**
     * Compares the snapshots from view creation with the current store. A theme or language change
     * finishes h() and starts h().getIntent() again so every view is rebuilt; otherwise a changed
     * method value reruns checkDeviceChanges and a changed image-settings signature refreshes the
     * screenshots pane.
     */
    @SuppressLint("NewApi")
    public final void applySettingsChange() {
        try {
            boolean isRecreated = false;
            // On a theme change, a running service is also sent "overlayicon" before the restart.
            if (!themeType.equals(settings.getString("settings_themetype", ""))) {
                try {
                    sendSettingUpdate("overlayicon");
                } catch (Exception e) { } catch (Error e) { } isRecreated = true;
            }
            boolean sameLanguage = languageSetting.equals(settings.getString("sett_language1", "auto"));
            if (!sameLanguage) { isRecreated = true; }
            if (isRecreated) {
                final Intent intent = h().getIntent();
                h().finish(); h().startActivity(intent);
            } else {
                // The field is updated before checkDeviceChanges; updateCaptureState then sets it
                // again from the store, which may have been reset to -1 in between.
                if (cachedMethod != settings.getInt("screenshotmethodfound", -1)) {
                    cachedMethod = settings.getInt("screenshotmethodfound", -1); checkDeviceChanges();
                }
                // The new signature is stored first so the next comparison starts from it.
                // ScreenshotFragment.onResume is then called directly, only when the right pane
                // exists and h() is a viewStart1.
                if (!settingsSignature.equals(ImageUtils.getSettingsSignature(h(), settings))) {
                    settingsSignature = ImageUtils.getSettingsSignature(h(), settings);
                    if (h().findViewById(R.id.fragment_right) != null) {
                        if (h() instanceof viewStart1) {
                            ((ScreenshotFragment)((viewStart1)h()).getSupportFragmentManager().findFragmentByTag("screenshots")).onResume();
                        }
                    }
                }
            }
        } catch (Exception e) { }
    }

    /**
     * Broadcasts only while the service runs. The action is AppUtils.getPackageName(...,
     * "current") plus ".action", with extras type "updatesettings", the changed group in "what"
     * (overlayicon, notificationicon, shake, folderlistener or power) and req_from "start"; when
     * no service runs, nothing is sent and the stored value is all that changes.
     */
    public final void sendSettingUpdate(String what) {
        try {
            if (DisplayUtils.isServiceRunning(h())) {
                final Intent intent = new Intent(AppUtils.getPackageName(h(), "current") + ".action");
                intent.putExtra("type", "updatesettings"); intent.putExtra("what", what); intent.putExtra("req_from", "start");
                h().sendBroadcast(intent);
            }
        } catch (Exception e) { }
    }

    /**
     * Decides whether the button-combo info dialog comes before the toggle. It appears only for
     * method 0 on ICE_CREAM_SANDWICH and later, with the service stopped and "mssg_icssdahu3" not
     * yet true; its Continue button stores the checkbox and toggles. Every other path toggles at
     * once, including an exception while building the dialog.
     */
    public final void requestStart() {
        try {

            if (settings.getInt("screenshotmethodfound", -1) == 0
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                if (!DisplayUtils.isServiceRunning(h())) {
                    try {
                        if (!settings.getBoolean("mssg_icssdahu3", false)) {
                            AlertDialog.Builder builder = dialogFactory.createMessageDialog(h(), h().getString(R.string.information),
                                    DisplayUtils.formatText(h(), getString(R.string.ics_howto_take_screenshot_txt)));
                            builder.setPositiveButton(R.string._continue, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        boolean dontShowMessageAgain = dialogFactory.dontShowAgainCheck.isChecked();
                                        settings.putBoolean("mssg_icssdahu3", dontShowMessageAgain);
                                        toggleCaptureService();
                                    } catch (Exception e) { }
                                }
                            });
                            try {
                                // Cancelling the dialog leaves the service as it is, since only
                                // Continue reaches toggleCaptureService.
                                builder.setCancelable(true);
                            } catch (Exception e) { }
                            try {
                                builder.show();
                            } catch (Exception e) { }
                        } else {
                            toggleCaptureService();
                        }
                    } catch (Exception ec) {
                        toggleCaptureService();
                    }
                } else {
                    toggleCaptureService();
                }
            } else {
                toggleCaptureService();
            }

        } catch (Exception e) { }
    }

    /**
     * Starts serviceAll when it is not running, otherwise stops it, and switches the button's text
     * and background to match. After a start it returns early, so the hint stays hidden and
     * updateServiceState is not reached; after a stop the hint reappears and, when h() is a
     * viewStart1, updateServiceState runs.
     */
    public final void toggleCaptureService() {
        try {
            try {
                if (!DisplayUtils.isServiceRunning(h())) {
                    final Intent intent = new Intent(h(), serviceAll.class);
                    try {
                        // Only on LOLLIPOP and later with "noroot17" does the intent carry the
                        // consent result: resultCode and resultData as last stored by
                        // onActivityResult, or -1 and null if none arrived.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            if (settings.getString("sett_capturemethod_type", "noroot16").equals("noroot17")) {
                                intent.putExtra("result-code", resultCode); intent.putExtra("data", resultData);
                            }
                        }
                    } catch (Exception e) { } catch (Error e) { }
                    try {
                        h().startService(intent);
                    } catch (Exception e) { }
                    // The button switches to the running look right after the startService call,
                    // whether or not that call threw.
                    captureButton.setBackgroundResource(DeviceUtils.getDrawableId(h(), "button_started"));
                    captureButton.setText(R.string.stop_capture);
                    icsHintText.setVisibility(View.GONE);
                    return;
                } else {
                    try {
                        h().stopService(new Intent(h(), serviceAll.class));
                    } catch (Exception e) { }
                    captureButton.setBackgroundResource(DeviceUtils.getDrawableId(h(), "button_stopped"));
                    captureButton.setText(R.string.start_capture);
                }
            } catch (Exception e) { return; }
            try {
                icsHintText.setVisibility(View.VISIBLE);
            } catch (Exception e) { }
        } catch (Error e) { return; }
        // update interface
        try {
            if (h() instanceof viewStart1) {
                ((viewStart1)h()).updateServiceState();
            }
        } catch (Exception e) { } catch (Error e) { }
    }

    /**
     * Static so the no-method panel's listener can call it with any Context; exceptions from
     * startActivity, such as no matching activity, are dropped.
     */
    @SuppressLint("InlinedApi")
    public static void uninstallApp(Context context) {
        try { // uninstall
            // viewStart1 sits in this file's package, so the URI is
            // "package:com.telvolor.screenshot". API 14+ uses UNINSTALL_PACKAGE; older levels
            // use DELETE.
            final Uri packageUri = Uri.parse("package:" + viewStart1.class.getPackage().getName());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                final Intent uninstallIntent = new Intent("android.intent.action.UNINSTALL_PACKAGE", packageUri); context.startActivity(uninstallIntent);
            } else {
                final Intent uninstallIntent = new Intent("android.intent.action.DELETE", packageUri); context.startActivity(uninstallIntent);
            }
        } catch (Exception ex) { }
    }

    /**
     * Opens a chooser for an ACTION_SEND of type message/rfc822, addressed to
     * AppUtils.getContactEmail, with the subject "<app name> - <contact label>" and a body of two
     * line breaks. Static so the contact button and the menu item share it.
     */
    public static void sendContactEmail(Context context) {
        try {
            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_EMAIL, new String[] { AppUtils.getContactEmail(context) });
            intent.putExtra(Intent.EXTRA_SUBJECT, AppUtils.getAppName(context, "current") + " - " + context.getString(R.string.contact));
            intent.putExtra(Intent.EXTRA_TEXT, "\n\n");
            intent.setType("message/rfc822");
            // createChooser makes the system show the app picker each time, with the contact label
            // as its title.
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.contact)));
        } catch (Exception ec) { }
    }

    /**
     * Forgets the tested method when the SDK level or the root state differs from the last
     * recorded value, then calls updateCaptureState, so any reset here leads straight into a fresh
     * test.
     */
    private void checkDeviceChanges() {

        try {
            // -1 marks the first run: the level is only recorded, with no reset. For example, a
            // stored 19 and a current 21 store 21 and set the method to -1.
            final int sdkInt = settings.getInt("getlastsdk", -1);
            if (sdkInt == -1) {
                settings.putInt("getlastsdk", Build.VERSION.SDK_INT);
            } else if (sdkInt != Build.VERSION.SDK_INT) {
                settings.putInt("getlastsdk", Build.VERSION.SDK_INT);
                settings.putInt("screenshotmethodfound", -1);
            }
        } catch (Exception e) { }

        try {
            // "getlastroot" holds 1 for rooted, 0 for not rooted and -1 for never recorded; a
            // change in either direction stores the new value and clears the method, while the
            // first record clears nothing.
            final boolean rightNow = RootChecker.isRooted(h());
            final int lastRoot = settings.getInt("getlastroot", -1);
            if (lastRoot == -1) {
                if (rightNow) {
                    settings.putInt("getlastroot", 1);
                } else {
                    settings.putInt("getlastroot", 0);
                }
            } else {
                // True exactly when the stored value disagrees with the current root state.
                if ((rightNow && lastRoot != 1) || (!rightNow && lastRoot != 0)) {
                    if (rightNow) {
                        settings.putInt("getlastroot", 1);
                    } else {
                        settings.putInt("getlastroot", 0);
                    }
                    settings.putInt("screenshotmethodfound", -1);
                }
            }
        } catch (Exception e) { }

        try {
            updateCaptureState();
        } catch (Exception e) { }

    }

    /**
     * Acts on the stored method value. -1 starts the test thread; 1 shows the trigger list; 0
     * turns off the trigger preferences and shows the combo instructions on ICE_CREAM_SANDWICH and
     * later, or, on older systems, the no-method panel plus a service stop. Other values change
     * nothing, and the test thread ends by calling this method again.
     */
    public final void updateCaptureState() {
        try {

            int cachedMethod = settings.getInt("screenshotmethodfound", -1);
            try {
                // Keeps the field equal to the stored value so applySettingsChange compares
                // against what is on screen.
                this.cachedMethod = cachedMethod;
            } catch (Exception e) { }

            if (cachedMethod == -1) {
                try {
                    // Turns on the indeterminate spinner on h() for the duration of the test; it
                    // is turned off at the end of the thread whatever the result.
                    h().setProgressBarIndeterminateVisibility(true);
                } catch (Exception e) { } catch (Error e) { }
                try {
                    captureTestThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try { // test for method

                                Thread.sleep(500L);
                                String captureDirectory = ImageUtils.getCaptureDirectory(h(), settings);
                                // testedMethods is emptied so the progress count restarts at 0;
                                // methodNames is cleared and then replaced by a new list from
                                // CaptureEngine.
                                methodNames.clear(); testedMethods.clear();
                                methodNames = CaptureEngine.getMethodNames();
                                boolean foundOne = false; String foundMethod = "";

                                // Each method captures to tempteststart.png in the capture
                                // directory. It passes only if the result is non-null with "ok" in
                                // slot 0 and the image, decoded at about 100 dp square, is
                                // non-null and not blank per ImageUtils.isBlank. The first method
                                // that passes ends the loop.
                                for (final String element : methodNames) {

                                    String[] captureResult = CaptureEngine.capture(h(), element, captureDirectory, "tempteststart.png", settings.getString("sett_imageformat", "png"), null);

                                    // Added before the pass check, so a failed attempt counts
                                    // toward the progress too.
                                    testedMethods.add(element);

                                    if (captureResult != null && captureResult[0].equals("ok")) {
                                        Bitmap bitmapToCheck = ImageUtils.decodeSampled(captureDirectory + "tempteststart.png", DisplayUtils.dpToPx(h(), 100), DisplayUtils.dpToPx(h(), 100));
                                        boolean isColoured = bitmapToCheck != null && !ImageUtils.isBlank(bitmapToCheck);
                                        // The small decoded bitmap is recycled once the blank
                                        // check is done, since it is not used again.
                                        if (bitmapToCheck != null) {
                                            bitmapToCheck.recycle();
                                        }
                                        if (isColoured) {
                                            // A pass breaks before the progress post below; the
                                            // finishing post then fills the bar anyway.
                                            foundOne = true; foundMethod = element; break;
                                        }
                                    }

                                    // Views may only be changed on the UI thread, so progress is
                                    // posted. For example, with 4 methods, after the second
                                    // failure the bar shows 2 of 4.
                                    h().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                if (progressBar != null) {
                                                    progressBar.setMax(methodNames.size());
                                                    progressBar.setProgress(testedMethods.size());
                                                }
                                            } catch (Exception e) { }
                                        }
                                    });

                                }

                                // finished

                                h().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            if (progressBar != null) {
                                                // Sets the bar to full when the loop ends, whether
                                                // or not a method passed.
                                                progressBar.setMax(methodNames.size());
                                                progressBar.setProgress(methodNames.size());
                                            }
                                        } catch (Exception e) { }
                                    }
                                });

                                // No pass stores 0; a pass stores 1 and the method name in
                                // "sett_capturemethod_type", the value that
                                // StartCaptureClickListener and toggleCaptureService compare with
                                // "noroot17".
                                if (!foundOne) {
                                    settings.putInt("screenshotmethodfound", 0);
                                } else {
                                    settings.putInt("screenshotmethodfound", 1);
                                    settings.putString("sett_capturemethod_type", foundMethod);
                                }

                                // update interface
                                h().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            updateCaptureState();
                                        } catch (Exception e) { }
                                    }
                                });

                            } catch (Exception ef) { }
                            // Outside the main try, so the spinner is switched off even when the
                            // test threw partway.
                            try {
                                h().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            h().setProgressBarIndeterminateVisibility(false);
                                        } catch (Exception e) { } catch (Error e) { }
                                    }
                                });
                            } catch (Exception e) { }
                        }
                    });
                    captureTestThread.start();
                } catch (Exception e) { }
            } else if (cachedMethod == 1) {
                // A working method shows the trigger switches, and the parent is then told through
                // notifyParentActivity.
                showState("triggers");
                notifyParentActivity();
            } else if (cachedMethod == 0) {
                // With no method, the overlay, notification, shake, power, light and proximity
                // keys are all set false; the last two have no row on this screen.
                try {
                    settings.putBoolean("sett_overlayicon_enable", false);
                } catch (Exception e) { }
                try {
                    settings.putBoolean("sett_serviceiconclick_enable", false);
                } catch (Exception e) { }
                try {
                    settings.putBoolean("sett_shake_enable", false);
                } catch (Exception e) { }
                try {
                    settings.putBoolean("sett_power_enable", false);
                } catch (Exception e) { }
                try {
                    settings.putBoolean("sett_light_enable", false);
                } catch (Exception e) { }
                try {
                    settings.putBoolean("sett_proximity_enable", false);
                } catch (Exception e) { }
                // On ICE_CREAM_SANDWICH and later the button combo is still offered; older systems
                // also lose the combo, get the no-method panel and have any running service
                // stopped.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    showState("ics");
                } else {
                    try {
                        settings.putBoolean("sett_folderlistener_enable", false);
                    } catch (Exception e) { }
                    showState("none");
                    if (DisplayUtils.isServiceRunning(h())) {
                        try {
                            h().stopService(new Intent(h(), serviceAll.class));
                        } catch (Exception e) { }
                    }
                }
                notifyParentActivity();
            }
        } catch (Exception e) { }
    }

    /**
     * The start button never starts the service directly; a click leads either to requestStart or
     * to the consent request, whose answer comes back through onActivityResult.
     */
    final class StartCaptureClickListener implements View.OnClickListener {

        @Override
        @SuppressLint("NewApi")
        public void onClick(View v) {
            try {
                if (DisplayUtils.isServiceRunning(h())) {
                    requestStart();
                    return;
                }
            } catch (Exception e) { } catch (Error e) { }
            try {
                // "noroot17" on API 21+ needs screen-capture consent first. The consent intent's
                // answer arrives in onActivityResult under projectionRequestCode, and that
                // callback starts the service. A running service skips this and goes straight to
                // requestStart, which stops it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && settings.getString("sett_capturemethod_type", "noroot16").equals("noroot17")) {
                    final MediaProjectionManager mediaProjectionManager = (MediaProjectionManager)h().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                    startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(), projectionRequestCode);
                } else {
                    requestStart();
                }
            } catch (Exception e) { } catch (Error e) { }
        }

    }

    /**
     * Contact button of the no-method panel; it shares sendContactEmail with the menu item.
     */
    final class ContactClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) { sendContactEmail(h()); }
    }

    /**
     * Uninstall button of the no-method panel; uninstallApp picks the intent action by API level.
     */
    final class UninstallClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) { uninstallApp(h()); }
    }

}
