/*
 * Holds one application Context statically; TranslationManager reads assets through it.
 */
package com.velvevex.smartlock.Utility;

import android.content.Context;

public class Globals
{
	public static Context	APP_CONTEXT				= null;
}
