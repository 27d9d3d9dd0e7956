/*
 * Hosts ScreenshotFragment as the whole content, adding it only on first creation, since a
 * recreated activity gets it back from saved state.
 */
package com.telvolor.screenshot;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

/**
 * The screenshot list.
 */
public final class viewStart2 extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeUtils.apply(this);
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, ScreenshotFragment.newInstance(), "screenshots").commit();
        }
    }
}
