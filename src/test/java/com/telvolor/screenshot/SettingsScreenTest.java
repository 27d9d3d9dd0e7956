/*
 * Robolectric tests that open the settings screen, work its rows, spinners and dialogs, and check
 * what ends up in PrefStore, dialogs and toasts. Every test calls open(), which builds the
 * activity and takes the fragment tagged "settings". rowWithText finds a row by the exact text of
 * one of its labels, and buttons are then reached by id inside that row.
 */
package com.telvolor.screenshot;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    Application app;
    PrefStore prefs;
    ActivityController<viewSettings> controller;
    SettingsFragment fragment;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Some tests seed values here before open() and read them back after each action to see
        // what the screen stored.
        prefs = new PrefStore(app);
    }

    void open() throws InterruptedException {
        controller = Robolectric.buildActivity(viewSettings.class).setup();
        fragment = (SettingsFragment) controller.get().getFragmentManager().findFragmentByTag("settings");
        // The condition is already true, so no polling happens: this only drains the main looper
        // once, so work posted during setup runs.
        TestSupport.waitFor(() -> true);
    }

    View rowWithText(String text) {
        ArrayList<View> found = new ArrayList<View>();
        // This search ignores case and accepts any label that contains the text, so the loop below
        // keeps only an exact match. With none, null is returned and the caller's click throws
        // NullPointerException.
        fragment.getView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (((TextView) view).getText().toString().equals(text)) return (View) view.getParent();
        }
        return null;
    }

    @Test
    public void switchesAndSpinnersAreStoredAndResultIsReturned() throws Exception {
        open();
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
        rowWithText(app.getString(R.string.save_silently)).performClick();
        assertTrue(prefs.getBoolean("sett_savesilently", false));
        // Spinners come in depth-first layout order, so indexes 0 and 3 are the first and fourth
        // spinners; reordering the layout changes which settings these lines set.
        ArrayList<Spinner> spinners = TestSupport.views(fragment.getView(), Spinner.class, new ArrayList<Spinner>());
        spinners.get(0).setSelection(1);
        spinners.get(3).setSelection(2);
        // Waits until the rotation value moves off its default 0, for at most 200 polls of 50 ms.
        TestSupport.waitFor(() -> prefs.getInt("sett_screenshot_rotate", 0) != 0);
        assertEquals("dark_grey_1", prefs.getString("settings_themetype", ""));
        assertEquals(90, prefs.getInt("sett_screenshot_rotate", 0));
    }

    @Test
    public void fileNameHelpPreviewsNextNameAndResetClearsMessages() throws Exception {
        // With this pattern and counter 4, the help preview must show shot_5.png: the counter plus
        // one, with .png added.
        prefs.putString("sett_ssfilename", "shot_%incrementalcounter%");
        prefs.putInt("sett_incrementalcounter", 4);
        prefs.putBoolean("mssg_dodel3fe", true);
        open();
        rowWithText(app.getString(R.string.help)).findViewById(R.id.Button01).performClick();
        String preview = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(preview, preview.startsWith(app.getString(R.string.filename) + ":\nshot_5.png"));
        rowWithText(app.getString(R.string.reset)).findViewById(R.id.Button01).performClick();
        // The key is read with default true, so only a stored false passes; a removed key would
        // fail.
        assertFalse(prefs.getBoolean("mssg_dodel3fe", true));
        assertEquals(app.getString(R.string.done) + "!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void detectionListsWorkingMethodsAndStoresChoice() throws Exception {
        open();
        rowWithText(app.getString(R.string.detect)).findViewById(R.id.Button01).performClick();
        // Waits until one capture result exists and the latest dialog is no longer a
        // ProgressDialog; that dialog is then read as the list of methods.
        TestSupport.waitFor(() -> fragment.captureResults.size() == 1 && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        ShadowAlertDialog methods = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(1, methods.getAdapter().getCount());
        methods.clickOnItem(0);
        TestSupport.waitFor(() -> true);
        assertEquals("root1", prefs.getString("sett_capturemethod_type", ""));
        assertEquals(1, prefs.getInt("screenshotmethodfound", -1));
        assertEquals(app.getString(R.string.method) + " 1 (root)", fragment.methodText.getText().toString());
    }

    @Test
    public void folderBrowserOpensSubFolderAndItIsStoredOnClose() throws Exception {
        File base = new File(app.getExternalFilesDir(null), "base");
        new File(base, "a").mkdirs();
        new File(base, "b").mkdirs();
        prefs.putString("sett_ssdir", base.getAbsolutePath() + "/");
        open();
        rowWithText(app.getString(R.string.browse)).findViewById(R.id.Button01).performClick();
        ListView folders = fragment.folderBrowser.listView;
        // The parent entry ".." comes first, then a and b, so the item 1 clicked below is folder
        // a.
        assertEquals("..", folders.getAdapter().getItem(0));
        assertEquals("b", folders.getAdapter().getItem(2));
        shadowOf(folders).performItemClick(1);
        assertEquals(new File(base, "a").getAbsolutePath(), fragment.folderBrowser.pathText.getText().toString());
        fragment.browseDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> true);
        // The chosen folder is checked only after the activity is torn down, and it must be stored
        // as the shown path plus a trailing slash.
        controller.pause().stop().destroy();
        assertEquals(new File(base, "a").getAbsolutePath() + "/", prefs.getString("sett_ssdir", ""));
    }
}
