/*
 * Helpers that build plain Android views in code: vertical and fill layouts, a scroll view, a
 * spinner over a string array, and several kinds of text view. All are static except
 * createFillLayout. It needs an instance because it uses matchParent, which the constructor sets.
 */
package com.telvolor.screenshot;

import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

public final class ViewFactory {
    int matchParent = ViewGroup.LayoutParams.MATCH_PARENT;

    public ViewFactory() {

        // FILL_PARENT and MATCH_PARENT both hold -1. Only the constant name differs by platform
        // version, so layouts behave the same either way.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            matchParent = ViewGroup.LayoutParams.FILL_PARENT;
        } else {
            matchParent = ViewGroup.LayoutParams.MATCH_PARENT;
        }
    }

    public final LinearLayout createFillLayout(Context context) {
        LinearLayout layout= new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // A weight of 1.0 lets this layout take the leftover space inside a LinearLayout parent.
        layout.setLayoutParams(new LinearLayout.LayoutParams(matchParent, matchParent, 1.0f));
        return layout;
    }

    public static ScrollView createScrollView(Context context) {
        return new ScrollView(context);
    }

    public static LinearLayout createVerticalLayout(Context context) {
        LinearLayout layout= new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    public static Spinner createSpinner(Context context, String[] displayOptions) {
        Spinner spinner= new Spinner(context);
        // Uses the platform's stock item and dropdown layouts, and shows the strings exactly as
        // given.
        ArrayAdapter<String> adapter= new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, displayOptions);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        return spinner;
    }

    public static TextView createTextView(Context context, String text) {
        TextView textView= new TextView(context);
        textView.setText(text);
        return textView;
    }

    public static TextView createSpacer(Context context) {
        TextView tv= new TextView(context);
        // A single space gives the spacer one text line of height.
        tv.setText(Character.toString(' '));
        return tv;
    }

    public static TextView createCenteredTextView(Context context, String text) {
        TextView textView= new TextView(context);
        textView.setText(text);
        textView.setGravity(Gravity.CENTER);
        return textView;
    }

    public static TextView createSeparatorTextView(Context context,  String text) {
        // Takes its look from the theme's listSeparatorTextViewStyle attribute.
        TextView tv= new TextView(context, null, android.R.attr.listSeparatorTextViewStyle);
        tv.setText(text);
        return tv;
    }
}
