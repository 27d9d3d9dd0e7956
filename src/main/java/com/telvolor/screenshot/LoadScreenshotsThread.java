/*
 * Lists the image files in one directory on a worker thread, newest first, and passes their
 * absolute paths to LoadCallback.onLoaded with the aspect ratio of the newest image. Only names
 * ending in .png, .jpg, .jpeg or .bmp are kept, matched without regard to case. Calls go onStart,
 * onLoaded, onFinish. onFinish runs even when loading fails, and onLoaded is then skipped.
 */
package com.telvolor.screenshot;

import android.content.Context;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public final class LoadScreenshotsThread extends Thread {

    private final LoadCallback callback;
    Context context= null;
    String directory= "";

    public LoadScreenshotsThread(final Context context, final String dir, final LoadCallback callback) {
        super("ClassThreadLoadSS");
        this.context= context;
        this.directory = dir;
        this.callback = callback;
    }

    /**
     * Nulls the context and directory fields; the callback stays referenced. run reads directory
     * only once, when it builds the File, so clearing it before that point makes the constructor
     * throw and only onFinish follows.
     */
    public final void releaseReferences() {
        try {
            context= null;
        } catch (Exception ex) {
        } catch (Error er) {
            return;
        }

        try {
            directory= null;
        } catch (Exception ex) {
        } catch (Error er) { }
    }

    @Override
    public final void run() {
        try {
            callback.onStart();
        } catch (Exception ex) {
        }

        try {
            ArrayList<String> result = new ArrayList<String>();
            File directoryObj= new File(directory);

            // listFiles returns null when the directory is missing or unreadable. That counts as
            // an empty folder, so onLoaded still clears the list.
            File[] fileList = directoryObj.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    String lowerCaseName= filename.toLowerCase();
                    return lowerCaseName.endsWith(".png") || lowerCaseName.endsWith(".jpg") || lowerCaseName.endsWith(".jpeg") || lowerCaseName.endsWith(".bmp");
                }
            });
            if (fileList == null) fileList= new File[0];
            // newest files first
            Arrays.sort(fileList, new Comparator() {
                public int compare(Object o1, Object o2) {

                    return compareFiles((File) o1, (File) o2);
                }
                private int compareFiles(File p1, File p2) {
                    int rv= 0;

                    try {
                        // Sorts by lastModified, descending: files at times 200 and 100 compare to
                        // -1, so 200 comes first. Equal times return 0 and keep the listing order,
                        // since Arrays.sort on objects is stable.
                        if(p1.lastModified() > p2.lastModified()) {
                            rv= -1;
                        } else if (p1.lastModified() < p2.lastModified()) {
                            rv= 1;
                        } else {
                            rv= 0;
                        }
                    } catch (Exception ex) { }

                    return rv;
                }
            });
            result.clear();

            try {
                for (File file : fileList) {
                    try {
                        result.add(file.getAbsolutePath());
                    } catch (Exception ex) {
                    }
                }
            } catch (Exception ex) { }

            float ratioSrc= 0.0f;
            float ratioDest= 0.0f;

            // only one of the two ratios is set, depending on the orientation of the newest image
            try {
                // With no images an empty path is passed. Both ratios stay 0 unless getImageSize
                // returns at least two values.
                int[] imgDimensions= ImageUtils.getImageSize(result.size() > 0 ? result.get(0) : "");
                if (imgDimensions.length > 1) {
                    // Landscape 1920x1080 gives ratioSrc 1920/1080 ≈ 1.78 and ratioDest 0.
                    // Portrait 1080x1920 gives ratioDest ≈ 1.78 and leaves ratioSrc 0. A square
                    // image takes the else branch, so ratioDest is 1.0.
                    if (imgDimensions[0] > imgDimensions[1]) {
                        ratioSrc= (float)imgDimensions[0]/imgDimensions[1];
                        ratioDest= 0.0f;
                    } else {
                        ratioDest= (float)imgDimensions[1]/imgDimensions[0];
                    }
                }
            } catch (Exception ex9) { }

            try {
                // Called from run, so it runs on this thread when the thread is started with
                // start(). A listener that touches views must post its work to the UI thread.
                callback.onLoaded(result, ratioSrc, ratioDest);
            } catch (Exception ex3) {

            }
        } catch (Exception ex) {
            try {
                ex.getMessage();
            } catch (Exception ex0) {

            }
        }

        try {
            callback.onFinish();
        } catch (Exception ex) { }
    }

    public interface LoadCallback {
        /**
         * Starting loading
         */
        void onStart();

        /**
         * Stopping loading
         */
        void onFinish();

        void onLoaded(ArrayList<String> images, float ratioSrc, float ratioDest);
    }
}
