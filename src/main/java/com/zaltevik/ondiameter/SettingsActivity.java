/*
 * Shows the preference screen built from R.xml.preferences; chosen values are saved to the default
 * shared preferences, which CustomView rereads after returning.
 */
package com.zaltevik.ondiameter;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen opened by the menu button. Its preferences are the ones CustomView reads.
 */
public class SettingsActivity extends PreferenceActivity {
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
