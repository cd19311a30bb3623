package com.fenvevan.util;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.StrictMode;

/**
 * Debug utilities.
 *
 */
public class MxitDebugUtils {
	private final static boolean STRICTMODE = true;
	private final static boolean STRICTMODE_DEATH = false;
	
	/**
	 * StrictMode was introduced in Gingerbread (API level 9). 
	 * StrictMode, a developer tool which detects things you might be 
	 * doing by accident and brings them to your attention.
	 */
	@TargetApi(9)
	public static void setStrictMode() {
		// Runs only in debug builds, and only when the STRICTMODE switch is on.
		if (LogUtils.isDebug()) {
			if (Build.VERSION.SDK_INT >= 9 && STRICTMODE) {
		    	// Violations are only logged; nothing here makes them fatal.
		    	StrictMode.ThreadPolicy.Builder threadPolicyBuilder = new StrictMode.ThreadPolicy.Builder()
		    			.detectDiskReads()
			    		.detectDiskWrites()
		    			.detectNetwork()
		    			.penaltyLog();
				
		    	if (Build.VERSION.SDK_INT >= 11) {
		    		/* Added in Honeycomb.
		    		 * Method, used to enclose custom segments of code 
		    		 * that is not detected by the built-in methods: 
		    		 * detectNetwork and detectDiskReads.*/
		    		threadPolicyBuilder.detectCustomSlowCalls();
		    	}

		    	StrictMode.ThreadPolicy threadPolicy = threadPolicyBuilder.build();
		    	// A thread policy applies only to the calling thread, so call this on the main
		    	// thread. The VM policy below applies process-wide.
		    	StrictMode.setThreadPolicy(threadPolicy);
		    	
		    	StrictMode.VmPolicy.Builder vmPolicyBuilder = new StrictMode.VmPolicy.Builder()
		    		.detectAll()
		    		.penaltyLog();
		    	
		    	StrictMode.VmPolicy vmPolicy = vmPolicyBuilder.build();
		    	StrictMode.setVmPolicy(vmPolicy);
		    }
		}
	}
	
	public static void logStack(String str) {
		try {
			// Throwing and catching at once records the caller's stack in the exception, so it can
			// be logged without interrupting the caller.
			throw new RuntimeException(str);
		} catch (Exception e) {
			LogUtils.e("Forcing stack trace", e);
		}
	}

	/**
	 * Returns the text after the last dot: "a.b.C" gives "C", a trailing dot gives "", and text
	 * without a dot comes back unchanged.
	 */
	public static String getClassName(String str) {
		int lastDot = str.lastIndexOf('.');
		if (lastDot >= 0) {
			return str.substring(lastDot + 1);
		}
		return str;
	}

}
