/*
 * Reads build-type-dependent strings from resources and decides from a file in the app's private
 * files directory whether the install counts as unregistered. The name and package lookups pick
 * the pro strings for "paid" and the default strings otherwise.
 */
package com.telvolor.screenshot.util;

import android.content.Context;

import com.telvolor.screenshot.PrefStore;
import com.telvolor.screenshot.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public final class AppUtils {

	public static String getPackageName(Context context, String buildType) {
		
		// Any value other than "paid", including "free", gives the default name; a null buildType
		// throws since nothing catches it.
		String packageName = buildType.equals("paid") ? context.getResources().getString(R.string.package_name_paid) :
							 buildType.equals("free") ? context.getResources().getString(R.string.package_name) :
							 							context.getResources().getString(R.string.package_name);
		
		return packageName;
	}
	
	public static String getAppName(Context context, String buildType) {
		
		String appName = buildType.equals("paid") ? context.getResources().getString(R.string.screenshot_easy_pro) :
	 					 buildType.equals("free") ? context.getResources().getString(R.string.screenshot_easy) :
	 					   						   	context.getResources().getString(R.string.screenshot_easy);
		
		return appName;
	}

	public static String getContactEmail(Context context) {
		
		String contactEmail = context.getResources().getString(R.string.contact_email_android);
		
		return contactEmail;
	}
	
	public static boolean isUnregistered(Context context) {
		
		// Defaults to true, so a missing file, a short id, a mismatch or any thrown failure all
		// report unregistered.
		boolean unregistered = true;
		
		try {
			
			String filepath = context.getFilesDir() + "/libss4";
			
            if (filepath != null && filepath.equals("") == false) {
            	
	            File iF = new File(filepath);
	            
				if (iF.exists() == true) {
		            
		            String registration = "";
		            String strLine = "";
		            
		            String uniqueID = (new PrefStore(context)).getString("unique_id_gen", "").trim();
		       
		            if (uniqueID.length() > 17) {
		            	
		        		// With an id of 18 or more chars, this joins chars 5 to 8 (4), 12 to 16
		        		// (5), "ds" and char 1, giving 12 chars.
		        		String ID = uniqueID.substring(5,9) + uniqueID.substring(12,17) + "ds" + uniqueID.substring(1,2);
			        		        		
			            BufferedReader br = new BufferedReader(new FileReader(iF));
			            
			            while ((strLine = br.readLine()) != null) {
			            
			               // Lines are trimmed and joined with no separator, so line breaks in the
			               // file do not affect the comparison.
			               registration += strLine.trim();
			            }

			            try { br.close(); } catch (Exception ex) {} catch (Error ex) {}
			            
			            registration = registration.trim();
			            
			            if (registration.length() > 10) {
			            	
			            	// Drops the first 3 and last 2 chars; a 17-char file body leaves 12
			            	// chars to match the 12-char ID.
			            	registration = registration.substring(3, registration.length() - 2).trim();
			            	
				            if (registration.equals(ID.trim())) {
				            	
				            	unregistered = false;
				            }
			            }
		            }
				}
            }
			
		} catch (Exception ex) {
		} catch (Error ex) {
		}
		
		return unregistered;
	}
}
