/*
 * Decides when to offer a dialog listing the app's store page and several social and web pages,
 * then builds and shows that dialog. shouldShowPrompt must run first: it stores the context and
 * opens the "socialmedia1" PrefStore, which showDialog and the "No thanks" button both use. It
 * also counts its calls and records a first-start time. showDialog fills a ListView with one row
 * per page, and tapping a row fires an ACTION_VIEW intent for that page.
 */
package com.telvolor.screenshot;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class SocialMediaDialog {

    ViewFactory viewFactory= new ViewFactory();
    /**
     * Holds the dialog returned by builder.show(), which every button handler dismisses.
     */
    Dialog dialog;
    /**
     * Stays null until shouldShowPrompt runs. Before that, the "No thanks" write throws and is
     * swallowed, so the choice is not saved.
     */
    PrefStore prefs= null;
    /**
     * Row maps behind the SimpleAdapter, with keys id, line1, line2 and img. A clicked row index
     * maps straight into this list.
     */
    ArrayList<Map<String, Object>> items= new ArrayList<Map<String, Object>>();
    /**
     * Set only by shouldShowPrompt. While it is null, getResources in showDialog throws and the
     * catch leaves no dialog shown.
     */
    Context context= null;

    public SocialMediaDialog() {
        super();
    }

    /**
     * While "showagain" is true, each call increments both "started" and "startedinbetween". The
     * very first call only records the first-start time and returns false. Any exception makes the
     * method return true.
     */
    public final boolean shouldShowPrompt(Context context) {
        boolean shouldShowPrompt= false;

        try {
            this.context= context;
            prefs= new PrefStore(context, "socialmedia1");
            boolean showPopup= prefs.get("showagain", true);
            if (showPopup) {
                int started= prefs.get("started", 0)+1;
                prefs.set("started", started);
                int startedInBetween= prefs.get("startedinbetween", 0)+1;
                prefs.set("startedinbetween", startedInBetween);
                if (prefs.get("firsttimeappstarted") < 1) {
                    // Stores the current time plus 4 hours (14,400,000 ms), which pushes the first
                    // prompt 4 hours further out.
                    long timeStarted= System.currentTimeMillis()+4*60*60*1000;
                    prefs.set("firsttimeappstarted", timeStarted);
                } else {
                    if (prefs.get("lastshown") < 1) {
                        // Never shown yet: a first call at time T stores T+4h, so the prompt needs
                        // now later than T plus 3 days 4 hours, and started above 6 (the 7th
                        // counted call or later).
                        if (prefs.get("firsttimeappstarted") < (System.currentTimeMillis()-3*24*60*60*1000) && prefs.get("started", 1) > 6) {
                            shouldShowPrompt= true;
                        }
                    } else if (prefs.get("lastshown") < (System.currentTimeMillis()-2*24*60*60*1000) && prefs.get("startedinbetween", 1) > 4) {
                        shouldShowPrompt= true;
                    }
                }
            }
        } catch (Exception ex) {
            shouldShowPrompt= true;
        }

        return shouldShowPrompt;
    }

    /**
     * With showRateAppMessage set, adds the rate message, a 5 dp top padding on the list, and a
     * "remind me later"/"no thanks" button pair instead of a single close button. The whole build
     * sits in one try, so any failure shows nothing and leaves the dialog field as it was.
     */
    public final void showDialog(boolean showRateAppMessage) {
        try {
            AlertDialog.Builder builder= new AlertDialog.Builder(context);
            builder.setTitle(R.string.normal_ice_cold_apps);
            if (showRateAppMessage) {
                builder.setMessage(DisplayUtils.formatText(context, context.getString(R.string.socialmedia_enjoyusing_txt)));
            }

            LinearLayout llMain= ViewFactory.createVerticalLayout(context);
            llMain.setGravity(Gravity.CENTER);
            // items is emptied and refilled with one entry per page each time. While the list has
            // no entries it shows tv0's loading text as its empty view.
            items.clear();
            // Ids pair with the string array two entries at a time: entry i takes lines[2i] as its
            // title and lines[2i+1] as its subtitle. For example, twitter at i=2 uses lines[4] and
            // lines[5]. The array needs 16 strings for these eight ids; fewer throws, and no
            // dialog appears.
            String[] ids= {"review", "facebook", "twitter", "googleplus", "website", "linkedin", "youtube", "foursquare"};
            String[] lines= context.getResources().getStringArray(R.array.socialmedia_items);
            for (int i= 0; i < ids.length; i++) {
                Map<String, Object> item= new HashMap<String, Object>();
                item.put("id", ids[i]); item.put("line1", lines[2*i]); item.put("line2", lines[2*i+1]);
                // The icon is looked up by resource name, "ic_social_" plus the id.
                item.put("img", DeviceUtils.getDrawableId(context, "ic_social_" + ids[i]));
                items.add(item);
            }
            TextView tv0= ViewFactory.createTextView(context, context.getString(R.string.loading));
            llMain.addView(tv0);

            ListView lv0= new ListView(context);
            if (showRateAppMessage) {
                lv0.setPadding(0, DisplayUtils.dpToPx(context, 5), 0, 0);
            }
            lv0.setCacheColorHint(Color.TRANSPARENT);
            lv0.setEmptyView(tv0);

            SimpleAdapter saPlainListTextAndIconDisplay;
            // Screen size class 0 uses list_img_txt2; every other class uses the popup variant.
            // Both map the same three keys to the same view ids.
            if (DeviceUtils.getScreenSizeClass(context) != 0) {
                saPlainListTextAndIconDisplay= new SimpleAdapter(context, items, R.layout.list_img_txt2_popup, new String[] {"line1", "line2", "img"}, new int[] {R.id.text1, R.id.text2, R.id.img});
            } else {
                saPlainListTextAndIconDisplay= new SimpleAdapter(context, items, R.layout.list_img_txt2, new String[] {"line1", "line2", "img"}, new int[] {R.id.text1, R.id.text2, R.id.img});
            }
            lv0.setAdapter(saPlainListTextAndIconDisplay);

            lv0.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            llMain.addView(lv0);
            lv0.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public final void onItemClick(AdapterView<?> adapter, View itemView, int index, long rowId) {
                    try {
                        String itemId = "";
                        // The adapter is backed directly by items and the list has no header
                        // views, so the click index is the row's position in items.
                        Map<String, Object> actualItem = items.get(index);

                        try {
                            itemId = (String)actualItem.get("id");
                        } catch (Exception ex0) { }

                        if (itemId == null) {
                            itemId= "";
                        }

                        if (itemId.equals("review")) {
                            // Opens the store page for this app's own package.
                            com.telvolor.screenshot.util.MarketLinks.openAppPage(context, com.telvolor.screenshot.util.AppUtils.getPackageName(context, "current"));
                        } else if (itemId.equals("facebook")) {
                            try {
                                context.getPackageManager().getPackageInfo("com.facebook.katana", 0);
                                Intent intent= new Intent(Intent.ACTION_VIEW, Uri.parse("fb://profile/ExampleStudio"));
                                // FLAG_ACTIVITY_NEW_TASK is needed because the stored context may
                                // not be an Activity.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intent);
                            } catch (Exception ex) {
                                Intent intent= new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/ExampleStudio"));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intent);
                            }
                        } else if (itemId.equals("twitter")) {
                            try {
                                Intent intent= new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=ExampleStudio"));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intent);
                            } catch (Exception ex) {
                                Intent intent= new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.twitter.com/ExampleStudio"));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intent);
                            }
                        } else if (itemId.equals("googleplus")) {
                            Intent intent= new Intent(Intent.ACTION_VIEW, Uri.parse("https://plus.google.com/100000000000000000000/posts"));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        } else if (itemId.equals("website")) {
                            Intent intent= new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.examplestudio.example/"));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        } else if (itemId.equals("linkedin")) {
                            Intent intent= new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.linkedin.com/company/Example-Studio"));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        } else if (itemId.equals("youtube")) {
                            Intent intent= new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/user/examplestudio"));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        } else if (itemId.equals("foursquare")) {
                            Intent intent= new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.foursquare.com/"));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        }
                    } catch (Exception ex) { }
                }
            });

            int paddingOuterPane= DisplayUtils.dpToPx(context, 5);
            llMain.setPadding(paddingOuterPane, paddingOuterPane, paddingOuterPane, paddingOuterPane);
            builder.setView(llMain);
            if (showRateAppMessage) {
                builder.setPositiveButton(R.string.remind_me_later, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, final int id) {
                        try {
                            // "Remind me later" only dismisses. The counters and "showagain" are
                            // left as they are.
                            SocialMediaDialog.this.dialog.dismiss();
                        } catch (Exception ex) { }
                    }
                });
                builder.setNeutralButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, final int id) {
                        try {
                            // Saving false makes later shouldShowPrompt calls return false without
                            // counting anything.
                            prefs.set("showagain", false);
                        } catch (Exception ex) { }
                        try {
                            SocialMediaDialog.this.dialog.dismiss();
                        } catch (Exception ex) { }
                    }
                });
            } else {
                builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, final int id) {
                        try {
                            SocialMediaDialog.this.dialog.dismiss();
                        } catch (Exception ex) { }
                    }
                });
            }

            // show() both creates and displays the dialog. The returned instance is what the
            // button handlers dismiss.
            dialog= builder.show();
        } catch (Exception ex) { }
    }
}
