/*
 * Starts the capture service after the boot-completed broadcast, but only when the stored
 * start-on-boot switch is on; a switch never stored counts as off.
 */
package com.telvolor.screenshot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts the capture service after boot while sett_startonboot is on.
 */
public final class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Checking the action first means any other broadcast delivered to this receiver does
        // nothing.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) && new PrefStore(context).getBoolean("sett_startonboot", false)) {
            context.startService(new Intent(context, serviceAll.class));
        }
    }
}
