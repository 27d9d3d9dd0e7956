/*
 * Creates dialog builders for messages with a don't-show-again checkbox, and for a seek bar placed
 * above that box, and drives a folder browser. The browser's context and views are public fields
 * that a caller assigns before loadDirectory runs. loadDirectory fills the list and the matching
 * folderPaths list, and ItemClickListener maps a tapped row back to its path, reloads, and passes
 * the tap on to listener. release drops the view and context references.
 */
package com.telvolor.screenshot;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Message dialogs with a "don't show again" box, the shake threshold dialog, and the folder browser
 * whose views SettingsFragment assembles from the fields below.
 */
public final class DialogFactory {

    /**
     * Replaced on every createMessageDialog call, so it holds only the most recently built
     * dialog's checkbox.
     */
    public CheckBox dontShowAgainCheck;

    public Context context;
    /** Told when an entry of the folder browser is opened. */
    public AdapterView.OnItemClickListener listener;
    /**
     * Both start at the root, and both follow each folder that loads.
     */
    public String currentDir = "/", selectedPath = "/";
    public LinearLayout layout;
    public TextView pathText, statusText;
    public ListView listView;
    /**
     * Runs parallel to the adapter rows: the entry at a row's position is that row's folder, with
     * the parent first when there is one.
     */
    final ArrayList<String> folderPaths = new ArrayList<String>();

    public final AlertDialog.Builder createMessageDialog(Context context, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        LinearLayout view = ViewFactory.createVerticalLayout(context);
        // The dp padding is converted to pixels: 15 left and right, 5 on top, none below.
        view.setPadding(DisplayUtils.dpToPx(context, 15), DisplayUtils.dpToPx(context, 5), DisplayUtils.dpToPx(context, 15), 0);
        dontShowAgainCheck = new CheckBox(context);
        dontShowAgainCheck.setText(R.string.don_t_show_again);
        view.addView(dontShowAgainCheck);
        builder.setView(view);
        return builder;
    }

    public final AlertDialog.Builder createSeekBarDialog(Context context, String title, int progress, int max, SeekBar.OnSeekBarChangeListener seekBarListener) {
        // A null message leaves the seek bar and the checkbox as the dialog's body.
        AlertDialog.Builder builder = createMessageDialog(context, title, null);
        SeekBar seekBar = new SeekBar(context);
        seekBar.setMax(max);
        seekBar.setProgress(progress);
        seekBar.setOnSeekBarChangeListener(seekBarListener);
        ((LinearLayout) dontShowAgainCheck.getParent()).addView(seekBar, 0);
        return builder;
    }

    public final void release() {
        dontShowAgainCheck = null;
        context = null;
        listener = null;
        layout = null;
        pathText = null;
        statusText = null;
        listView = null;
    }

    /**
     * Lists the folder's sub-folders, with ".." for its parent first, shows its path and keeps it as
     * selectedPath. statusText says when the folder cannot be read.
     */
    public final void loadDirectory(String path) {
        File directory = new File(path);
        // Resolving to an absolute path means a relative or "." path still shows and reloads as a
        // full path.
        currentDir = directory.getAbsolutePath();
        selectedPath = currentDir;
        pathText.setText(currentDir);
        folderPaths.clear();
        ArrayList<String> names = new ArrayList<String>();
        // The filesystem root has no parent, so it gets no ".." row.
        if (directory.getParentFile() != null) {
            names.add("..");
            folderPaths.add(directory.getParentFile().getAbsolutePath());
        }
        File[] files = directory.listFiles();
        // The status line is attached to the layout once, at index 1, the first time a folder
        // loads.
        if (statusText.getParent() == null) layout.addView(statusText, 1);
        // listFiles returns null when the folder cannot be listed, and that case shows the
        // no-access text.
        statusText.setText(files == null ? context.getString(R.string.no_read_access) : "");
        statusText.setVisibility(files == null ? View.VISIBLE : View.GONE);
        if (files != null) {
            // File compares by path, so sub-folders appear in name order.
            Arrays.sort(files);
            for (File file : files) {
                if (file.isDirectory()) {
                    names.add(file.getName());
                    folderPaths.add(file.getAbsolutePath());
                }
            }
        }
        listView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, names));
    }

    final class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                // position indexes folderPaths, so ".." loads the parent; the catch swallows an
                // out-of-range position or a failed load.
                loadDirectory(folderPaths.get(position));
                if (listener != null) listener.onItemClick(parent, view, position, id);
            } catch (Exception e) { }
        }
    }
}
