/*
 * Collects the paths a delete removed and asks the media scanner to rescan them; after stop or
 * release, notifyChanged does nothing.
 */
package com.telvolor.screenshot;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.util.ArrayList;

/**
 * Holds the paths a delete removed and tells the media store that they are gone.
 */
public final class ResultHolder {

    Context context;
    public ArrayList<String> deletedPaths = new ArrayList<String>();
    boolean stopped = false;

    public ResultHolder(Context context) {
        this.context = context;
    }

    public final void notifyChanged() {
        // Nothing is scanned after stop, after release, or when no path was collected.
        if (stopped || context == null || deletedPaths.isEmpty()) return;
        // No MIME types and no completion callback are passed.
        MediaScannerConnection.scanFile(context, deletedPaths.toArray(new String[0]), null, null);
    }

    public final void stop() {
        stopped = true;
    }

    public final void release() {
        context = null;
        deletedPaths = null;
    }
}
