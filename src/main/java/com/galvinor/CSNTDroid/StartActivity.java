/*
 * Launcher screen that routes clicks on its three views to itself and sends each to the exam, the
 * category selection or the settings. Both onCreate and onResume re-read the data pack version
 * into AppUpdater.LOCAL_DB_VERSION. onResume also copies the language preference into
 * SettingsActivity.USER_LOCALE, so a change made in settings applies on the next return here.
 * While the version is 0, each resume opens the download screen, unless the flag set by back on
 * that screen asks to close the app instead.
 */
package com.galvinor.CSNTDroid;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;

/**
 * The launcher screen: starts a simple exam, the category selection or the settings, and opens
 * the download screen while there is no data pack.
 */
public class StartActivity extends Activity implements OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.startform);
		findViewById(R.id.buttonLinearSTart).setOnClickListener(this);
		findViewById(R.id.linearLayoutStartExamWithCategories).setOnClickListener(this);
		findViewById(R.id.imageViewSettings).setOnClickListener(this);

		// Set before app_launched is called, so that call sees the version of the pack now on
		// disk.
		AppUpdater.LOCAL_DB_VERSION = Utils.CheckDataZipFileAndReturnVersion();
		AppUpdater.app_launched(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		SettingsActivity.USER_LOCALE = settings.getString("language", "lv");

		AppUpdater.LOCAL_DB_VERSION = Utils.CheckDataZipFileAndReturnVersion();
		if (AppUpdater.LOCAL_DB_VERSION == 0) {
			// Back on the download screen means the user does not want the data pack now.
			if (settings.getBoolean("backButtonInDownloadFormPressed", false)) {
				// The flag is cleared before finishing, so the next launch without a pack opens
				// the download screen again instead of closing at once.
				settings.edit().putBoolean("backButtonInDownloadFormPressed", false).commit();
				finish();
			} else {
				Intent i = new Intent(this, DownloadActivity.class);
				// false keeps the download screen from showing the new-version explanation dialog
				// that true brings up.
				i.putExtra("SHOW_DB_UPDATE_EXPLANATION", false);
				startActivity(i);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.buttonLinearSTart) {
			Intent i = new Intent(this, ExamActivity.class);
			i.putExtra(Test.EXAM_TYPE_CONST, Test.EXAM_TYPE_SIMPLE_TEST);
			startActivity(i);
		} else if (v.getId() == R.id.linearLayoutStartExamWithCategories) {
			startActivity(new Intent(this, CategorySelectionActivity.class));
		} else if (v.getId() == R.id.imageViewSettings) {
			startActivity(new Intent(this, SettingsActivity.class));
		}
	}
}
