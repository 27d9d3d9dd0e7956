/*
 * Wraps a horizontal progress dialog whose cancel paths clear a volatile running flag, which a
 * worker can poll through isRunning. Progress set before show is stored and applied when the
 * dialog appears; release dismisses the dialog and drops it and the context.
 */
package com.telvolor.screenshot;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A horizontal progress dialog with a cancel button. isRunning is true from show until it is
 * cancelled or dismissed.
 */
@SuppressWarnings("deprecation")
public final class ProgressDialogController {

    Context context;
    ProgressDialog dialog;
    /**
     * volatile, so a write from a dialog callback is seen by any thread that polls isRunning.
     */
    volatile boolean running = false;
    int done = 0, total = 0;

    public ProgressDialogController(Context context) {
        this.context = context;
    }

    public final void show() {
        dialog = new ProgressDialog(context);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMessage(context.getString(R.string.detecting) + "...");
        dialog.setCancelable(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                running = false;
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                running = false;
            }
        });
        running = true;
        // Applies the values stored by earlier setProgress calls to the fresh dialog.
        setProgress(done, total);
        dialog.show();
    }

    public final void setProgress(int done, int total) {
        this.done = done;
        this.total = total;
        // Before show there is no dialog, so the values are only stored.
        if (dialog != null) {
            dialog.setMax(total);
            dialog.setProgress(done);
        }
    }

    public final boolean isRunning() {
        return running;
    }

    public final void dismiss() {
        running = false;
        // dismiss does not fire the cancel listener, so running is cleared here directly.
        if (dialog != null) dialog.dismiss();
    }

    public final void release() {
        dismiss();
        dialog = null;
        context = null;
    }
}
