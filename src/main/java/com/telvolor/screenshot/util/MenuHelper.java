package com.telvolor.screenshot.util;

import android.app.Activity;

public final class MenuHelper {

    /**
     * Opens the activity's options menu.
     */
    public final void show(Activity activity) {
        activity.openOptionsMenu();
    }
}
