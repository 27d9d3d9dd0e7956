/*
 * Robolectric tests of the app's decision and helper logic, with no screen involved. They cover
 * when the rating and social prompts are due, size text, blank checks and sampled decoding,
 * save-folder and file-name rules, colour swaps and rotation. They also cover capture through
 * CaptureEngine, the folder browser in DialogFactory and the ad banner for unregistered copies.
 * Each test works on PrefStore values it writes itself, so timing tests can move stored times back
 * by whole days to hit each threshold. Several checks depend on call order, because some methods
 * count a start each time they run.
 */
package com.telvolor.screenshot;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.telvolor.screenshot.util.AdManager;
import com.telvolor.screenshot.util.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * One day in milliseconds; the L on the last factor makes the final multiplication long.
     */
    static final long DAY = 24 * 60 * 60 * 1000L;

    Application app;
    PrefStore prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = new PrefStore(app);
    }

    @Test
    public void socialPromptTiming() {
        SocialMediaDialog dialog = new SocialMediaDialog();
        PrefStore store = new PrefStore(app, "socialmedia1");
        // The first call only stores the start time and shows nothing; the test expects that
        // stored time to lie ahead of the clock.
        assertFalse("the first start only records its time", dialog.shouldShowPrompt(app));
        assertTrue(store.get("firsttimeappstarted") > System.currentTimeMillis());
        store.set("firsttimeappstarted", System.currentTimeMillis() - 4 * DAY);
        // Each shouldShowPrompt call counts a start: from 5, the next call makes six, which is not
        // enough. The call after makes seven, which with a start four days ago shows the prompt.
        store.set("started", 5);
        assertFalse("six starts are not enough", dialog.shouldShowPrompt(app));
        assertTrue("seven starts after three days", dialog.shouldShowPrompt(app));
        // CaptureControlFragment stores these with putLong and putInt when the prompt shows
        store.putLong("lastshown", System.currentTimeMillis() - DAY);
        // Worked case: the prompt was shown a day ago, so it stays hidden despite ten starts since
        // then.
        store.putInt("startedinbetween", 10);
        assertFalse("shown a day ago", dialog.shouldShowPrompt(app));
        store.putLong("lastshown", System.currentTimeMillis() - 3 * DAY);
        // Three days after the last showing, 3 starts in between become four on the next call,
        // still too few. They become five on the call after, which shows it.
        store.putInt("startedinbetween", 3);
        assertFalse("four starts since it was shown", dialog.shouldShowPrompt(app));
        assertTrue(dialog.shouldShowPrompt(app));
        // After no-thanks the prompt does not show, and the started counter is left unchanged.
        store.set("showagain", false);
        int started = store.get("started", 0);
        assertFalse(dialog.shouldShowPrompt(app));
        assertEquals("no counting after no-thanks", started, store.get("started", 0));
    }

    @Test
    public void ratingPromptTiming() {
        AppRater rater = new AppRater();
        PrefStore store = new PrefStore(app, "apprater1");
        // With nothing stored there is no prompt; with ten starts, two days since the first start
        // is too few and four days is enough.
        assertFalse(rater.shouldShow(app));
        store.putLong("firsttimeappstarted", System.currentTimeMillis() - 2 * DAY);
        store.putInt("started", 10);
        assertFalse("two days are not enough", rater.shouldShow(app));
        store.putLong("firsttimeappstarted", System.currentTimeMillis() - 4 * DAY);
        assertTrue(rater.shouldShow(app));
        store.putBoolean("showagain", false);
        assertFalse(rater.shouldShow(app));
    }

    @Test
    public void fileSizeText() {
        assertEquals("512 B", FileUtils.formatSize(512));
        // 1536 bytes are 1.5 KB in units of 1024; sizes from KB upward keep one decimal, so 5 MB
        // reads 5.0 MB.
        assertEquals("1.5 KB", FileUtils.formatSize(1536));
        assertEquals("5.0 MB", FileUtils.formatSize(5L * 1024 * 1024));
        assertEquals("3.0 GB", FileUtils.formatSize(3L * 1024 * 1024 * 1024));
    }

    @Test
    public void blankCheckAndSampledDecode() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        // A 4 by 4 all-black bitmap counts as blank; one white pixel is enough to make it not
        // blank.
        assertTrue(ImageUtils.isBlank(bitmap));
        bitmap.setPixel(3, 3, Color.WHITE);
        assertFalse(ImageUtils.isBlank(bitmap));

        File image = TestSupport.writePng(new File(app.getCacheDir(), "big.png"), 400, 300, Color.RED);
        Bitmap sampled = ImageUtils.decodeSampled(image.getAbsolutePath(), 100, 100);
        // halved once: halving again would leave the height under 100
        assertEquals(200, sampled.getWidth());
        assertEquals(150, sampled.getHeight());
        // With 300 by 300 requested, halving 400x300 would give 200x150, under the request, so the
        // image decodes at full size.
        assertEquals(400, ImageUtils.decodeSampled(image.getAbsolutePath(), 300, 300).getWidth());
        File text = new File(app.getCacheDir(), "text.png");
        new FileWriter(text).append("not an image").close();
        // A file that is not an image decodes to null, and its size comes back as an empty array.
        assertNull(ImageUtils.decodeSampled(text.getAbsolutePath(), 100, 100));
        assertEquals(0, ImageUtils.getImageSize(text.getAbsolutePath()).length);
    }

    @Test
    public void saveFolderChoice() {
        String appFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath()
                + "/" + AppUtils.getAppName(app, "current") + "/";
        // By default the folder is the app-named folder under public Pictures, ending in a slash.
        // A custom sett_ssdir gains a trailing slash, and sett_save_custom false sends saves back
        // to the default.
        assertEquals(appFolder, ImageUtils.getSaveDirectory(app, prefs));
        prefs.putString("sett_ssdir", "/data/shots");
        assertEquals("/data/shots/", ImageUtils.getSaveDirectory(app, prefs));
        prefs.putBoolean("sett_save_custom", false);
        assertEquals(appFolder, ImageUtils.getSaveDirectory(app, prefs));
    }

    @Test
    public void fileNamePatternCounterEndingAndNoOverwrite() throws Exception {
        File dir = new File(app.getCacheDir(), "names");
        dir.mkdirs();
        String path = dir.getAbsolutePath() + "/";
        // Worked names: %year%-%month% become the current year and the month padded to two digits.
        // %incrementalcounter% rises by one on each call (1, then 2), and the extension follows
        // sett_imageformat, which is png by default.
        prefs.putString("sett_ssfilename", "%year%-%month%_%incrementalcounter%");
        String prefix = Calendar.getInstance().get(Calendar.YEAR) + "-" + DisplayUtils.padLeft("" + (Calendar.getInstance().get(Calendar.MONTH) + 1), "0", 2);
        assertEquals(prefix + "_1.png", serviceAll.buildFileName(prefs, path));
        prefs.putString("sett_imageformat", "jpg");
        assertEquals(prefix + "_2.jpg", serviceAll.buildFileName(prefs, path));
        prefs.putString("sett_ssfilename", "shot");
        // A fixed name that is taken gets _1, _2 and so on until a free name turns up: shot.jpg
        // and shot_1.jpg exist, so the result is shot_2.jpg.
        new File(dir, "shot.jpg").createNewFile();
        new File(dir, "shot_1.jpg").createNewFile();
        assertEquals("shot_2.jpg", serviceAll.buildFileName(prefs, path));
    }

    @Test
    public void colourSwitchesAndRotation() {
        Bitmap source = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
        source.setPixel(0, 0, Color.rgb(10, 20, 30));
        source.setPixel(1, 0, Color.RED);
        // "g-b" swaps green and blue, turning (10, 20, 30) into (10, 30, 20); "b-r" swaps blue and
        // red, giving (30, 20, 10).
        assertEquals(Color.rgb(10, 30, 20), serviceAll.processImage(source, 0, "g-b", null).getPixel(0, 0));
        assertEquals(Color.rgb(30, 20, 10), serviceAll.processImage(source, 0, "b-r", null).getPixel(0, 0));
        // Rotating the 2 by 1 bitmap by -90 degrees gives 1 by 2, with the red pixel from (1, 0)
        // moved to the top.
        Bitmap turned = serviceAll.processImage(source, -90, "", null);
        assertEquals(1, turned.getWidth());
        assertEquals(Color.RED, turned.getPixel(0, 0));
    }

    @Test
    public void captureMethods() throws Exception {
        // The capture test needs RootChecker to report root in this environment before root1 can
        // be used.
        assertTrue(RootChecker.isRooted(app));
        String dir = ImageUtils.getCaptureDirectory(app, prefs);
        String[] result = CaptureEngine.capture(app, "root1", dir, "t.jpg", "jpg", null);
        assertEquals("ok", result[0]);
        byte[] head = java.nio.file.Files.readAllBytes(new File(result[1]).toPath());
        // A JPEG starts with the bytes FF D8, so the second byte shows root1 wrote a JPEG; the
        // decoded image must also not be blank.
        assertEquals((byte) 0xD8, head[1]);
        assertFalse(ImageUtils.isBlank(ImageUtils.decodeSampled(result[1], 50, 50)));
        // With a null last argument, the noroot17 method returns "error" as its first result
        // entry.
        assertEquals("error", CaptureEngine.capture(app, "noroot17", dir, "p.png", "png", null)[0]);
        assertEquals("noroot17", CaptureEngine.getMethodNames().get(0));
        assertEquals("17", DisplayUtils.getMethodName("noroot17"));
    }

    @Test
    public void folderBrowserListsSubFoldersAndReportsUnreadable() {
        File base = new File(app.getCacheDir(), "browse");
        new File(base, "b").mkdirs();
        new File(base, "a").mkdirs();
        DialogFactory browser = new DialogFactory();
        browser.context = app;
        browser.layout = new LinearLayout(app);
        browser.pathText = new TextView(app);
        browser.statusText = new TextView(app);
        browser.listView = new ListView(app);
        browser.layout.addView(browser.pathText);
        browser.loadDirectory(base.getAbsolutePath());
        // Two subfolders give three entries, with a at position 1 ahead of b even though b was
        // created first. A folder that does not exist shows the no-read-access status and leaves
        // one entry.
        assertEquals(3, browser.listView.getAdapter().getCount());
        assertEquals("a", browser.listView.getAdapter().getItem(1));
        assertEquals(View.GONE, browser.statusText.getVisibility());
        browser.loadDirectory(new File(base, "missing").getAbsolutePath());
        assertEquals(app.getString(R.string.no_read_access), browser.statusText.getText().toString());
        assertEquals(View.VISIBLE, browser.statusText.getVisibility());
        assertEquals(1, browser.listView.getAdapter().getCount());
    }

    @Test
    public void unregisteredCopyGetsAdThatHidesWithoutFill() throws Exception {
        // A generated 22-character id plus a libss4 file holding arbitrary text make the copy
        // count as unregistered.
        prefs.putString("unique_id_gen", DisplayUtils.generateId(22));
        new FileWriter(new File(app.getFilesDir(), "libss4")).append("not a registration").close();
        assertTrue(AppUtils.isUnregistered(app));
        LinearLayout layout = new LinearLayout(app);
        AdManager ads = new AdManager(app);
        ads.loadBanner(app, layout, "banner_bottom_screenshotpage");
        ads.loadAd();
        // The banner goes in as the layout's first child and is hidden when no ad fills it.
        assertTrue(layout.getChildAt(0) instanceof AdView);
        assertEquals(View.GONE, layout.getChildAt(0).getVisibility());
    }
}
