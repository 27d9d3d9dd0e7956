/*
 * Robolectric tests for the screenshot grid in viewStart2, held by its ScreenshotFragment, and for
 * the single-image viewer viewScreenshotTaken. setUp points sett_ssdir at a folder with three
 * small PNGs whose modified times are 20 s, 10 s and 0 s old, so newest-first order is known.
 * openList sets the activity up and waits until the fragment has loaded all three paths. The tests
 * then drive the grid, its action mode and the viewer menu. They check started intents,
 * ScreenshotProvider content, deletions, and the copy written through a document result.
 */
package com.telvolor.screenshot;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreenshotListTest {

    Application app;
    PrefStore prefs;
    File saveDir, oldest, middle, newest;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = new PrefStore(app);
        // Marking a method as found keeps these screens off the detection path.
        prefs.putInt("screenshotmethodfound", 1);
        saveDir = new File(app.getExternalFilesDir(null), "shots");
        // The trailing slash matches the form in which the app stores this folder.
        prefs.putString("sett_ssdir", saveDir.getAbsolutePath() + "/");
        long now = System.currentTimeMillis();
        oldest = TestSupport.writePng(new File(saveDir, "a.png"), 40, 80, Color.RED);
        middle = TestSupport.writePng(new File(saveDir, "b.png"), 40, 80, Color.GREEN);
        newest = TestSupport.writePng(new File(saveDir, "c.png"), 40, 80, Color.BLUE);
        // Explicit modified times fix the order: c.png is newest and expected at index 0, and
        // a.png is oldest at index 2.
        oldest.setLastModified(now - 20000);
        middle.setLastModified(now - 10000);
        newest.setLastModified(now);
    }

    ScreenshotFragment openList(ActivityController<viewStart2> controller) throws InterruptedException {
        ScreenshotFragment fragment = (ScreenshotFragment) controller.setup().get().getFragmentManager().findFragmentByTag("screenshots");
        // Images are listed asynchronously, so the fragment is returned only once all three paths
        // are in.
        TestSupport.waitFor(() -> fragment.images.size() == 3);
        return fragment;
    }

    @Test
    public void gridShowsNewestFirstWithThumbnailsAndTapOpensViewer() throws Exception {
        ActivityController<viewStart2> controller = Robolectric.buildActivity(viewStart2.class);
        ScreenshotFragment fragment = openList(controller);
        assertEquals(newest.getAbsolutePath(), fragment.images.get(0));
        assertEquals(oldest.getAbsolutePath(), fragment.images.get(2));
        assertEquals(3, fragment.gridView.getAdapter().getCount());
        final View cell = fragment.gridView.getAdapter().getView(0, null, fragment.gridView);
        // The thumbnail arrives after getView returns; the test waits for a BitmapDrawable, then
        // checks that it shows the blue newest image.
        TestSupport.waitFor(() -> ((ImageView) cell.findViewById(R.id.image)).getDrawable() instanceof BitmapDrawable);
        assertEquals(Color.BLUE, ((BitmapDrawable) ((ImageView) cell.findViewById(R.id.image)).getDrawable()).getBitmap().getPixel(5, 5));

        shadowOf(fragment.gridView).performItemClick(0);
        Intent viewer = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(viewScreenshotTaken.class.getName(), viewer.getComponent().getClassName());
        assertEquals(newest.getAbsolutePath(), viewer.getStringExtra("IMAGE_PATH"));
        // A tap opens the viewer with the image path and its grid position.
        assertEquals(0, viewer.getIntExtra("IMAGE_POSITION", -1));
    }

    @Test
    public void multiSelectSharesAndDeletesAfterConfirmation() throws Exception {
        ActivityController<viewStart2> controller = Robolectric.buildActivity(viewStart2.class);
        ScreenshotFragment fragment = openList(controller);
        // A long press starts the action mode; later taps then toggle selection instead of opening
        // the viewer.
        fragment.gridView.getOnItemLongClickListener().onItemLongClick(fragment.gridView, fragment.gridView.getChildAt(0), 0, 0);
        assertNotNull(fragment.actionMode);
        shadowOf(fragment.gridView).performItemClick(0);
        shadowOf(fragment.gridView).performItemClick(1);
        // Worked title: the total size of the selected files as formatSize text, then the count in
        // brackets, here two.
        assertEquals(FileUtils.formatSize(newest.length() + middle.length()) + " (2)", fragment.actionMode.mode.getTitle().toString());
        Menu menu = fragment.actionMode.mode.getMenu();
        assertEquals(2, menu.size());

        // Item 1 shares the selection as ACTION_SEND_MULTIPLE wrapped in a chooser, with
        // ScreenshotProvider URIs in grid order, newest first.
        menu.performIdentifierAction(1, 0);
        Intent share = shadowOf(controller.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> uris = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(ScreenshotProvider.getUri(app, newest.getAbsolutePath()), uris.get(0));

        // Item 3 asks for confirmation first. Ticking the checkbox stores mssg_dodel3fe, and
        // confirming deletes both files and reloads the grid to the one left.
        menu.performIdentifierAction(3, 0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        TestSupport.view(confirm.getWindow().getDecorView(), CheckBox.class).setChecked(true);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> fragment.images.size() == 1);
        assertFalse(newest.exists());
        assertFalse(middle.exists());
        assertEquals(oldest.getAbsolutePath(), fragment.images.get(0));
        assertEquals(1, fragment.gridView.getAdapter().getCount());
        assertTrue(prefs.getBoolean("mssg_dodel3fe", false));
    }

    @Test
    public void saveCopyWritesChosenDocument() throws Exception {
        ActivityController<viewStart2> controller = Robolectric.buildActivity(viewStart2.class);
        ScreenshotFragment fragment = openList(controller);
        // Menu item 51 enters selection mode without a long press, so a tap selects the middle
        // image.
        shadowOf(controller.get()).clickMenuItem(51);
        shadowOf(fragment.gridView).performItemClick(1);
        // Item 2 asks for a target through ACTION_CREATE_DOCUMENT with request code 42; the file
        // the result points to must receive the same bytes as the source.
        fragment.actionMode.mode.getMenu().performIdentifierAction(2, 0);
        ShadowActivity.IntentForResult request = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.getAction());
        assertEquals(42, request.requestCode);
        File copy = new File(app.getExternalFilesDir(null), "copy.png");
        shadowOf(controller.get()).receiveResult(request.intent, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(copy)));
        assertArrayEquals(Files.readAllBytes(middle.toPath()), Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void viewerShowsImageSharesItAndDeletes() throws Exception {
        Intent open = new Intent(app, viewScreenshotTaken.class).putExtra("IMAGE_PATH", middle.getAbsolutePath());
        viewScreenshotTaken viewer = Robolectric.buildActivity(viewScreenshotTaken.class, open).setup().get();
        // The viewer's ImageView is the first child of the content frame; pixel (1, 1) must be
        // green, the colour of the middle image.
        ImageView image = (ImageView) ((android.view.ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(Color.GREEN, ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(1, 1));

        shadowOf(viewer).clickMenuItem(1);
        Intent share = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The provider is registered under its authority so the shared URI can be opened and read
        // back byte for byte.
        Robolectric.setupContentProvider(ScreenshotProvider.class, "com.telvolor.screenshot.files");
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(Files.readAllBytes(middle.toPath()), in.readAllBytes());
        }

        // Item 3 deletes the shown file and closes the viewer.
        shadowOf(viewer).clickMenuItem(3);
        assertFalse(middle.exists());
        assertTrue(viewer.isFinishing());
    }
}
