/*
 * Holds at most one partial wake lock in a static field, so the CPU keeps running during long work
 * while the screen may turn off. acquireLock does nothing while a lock is held, and releaseLock
 * releases the lock and clears the field so the next acquire creates a new one.
 */
package com.mirazo.SMSBackupRestore.utilities;

import android.content.Context;
import android.os.PowerManager;

public class WakeLocker {
	
	private static PowerManager.WakeLock mCpuWakeLock;

	public static void acquireLock(Context context) {
		// A second acquire while the lock is held is skipped, so one releaseLock always frees it.
		if ((mCpuWakeLock != null) && (mCpuWakeLock.isHeld())) {
			LogHelper.logDebug("Lock already exists, not acquing a new one!");
		}
		else 
		{
		    final PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		    mCpuWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.example.backup");
		    mCpuWakeLock.acquire();
		}	    
	} 

	public static void releaseLock() {
	    if ((mCpuWakeLock != null) && (mCpuWakeLock.isHeld())) {
	    	mCpuWakeLock.release();   
		    // Cleared so that a later acquireLock builds a new lock.
		    mCpuWakeLock = null;
	    }	   
	}
}
