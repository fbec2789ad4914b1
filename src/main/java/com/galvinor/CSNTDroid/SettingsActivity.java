package com.galvinor.CSNTDroid;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Shows the preferences: time limit, question count, question language and skipping right
 * answers in review.
 */
public class SettingsActivity extends PreferenceActivity {

	/**
	 * Language code of the questions, "lv" or "ru". StartActivity refreshes it from the "language"
	 * preference each time it resumes.
	 */
	public static String USER_LOCALE = "lv";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
