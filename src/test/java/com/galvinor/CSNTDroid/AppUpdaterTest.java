/*
 * Checks the update check that StartActivity triggers on launch, against a local download server
 * started with the given versions. The last-check time lives in the "appupdater" preferences:
 * setting it two days back makes the launch ask the server, while a first launch with no stored
 * time only records it. A newer app version offers the store link. A newer database version
 * deletes the pack and the extracted database and opens the download screen. Equal versions show
 * no dialog.
 */
package com.galvinor.CSNTDroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class AppUpdaterTest extends AppTestCase {

	static final String LAST_CHECK = "date_of_last_update_check_milliseconds";

	static SharedPreferences updaterPrefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("appupdater", 0);
	}

	/** Launches the app with a pack installed and the last update check two days ago. */
	static StartActivity launchAfterTwoDays() throws Exception {
		installPack();
		// 86400000 ms is one day, so the stored check time is two days old when the activity
		// starts.
		updaterPrefs().edit().putLong(LAST_CHECK, System.currentTimeMillis() - 2 * 86400000L).commit();
		StartActivity activity = Robolectric.setupActivity(StartActivity.class);
		// Runs the work the check posted to the main thread, so its dialog exists before the test
		// looks for it.
		idle();
		return activity;
	}

	@org.junit.Test
	public void newerAppOffersTheStore() throws Exception {
		try (DownloadServer server = new DownloadServer("--app-version", "2.0")) {
			StartActivity activity = launchAfterTwoDays();
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertTrue(((TextView) DownloadActivityTest.content(dialog).getChildAt(0)).getText().toString().contains("2.0"));
			// Child 0 of the dialog's layout holds the message with the server's app version;
			// child 1 is the button that opens the store page.
			DownloadActivityTest.content(dialog).getChildAt(1).performClick();
			Intent market = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, market.getAction());
			assertEquals("market://details?id=com.galvinor.CSNTDroid", market.getDataString());
			assertFalse(dialog.isShowing());
		}
	}

	@org.junit.Test
	public void newerDatabaseIsDeletedAndDownloadedAgain() throws Exception {
		try (DownloadServer server = new DownloadServer("--version", "6")) {
			// The database is extracted too, so the test can check that both the pack and the
			// extracted file are removed.
			Utils.ExtractDatabaseFile();
			StartActivity activity = launchAfterTwoDays();
			Dialog dialog = ShadowDialog.getLatestDialog();
			DownloadActivityTest.content(dialog).getChildAt(1).performClick();
			assertFalse(dataFile("dtd").exists());
			assertFalse(dataFile("dte").exists());
			Intent download = shadowOf(activity).getNextStartedActivity();
			assertEquals(DownloadActivity.class.getName(), download.getComponent().getClassName());
			assertFalse(download.getBooleanExtra("SHOW_DB_UPDATE_EXPLANATION", true));
		}
	}

	@org.junit.Test
	public void firstLaunchOnlyStoresTheTimeAndEqualVersionsShowNothing() throws Exception {
		try (DownloadServer server = new DownloadServer("--version", "6", "--app-version", "2.0")) {
			installPack();
			Robolectric.setupActivity(StartActivity.class);
			idle();
			// No dialog even though the server reports higher versions, because with no stored
			// time the launch only records the time.
			assertNotEquals(0L, updaterPrefs().getLong(LAST_CHECK, 0L));
			assertNull(ShadowDialog.getLatestDialog());
		}
		try (DownloadServer server = new DownloadServer("--version", "5", "--app-version", "1.0")) {
			long twoDaysAgo = System.currentTimeMillis() - 2 * 86400000L;
			launchAfterTwoDays();
			// A check that finds equal versions still replaces the stored time with the current
			// one.
			assertTrue(updaterPrefs().getLong(LAST_CHECK, 0L) > twoDaysAgo);
			assertNull(ShadowDialog.getLatestDialog());
		}
	}
}
