/*
 * Shows the screenshot files found by a background LoadScreenshotsThread in a grid, opens one in
 * viewScreenshotTaken on a tap, and lets the user select several in an action mode to delete or
 * hand to viewScreenshotTaken's selection handlers. A scan starts in onCreateView and again in
 * onResume, unless less than 4000 ms have passed since lastScanTime. ScanListener.onLoaded then
 * sizes the columns and swaps in the new path list on the UI thread. The list `images` is shared
 * by the adapter, the listeners and the action mode, and every grid position or checked position
 * is an index into it. Deletion runs confirmDelete, then deleteItems, then FileDeleteThread, whose
 * DeleteListener removes the deleted positions from `images`. onActivityResult copies the first
 * selected file into a document the user picked.
 */
package com.telvolor.screenshot;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.telvolor.screenshot.util.AdManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class ScreenshotFragment extends Fragment {

    ViewFactory viewFactory = new ViewFactory();
    DialogFactory dialogs = new DialogFactory();

    /**
     * Handed to every FileDeleteThread this fragment starts. It is recreated on each onCreate and
     * stopped in onDestroy.
     */
    ResultHolder deleteResult;
    AdManager adManager;
    ImageGridAdapter gridAdapter;
    ImageLoader imageLoader = ImageLoader.getInstance();
    DisplayImageOptions imageOptions;
    ActionMode actionMode;
    PrefStore prefs;
    LoadScreenshotsThread scanner;

    /**
     * Screenshot paths in grid order. ScanListener.onLoaded replaces the whole reference with the
     * scanner's list, and DeleteListener.onRemoved removes entries by position, so both must run
     * on the UI thread to stay in step with the adapter.
     */
    ArrayList<String> images = new ArrayList<String>();
    /**
     * Rebuilt from the checked positions on every action item click, and read by onActivityResult
     * afterwards.
     */
    ArrayList<String> selectedImages = new ArrayList<String>();
    int selectedPosition = 0;
    GridViewCompat gridView = null;
    /**
     * Milliseconds since the epoch, compared in onResume against the current time. While it is 0
     * that check never skips a scan.
     */
    long lastScanTime = 0;
    /**
     * Base column width in dp. onLoaded converts it to pixels and scales it by the ratios from the
     * scanner.
     */
    int columnDp = 115;
    /**
     * Pixel cell size computed in onLoaded. A value of 0 means not computed yet, and getView then
     * keeps the size from the inflated layout.
     */
    int columnWidth = 0, columnHeight = 0;

    /**
     * Uses an empty arguments bundle. All state is built in onCreate and onCreateView.
     */
    static ScreenshotFragment newInstance() {
        ScreenshotFragment f = new ScreenshotFragment();
        Bundle args = new Bundle();
        f.setArguments(args);
        return f;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both entry points create prefs and adManager when null, so either may run first.
        // deleteResult is replaced on every call.
        if (prefs == null) prefs = new PrefStore(h());
        if (adManager == null) adManager = new AdManager(h());
        deleteResult = new ResultHolder(h());

        setHasOptionsMenu(true);
        // The loader config is applied only when imageLoader.isInited() is false, so one shared
        // instance is set up once.
        if (!imageLoader.isInited()) {
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(h())
                    .denyCacheImageMultipleSizesInMemory().diskCacheFileNameGenerator(new Md5FileNameGenerator())
                    .tasksProcessingOrder(QueueProcessingType.LIFO).build();
            imageLoader.init(config);
        }

        // RGB_565 uses 2 bytes per pixel instead of the 4 of ARGB_8888, and power-of-two
        // subsampling decodes smaller bitmaps for thumbnails. resetViewBeforeLoading clears a
        // recycled cell, so an old thumbnail does not show while the new one loads.
        imageOptions = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .showImageOnFail(android.R.drawable.ic_menu_report_image).displayer(new SimpleBitmapDisplayer())
                .build();
    }

    @SuppressLint({"InlinedApi", "NewApi"})
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (prefs == null) prefs = new PrefStore(h());
        if (adManager == null) adManager = new AdManager(h());
        View rootView = inflater.inflate(R.layout.view_screenshots, container, false);
        gridView = (GridViewCompat) rootView.findViewById(R.id.gridview);
        gridView.setOnItemClickListener(new ItemClickListener());
        gridView.setOnItemLongClickListener(new ItemLongClickListener());
        gridAdapter = new ImageGridAdapter();
        gridView.setAdapter(gridAdapter);
        // The grid starts in CHOICE_MODE_NONE, so taps open images. Multiple choice is switched on
        // only while an action mode is active.
        gridView.setChoiceMode(GridView.CHOICE_MODE_NONE);
        gridView.setEmptyView(rootView.findViewById(R.id.empty_grid_view));

        try {
            // The banner is loaded only when h() has no fragment_right view. Any exception is
            // dropped and the grid still works without ads.
            if (h().findViewById(R.id.fragment_right) == null) {
                LinearLayout adContainer = (LinearLayout) rootView.findViewById(R.id.adsss);
                adManager.loadBanner(h(), adContainer, "banner_bottom_screenshotpage");
                adManager.loadAd();
            }
        } catch (Exception ex) {
        }
        // Each call creates a fresh scanner thread. Its ScanListener posts all UI work back with
        // runOnUiThread.
        scanner = new LoadScreenshotsThread(h(), ImageUtils.getSaveDirectory(h(), prefs), new ScanListener());
        scanner.start();
        return rootView;
    }

    @Override
    public final void onPause() {
        // The banner is paused before super.onPause() runs.
        try {
            if (adManager != null) {
                adManager.pauseBanner();
            }
        } catch (Exception ex) {
        }
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        try {
            if (adManager != null) adManager.resumeBanner();
        } catch (Exception ex) {
        }

        try {
            // A scan is skipped when the last one is at most 4000 ms old. For example, with
            // lastScanTime 10000 and now 13500 the difference is 3500, so the method returns; at
            // 14001 a new thread starts.
            if (new Date().getTime() - lastScanTime <= 4000) {
                return;
            }
        } catch (Exception e) {
        }

        try {
            scanner = new LoadScreenshotsThread(h(), ImageUtils.getSaveDirectory(h(), prefs), new ScanListener());
            scanner.start();
        } catch (Exception e) {
        }

    }

    @Override
    public final void onDestroy() {
        // Each release step has its own try, so one failure does not skip the rest. super.onDestroy() runs
        // last.
        try {
            if (adManager != null) adManager.release();
        } catch (Exception | Error e) {
        }
        try {
            if (deleteResult != null) {
                deleteResult.stop();
                deleteResult = null;
            }
        } catch (Exception | Error e) {
        }
        try {
            try {
                gridView.destroyDrawingCache();
            } catch (Exception ex) {
            }
            try {
                gridView.setAdapter(null);
            } catch (Exception ex) {
            }
            try {
                gridView = null;
            } catch (Exception ex) {
            }
        } catch (Exception | Error e) {
        }
        try {
            try {
                viewFactory = null;
            } catch (Exception ex) {
            }
            try {
                dialogs.release();
            } catch (Exception ex) {
            }
            try {
                dialogs = null;
            } catch (Exception ex) {
            }
            try {
                prefs = null;
            } catch (Exception ex) {
            }
            try {
                adManager.destroyBanner();
            } catch (Exception ex) {
            }
            try {
                adManager = null;
            } catch (Exception ex) {
            }
            // The scanner drops its references here, after the grid and adapter are gone.
            try {
                scanner.releaseReferences();
            } catch (Exception ex) {
            }
            try {
                scanner = null;
            } catch (Exception ex) {
            }
            try {
                deleteResult.release();
            } catch (Exception ex) {
            }
            try {
                deleteResult = null;
            } catch (Exception ex) {
            }
            try {
                images.clear();
            } catch (Exception ex) {
            }
            try {
                images = null;
            } catch (Exception ex) {
            }
            try {
                selectedImages.clear();
            } catch (Exception ex) {
            }
            try {
                selectedImages = null;
            } catch (Exception ex) {
            }
            try {
                imageOptions = null;
            } catch (Exception ex) {
            }
            try {
                gridAdapter = null;
            } catch (Exception ex) {
            }
            try {
                actionMode = null;
            } catch (Exception ex) {
            }
        } catch (Error e) {
        }
        super.onDestroy();
    }

    /**
     * Outside an action mode a tap opens the viewer. Inside one, the grid is in multiple choice,
     * so the tap has already toggled the item's check, and this listener only updates the title or
     * ends the mode.
     */
    final class ItemClickListener implements AdapterView.OnItemClickListener {
        @SuppressLint("NewApi")
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                if (actionMode == null) {
                    selectedPosition = position;
                    Intent intent = new Intent(h(), viewScreenshotTaken.class);
                    // The whole path list and the tapped position go along, so the viewer can page
                    // through the same order as the grid.
                    intent.putExtra("IMAGES", images);
                    intent.putExtra("IMAGE_PATH", images.get(position));
                    intent.putExtra("IMAGE_POSITION", selectedPosition);
                    startActivity(intent);
                } else {
                    // When no item is left checked, the work goes to actionMode.finish() instead of
                    // showing a zero count.
                    if (gridView.getCheckedItemCount() == 0) {
                        actionMode.finish();
                    } else {
                        // Adds File.length() for each checked path. The keyAt bound check skips
                        // positions that no longer exist in `images`. For example, checked files
                        // of 1200000 and 800000 bytes give 2000000, which FileUtils.formatSize
                        // then formats.
                        long totalSize = 0;
                        SparseBooleanArray checkedItems = gridView.getCheckedItemPositions();
                        for (int i = 0; i < checkedItems.size(); i++) {
                            if (checkedItems.valueAt(i) && checkedItems.keyAt(i) < images.size()) {
                                totalSize += new File(images.get(checkedItems.keyAt(i))).length();
                            }
                        }

                        // Invalidated first: the rebuild sets the plain title, which the count
                        // and size below then replace.
                        actionMode.invalidate();
                        try {
                            // In landscape the title reads label, count, then size. In portrait it
                            // reads size, then the count in parentheses.
                            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                actionMode.setTitle(getString(R.string.selected_items) + ": " + gridView.getCheckedItemCount() + " (" + FileUtils.formatSize(totalSize) + ")");
                            } else {
                                actionMode.setTitle(FileUtils.formatSize(totalSize) + " (" + gridView.getCheckedItemCount() + ")");
                            }
                        } catch (Exception ex) {
                        }
                    }
                }
            } catch (Exception ex) {
            }
        }
    }

    final class ItemLongClickListener implements AdapterView.OnItemLongClickListener {
        @SuppressLint({"NewApi", "InlinedApi"})
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                // Only starts a mode when none is active, and begins with no item checked. A long
                // press during an action mode does nothing here.
                if (actionMode == null) {
                    gridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE);
                    actionMode = ((ActionBarActivity) h()).startSupportActionMode(new ActionModeCallback());
                    actionMode.setTitle("");
                    gridView.clearChoices();
                    for (int i = 0; i < gridView.getChildCount(); i++)
                        gridView.setItemChecked(i, false);
                }
            } catch (Exception ex) {
            }
            // Returns false, so the long press is reported as not consumed.
            return false;
        }
    }

    /**
     * The item count follows `images`, and the item id is the position. getView binds a cell to
     * the path at that position.
     */
    public final class ImageGridAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("NewApi")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                final ViewHolder holder;
                // New cells are inflated and their child views are cached in a ViewHolder stored
                // as the view's tag. Recycled cells reuse that holder and only have their size
                // corrected.
                if (convertView == null) {
                    // The layout is looked up by name through DeviceUtils rather than by a fixed
                    // R.layout id.
                    int resId = DeviceUtils.getLayoutResId(h(), "item_grid_image");
                    convertView = h().getLayoutInflater().inflate(resId, parent, false);
                    holder = new ViewHolder();
                    assert convertView != null;
                    holder.rootView = convertView;
                    holder.imageView = (ImageView) convertView.findViewById(R.id.image);
                    holder.selectedOverlay = (FrameLayout) convertView.findViewById(R.id.imageselected);
                    // The computed column size is applied only after onLoaded has set it. Until
                    // then the inflated layout size stands.
                    if (columnWidth != 0)
                        holder.rootView.getLayoutParams().width = columnWidth;
                    if (columnHeight != 0)
                        holder.rootView.getLayoutParams().height = columnHeight;
                    holder.progressBar = (ProgressBar) convertView.findViewById(R.id.loading);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                    if (columnWidth != 0)
                        if (holder.rootView.getLayoutParams().width != columnWidth)
                            holder.rootView.getLayoutParams().width = columnWidth;
                    if (columnHeight != 0)
                        if (holder.rootView.getLayoutParams().height != columnHeight)
                            holder.rootView.getLayoutParams().height = columnHeight;
                }

                try {
                    // Below Honeycomb the selection overlay is shown or hidden here from the
                    // grid's checked positions. On later versions this block leaves the overlay
                    // alone.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                        holder.selectedOverlay.setVisibility(View.GONE);
                        if (gridView.getChoiceMode() == GridView.CHOICE_MODE_MULTIPLE) {
                            SparseBooleanArray checkedItemPositions = gridView.getCheckedItemPositions();
                            if (checkedItemPositions != null) {
                                if (checkedItemPositions.get(position)) {
                                    holder.selectedOverlay.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                }

                try {
                    imageLoader.displayImage("file://" + images.get(position), holder.imageView, imageOptions, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            try {
                                holder.progressBar.setVisibility(View.VISIBLE);
                            } catch (Exception ex) {
                            }
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            try {
                                holder.progressBar.setVisibility(View.GONE);
                            } catch (Exception ex) {
                            }
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            try {
                                holder.progressBar.setVisibility(View.GONE);
                            } catch (Exception ex) {
                            }
                        }
                    });
                } catch (Exception ex) {
                }
            } catch (Exception ex) {
            }
            return convertView;
        }

        final class ViewHolder {
            View rootView;
            ImageView imageView;
            FrameLayout selectedOverlay;
            ProgressBar progressBar;
        }
    }

    /**
     * Receives FileDeleteThread's callbacks and posts each UI change through runOnUiThread. The
     * progress indicator is used here only when fragment_right exists, the opposite of
     * ScanListener's condition.
     */
    final class DeleteListener implements FileDeleteThread.DeleteCallback {
        @Override
        public void onStart() {
            try {
                if (h().findViewById(R.id.fragment_right) != null) {
                    h().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            try {
                                h().setProgressBarIndeterminateVisibility(true);
                            } catch (Exception | Error ex) {
                            }
                        }
                    });
                }
            } catch (Exception ex) {
            }
        }

        @Override
        public void onRemoved(final SparseBooleanArray checked) {
            try {
                h().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Collects the checked positions still inside `images`.
                            ArrayList<Integer> items = new ArrayList<Integer>();
                            for (int i = 0; i < checked.size(); i++) {
                                if (checked.valueAt(i) && checked.keyAt(i) < images.size())
                                    items.add(checked.keyAt(i));
                            }

                            // Sorted descending, so removing one index does not shift those still
                            // to be removed. For checked {2, 5}, 5 goes first and then 2; in
                            // ascending order the old 5 would have moved to 4.
                            Collections.sort(items);
                            Collections.reverse(items);

                            for (int i = 0; i < items.size(); i++)
                                images.remove((int) items.get(i));

                            gridAdapter.notifyDataSetChanged();
                            // Ending the mode clears the checks through onDestroyActionMode. The
                            // menu refresh then drops item 51 if `images` is now empty.
                            if (actionMode != null)
                                actionMode.finish();
                            h().supportInvalidateOptionsMenu();
                        } catch (Exception ex) {
                        }
                    }
                });

            } catch (Exception ex) {
            }
        }

        @Override
        public void onFinish() {
            try {
                if (h().findViewById(R.id.fragment_right) != null) {
                    h().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                h().setProgressBarIndeterminateVisibility(false);
                            } catch (Exception | Error ex) {
                            }
                        }
                    });
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Receives the scanner's callbacks. onStart and onFinish toggle the progress indicator only
     * when there is no fragment_right and the preference "screenshotmethodfound" holds a value
     * other than -1.
     */
    final class ScanListener implements LoadScreenshotsThread.LoadCallback {
        @Override
        public void onStart() {
            try {
                if (h().findViewById(R.id.fragment_right) == null && prefs.getInt("screenshotmethodfound", -1) != -1) {
                    h().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (h() != null) h().setProgressBarIndeterminateVisibility(true);
                            } catch (Exception | Error ex) {
                            }
                        }
                    });
                }
            } catch (Exception ex) {
            }
        }

        @Override
        public void onFinish() {
            try {
                if (h().findViewById(R.id.fragment_right) == null && prefs.getInt("screenshotmethodfound", -1) != -1) {
                    h().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (h() != null) h().setProgressBarIndeterminateVisibility(false);
                            } catch (Exception | Error ex) {
                            }
                        }
                    });
                }
            } catch (Exception ex) {
            }
        }

        @Override
        public void onLoaded(final ArrayList<String> loadedPaths, final float columnWidthRatio, final float columnHeightRatio) {
            try {
                // The grid is rebuilt only if the count changed or the first paths' modification
                // times differ. For example, 12 shown and 13 loaded triggers a rebuild; 12 and 12
                // with the same first timestamp keeps the scroll position and caches.
                if (images.size() != loadedPaths.size() ||
                        (images.size() > 0 && loadedPaths.size() > 0 && new File(images.get(0)).lastModified() != new File(loadedPaths.get(0)).lastModified())) {
                    h().runOnUiThread(new Runnable() {
                        @SuppressLint("NewApi")
                        @Override
                        public void run() {

                            try {
                                // Two-pane layouts use the width of fragment_right. If that is
                                // within 20 px of the screen width, 0 is used, which skips the
                                // fitting below. Single-pane layouts use the first value from
                                // ImageUtils.getScreenSize.
                                int maxGridWidth = 0;
                                if (h().findViewById(R.id.fragment_right) != null) {
                                    maxGridWidth = h().findViewById(R.id.fragment_right).getWidth();
                                    if (maxGridWidth - 20 >= ImageUtils.getScreenSize(h())[0]) {
                                        maxGridWidth = 0;
                                    }
                                } else {
                                    maxGridWidth = ImageUtils.getScreenSize(h())[0];
                                }

                                // Width ratio path: the base width times the ratio is widened so
                                // whole columns share the leftover space, less 8 dp per column.
                                // For example, with a base of 230 px, ratio 1, a 1080 px grid and
                                // 8 dp = 16 px: the remainder is 160 and there are 4 columns. The
                                // extra is 160/4 - 16 = 24, so the width is 254, and the height,
                                // scale times base, is about 254.
                                int desiredColumnWidth = DisplayUtils.dpToPx(h(), columnDp);
                                if (columnWidthRatio != 0) {
                                    float finalColumnWidth = desiredColumnWidth * columnWidthRatio;
                                    float scale = 1;
                                    if (maxGridWidth != 0) {
                                        float remainingWidth = maxGridWidth % finalColumnWidth;
                                        int columnCount = (int) (maxGridWidth / (int) finalColumnWidth);
                                        // A positive remainder from % is always below the divisor,
                                        // so this branch runs whenever maxGridWidth is nonzero.
                                        if (remainingWidth < finalColumnWidth) {
                                            int extraWidth = ((int) remainingWidth / columnCount) - DisplayUtils.dpToPx(h(), 8);
                                            scale = (extraWidth + finalColumnWidth) / finalColumnWidth;
                                            finalColumnWidth += extraWidth;
                                        }
                                    }
                                    // The height scales from the base width, not the ratio width.
                                    // With ratio 2 in the same example, the width becomes 460 + 64
                                    // = 524 and the height about 1.139 × 230 ≈ 262.
                                    float finalColumnHeight = scale * desiredColumnWidth;
                                    gridView.setColumnWidth((int) finalColumnWidth);
                                    columnWidth = (int) finalColumnWidth;
                                    columnHeight = (int) finalColumnHeight;
                                } else if (columnHeightRatio != 0) {
                                    float finalColumnWidth = desiredColumnWidth;
                                    float finalColumnHeight = columnHeightRatio * desiredColumnWidth;
                                    if (maxGridWidth != 0) {
                                        float remainingWidth = maxGridWidth % finalColumnWidth;
                                        int columnCount = (int) (maxGridWidth / (int) finalColumnWidth);
                                        if (remainingWidth < finalColumnWidth) {
                                            finalColumnWidth += ((int) remainingWidth / columnCount) - DisplayUtils.dpToPx(h(), 8);
                                            finalColumnHeight = columnHeightRatio * (desiredColumnWidth + (((int) remainingWidth / columnCount) - DisplayUtils.dpToPx(h(), 8)));
                                        }
                                    }
                                    gridView.setColumnWidth((int) finalColumnWidth);
                                    columnWidth = (int) finalColumnWidth;
                                    columnHeight = (int) finalColumnHeight;
                                }

                            } catch (Exception ex) {
                            }

                            try {
                                // The scanner's list is used as is. Both image caches are cleared
                                // so a changed file at the same path is decoded again. An open
                                // action mode is ended because its checked positions refer to the
                                // old list.
                                images = loadedPaths;
                                imageLoader.clearMemoryCache();
                                imageLoader.clearDiskCache();
                                gridAdapter.notifyDataSetChanged();
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                    // Call this method to scroll smooth
                                    gridView.smoothScrollToPositionFromTop(0, 0, 500);
                                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                                    // Call this method to scroll smooth the other one
                                    gridView.smoothScrollToPosition(0);
                                }
                                if (actionMode != null) actionMode.finish();
                                h().supportInvalidateOptionsMenu();
                            } catch (Exception ex) {
                            }
                        }
                    });
                }
            } catch (Exception ex) {
            }
        }
    }

    @Override
    public final void onPrepareOptionsMenu(final Menu menu) {
        // Rebuilds the menu on every preparation, so item 51 tracks whether `images` is empty.
        onCreateOptionsMenu(menu, h().getMenuInflater());
    }

    @Override
    public final void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        try {
            // Removed first so repeated preparation never adds item 51 twice.
            menu.removeItem(51);
            if (images.size() > 0) {
                MenuItem addedItem = menu.add(0, 51, 0, R.string.multi_select)
                        .setIcon(R.drawable.ic_action_select_all_dark);
                android.support.v4.view.MenuItemCompat.setShowAsAction(addedItem, MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            }
        } catch (Exception e) {
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @SuppressLint({"NewApi", "InlinedApi"})
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        try {

            // Item 51 starts the same action mode as a long press, but keeps existing choices. It
            // returns true even when a mode is already active.
            if (item.getItemId() == 51) {
                if (actionMode == null) {
                    gridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE);
                    actionMode = ((ActionBarActivity) h()).startSupportActionMode(new ActionModeCallback());
                    actionMode.setTitle("");
                }
                return true;
            }

        } catch (Exception ex) {
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * onPrepareActionMode delegates to onCreateActionMode, so each actionMode.invalidate() from
     * the click listener rebuilds the menu for the current selection.
     */
    private final class ActionModeCallback implements ActionMode.Callback {
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            onCreateActionMode(mode, menu);
            return true;
        }

        @SuppressLint("NewApi")
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            try {
                // The menu is cleared because this runs on every prepare. The plain title set here
                // is what the click listener then overwrites with count and size.
                menu.clear();
                mode.setTitle(R.string.multi_select);

                /* Gather selected screenshots */
                ArrayList<String> selectedPhotos = new ArrayList<String>();
                SparseBooleanArray checkedItems = gridView.getCheckedItemPositions();
                for (int i = 0; i < checkedItems.size(); i++) {
                    if (checkedItems.valueAt(i) && checkedItems.keyAt(i) < images.size())
                        selectedPhotos.add(images.get(checkedItems.keyAt(i)));
                }

                // viewScreenshotTaken fills the menu from the paths of the checked items.
                viewScreenshotTaken.populateSelectionMenu(h(), selectedPhotos, menu);
            } catch (Exception ex) {
            }
            return true;
        }

        @SuppressLint("NewApi")
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            try {
                // The old list is cleared, then replaced by a new list built from the current
                // checks, which onActivityResult reads later.
                selectedImages.clear();
            } catch (Exception ex) {
            }

            try {
                selectedImages = new ArrayList<String>();
                SparseBooleanArray checkedItems = gridView.getCheckedItemPositions();
                for (int i = 0; i < checkedItems.size(); i++) {
                    if (checkedItems.valueAt(i) && checkedItems.keyAt(i) < images.size())
                        selectedImages.add(images.get(checkedItems.keyAt(i)));
                }

                // Item id 3 goes to the delete confirmation. Other ids go to viewScreenshotTaken,
                // and when that returns false, mode.finish() is called and false returned.
                if (item.getItemId() == viewScreenshotTaken.MENU_DELETE) {
                    // The live checked positions go along with the paths, so DeleteListener can
                    // later remove the matching grid entries.
                    confirmDelete(gridView.getCheckedItemPositions(), selectedImages);
                    return true;
                } else {
                    if (viewScreenshotTaken.onSelectionItemSelected(h(), selectedImages, item, h(), ScreenshotFragment.this))
                        return true;
                    else
                        mode.finish();
                }
            } catch (Exception ex) {
            }
            return false;
        }

        @SuppressLint("NewApi")
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // The checks are cleared first. The switch back to CHOICE_MODE_NONE is posted to the
            // grid's queue, so it runs after this callback returns. With actionMode null, the next
            // tap opens the viewer.
            try {
                gridView.clearChoices();
                for (int i = 0; i < gridView.getChildCount(); i++)
                    gridView.setItemChecked(i, false);
                gridView.post(new Runnable() {
                    @SuppressLint({"NewApi", "InlinedApi"})
                    @Override
                    public void run() {
                        try {
                            gridView.setChoiceMode(GridView.CHOICE_MODE_NONE);
                        } catch (Exception ex) {
                        }
                    }
                });
                actionMode = null;
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Request code that onActivityResult answers.
     */
    private static final int FILE_CHOOSER = 42;

    /**
     * Deletes at once when the preference "mssg_dodel3fe" is true; otherwise it asks first.
     * Continue stores the state of dialogs.dontShowAgainCheck, so a checked box skips the dialog
     * on later deletes. Cancel does nothing.
     */
    public final void confirmDelete(final SparseBooleanArray checkedItems, final ArrayList<String> paths) {
        try {
            if (prefs.getBoolean("mssg_dodel3fe", false)) {
                deleteItems(checkedItems, paths);
            } else {
                AlertDialog.Builder d = dialogs.createMessageDialog(h(), h().getString(R.string.delete) + "?", "");
                d.setPositiveButton(R.string._continue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            boolean dontShowAgain = dialogs.dontShowAgainCheck.isChecked();
                            prefs.putBoolean("mssg_dodel3fe", dontShowAgain);
                            deleteItems(checkedItems, paths);
                        } catch (Exception ex) {
                        }
                    }
                });

                d.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                try {
                    d.show();
                } catch (Exception e) {
                }
            }
        } catch (Exception ex) {
            // If reading the preference or building the dialog throws, the delete runs without
            // asking.
            deleteItems(checkedItems, paths);
        }
    }

    /**
     * Each call starts a new FileDeleteThread with the paths, checked positions, a new
     * DeleteListener and the shared deleteResult.
     */
    public final void deleteItems(SparseBooleanArray checkedItems, ArrayList<String> paths) {
        try {
            new FileDeleteThread(h(), paths, checkedItems, new DeleteListener(), deleteResult).start();
        } catch (Exception ex) {
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent result) {
        // Reacts only to a RESULT_OK answer to FILE_CHOOSER. A null intent or data URI ends the
        // method without any message.
        if (resultCode == Activity.RESULT_OK && requestCode == FILE_CHOOSER) {
            try {
                if (result == null) return;
                Uri selUri = result.getData();
                if (selUri == null) return;
                ContentResolver content = h().getContentResolver();
                // Only the first entry of selectedImages is copied, so it must hold at least one
                // path from the last selection action. The streams and the descriptor are closed
                // on failure too, and the failure is shown.
                try (ParcelFileDescriptor pfile = content.openFileDescriptor(selUri, "w");
                     FileOutputStream fileOutputStream = new FileOutputStream(pfile.getFileDescriptor());
                     FileInputStream fi = new FileInputStream(selectedImages.get(0))) {

                    int length;
                    // Copies in 1024-byte chunks until read returns -1. A 2500-byte file is
                    // written as 1024, 1024 and 452 bytes.
                    byte[] buf = new byte[1024];
                    while ((length = fi.read(buf)) > 0) {
                        fileOutputStream.write(buf, 0, length);
                    }

                    fileOutputStream.flush();
                }
                // Shown only after the resources above are closed without an exception.
                Toast.makeText(h(), getString(R.string.saved),
                        Toast.LENGTH_SHORT).show();
            } catch (Exception | Error ex) {
                try {
                    // Any exception or error from opening or copying ends here with an error
                    // toast.
                    Toast.makeText(h(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                }
            }
        }
    }
}
