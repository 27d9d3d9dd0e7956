/*
 * Deletes a list of files on its own thread and reports through DeleteCallback in a fixed order:
 * onStart, then the deletions, then the paths actually removed are copied into the shared
 * ResultHolder before its notifyChanged call, then onRemoved, then onFinish. Each callback call
 * has its own catch, so a throwing listener never stops the later steps. If notifyChanged throws,
 * onRemoved is skipped but onFinish still runs.
 */
package com.telvolor.screenshot;

import android.content.Context;
import android.util.SparseBooleanArray;

import java.io.File;
import java.util.ArrayList;

public final class FileDeleteThread extends Thread {

    private final DeleteCallback callback;
    Context context= null;
    ArrayList<String> filePaths;
    SparseBooleanArray checkedPositions;
    ResultHolder result;

    public FileDeleteThread(final Context context, final ArrayList<String> paths, SparseBooleanArray checks, final DeleteCallback callback, ResultHolder rh) {
        super("ClassThreadDelete");
        this.context= context;
        this.filePaths= paths;
        this.checkedPositions= checks;
        this.callback = callback;
        this.result = rh;
    }

    @Override
    public final void run() {
        try {
            callback.onStart();
        } catch (Exception ex) {
        }

        try {
            ArrayList<String> deletedPaths= new ArrayList<String>();

            for (String path : this.filePaths) {
                try {
                    File file= new File(path);
                    // A false return (file missing, no permission) just leaves the path out, and
                    // the per-path catch keeps one bad path from stopping the rest.
                    if (file.delete()) {
                        deletedPaths.add(path);
                    }
                } catch (Exception ex0) {

                }
            }
            try {
                result.deletedPaths = (ArrayList<String>)deletedPaths.clone();
            } catch (Exception exx) {

            }
            result.notifyChanged();

            try {
                // The caller's checked positions go back unchanged, even when some deletes failed.
                callback.onRemoved(checkedPositions);
            } catch (Exception ex3) {

            }
        } catch (Exception ex1) {
            try {
                ex1.getMessage();
            } catch (Exception ex0) {

            }
        }

        try {
            callback.onFinish();
        } catch (Exception ex) { }
    }

    public interface DeleteCallback {
        /**
         * Called before the files are deleted
         */
        void onStart();

        /**
         * Called when the thread is done
         */
        void onFinish();

        void onRemoved(SparseBooleanArray checks);
    }
}
