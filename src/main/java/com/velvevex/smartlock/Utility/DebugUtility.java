/*
 * Writes debug messages to Logcat under the tag UTOPIC_LOG.
 */
package com.velvevex.smartlock.Utility;

import android.util.Log;

public class DebugUtility
{
	public static boolean	DESI_DEBUG_STATE;

	public static void log(String message)
	{
		Log.d("UTOPIC_LOG", message);
	}
}
