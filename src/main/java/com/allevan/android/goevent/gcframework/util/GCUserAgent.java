/*
 * Builds a user-agent string of the form Name/Version(Android Release) from the app name resource,
 * the package's versionName and the OS release; for example, app name Demo, version 1.2 on Android
 * 4.4 gives "Demo/1.2(Android 4.4)".
 */
package com.allevan.android.goevent.gcframework.util;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import pt.optimus.optimusalive2011.R;

/**
 * Formats a user-agent string from a context.
 *
 */
public class GCUserAgent {
	
	private GCUserAgent() { }
	
	/**
	 * Formats a user agent <code>String</code> from a given <code>Context</code>
	 * @param context
	 * @return an user-agent <code>String</code>.
	 */
	public static String buildFromContext(Context context) {
		final StringBuilder builder = new StringBuilder();
		
    	String applicationName = context.getString(R.string.app_name);
    	// An empty app name becomes "Unknown", so the string always starts with a product token.
    	if (TextUtils.isEmpty(applicationName)) {
    		applicationName = "Unknown";
    	}
    	
    	builder.append(applicationName);
        builder.append("/");
        
        String applicationVersion = null;
        
        // Any failure while reading package info is swallowed, and applicationVersion stays null.
        try {
        	applicationVersion = 
				context.getPackageManager().getPackageInfo(context.getPackageName(),0).versionName;
        } catch (Exception e1) {	}
        
        if (TextUtils.isEmpty(applicationVersion)) {
        	// TODO: unknown
        }
    		
        builder.append(applicationVersion);
        builder.append("(Android ");
        
        String androidVersion = Build.VERSION.RELEASE;
        // An empty OS release is also replaced by "Unknown".
        if (TextUtils.isEmpty(androidVersion)) {
        	androidVersion = "Unknown";
        }
        
        builder.append(androidVersion);
        builder.append(")");
        
        return builder.toString();
	}

}
