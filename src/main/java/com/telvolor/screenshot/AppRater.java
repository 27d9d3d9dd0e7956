package com.telvolor.screenshot;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.telvolor.screenshot.util.AppUtils;
import com.telvolor.screenshot.util.MarketLinks;

/**
 * The rating prompt. activity and prefs are set by the caller before show.
 */
public final class AppRater {

    public Activity activity;
    public PrefStore prefs;

    /**
     * Counts this start in "apprater1" and says whether the prompt is due: the first time after
     * three days and seven starts, then two days and five starts after it was last shown, until
     * it is rated or declined.
     */
    public final boolean shouldShow(Context context) {
        PrefStore store = new PrefStore(context, "apprater1");
        if (!store.get("showagain", true)) return false;
        int started = store.get("started", 0) + 1;
        store.set("started", started);
        int startedInBetween = store.get("startedinbetween", 0) + 1;
        store.set("startedinbetween", startedInBetween);
        long now = System.currentTimeMillis();
        if (store.get("firsttimeappstarted") < 1) {
            store.set("firsttimeappstarted", now);
            return false;
        }
        if (store.get("lastshown") < 1) {
            return store.get("firsttimeappstarted") < now - 3 * 24 * 60 * 60 * 1000L && started > 6;
        }
        return store.get("lastshown") < now - 2 * 24 * 60 * 60 * 1000L && startedInBetween > 4;
    }

    /**
     * Asks for a rating. "Rate" opens the store page; with withLaterButtons the prompt also offers
     * remind-me-later and no-thanks.
     */
    public final void show(boolean withLaterButtons) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.rate_five_stars);
        builder.setMessage(DisplayUtils.formatText(activity, activity.getString(R.string.rate_app_txt)));
        builder.setPositiveButton(R.string.rate_five_stars, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    prefs.putBoolean("didclickrate", true);
                    prefs.putBoolean("showagain", false);
                    MarketLinks.openAppPage(activity, AppUtils.getPackageName(activity, "current"));
                } catch (Exception e) { }
            }
        });
        if (withLaterButtons) {
            builder.setNeutralButton(R.string.remind_me_later, null);
            builder.setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        prefs.putBoolean("showagain", false);
                    } catch (Exception e) { }
                }
            });
        } else {
            builder.setNegativeButton(R.string.close, null);
        }
        builder.show();
    }
}
