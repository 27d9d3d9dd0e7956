/*
 * Builds the screenshot app's settings screen as a fragment that can run embedded or as a
 * title-less dialog, and saves most choices to PrefStore as soon as they change. onCreateView
 * builds one scrolling column of switch rows and spinners, with a banner container below it. Each
 * control reads its starting value from a preference key and writes back through a listener;
 * spinners turn a shown label into a stored value through parallel name and value arrays. The save
 * folder and the filename pattern are written only in onDestroy, which then asks the start
 * fragment to apply the new settings. detectCaptureMethod tries every capture method on a worker
 * thread, collects the working ones in shared lists and lets the user pick one from a dialog.
 */
package com.telvolor.screenshot;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.SimpleAdapter.ViewBinder;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.telvolor.screenshot.util.AdManager;
import com.telvolor.screenshot.util.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lifecycle order matters here. When shown as a dialog, onCreateDialog sets isDialog before
 * onCreateView runs. onCreateView creates prefs and adManager if they do not exist yet, because it
 * runs before onActivityCreated. onDestroy saves the two text fields and notifies the start
 * fragment before it drops the helper references those steps need.
 */
@SuppressWarnings("deprecation")
public final class SettingsFragment extends android.support.v4.app.DialogFragment
{
    /**
     * The fragment framework needs a public no-argument constructor to recreate the fragment, so
     * no state is passed in here.
     */
    public SettingsFragment()
    {
    }

    /**
     * Attaches an empty argument bundle, so no options travel with the fragment; every value it
     * shows comes from PrefStore.
     */
    static SettingsFragment newInstance()
    {
        SettingsFragment fragment = new SettingsFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // The progress controller is created only here and must exist before detectCaptureMethod
        // is called. This runs after onCreateView, so the null checks keep the PrefStore and
        // AdManager created there instead of replacing them.
        progressController = new ProgressDialogController(h());
        if(prefs == null)prefs = new PrefStore(h());
        if(adManager == null)adManager = new AdManager(h());
        setHasOptionsMenu(true);
    }
    
    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // While this flag is true, banner loading, pausing, resuming and destroying are all
        // skipped. requestFeature has to be called on the fresh dialog before any content is set,
        // which is why the title bar is removed at this point.
        isDialog = true;
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }


    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
        // Needed because this method runs before onActivityCreated, and the code below reads prefs
        // right away.
        if(prefs == null)prefs = new PrefStore(h());
        if(adManager == null)adManager = new AdManager(h());
        
        matchParent = LinearLayout.LayoutParams.MATCH_PARENT;

        // Result of the last detection run: 1 after the user picked a method from the result list,
        // 0 after detection found nothing, and -1 if detection never ran. Only the value 1 adds
        // the timeout and countdown controls further down.
        screenshotMethodFound = prefs.getInt("screenshotmethodfound", -1);
        
        // Set color strings
        switchColorNames = new String[]{getString(R.string.nothing), (getString(R.string.red) + " - " + getString(R.string.green)), (getString(R.string.green) + " - " + getString(R.string.blue)), (getString(R.string.blue) + " - " + getString(R.string.red))};
        // Set rotation strings
        rotationNames = new String[]{getString(R.string.nothing), "-90°", "90°", "180°"};
        // Set timeout strings
        timeoutNames = new String[]{"0 " + getString(R.string.seconds), getString(R.string.one_second), "2 " + getString(R.string.seconds), "3 " + getString(R.string.seconds), "4 " + getString(R.string.seconds), "5 " + getString(R.string.seconds),
        		"10 " + getString(R.string.seconds), "15 " + getString(R.string.seconds), "20 " + getString(R.string.seconds), "25 " + getString(R.string.seconds), "30 " + getString(R.string.seconds), "45 " + getString(R.string.seconds), "60 " + getString(R.string.seconds), "90 " + getString(R.string.seconds),
        		"120 " + getString(R.string.seconds), "180 " + getString(R.string.seconds), "240 " + getString(R.string.seconds), "300 " + getString(R.string.seconds)};
        // Set image format strings
        imageFormatNames = new String[]{getString(R.string.auto),"PNG","JPG"};

        // Groups the save-location and filename rows so the Custom switch can hide or show them
        // together. It is created before the switch whose listener toggles it, and added to
        // mainlayout only after its children are filled.
        customFolderLayout = viewFactory.createVerticalLayout(h()); 
        
        // Outer column: the scroll view on top, then the banner container, added last with weight
        // 0 and wrap_content height.
        final LinearLayout totalLayout = viewFactory.createVerticalLayout(h());
        
        final ScrollView scrollView = viewFactory.createScrollView(h());
        // Height 0 with weight 1 makes the scroll view take all the height the banner container
        // leaves, so the banner stays pinned below the settings.
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(matchParent, 0, 1f));
        
        final LinearLayout mainlayout = viewFactory.createVerticalLayout(h());
        scrollView.addView(mainlayout);
        totalLayout.addView(scrollView);
        
        // General
        mainlayout.addView(viewFactory.createSeparatorTextView(h(), h().getString(R.string.general)));
        {
	        // Every switch row follows the same pattern. The initial state comes from the
	        // preference (default on here). The checked-change listener is the only place that
	        // writes the preference. The row's click handler only flips the switch, so tapping
	        // anywhere on the row goes through that same listener.
	        final View layout = inflater.inflate(R.layout.part_textviewswitch2, container, false);
	        ((TextView)layout.findViewById(R.id.Text01)).setText(R.string.notification_icon);
	        ((SwitchCompat)layout.findViewById(R.id.Switch01)).setChecked(prefs.getBoolean("sett_notificationicon_show", true));
	        ((SwitchCompat)layout.findViewById(R.id.Switch01)).setOnCheckedChangeListener(new OnCheckedChangeListener() {
	     		@Override
	     		public final void onCheckedChanged(CompoundButton buttonView, final boolean isChecked)
	     		{
	     			// Save current state
	     			try{
	     				// Unlike the other switches, this one also notifies a running service
	     				// through broadcastSetting, which passes the name "notificationicon".
	     				prefs.putBoolean("sett_notificationicon_show", isChecked);
	     				// Broadcast change
	     				broadcastSetting("notificationicon");
	     			}catch(Exception ex){}
	     		}
	     	});
	     	// Flips the switch rather than writing the preference directly, so setChecked fires
	     	// the listener above and the save and broadcast happen once.
	     	layout.setOnClickListener(new OnClickListener() {
	     		@Override
	     		public final void onClick(final View v)
	     		{
	     			try{
	     				((SwitchCompat)layout.findViewById(R.id.Switch01)).setChecked(!((SwitchCompat)layout.findViewById(R.id.Switch01)).isChecked());
	     			}catch(Exception ex){}catch(Error err){}
	     		}
	    	});
	        mainlayout.addView(layout);
        }
        {
	        // Same row pattern as above; a missing preference means off.
	        final View layout = inflater.inflate(R.layout.part_textviewswitch2, container, false);
	        ((TextView)layout.findViewById(R.id.Text01)).setText(R.string.save_silently);
	        ((SwitchCompat)layout.findViewById(R.id.Switch01)).setChecked(prefs.getBoolean("sett_savesilently", false));
	        ((SwitchCompat)layout.findViewById(R.id.Switch01)).setOnCheckedChangeListener(new OnCheckedChangeListener() {
	     		@Override
	     		public final void onCheckedChanged(CompoundButton buttonView, final boolean isChecked)
	     		{
	     			// Save current state
	     			try{prefs.putBoolean("sett_savesilently", isChecked);}catch(Exception ex){}
	     		}
	     	});
	     	layout.setOnClickListener(new OnClickListener() {
	     		@Override
	     		public final void onClick(final View v)
	     		{
	     			try{
	     				((SwitchCompat)layout.findViewById(R.id.Switch01)).setChecked(!((SwitchCompat)layout.findViewById(R.id.Switch01)).isChecked());
	     			}catch(Exception ex){}catch(Error err){}
	     		}
	    	});
	        mainlayout.addView(layout);
        }
        {
	        // Same row pattern as above; a missing preference means off.
	        final View layout = inflater.inflate(R.layout.part_textviewswitch2, container, false);
	        ((TextView)layout.findViewById(R.id.Text01)).setText(R.string.start_on_boot);
	        ((SwitchCompat)layout.findViewById(R.id.Switch01)).setChecked(prefs.getBoolean("sett_startonboot", false));
	        ((SwitchCompat)layout.findViewById(R.id.Switch01)).setOnCheckedChangeListener(new OnCheckedChangeListener() {
	     		@Override
	     		public final void onCheckedChanged(CompoundButton buttonView, final boolean isChecked)
	     		{
	     			// Save current state
	     			try{prefs.putBoolean("sett_startonboot", isChecked);}catch(Exception ex){}
	     		}
	     	});
	     	layout.setOnClickListener(new OnClickListener() {
	     		@Override
	     		public final void onClick(final View v)
	     		{
	     			try{
	     				((SwitchCompat)layout.findViewById(R.id.Switch01)).setChecked(!((SwitchCompat)layout.findViewById(R.id.Switch01)).isChecked());
	     			}catch(Exception ex){}catch(Error err){}
	     		}
	    	});
	        mainlayout.addView(layout);
        }

        
        // Layout
        mainlayout.addView(viewFactory.createSpacer(h()));
        
        // Header of the Layout section. It is made focusable in touch mode as well, so it can take
        // focus like the input fields.
        final TextView layoutTextview = viewFactory.createSeparatorTextView(h(), h().getString(R.string.layout));
        layoutTextview.setFocusable(true);
        layoutTextview.setFocusableInTouchMode(true);
        mainlayout.addView(layoutTextview);

        // Theme
        mainlayout.addView(viewFactory.createTextView(h(), h().getString(R.string.theme)));
        {
            // The names and values are filled in step. A failing string lookup throws before
            // either add on its line runs, so the two lists always stay the same length and index
            // i of themeNames labels themeValues[i].
            List<String> tNames = new ArrayList<String>();
            List<String> tValues = new ArrayList<String>();
            try{
                tNames.add(h().getString(R.string._default));tValues.add("default");
                tNames.add(h().getString(R.string.color_grey));tValues.add("dark_grey_1");
                tNames.add(h().getString(R.string.color_red));tValues.add("light_red_1");
                tNames.add(h().getString(R.string.color_green));tValues.add("light_green_1");
                tNames.add(h().getString(R.string.color_orange));tValues.add("light_orange_1");
                tNames.add(h().getString(R.string.color_blackandwhite));tValues.add("light_bw_1");
                tNames.add(h().getString(R.string.color_pink));tValues.add("light_pink_1");
                tNames.add(h().getString(R.string.color_yellow));tValues.add("light_yellow_1");
                tNames.add(h().getString(R.string.color_purple));tValues.add("light_purple_1");
                tNames.add(h().getString(R.string.color_brown));tValues.add("light_brown_1");
            }catch(Exception ignored){
            }catch(Error ignored){}
            
            // If the whole block failed, these arrays are empty and the spinner below shows no
            // entries.
            themeNames = tNames.toArray(new String[0]);
            themeValues = tValues.toArray(new String[0]);
	        final Spinner spinner = viewFactory.createSpinner(h(), themeNames);
	        mainlayout.addView(spinner);
	        // Finds the stored value by comparing the selected row's text with each label, not by
	        // position, so the labels must be unique. For example, picking the third label (red)
	        // stores "light_red_1". A null or non-TextView row is caught and ignored.
	        spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
		        @Override
		        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			    	try{
			    		TextView sel = (TextView) view;
				    	// Check 
				        for(int i=0;i<themeNames.length;i++){
				        	if(themeNames[i].equals(sel.getText())){
				        		String curVal = themeValues[i];
				        		// Save
				    	    	prefs.putString("settings_themetype", curVal);
						    	return;
				        	}
				        }
			    	}catch(Exception ex){}
		        }
		        @Override
		        public void onNothingSelected(AdapterView<?> parent) {}
			});
	        try{
	        	// Load setting
	        	for(int i=0;i<themeValues.length;i++){
		    		// The default "" matches no theme value, so with no saved theme setSelection
		    		// is never called and the spinner keeps its first entry, Default.
		    		if(themeValues[i].equals(prefs.getString("settings_themetype", ""))){
				    	spinner.setSelection(i);
		    			break;
		    		}
	        	}
	        }catch(Exception ex){}
        }
        {
            mainlayout.addView(viewFactory.createSpacer(h()));
            mainlayout.addView(viewFactory.createTextView(h(), h().getString(R.string.language)));
            // Built the same way as the theme list: each label is a code prefix plus the localized
            // language name, paired by index with the stored locale code.
            List<String> tNames = new ArrayList<String>();
            List<String> tValues = new ArrayList<String>();
            try{
                tNames.add(getString(R.string.auto));tValues.add("auto");
                tNames.add("AR: " + getString(R.string.lang_ar));tValues.add("ar");
                tNames.add("CS: " + getString(R.string.lang_cs));tValues.add("cs");
                tNames.add("DA: " + getString(R.string.lang_da));tValues.add("da");
                tNames.add("DE: " + getString(R.string.lang_de));tValues.add("de");
                tNames.add("EN: " + getString(R.string.lang_en));tValues.add("en");
                tNames.add("EN_GB: " + getString(R.string.lang_en_gb));tValues.add("en_GB");
                tNames.add("ES: " + getString(R.string.lang_es));tValues.add("es");
                tNames.add("ES_ES: " + getString(R.string.lang_es_es));tValues.add("es_ES");
                tNames.add("FI: " + getString(R.string.lang_fi));tValues.add("fi");
                tNames.add("FR: " + getString(R.string.lang_fr));tValues.add("fr");
                tNames.add("HI: " + getString(R.string.lang_hi));tValues.add("hi");
                tNames.add("HU: " + getString(R.string.lang_hu));tValues.add("hu");
                tNames.add("IN: " + getString(R.string.lang_in));tValues.add("in");
                tNames.add("IT: " + getString(R.string.lang_it));tValues.add("it");
                tNames.add("IW: " + getString(R.string.lang_iw));tValues.add("iw");
                tNames.add("JA: " + getString(R.string.lang_ja));tValues.add("ja");
                tNames.add("KO: " + getString(R.string.lang_ko));tValues.add("ko");
                tNames.add("MS: " + getString(R.string.lang_ms));tValues.add("ms");
                tNames.add("NO: " + getString(R.string.lang_no));tValues.add("no");
                tNames.add("NL: " + getString(R.string.lang_nl));tValues.add("nl");
                tNames.add("PL: " + getString(R.string.lang_pl));tValues.add("pl");
                tNames.add("PT: " + getString(R.string.lang_pt));tValues.add("pt");
                tNames.add("PT_PT: " + getString(R.string.lang_pt_pt));tValues.add("pt_PT");
                tNames.add("RO: " + getString(R.string.lang_ro));tValues.add("ro");
                tNames.add("RU: " + getString(R.string.lang_ru));tValues.add("ru");
                tNames.add("SK: " + getString(R.string.lang_sk));tValues.add("sk");
                tNames.add("SV: " + getString(R.string.lang_sv));tValues.add("sv");
                tNames.add("TH: " + getString(R.string.lang_th));tValues.add("th");
                tNames.add("TR: " + getString(R.string.lang_tr));tValues.add("tr");
                tNames.add("VI: " + getString(R.string.lang_vi));tValues.add("vi");
                tNames.add("ZH_CN: " + getString(R.string.lang_zh_cn));tValues.add("zh_CN");
                tNames.add("zh_TW: " + getString(R.string.lang_zh_tw));tValues.add("zh_TW");
            }catch(Exception ignored){}
            
            // If conversion fails, the one-entry Auto arrays from the field declarations stay in
            // place, so the names and values still match in length.
            try{languageNames = tNames.toArray(new String[0]);languageValues = tValues.toArray(new String[0]);}catch(Exception ignored){}
            
	        final Spinner spinner = viewFactory.createSpinner(h(), languageNames);
	        mainlayout.addView(spinner);
	        // Same label-to-value lookup as the theme spinner; for example, the label starting
	        // "DE: " stores "de" under sett_language1.
	        spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
		        @Override
		        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			    	try{
			    		TextView sel = (TextView) view;
				    	// Check 
				        for(int i=0;i<languageNames.length;i++){
				        	if(languageNames[i].equals(sel.getText())){
				        		String curVal = languageValues[i];
				        		// Save
				    	    	prefs.putString("sett_language1", curVal);
						    	return;
				        	}
				        }
			    	}catch(Exception ex){}
		        }
		        @Override
		        public void onNothingSelected(AdapterView<?> parent) {}
			});
	        try{
	        	// Load setting
	        	for(int i=0;i<languageValues.length;i++){
		    		// A missing preference falls back to "auto", which matches the first entry.
		    		if(languageValues[i].equals(prefs.getString("sett_language1", "auto"))){
				    	spinner.setSelection(i);
		    			break;
		    		}
	        	}
	        }catch(Exception ex){}
        }

        
        // Screenshot adjustments
        mainlayout.addView(viewFactory.createSpacer(h()));
        mainlayout.addView(viewFactory.createSeparatorTextView(h(), h().getString(R.string.screenshot_adjustments)));
        
        // Switch colors
        mainlayout.addView(viewFactory.createTextView(h(), getString(R.string.switch_colors)));
        {
	        // switchColorNames was replaced above with four localized labels, while
	        // switchColorValues keeps its declared codes, so both must stay in the same order. The
	        // second label (red - green) stores "r-g"; the first stores an empty string.
	        final Spinner spinner = viewFactory.createSpinner(h(), switchColorNames);
	        mainlayout.addView(spinner);
	        spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
		        @Override
		        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			    	try{
			    		TextView sel = (TextView) view;
				    	// Check 
				        for(int i=0;i<switchColorNames.length;i++){
				        	if(switchColorNames[i].equals(sel.getText())){
				        		String curVal = switchColorValues[i];
				        		// Save
				    	    	prefs.putString("sett_screenshot_switchcolors", curVal);
						    	return;
				        	}
				        }
			    	}catch(Exception ex){}
		        }
		        @Override
		        public void onNothingSelected(AdapterView<?> parent) {}
			});
	        try{
	        	// Load setting
	        	for(int i=0;i<switchColorValues.length;i++){
		    		// The default "" equals the first value, so the spinner starts on Nothing when
		    		// nothing is saved.
		    		if(switchColorValues[i].equals(prefs.getString("sett_screenshot_switchcolors", ""))){
				    	spinner.setSelection(i);
		    			break;
		    		}
	        	}
	        }catch(Exception ex){}
        }
        
        // Rotate screenshot
        mainlayout.addView(viewFactory.createSpacer(h()));
        mainlayout.addView(viewFactory.createTextView(h(), getString(R.string.rotate)));
        {
	        // rotationNames was rebuilt above with localized text, but its order still lines up
	        // with rotationDegrees.
	        final Spinner spinner = viewFactory.createSpinner(h(), rotationNames);
	        mainlayout.addView(spinner);
	        spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
		        @Override
		        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			    	try{
			    		TextView sel = (TextView) view;
				    	// Check 
				        for(int i=0;i<rotationNames.length;i++){
				        	if(rotationNames[i].equals(sel.getText())){
				        		// Stored as a signed int; for example, choosing "-90°" (index 1)
				        		// saves -90 under sett_screenshot_rotate.
				        		int curVal = rotationDegrees[i];
				        		// Save
				    	    	prefs.putInt("sett_screenshot_rotate", curVal);
						    	return;
				        	}
				        }
			    	}catch(Exception ex){}
		        }
		        @Override
		        public void onNothingSelected(AdapterView<?> parent) {}
			});
	        try{
	        	// Load setting
	        	for(int i=0;i<rotationDegrees.length;i++){
		    		// Compared as ints; the default 0 matches the first entry. A stored number
		    		// missing from the table leaves the spinner on its first entry.
		    		if(rotationDegrees[i] == prefs.getInt("sett_screenshot_rotate", 0)){
				    	spinner.setSelection(i);
		    			break;
		    		}
	        	}
	        }catch(Exception ex){}
        }
        // Date and time
        mainlayout.addView(viewFactory.createSpacer(h()));
        {
	        // Same row pattern; the date-and-time switch defaults to off.
	        final View layout = inflater.inflate(R.layout.part_textviewswitch2, container, false);
	        ((TextView)layout.findViewById(R.id.Text01)).setText(getString(R.string.date_and_time));
	        ((SwitchCompat)layout.findViewById(R.id.Switch01)).setChecked(prefs.getBoolean("sett_screenshot_text_datetime", false));
	        ((SwitchCompat)layout.findViewById(R.id.Switch01)).setOnCheckedChangeListener(new OnCheckedChangeListener() {
	     		@Override
	     		public final void onCheckedChanged(CompoundButton buttonView, final boolean isChecked)
	     		{
	     			// Save current state 
	     			try{prefs.putBoolean("sett_screenshot_text_datetime", isChecked);}catch(Exception ex){}
	     		}
	     	});
	     	layout.setOnClickListener(new OnClickListener() {
	     		@Override
	     		public final void onClick(final View v)
	     		{
	     			try{
	     				((SwitchCompat)layout.findViewById(R.id.Switch01)).setChecked(!((SwitchCompat)layout.findViewById(R.id.Switch01)).isChecked());
	     			}catch(Exception ex){}catch(Error err){}
	     		}
	    	});
	        mainlayout.addView(layout);
        }
        
        // Capture method settings
        if(screenshotMethodFound == 1){
	        // Timeout
	        mainlayout.addView(viewFactory.createSpacer(h()));
	        // Timeout and countdown are offered only when screenshotMethodFound is 1, meaning a
	        // capture method was chosen from a detection run.
	        mainlayout.addView(viewFactory.createSeparatorTextView(h(), h().getString(R.string.timeout)));
	        {
	        	// timeoutNames and timeoutSeconds both have 18 entries in the same order; for
	        	// example, the seventh label (10 seconds) stores 10.
	        	final Spinner spinner = viewFactory.createSpinner(h(), timeoutNames);
		        	mainlayout.addView(spinner);
		        	spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
		        	@Override
		        	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		        		try{
		        			TextView sel = (TextView) view;
		        			// Check 
		        			for(int i=0;i<timeoutNames.length;i++){
		        				if(timeoutNames[i].equals(sel.getText())){
		        					int curVal = timeoutSeconds[i];
		        					// Save
		        					prefs.putInt("sett_timeout", curVal);
		        					// Hide/show countdown
	        						try{
	        							// countdownLayout is created only after this listener is
	        							// attached, so it is null-checked. A 0-second timeout
	        							// hides the countdown switch, and any other value shows it
	        							// again.
	        							if(countdownLayout != null){
	        								if(curVal == 0)
	        								countdownLayout.setVisibility(View.GONE);
	        								else
	        								countdownLayout.setVisibility(View.VISIBLE);
	        							}
	        						}catch(Exception ignored){}
		        					return;
		        				}
		        			}
		        		}catch(Exception ex){}
		        	}
		        	@Override
		        	public void onNothingSelected(AdapterView<?> parent) {}
		        	});
		        	try{
		        		// Load setting
		        		for(int i=0;i<timeoutSeconds.length;i++){
		        			// Default 0 selects the first entry, 0 seconds.
		        			if(timeoutSeconds[i] == prefs.getInt("sett_timeout", 0)){
		        				spinner.setSelection(i);
		        				break;
		        			}
		        		}
		        	}catch(Exception ex){}
	        }
	        // Countdown
	        {
	        	// Kept in a field so the timeout listener can hide and show it; the countdown
	        	// defaults to on.
	        	countdownLayout = inflater.inflate(R.layout.part_textviewswitch2, container, false);
	        	((TextView)countdownLayout.findViewById(R.id.Text01)).setText(R.string.countdown);
	        	((SwitchCompat)countdownLayout.findViewById(R.id.Switch01)).setChecked(prefs.getBoolean("sett_countdown", true));
	        	((SwitchCompat)countdownLayout.findViewById(R.id.Switch01)).setOnCheckedChangeListener(new OnCheckedChangeListener() {
	        		@Override
	        		public final void onCheckedChanged(CompoundButton buttonView, final boolean isChecked)
	        		{
	        			// Save current state 
	        			try{prefs.putBoolean("sett_countdown", isChecked);}catch(Exception ex){}
	        		}
	        	});
	        	mainlayout.addView(countdownLayout);
	        	try{
	        		// Hides the row at build time when the saved timeout is 0, the same rule the
	        		// timeout listener applies on change.
	        		int ti = prefs.getInt("sett_timeout", 0);
		        	if(ti == 0){
		        		countdownLayout.setVisibility(View.GONE);
			        }
	        	}catch(Exception ex){}
		    }
        }
        
        // Storage
        mainlayout.addView(viewFactory.createSpacer(h()));
        mainlayout.addView(viewFactory.createSeparatorTextView(h(), h().getString(R.string.storage)));
        {
	        // Custom storage defaults to on. Its listener also shows or hides the whole custom
	        // folder block.
	        final View layout = inflater.inflate(R.layout.part_textviewswitch2, container, false);
	        ((TextView)layout.findViewById(R.id.Text01)).setText(R.string.custom);
	        ((SwitchCompat)layout.findViewById(R.id.Switch01)).setChecked(prefs.getBoolean("sett_save_custom", true));
	        ((SwitchCompat)layout.findViewById(R.id.Switch01)).setOnCheckedChangeListener(new OnCheckedChangeListener() {
	     		@Override public final void onCheckedChanged(CompoundButton buttonView, final boolean isChecked)
	     		{
	     			// Save current state 
	     			try{prefs.putBoolean("sett_save_custom", isChecked);}catch(Exception ex){}
	     			// Visibility follows the new state directly, so switching Custom off hides the
	     			// save location and filename rows at once.
	     			try{
	     				if(isChecked){
	     					customFolderLayout.setVisibility(View.VISIBLE);
	     				}else{
	     					customFolderLayout.setVisibility(View.GONE);
	     				}
	     			}catch(Exception ex){}
	     		}
	     	});
	     	layout.setOnClickListener(new OnClickListener() {
	     		@Override
	     		public final void onClick(final View v)
	     		{
	     			try{
	     				((SwitchCompat)layout.findViewById(R.id.Switch01)).setChecked(!((SwitchCompat)layout.findViewById(R.id.Switch01)).isChecked());
	     			}catch(Exception ex){}catch(Error err){}
	     		}
	    	});
	        mainlayout.addView(layout);
        }
        try{
	        // Sets the starting visibility from the same preference and default the switch uses,
	        // so the rows are hidden when Custom was saved as off.
	        if(prefs.getBoolean("sett_save_custom", true) == false){
		        customFolderLayout.setVisibility(View.GONE);
		    }
        }catch(Exception ex){}
        customFolderLayout.addView(viewFactory.createSpacer(h()));
        customFolderLayout.addView(viewFactory.createTextView(h(), h().getString(R.string.save_location)));
        {
	        final View layout = inflater.inflate(R.layout.part_edittextbutton1, container, false);
	        folderEdit = (EditText)layout.findViewById(R.id.EditText01);
        	// Prefilled from ImageUtils.getSaveDirectory. Edits and Browse results live only in
        	// this field until onDestroy checks them and stores them in sett_ssdir.
        	String ssDirToUse = ImageUtils.getSaveDirectory(h(), prefs);
	        folderEdit.setText(ssDirToUse);
	        ((Button)layout.findViewById(R.id.Button01)).setText(R.string.browse);
	        ((Button)layout.findViewById(R.id.Button01)).setOnClickListener(new BrowseClickListener());
	        customFolderLayout.addView(layout);
	    }
        customFolderLayout.addView(viewFactory.createSpacer(h()));
        customFolderLayout.addView(viewFactory.createTextView(h(), h().getString(R.string.filename)));
        {
	        final View layout = inflater.inflate(R.layout.part_edittextbutton1, container, false);
	        filenameEdit = (EditText)layout.findViewById(R.id.EditText01);
	        // The pattern is saved back to sett_ssfilename only in onDestroy(). Edits here are lost if
	        // that save does not run.
	        filenameEdit.setText(prefs.getString("sett_ssfilename", "%year%_%month%_%day%_%hour%.%minute%.%second%"));
	        ((Button)layout.findViewById(R.id.Button01)).setText(R.string.help);
	        ((Button)layout.findViewById(R.id.Button01)).setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(final View view) {
					// Previews the pattern as currently typed, not the saved one.
					String msg = filenameEdit.getText().toString();
					try{
						// One Calendar snapshot is used for every placeholder, so the preview and
						// the key below show the same instant.
						Calendar c = Calendar.getInstance();
						msg = msg.replace("%year%", DisplayUtils.padLeft(c.get(Calendar.YEAR) + "", "0", 4));
						// Calendar.MONTH counts from 0, hence the +1; month index 2 prints as
						// "03". Each field is zero-padded to a fixed width by
						// DisplayUtils.padLeft, for example hour 9 as "09".
						msg = msg.replace("%month%", DisplayUtils.padLeft((c.get(Calendar.MONTH) + 1) + "", "0", 2));
						msg = msg.replace("%day%", DisplayUtils.padLeft(c.get(Calendar.DAY_OF_MONTH) + "", "0", 2));
						msg = msg.replace("%hour%", DisplayUtils.padLeft(c.get(Calendar.HOUR_OF_DAY) + "", "0", 2));
						msg = msg.replace("%minute%", DisplayUtils.padLeft(c.get(Calendar.MINUTE) + "", "0", 2));
						msg = msg.replace("%second%", DisplayUtils.padLeft(c.get(Calendar.SECOND) + "", "0", 2));
						// Day of year and millisecond are padded to three digits; for example, day
						// 45 prints as "045".
						msg = msg.replace("%dayofyear%", DisplayUtils.padLeft(c.get(Calendar.DAY_OF_YEAR) + "", "0", 3));
						msg = msg.replace("%millisecond%", DisplayUtils.padLeft(c.get(Calendar.MILLISECOND) + "", "0", 3));
						msg = msg.replace("%weekofyear%", DisplayUtils.padLeft(c.get(Calendar.WEEK_OF_YEAR) + "", "0", 2));
						// The preview shows the stored counter plus one and does not write the
						// increment back; for example, a stored 41 shows 42.
						int icnt = prefs.getInt("sett_incrementalcounter", 0);
						icnt++;
						msg = msg.replace("%incrementalcounter%", "" + icnt);
						// Only "jpg" gives .jpg, so both "png" and "auto" preview with .png.
						String fileEnding = ".png";
						String iform = prefs.getString("sett_imageformat", "png");
						if(iform.equals("jpg"))fileEnding = ".jpg";
						msg = msg + fileEnding;
						// The message starts with the expanded filename, then lists each
						// placeholder with its current value as a key.
						msg = getString(R.string.filename) + ":\n" + msg + "\n\n%year% - " + DisplayUtils.padLeft(c.get(Calendar.YEAR) + "", "0", 4) + "\n%month% - " + DisplayUtils.padLeft((c.get(Calendar.MONTH) + 1) + "", "0", 2) + "\n%day% - " + DisplayUtils.padLeft(c.get(Calendar.DAY_OF_MONTH) + "", "0", 2);
						msg = msg + "\n%hour% - " + DisplayUtils.padLeft(c.get(Calendar.HOUR_OF_DAY) + "", "0", 2) + "\n%minute% - " + DisplayUtils.padLeft(c.get(Calendar.MINUTE) + "", "0", 2) + "\n%second% - " + DisplayUtils.padLeft(c.get(Calendar.SECOND) + "", "0", 2);
						msg = msg + "\n%dayofyear% - " + DisplayUtils.padLeft(c.get(Calendar.DAY_OF_YEAR) + "", "0", 3) + "\n%millisecond% - " + DisplayUtils.padLeft(c.get(Calendar.MILLISECOND) + "", "0", 3);
						msg = msg + "\n%weekofyear% - " + DisplayUtils.padLeft(c.get(Calendar.WEEK_OF_YEAR) + "", "0", 2);
						msg = msg + "\n%incrementalcounter% - " + icnt;
				    	// Show alert
						DisplayUtils.showMessage(h(), getString(R.string.information), msg);
					}catch(Exception ex){}
				}
			});
	        // Filename row goes into the collapsible custom folder block, below the save location
	        // row.
	        customFolderLayout.addView(layout);
        }
        // Added only after its rows are filled, so the block sits after the Custom switch in the
        // column.
        mainlayout.addView(customFolderLayout);

        
        // Image format
        mainlayout.addView(viewFactory.createSpacer(h()));
        mainlayout.addView(viewFactory.createSeparatorTextView(h(), h().getString(R.string.image_format)));
        {
	        // imageFormatNames was rebuilt with a localized first label; its order still matches
	        // imageFormatValues, so Auto stores "auto", PNG "png" and JPG "jpg".
	        final Spinner spinner = viewFactory.createSpinner(h(), imageFormatNames);
	        mainlayout.addView(spinner);
	        spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
		        @Override
		        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			    	try{
			    		TextView sel = (TextView) view;
				    	// Check 
				        for(int i=0;i<imageFormatNames.length;i++){
				        	if(imageFormatNames[i].equals(sel.getText())){
				        		String curVal = imageFormatValues[i];
				        		// Save
				    	    	prefs.putString("sett_imageformat", curVal);
						    	return;
				        	}
				        }
			    	}catch(Exception ex){}
		        }
		        @Override
		        public void onNothingSelected(AdapterView<?> parent) {}
			});
	        try{
	        	// Load setting
	        	for(int i=0;i<imageFormatValues.length;i++){
		    		// The default "png" selects the second entry, not Auto.
		    		if(imageFormatValues[i].equals(prefs.getString("sett_imageformat", "png"))){
				    	spinner.setSelection(i);
		    			break;
		    		}
	        	}
	        }catch(Exception ex){}
        }

        
        // Notifications
        mainlayout.addView(viewFactory.createSpacer(h()));
        mainlayout.addView(viewFactory.createSeparatorTextView(h(), h().getString(R.string.notification)));
        {
	        // Toast notification switch, off by default, using the same row pattern.
	        final View layout = inflater.inflate(R.layout.part_textviewswitch2, container, false);
	        ((TextView)layout.findViewById(R.id.Text01)).setText(R.string.toast);
	        ((SwitchCompat)layout.findViewById(R.id.Switch01)).setChecked(prefs.getBoolean("sett_notification_toast", false));
	        ((SwitchCompat)layout.findViewById(R.id.Switch01)).setOnCheckedChangeListener(new OnCheckedChangeListener() {
	     		@Override
	     		public final void onCheckedChanged(CompoundButton buttonView, final boolean isChecked)
	     		{
	     			// Save current state 
	     			try{prefs.putBoolean("sett_notification_toast", isChecked);}catch(Exception ex){}
	     		}
	     	});
	     	layout.setOnClickListener(new OnClickListener() {
	     		@Override
	     		public final void onClick(final View v)
	     		{
	     			try{
	     				((SwitchCompat)layout.findViewById(R.id.Switch01)).setChecked(!((SwitchCompat)layout.findViewById(R.id.Switch01)).isChecked());
	     			}catch(Exception ex){}catch(Error err){}
	     		}
	    	});
	        mainlayout.addView(layout);
        }
        try{
	        // The vibrate switch is added only when a method was chosen and the capture method
	        // type is not "noroot5"; the default type "noroot16" passes this check.
	        if(prefs.getInt("screenshotmethodfound", -1) == 1 && !prefs.getString("sett_capturemethod_type", "noroot16").equals("noroot5")){
	        	{
	        		final View layout = inflater.inflate(R.layout.part_textviewswitch2, container, false);
	        		((TextView)layout.findViewById(R.id.Text01)).setText(R.string.vibrate);
	        		((SwitchCompat)layout.findViewById(R.id.Switch01)).setChecked(prefs.getBoolean("sett_notification_vibrate", true));
	        		((SwitchCompat)layout.findViewById(R.id.Switch01)).setOnCheckedChangeListener(new OnCheckedChangeListener() {
	        			@Override
	        			public final void onCheckedChanged(CompoundButton buttonView, final boolean isChecked)
	        			{
	        				// Save current state 
	        				try{prefs.putBoolean("sett_notification_vibrate", isChecked);}catch(Exception ex){}
	        			}
	        		});
	        		layout.setOnClickListener(new OnClickListener() {
	        			@Override
	        			public final void onClick(final View v)
	        			{
	        				try{
	        					((SwitchCompat)layout.findViewById(R.id.Switch01)).setChecked(!((SwitchCompat)layout.findViewById(R.id.Switch01)).isChecked());
	        				}catch(Exception ex){}catch(Error err){}
	        			}
	        		});
	        		mainlayout.addView(layout);
	        	}
	        }
        }catch(Exception ex){}
        
        // Other
        mainlayout.addView(viewFactory.createSpacer(h()));
        mainlayout.addView(viewFactory.createSeparatorTextView(h(), h().getString(R.string.other)));
        {
	        // Row with a Reset button for the "don't show again" options.
	        final View layout = inflater.inflate(R.layout.part_textviewbutton1, container, false);
	        ((TextView)layout.findViewById(R.id.TextView01)).setText(getString(R.string.don_t_show_again));
	        ((Button)layout.findViewById(R.id.Button01)).setText(R.string.reset);
	        ((Button)layout.findViewById(R.id.Button01)).setOnClickListener(new OnClickListener() {
	     		@Override
	     		public final void onClick(final View v)
	     		{
	     			// Reset all don't show message again options
	     			try{prefs.putBoolean("mssg_dodel3fe", false);}catch(Exception ex){}
	     			try{prefs.putBoolean("mssg_sendeertre", false);}catch(Exception ex){}
	     			try{prefs.putBoolean("mssg_zipnamesdfo4t4", false);}catch(Exception ex){}
	     			try{prefs.putBoolean("mssg_icssdahu3", false);}catch(Exception ex){}
	     			try{prefs.putBoolean("set_shake_ewhjifu4", false);}catch(Exception ex){}
	     			try{prefs.putBoolean("set_folderlistener_w4tr3", false);}catch(Exception ex){}
	     			try{Toast.makeText(h(), getString(R.string.done) + "!", Toast.LENGTH_SHORT).show();}catch(Exception ex){}
	     		}
	     	});
	        mainlayout.addView(layout);
        }
        
        
        // Capture method
        mainlayout.addView(viewFactory.createSpacer(h()));
        mainlayout.addView(viewFactory.createSeparatorTextView(h(), h().getString(R.string.screenshot_method)));
        {
	        final View layout = inflater.inflate(R.layout.part_textviewbutton1, container, false);
	        // Kept in a field so the detection result dialog can rewrite the label. It shows
	        // DisplayUtils.getMethodName for the stored type (default "noroot16"), plus " (root)"
	        // when DisplayUtils.isRootMethod says so.
	        methodText = (TextView)layout.findViewById(R.id.TextView01);
        	String elevatedText = "";
        	if(DisplayUtils.isRootMethod(prefs.getString("sett_capturemethod_type", "noroot16")) == true){
        		elevatedText = " (root)";
        	}
	        methodText.setText(getString(R.string.method) + " " + DisplayUtils.getMethodName(prefs.getString("sett_capturemethod_type", "noroot16")) + elevatedText);
	        ((Button)layout.findViewById(R.id.Button01)).setText(R.string.detect);
	        ((Button)layout.findViewById(R.id.Button01)).setOnClickListener(new OnClickListener() {
	     		@Override
	     		public final void onClick(final View v)
	     		{
	     			try{
	     				// Detection opens a progress dialog and starts the worker; any exception
	     				// here is swallowed, so the button just does nothing.
	     				detectCaptureMethod();
	     			}catch(Exception ex){}
	     		}
	     	});
	        mainlayout.addView(layout);
        }

        // 5dp of padding on every side, converted to pixels for this screen by
        // DisplayUtils.dpToPx.
        mainlayout.setPadding(DisplayUtils.dpToPx(h(), 5), DisplayUtils.dpToPx(h(), 5), DisplayUtils.dpToPx(h(), 5), DisplayUtils.dpToPx(h(), 5));
        
        // Banner
        LinearLayout adLayout = viewFactory.createVerticalLayout(h());
        // Weight 0 and wrap_content keep the banner at its natural height below the scroll view.
        adLayout.setLayoutParams(new LinearLayout.LayoutParams(matchParent, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 0F));
        try{
        	// Ads load only when the fragment is embedded. The empty container is still added in
        	// dialog mode, so the layout is the same in both modes.
        	if(isDialog == false){
        		adManager.loadBanner(h(), adLayout, "banner_bottom_settingspage");
        		adManager.loadAd();
        	}
        }catch(Exception ex){}
        totalLayout.addView(adLayout);
        
        // Return layout 
        return totalLayout;
    }
    
    // Broadcast a setting name
	public final void broadcastSetting(final String setting)
	{
		// Sends only when DisplayUtils reports the service as running; otherwise the change is
		// just saved.
		try{
			// Broadcast the change
			if(DisplayUtils.isServiceRunning(h())){
				// The action is the current package name plus ".action". The extras
				// type=updatesettings, what=<setting name> and req_from=settings tell the receiver
				// what changed and who asked.
				Intent intent = new Intent(AppUtils.getPackageName(h(), "current") + ".action");
				intent.putExtra("type", "updatesettings");
				intent.putExtra("what", setting);
				intent.putExtra("req_from", "settings");
				h().sendBroadcast(intent);
			}
		}catch(Exception ex){}
	}
    
    @Override
    public final void onPause()
    {
    	// Uses the same isDialog gate as banner loading, so in dialog mode the banner is never
    	// paused. The pause comes before super.onPause.
    	try{if(adManager != null && isDialog == false)adManager.pauseBanner();}catch(Exception ex){}

        super.onPause();
    }
    
    @Override
    public final void onResume()
    {
        super.onResume();

        // Resumes the banner only after super.onResume, mirroring the order in onPause.
        try{if(adManager != null && isDialog == false)adManager.resumeBanner();}catch(Exception ex){}
    }
    
    /**
     * Opens the progress dialog at 0 of 0, then tries each capture method on a new thread. Needs
     * onActivityCreated to have run, since it creates progressController. The thread is stored in
     * workerThread before it starts, so an older worker still running can see it has been
     * replaced.
     */
    public final void detectCaptureMethod(){
		progressController.setProgress(0, 0);
		progressController.show();
		workerThread = new Thread(new Runnable(){
            @Override
            public final void run()
            {
            	try{
	            	// Get dirs
	    	    	final String ssDirToUse = ImageUtils.getCaptureDirectory(h(), prefs);
	    	    	File ssDir = new File(ssDirToUse);
	    	    	FileUtils.prepareDirectory(ssDir);
	    	    	// Screenshot methods
	    	    	processedNames.clear();
		    		screenshotNames.clear();
		    		captureResults.clear();
		    		screenshotNames = CaptureEngine.getMethodNames();
            		// The first update shows 0 of N before any capture starts; setProgress is
            		// always called on the UI thread.
            		h().runOnUiThread(new Runnable(){
    					@Override
    					public final void run()
    					{
    						try{
    							progressController.setProgress(processedNames.size(), screenshotNames.size());
    						}catch(Exception ex){}
    					}
            		});
		    		// Loop through them
		    		for(String name:screenshotNames){	
		    	    	// Set file name
		        		String filename = name + ".png";	
		        		// Wall-clock time around the capture call, in milliseconds, becomes the
		        		// duration shown in the result list.
		        		long before = new Date().getTime();
		        		// Each method writes <name>.png into the capture directory using the
		        		// chosen image format. The first entry of the result array is "ok" on
		        		// success.
		        		String[] results = CaptureEngine.capture(h(), name, ssDirToUse, filename, prefs.getString("sett_imageformat", "png"), null);
		        		long after = new Date().getTime();
		        		// A detection started again meanwhile owns the lists and the dialog now.
		        		if(workerThread != Thread.currentThread())return;
						// A method counts only if it reported ok and its file decodes, sampled at
						// 100dp, to a bitmap that is not blank; an ok result with an empty image
						// is dropped. The size recorded is the file's length in bytes.
						if(results != null && results[0].equals("ok")){
							String newLocation = ssDirToUse + filename;
							Bitmap dispbmp = ImageUtils.decodeSampled(newLocation, DisplayUtils.dpToPx(h(), 100), DisplayUtils.dpToPx(h(), 100));
							boolean fail = false;
							if(dispbmp == null || ImageUtils.isBlank(dispbmp) == true)fail = true;
							if(fail == false){
								captureResults.add(new CaptureResult(name, new File(newLocation).length(), after - before));
							}
							// The bitmap is only needed for the blank check, so it is recycled at
							// once.
							if(dispbmp != null)try{dispbmp.recycle();}catch(Exception ex){}
						}
						// Every method tried is counted, whether it worked or not, so an
						// uncancelled run ends at N of N.
						processedNames.add(name);
	            		h().runOnUiThread(new Runnable(){
	    					@Override
	    					public final void run()
	    					{
	    						try{
	    							progressController.setProgress(processedNames.size(), screenshotNames.size());
	    						}catch(Exception ex){}
	    					}
	            		});
		    			// Cancelled?
		    			if(progressController.isRunning() == false){
		    				// isRunning() turning false counts as cancellation: the loop stops
		    				// after the current method, and the result step below is skipped.
		    				break;
		    			}
		    		}
		    		// Not cancelled
		    		if(progressController.isRunning() == true){
		        		// Results are shown only when the run was not cancelled. Building the list
		        		// and dialogs happens on the UI thread.
		        		h().runOnUiThread(new Runnable(){
							@Override
							public final void run()
							{
								try{
									// Results found
						    		if(captureResults.size() > 0){
						    			// Entries are built in captureResults order, so the
						    			// dialog's which index maps straight back to the same
						    			// CaptureResult. Thumbnails are decoded at 50dp from the
						    			// same <capture dir><name>.png path the worker wrote.
						    			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
						    			for(CaptureResult res:captureResults){
						    				String thispath = ImageUtils.getCaptureDirectory(h(), prefs) + res.name + ".png";
						    				String elevatedText = "";
						    				if(DisplayUtils.isRootMethod(res.name) == true)elevatedText = " (root)";
						    				Map<String, Object> map = new HashMap<String, Object>();
						    				map.put("line1", getString(R.string.method) + " " + DisplayUtils.getMethodName(res.name) + elevatedText);
						    				// Milliseconds become seconds by dividing by 1000; for
						    				// example, 1530 ms shows as 1.53, followed by the
						    				// seconds label and the file size from
						    				// FileUtils.formatSize.
						    				map.put("line2", ((double)res.duration / 1000D) + " " + getString(R.string.seconds) + " (" + FileUtils.formatSize(res.size) + ")");
						    				map.put("img", ImageUtils.decodeSampled(thispath, DisplayUtils.dpToPx(h(), 50), DisplayUtils.dpToPx(h(), 50)));
						    				list.add(map);
						    			}
							    		SimpleAdapter sa = new SimpleAdapter(h(), list, R.layout.list_img_txt2, new String[]{"line1","line2","img"}, new int[]{R.id.text1, R.id.text2, R.id.img});
							    		// Sets Bitmap values into ImageViews and returns true.
							    		// Returning false for every other pair leaves the two text
							    		// columns to SimpleAdapter's default binding.
							    		sa.setViewBinder(new ViewBinder() {
							    			@Override
							    			public boolean setViewValue(View view,Object data,String textRepresentation) {
							    				try{
							    					if(view instanceof ImageView & data instanceof Bitmap) {
							    						ImageView iv = (ImageView)view;
							    						Bitmap bm = (Bitmap)data;
							    						iv.setImageBitmap(bm);
							    						return true;
							    					}
							    				}catch(Exception ex){}
												return false;
							    			}
							    		});
							            new AlertDialog.Builder(h())
						            	.setTitle(R.string.select)
						            	.setAdapter(sa, new DialogInterface.OnClickListener() {
						    				@Override
						    				public void onClick(DialogInterface dialog, int which) {
												try{
													// Saving the chosen name and setting
													// screenshotmethodfound to 1 is what adds the
													// timeout, countdown and vibrate controls the next
													// time this view is built.
													CaptureResult res = captureResults.get(which);
													prefs.putString("sett_capturemethod_type", res.name);
						    						String elevatedText = "";
				    								if(DisplayUtils.isRootMethod(res.name) == true)elevatedText = " (root)";
				    								// Updates the visible label at once with the same
				    								// name and " (root)" rule used when the view is
				    								// built.
				    								methodText.setText(getString(R.string.method) + " " + DisplayUtils.getMethodName(res.name) + elevatedText);
													prefs.putInt("screenshotmethodfound", 1);
												}catch(Exception ex){}
												
						    				}
						    			}).show();
							    		return;
						    		}else{
							    		try{
							    			// 0 records that detection ran and found nothing,
							    			// which keeps the timeout and countdown controls
							    			// hidden.
							    			prefs.putInt("screenshotmethodfound", 0);
							    		}catch(Exception ex){}
					    				// From API level 14 (Ice Cream Sandwich) up, the user gets
					    				// a combined how-to message. Older versions get a dialog
					    				// offering contact or uninstall through
					    				// CaptureControlFragment.
					    				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
						    				DisplayUtils.showMessage(h(), h().getString(R.string.information),
						    						DisplayUtils.formatText(h(), h().getString(R.string.nothing_found)) + "\n\n" +
						    						DisplayUtils.formatText(h(), h().getString(R.string.ics_howto_take_screenshot_txt)) + "\n\n" +
						    						DisplayUtils.formatText(h(), h().getString(R.string.only_works_if_capture_service_started)));				    					
					    				}else{
											new AlertDialog.Builder(h())
											.setTitle(h().getString(R.string.information))
											.setMessage(DisplayUtils.formatText(h(), h().getString(R.string.no_capture_method_found_txt)))
											.setPositiveButton(R.string.contact, new DialogInterface.OnClickListener() {
												@Override
												public void onClick(final DialogInterface dialog, final int whatButton) {
													CaptureControlFragment.sendContactEmail(h());
												}
											}).setNegativeButton(R.string.uninstall, new DialogInterface.OnClickListener() {
												@Override
												public void onClick(final DialogInterface dialog, final int whatButton) {
													CaptureControlFragment.uninstallApp(h());
												}
											}).setCancelable(true).create().show();
					    				}
						    		}
								}catch(Exception ex){}
							}
			    		});
		    		}
            	}catch(Exception ex){}
				// Close progress
            	try{
	        		// Sits outside the main try, so it runs after success, cancellation or an
	        		// exception, and closes the progress dialog on the UI thread. The early return
	        		// taken when a newer detection has taken over skips this step and leaves the
	        		// dialog to the newer worker.
	        		h().runOnUiThread(new Runnable(){
						@Override
						public final void run()
						{
							try{
				        		progressController.dismiss();
				        	}catch(Exception ex){}
						}
		    		});
            	}catch(Exception ex){}
            }
        });
		// The call returns at once; all capture work and result dialogs follow from the worker.
		workerThread.start();
    }
	
	/**
	 * Shared by the worker and the UI runnables: screenshotNames holds every method to try and
	 * processedNames those already tried. Their sizes drive the progress display.
	 */
	ArrayList<String> screenshotNames = new ArrayList<String>();
	ArrayList<String> processedNames = new ArrayList<String>();
	
	/**
	 * One working method from a detection run: its name, the test file's size in bytes and the
	 * capture time in milliseconds.
	 */
	public final class CaptureResult{
		public CaptureResult(String inName, long inSize, long inDuration){
			name = inName;size = inSize;duration = inDuration;
		}
		String name = "";
		long size = 0;
		long duration = 0;
	}
	/**
	 * Working methods in the order they were tried; the choice dialog looks them up by position.
	 */
	ArrayList<CaptureResult> captureResults = new ArrayList<CaptureResult>();



    
    @Override
    public final void onDestroy()
    {    
    	// Uses the same isDialog gate as the other banner calls.
    	try{if(adManager != null && isDialog == false)adManager.destroyBanner();}catch(Exception ex){}
        // Save folder
    	try{
			String file = folderEdit.getText().toString();
	    	// A trailing slash is added so the stored folder can be joined directly with a
	    	// filename; for example, "/storage/Shots" becomes "/storage/Shots/".
	    	if(!file.endsWith("/"))file += "/";
	    	File ssDir = new File(file);
	    	if(!ssDir.exists()) ssDir.mkdirs();
	    	// Access ok?
	    	if(ssDir.exists() && ssDir.canWrite()){
				prefs.putString("sett_ssdir", file);
	    	}
		}catch(Exception ex){}catch(Error er){}
    	// Save filename
    	try{prefs.putString("sett_ssfilename", filenameEdit.getText().toString());}catch(Exception ex){}catch(Error er){}
    	
    	// Apply settings on the start fragment
		try{
			// When the host is viewStart1, the fragment tagged "start" is told to re-read its
			// settings. This runs after the saves above, so it sees the new folder and filename.
			if(h() instanceof viewStart1){
				((CaptureControlFragment)((viewStart1)h()).getSupportFragmentManager().findFragmentByTag("start")).applySettingsChange();
			}
		}catch(Exception ex){}catch(Error er){}
		
		// Don't leak
		try{
	    	// References are dropped only after the saves and the notification, which need prefs
	    	// and the edit fields. Helpers that have release() are released before they are
	    	// nulled.
	    	try{viewFactory = null;}catch(Exception ignored){}
	    	try{folderBrowser.release();}catch(Exception ignored){}
	    	try{folderBrowser = null;}catch(Exception ignored){}
	    	try{prefs = null;}catch(Exception ignored){}
	    	try{progressController.release();}catch(Exception ignored){}
	    	try{progressController = null;}catch(Exception ignored){}
	    	try{adManager.release();}catch(Exception ignored){}
	    	try{adManager = null;}catch(Exception ignored){}
	    	try{browseDialog = null;}catch(Exception ignored){}
		}catch(Error ignored){}
    	
        super.onDestroy();
    }
    
    @Override
    public final void onDismiss(final DialogInterface dialog) 
    {
        // Closing the dialog calls the fragment's dismiss(), so the fragment is removed together
        // with its dialog.
        super.dismiss();
    }
    

    /**
     * Created in onCreateView or onActivityCreated and set to null in onDestroy; every listener
     * here reads and writes through it.
     */
    PrefStore prefs;
    /**
     * Builds the plain layouts, labels, spacers and spinners that onCreateView stacks.
     */
    ViewFactory viewFactory = new ViewFactory();
    /**
     * Read only in onDestroy, where their text becomes sett_ssdir and sett_ssfilename.
     */
    EditText folderEdit, filenameEdit;
    /**
     * Stays null unless the timeout block was built (screenshotMethodFound equal to 1).
     */
    View countdownLayout;
    AdManager adManager;
    
    int matchParent = LinearLayout.LayoutParams.MATCH_PARENT;
    /**
     * Copied from prefs in onCreateView; -1 until then.
     */
    int screenshotMethodFound = -1;

    /**
     * Set true only in onCreateDialog; false means embedded, which enables the banner.
     */
    boolean isDialog = false;
    
    /**
     * themeNames and themeValues stay null until onCreateView fills them.
     */
    String[] themeNames = null, themeValues = null;
    /**
     * One-entry Auto defaults used if building the language lists fails.
     */
    String[] languageNames = new String[]{"Auto"}, languageValues = new String[]{"auto"};
    /**
     * The label arrays declared here are overwritten with localized strings in onCreateView. The
     * value arrays are never reassigned, so any change to order or length must be made in both
     * places.
     */
    String[] switchColorNames = new String[]{"Nothing","Switch red and green","Switch green and blue","Switch blue and red"};
    String[] switchColorValues = new String[]{"","r-g","g-b","b-r"};
    String[] rotationNames = new String[]{"Nothing","-90 degrees","90 degrees","180 degrees"};
    int[] rotationDegrees = new int[]{0,-90,90,180};
    String[] imageFormatNames = new String[]{"Auto", "PNG", "JPG"};
    String[] imageFormatValues = new String[]{"auto", "png", "jpg"};
    String[] timeoutNames = new String[]{"0 seconds", "1 second", "2 seconds", "3 seconds", "4 seconds", "5 seconds", "10 seconds",
    		"15 seconds", "20 seconds", "25 seconds", "30 seconds", "45 seconds", "60 seconds", "90 seconds",
    		"120 seconds", "180 seconds", "240 seconds", "300 seconds"};
    /**
     * Seconds matching timeoutNames by index; 0 means no delay and hides the countdown switch.
     */
    int[] timeoutSeconds = new int[]{0,1,2,3,4,5,10,15,20,25,30,45,60,90,120,180,240,300};
    
    /**
     * One DialogFactory shared by every Browse click. BrowseClickListener resets its context,
     * listener and starting folder each time, and the dialog buttons read its selectedPath.
     */
    DialogFactory folderBrowser = new DialogFactory();
    /**
     * Latest browse dialog shown, kept so Cancel can dismiss it.
     */
    AlertDialog browseDialog = null;

    LinearLayout customFolderLayout;

    TextView methodText;
    
    ProgressDialogController progressController;
    /**
     * volatile so the worker's ownership check sees a newer detection's thread, which is written
     * from the UI thread.
     */
    volatile Thread workerThread;

    /**
     * Opens a folder browser built on folderBrowser. Choosing a folder only fills folderEdit; it
     * is stored as sett_ssdir later, in onDestroy.
     */
    final class BrowseClickListener implements OnClickListener 
    {
    	@Override
    	public final void onClick(final View v)
        {
    		try{
            	String ssDirToUse = ImageUtils.getSaveDirectory(h(), prefs);
        		// Starts in the current save folder, or at the root "/" when that path is empty or
        		// does not exist.
        		if(ssDirToUse.equals("") || !FileUtils.exists(ssDirToUse)) ssDirToUse = "/";
        		// Build the folder browser dialog
        		DialogFactory browser = folderBrowser;
        		FragmentActivity activity = h();
        		String title = getString(R.string.select);
        		// The shared factory's fields are overwritten on every click, replacing any
        		// earlier browse state, and its listener is cleared.
        		browser.context = activity;
        		browser.listener = null;
        		browser.currentDir = ssDirToUse;
        		AlertDialog.Builder builder = new AlertDialog.Builder(browser.context);
        		builder.setTitle(title);
        		browser.layout = new LinearLayout(browser.context);
        		browser.layout.setOrientation(LinearLayout.VERTICAL);
        		browser.pathText = new TextView(browser.context);
        		// A text appearance is applied only when ThemeUtils returns a non-zero style.
        		if(ThemeUtils.getTextAppearance(browser.context) != 0){
        			browser.pathText.setTextAppearance(activity, ThemeUtils.getTextAppearance(browser.context));
        		}
        		// The path label starts at the starting folder.
        		browser.pathText.setText(browser.currentDir);
        		browser.layout.addView(browser.pathText);
        		browser.statusText = new TextView(browser.context);
        		browser.statusText.setId(1001);
        		browser.listView = new ListView(browser.context);
        		browser.listView.setCacheColorHint(Color.TRANSPARENT);
        		// Item clicks go to the factory's own ItemClickListener, an inner instance bound
        		// to this same factory.
        		browser.listView.setOnItemClickListener(browser.new ItemClickListener());
        		browser.layout.addView(browser.listView);
        		// Fills the list for the starting folder before the layout is put in the dialog.
        		browser.loadDirectory(browser.currentDir);
        		builder.setView(browser.layout);
        		builder.setPositiveButton(R.string.select_folder, new DialogInterface.OnClickListener() {
        			@Override
        			public final void onClick(DialogInterface dialog, int which) {
        				try{
							// The chosen folder is kept only if writable; otherwise an error is
							// shown and the field is left unchanged. Accepting only fills the edit
							// field; the folder is committed to sett_ssdir in onDestroy().
							String val = folderBrowser.selectedPath + "/";
							// Writable?
							try{if(!(new File(val).canWrite())){
								DisplayUtils.showMessage(h(), getString(R.string.error), getString(R.string.no_write_access));
								return;
							}}catch(Exception ex){}
							// Save
							try{
								// Remembers the chosen folder in location_browsesavewhere as soon
								// as it passes the write check.
								prefs.putString("location_browsesavewhere", val);
							}catch(Exception ex){}
					    	folderEdit.setText(val);
        				}catch(Exception ex){}
        			}
        		});
        		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
        			@Override
        			public final void onClick(DialogInterface dialog, int which) {
						try{
							// Cancel also remembers the last browsed path in
							// location_browsesavewhere, but unlike Select it leaves the edit field
							// unchanged.
							String val = folderBrowser.selectedPath + "/";
							prefs.putString("location_browsesavewhere", val);
						}catch(Exception ex){}
            			try{
                	    	// Dismisses the dialog kept from the last show; null is checked in
                	    	// case no dialog was kept.
                	    	if(browseDialog != null) browseDialog.dismiss();
            			}catch(Exception ex){}
        			}
        		});
        		// Keeps the shown dialog so the Cancel handler can dismiss it.
        		browseDialog = builder.show();
            }catch(Exception ex){}
        }
    }
}
