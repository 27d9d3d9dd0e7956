package com.telvolor.screenshot;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

/**
 * The settings screen. Its result tells the main screen to apply the stored settings.
 */
public final class viewSettings extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeUtils.apply(this);
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, SettingsFragment.newInstance(), "settings").commit();
        }
    }
}
