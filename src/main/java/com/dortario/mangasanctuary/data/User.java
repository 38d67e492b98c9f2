/*
 * Persists the signed-in member's id, name and session id in the shared preferences from Settings,
 * and rebuilds a User from them; setUser stores them with a connected flag, and disconnectUser
 * blanks them and clears the flag.
 */
package com.dortario.mangasanctuary.data;

import android.content.Context;
import android.content.SharedPreferences;

public class User
{
	public String mUserId = "";
	public String mUserName = "";
	public String mSessId = "";
	
	/**
	 * All four values go into one editor and one commit, then the filled instance is returned.
	 */
	public static User setUser(Context context, String id, String userName, String sessid)
	{
		User u = new User();
		u.mUserId = id;
		u.mUserName = userName;
		u.mSessId = sessid;
		
		SharedPreferences.Editor editor = Settings.getPrefEditor(context);
		editor.putString("USER_ID", u.mUserId);
		editor.putString("USER_NAME", u.mUserName);
		editor.putString("SESS_ID", u.mSessId);
		editor.putBoolean("USER_CONNECTED", true);
		editor.commit();
		
		return u;
	}
	
	public static void disconnectUser(Context context)
	{
		// Writes empty strings instead of removing keys, so getUser afterwards returns a User with
		// all fields empty.
		SharedPreferences.Editor editor = Settings.getPrefEditor(context);
		editor.putString("USER_ID", "");
		editor.putString("USER_NAME", "");
		editor.putString("SESS_ID", "");
		editor.putBoolean("USER_CONNECTED", false);
		editor.commit();
	}
	
	public static User getUser(Context context)
	{
		SharedPreferences pref = Settings.getPref(context);
		
		User user = new User();
		String userUd = pref.getString("USER_ID", "");
		// An empty id counts as no user, so name and session stay empty even if they were stored.
		if(!userUd.equals(""))
		{
			user.mUserId = userUd;
			user.mUserName = pref.getString("USER_NAME", "");
			user.mSessId = pref.getString("SESS_ID", "");
		}
		
		return user;
	}
	
	public static String getUserId(Context context)
	{
		SharedPreferences pref = Settings.getPref(context);
		// The "0" default applies only when the key was never written; after disconnectUser this
		// returns an empty string.
		return pref.getString("USER_ID", "0");
	}
}
