/*
 * Shows the settings screen from the preferences XML resource, using the older PreferenceActivity
 * API whose deprecation warning is suppressed.
 */
package com.dortario.mangasanctuary;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Ecran des préférences (res/xml/preferences.xml).
 */
public class Activity_Preferences extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
