/*
 * Thin static wrappers over the app's default SharedPreferences, which the settings screens use to
 * save and read a flag, a text or a number under one of the key constants below. Each setter opens
 * an editor, puts one value and commits it synchronously, so the very next getter call can read
 * what was written. Each getter either takes the value to return when the key is absent or falls
 * back to null or 0.
 */
package com.velvevex.smartlock.Database;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

public class SharedPreferencesControl {


    /**
     * Key names shared by every caller. A key must always be written and read through the same
     * typed pair (for example setDefaultsI with getDefaultsI for LANGUAGE_ID), because
     * SharedPreferences throws ClassCastException when a key holds another type.
     */
    public static final String IS_THERE_PASSWORD = "IS_THERE_PASSWORD";
    public static final String PASSWORD = "PASSWORD";
    public static final String AUTO_CONNECTION = "AUTO_CONNECTION";
    public static final String FIRST_USE_APP = "FIRST_USE_APP";
    public static final String ENABLE_PASSWORD = "ENABLE_PASSWORD";
    public static final String LANGUAGE_ID = "LANGUAGE_ID";
    public static final String MAC_ID = "MAC_ID";
    public static final String LAST_CONNECTED_DEVICE = "LAST_CONNECTED_DEVICE";
    public static final String FAVORITE_DEVICE_MAC_ID = "FAVORITE_DEVICE_MAC_ID";


    public static void setDefaultPass(String key, boolean value, Context context){

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(key, value);
        // commit() writes to disk before it returns, but its success flag is dropped here and in
        // the other setters, so callers never learn of a failed write.
        editor.commit();

    }

    public static void setDefaults(String key, String value, Context context){

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(key, value);
        editor.commit();

    }


    public static void setDefaultsI(String key, int value, Context context){

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt(key, value);
        editor.commit();

    }

    public static void setDefaultsB(String key, boolean value, Context context) {

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(key, value);
        editor.commit();
    }


    public static String getDefaultS(String key, Context context) {
        SharedPreferences sharedPref  = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns null when the key was never written; use the three-argument overload for a
        // different fallback.
        return sharedPref.getString(key, null);
    }

    public static String getDefaultS(String key, Context context, String defaultValue) {
        SharedPreferences sharedPref  = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getString(key, defaultValue);
    }

    public static int getDefaultsI(String key, Context context) {
        SharedPreferences sharedPref  = PreferenceManager.getDefaultSharedPreferences(context);
        // An unset key reads as 0, so callers cannot tell it from a stored 0. For LANGUAGE_ID this
        // means a language that was never chosen reads the same as id 0.
        return sharedPref.getInt(key, 0);
    }

    public static boolean getDefaultsB(String key, Context context, boolean defaultValue) {
        SharedPreferences sharedPref  = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getBoolean(key, defaultValue);
    }

    public static boolean getDefaultPass(String key, Context context, boolean defaultValue) {
        SharedPreferences sharedPref  = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getBoolean(key, defaultValue);
    }

}
