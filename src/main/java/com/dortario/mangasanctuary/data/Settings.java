/*
 * Wraps the app's default SharedPreferences: it hands out the store or an editor, saves and reads
 * the display mode as an int under the listMode key, and reads the adult-content flag.
 */
package com.dortario.mangasanctuary.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Settings
{
	public static String PROPERTY_FIRST_LAUNCH = "first_launch";
	public static String PROPERTY_NBSTART = "nbstart";
	public static String PROPERTY_NEVER_COMMENT = "never_comment";
	public static String PROPERTY_LIST_MODE_TYPE = "listMode";
	
	/**
	 * Values stored under PROPERTY_LIST_MODE_TYPE: 0 means list with images, 1 plain list, 2 grid.
	 */
	public static int LIST_MODE = 1;
	public static int LIST_MODE_IMAGE = 0;
	public static int GRID_MODE = 2;

	public static SharedPreferences getPref(Context context)
	{
		return PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	public static SharedPreferences.Editor getPrefEditor(Context context)
	{
		SharedPreferences pref = getPref(context);
		return pref.edit();
	}
	
	/**
	 * Returns the stored mode int rather than a boolean, and falls back to GRID_MODE (2) when
	 * nothing was saved yet.
	 */
	public static int isListMode(Context context)
	{
		SharedPreferences pref = getPref(context);
		return pref.getInt(PROPERTY_LIST_MODE_TYPE, GRID_MODE);
	}
	
	public static void setModeIsListWithImage(Context context)
	{
		// Each setter commits at once, so the new mode is persisted before the method returns.
		SharedPreferences.Editor editor = getPrefEditor(context);
		editor.putInt(PROPERTY_LIST_MODE_TYPE, LIST_MODE_IMAGE);
		editor.commit();
	}
	
	public static void setModeIsList(Context context)
	{
		SharedPreferences.Editor editor = getPrefEditor(context);
		editor.putInt(PROPERTY_LIST_MODE_TYPE, LIST_MODE);
		editor.commit();
	}
	
	public static void setModeIsGrid(Context context)
	{
		SharedPreferences.Editor editor = getPrefEditor(context);
		editor.putInt(PROPERTY_LIST_MODE_TYPE, GRID_MODE);
		editor.commit();
	}
	
	public static boolean isShowAdult(Context context)
	{
		SharedPreferences pref = getPref(context);
		// This key is not among the constants above, and the result is false when it was never
		// set.
		return pref.getBoolean("show_adult", false);
	}
}
