/*
 * Shows the main screen after applying the theme, with CaptureControlFragment placed in
 * fragment_left. Both update methods only rebuild the options menu, so it shows the current
 * capture method and service state.
 */
package com.telvolor.screenshot;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

/**
 * The main screen: the capture controls, and on wide screens the screenshot list beside them.
 */
public final class viewStart1 extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeUtils.apply(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_start);
        if (savedInstanceState == null) {
            // Added only on first creation; a recreated activity gets the fragment back from the
            // fragment manager.
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_left, CaptureControlFragment.newInstance(), "start").commit();
        }
    }

    public final void updateCaptureMethod() {
        supportInvalidateOptionsMenu();
    }

    public final void updateServiceState() {
        supportInvalidateOptionsMenu();
    }
}
