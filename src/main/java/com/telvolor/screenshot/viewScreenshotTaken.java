/*
 * Displays one saved screenshot, named by the IMAGE_PATH extra, decoded to about the screen's
 * size, and offers share, save a copy and delete through its options menu. The static
 * populateSelectionMenu and onSelectionItemSelected build and handle those items for any list of
 * paths, so this activity hands them a one-element list. It handles delete itself. A save-a-copy
 * request returns through onActivityResult with code FILE_CHOOSER, where the file is copied into
 * the document the user chose.
 */
package com.telvolor.screenshot;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * The viewer: shows the screenshot in IMAGE_PATH. Its menu, like the list's selection menu, offers
 * share, save a copy and delete.
 */
public final class viewScreenshotTaken extends ActionBarActivity {

    /**
     * Item ids used by both static helpers and by every caller that checks the selected item.
     */
    static final int MENU_SHARE = 1, MENU_SAVE_COPY = 2, MENU_DELETE = 3;
    /**
     * Request code of the document picker; a caller that passes a fragment gets the result in that
     * fragment.
     */
    static final int FILE_CHOOSER = 42;

    String imagePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it applies to the window.
        ThemeUtils.apply(this);
        super.onCreate(savedInstanceState);
        imagePath = getIntent().getStringExtra("IMAGE_PATH");
        ImageView imageView = new ImageView(this);
        int[] screenSize = ImageUtils.getScreenSize(this);
        // Decoded sampled toward the screen's width and height instead of at full size.
        imageView.setImageBitmap(ImageUtils.decodeSampled(imagePath, screenSize[0], screenSize[1]));
        setContentView(imageView);
        setTitle(new File(imagePath).getName());
    }

    /**
     * Wraps the single path, because the shared helpers work on lists.
     */
    final ArrayList<String> imagePaths() {
        ArrayList<String> paths = new ArrayList<String>();
        paths.add(imagePath);
        return paths;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        populateSelectionMenu(this, imagePaths(), menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_DELETE) {
            // The scan runs only after a successful delete, so the media store drops the entry;
            // the viewer closes either way.
            if (new File(imagePath).delete()) {
                MediaScannerConnection.scanFile(this, new String[]{imagePath}, null, null);
            }
            finish();
            return true;
        }
        // This activity is passed as both context and activity with no fragment, so the picker
        // result comes back to onActivityResult below.
        return onSelectionItemSelected(this, imagePaths(), item, this, null) || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        if (resultCode == RESULT_OK && requestCode == FILE_CHOOSER && result != null && result.getData() != null) {
            try {
                // The stream on the chosen document is closed by try-with-resources; any failure
                // during the copy shows the error toast instead.
                try (OutputStream out = getContentResolver().openOutputStream(result.getData())) {
                    Files.copy(new File(imagePath).toPath(), out);
                }
                Toast.makeText(this, R.string.saved, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Adds share, save a copy (one file only) and delete (item id 3) for the given files.
     */
    public static void populateSelectionMenu(Context context, ArrayList<String> paths, Menu menu) {
        // With no paths, nothing is added, and onCreateOptionsMenu still returns true.
        if (paths.isEmpty()) return;
        menu.add(Menu.NONE, MENU_SHARE, 0, R.string.share).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        // Save a copy is offered only for exactly one file, since the picker creates a single
        // document.
        if (paths.size() == 1) {
            menu.add(Menu.NONE, MENU_SAVE_COPY, 0, R.string.save_copy).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        menu.add(Menu.NONE, MENU_DELETE, 0, R.string.delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    /**
     * Shares the files, or asks where to save a copy of the one file (request 42, answered by the
     * fragment when one is given, else by the activity). True when the item was handled here.
     */
    public static boolean onSelectionItemSelected(Context context, ArrayList<String> paths, MenuItem item, Activity activity, Fragment fragment) {
        if (item.getItemId() == MENU_SHARE && !paths.isEmpty()) {
            ArrayList<Uri> uris = new ArrayList<Uri>();
            // Files are shared as ScreenshotProvider content URIs with a read grant, so the
            // receiving app can open them without file access.
            for (String path : paths) uris.add(ScreenshotProvider.getUri(context, path));
            // One file uses ACTION_SEND with a single stream; two or more use ACTION_SEND_MULTIPLE
            // with the URI list.
            Intent intent = uris.size() == 1 ? new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris.get(0))
                    : new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            intent.setType("image/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(Intent.createChooser(intent, context.getString(R.string.share)));
            return true;
        } else if (item.getItemId() == MENU_SAVE_COPY && paths.size() == 1) {
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                    .setType(ScreenshotProvider.getMimeType(paths.get(0))).putExtra(Intent.EXTRA_TITLE, new File(paths.get(0)).getName());
            if (fragment != null) fragment.startActivityForResult(intent, FILE_CHOOSER);
            else activity.startActivityForResult(intent, FILE_CHOOSER);
            return true;
        }
        // False lets the caller fall back, as the viewer does by calling super.
        return false;
    }
}
