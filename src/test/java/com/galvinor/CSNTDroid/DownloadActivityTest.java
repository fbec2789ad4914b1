/*
 * Drives the download screen from StartActivity through ResDownloadService to a finished pack,
 * using a local download server and a faked network state. The screen starts the service instead
 * of fetching itself. runStartedService therefore builds that service from the started intent,
 * lets its work and posts run, then destroys it. The broadcasts it sent are read back by action to
 * check their order. Cases cover Wi-Fi, a mobile connection that asks first, a failed download,
 * receiver registration over the screen's lifecycle, the back button and the update explanation
 * dialog.
 */
package com.galvinor.CSNTDroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvinor.CSNTDroid.services.ResDownloadService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class DownloadActivityTest extends AppTestCase {

	static void setWiFi(boolean wifi) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Background data is switched on and the active network is set connected; only the network
		// type differs between the two cases.
		shadowOf(cm).setBackgroundDataSetting(true);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Opens the download screen the way StartActivity does without a data pack. */
	static DownloadActivity openDownload(ActivityController<StartActivity> start) {
		// Without a pack, StartActivity opens the download screen from onResume, so its next
		// started activity is that intent, with the explanation flag false.
		Intent intent = shadowOf(start.get()).getNextStartedActivity();
		return Robolectric.buildActivity(DownloadActivity.class, intent).setup().get();
	}

	/** Runs the service that the screen started, as Android would. */
	static void runStartedService(DownloadActivity activity) {
		Intent started = shadowOf(activity).getNextStartedService();
		assertEquals(ResDownloadService.class.getName(), started.getComponent().getClassName());
		ServiceController<ResDownloadService> service = Robolectric.buildService(ResDownloadService.class, started).create();
		// AsyncTask work already runs in line; idle then runs what it posted to the main looper
		// before the service is destroyed.
		idle();
		service.destroy();
	}

	/** The layout that a dialog built in code was given. */
	static LinearLayout content(Dialog dialog) {
		return (LinearLayout) ((android.view.ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
	}

	static List<String> broadcastActions() {
		List<String> actions = new ArrayList<String>();
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			// Keeps each action once, in order of first appearance, so repeated progress
			// broadcasts count as one entry.
			if (!actions.contains(i.getAction())) {
				actions.add(i.getAction());
			}
		}
		return actions;
	}

	@org.junit.Test
	public void downloadOverWiFiFetchesThePackAndTheExamRunsOnIt() throws Exception {
		try (DownloadServer server = new DownloadServer()) {
			setWiFi(true);
			ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class).setup();
			DownloadActivity activity = openDownload(start);
			activity.findViewById(R.id.buttonDownload).performClick();
			// On Wi-Fi the click starts at once: the start panel hides and the progress panel
			// shows.
			assertEquals(View.GONE, activity.findViewById(R.id.layoutBeforeStart).getVisibility());
			assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutInProgress).getVisibility());
			runStartedService(activity);

			assertTrue(dataFile("dtd").exists());
			assertEquals(List.of("UPDATE_PROGRESS_ACTION", "DOWNLOAD_COMPLETED_ACTION"), broadcastActions());
			NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
			assertFalse(shadowOf(nm).getAllNotifications().isEmpty());
			// After the completed broadcast the screen closes itself.
			assertTrue(activity.isFinishing());

			// StartActivity's next resume finds the pack, so it neither finishes nor opens the
			// download screen. The exam then runs on the nine questions of the downloaded pack.
			start.pause().resume();
			assertFalse(start.get().isFinishing());
			assertNull(shadowOf(start.get()).getNextStartedActivity());
			start.get().findViewById(R.id.buttonLinearSTart).performClick();
			ExamActivity exam = ExamActivityTest.startExam(shadowOf(start.get()).getNextStartedActivity());
			assertEquals(9, ExamActivityTest.pager(exam).getPageCount());
		}
	}

	@org.junit.Test
	public void withoutWiFiTheDialogAsksFirst() throws Exception {
		try (DownloadServer server = new DownloadServer()) {
			setWiFi(false);
			DownloadActivity activity = openDownload(Robolectric.buildActivity(StartActivity.class).setup());
			activity.findViewById(R.id.buttonDownload).performClick();
			Dialog dialog = ShadowDialog.getLatestDialog();
			LinearLayout buttons = content(dialog);
			// Without Wi-Fi the click shows a dialog built in code with four children. Child 1
			// dismisses it without starting the service; child 3 dismisses it and starts the
			// download.
			assertEquals(4, buttons.getChildCount());
			buttons.getChildAt(1).performClick();
			assertFalse(dialog.isShowing());
			assertNull(shadowOf(activity).getNextStartedService());

			activity.findViewById(R.id.buttonDownload).performClick();
			dialog = ShadowDialog.getLatestDialog();
			content(dialog).getChildAt(3).performClick();
			assertFalse(dialog.isShowing());
			runStartedService(activity);
			assertTrue(dataFile("dtd").exists());
			assertTrue(activity.isFinishing());
		}
	}

	@org.junit.Test
	public void failedDownloadDeletesThePartialFileAndOffersToRetry() throws Exception {
		// The server is given a pack path that does not exist, so the download fails.
		try (DownloadServer server = new DownloadServer("--pack", "target/no-such-pack")) {
			setWiFi(true);
			DownloadActivity activity = openDownload(Robolectric.buildActivity(StartActivity.class).setup());
			// An empty dtd file is created first, so the test can check that the failure removes
			// what is at that path.
			dataFile("").mkdirs();
			new FileOutputStream(dataFile("dtd")).close();
			activity.findViewById(R.id.buttonDownload).performClick();
			runStartedService(activity);

			assertFalse(dataFile("dtd").exists());
			// The first distinct broadcast is the failure. The screen stays open with the button
			// relabelled for another try and the start panel shown again.
			assertEquals("DOWNLOAD_FAILED_ACTION", broadcastActions().get(0));
			assertFalse(activity.isFinishing());
			assertEquals(activity.getString(R.string.downloadAgain),
					((Button) activity.findViewById(R.id.buttonDownload)).getText().toString());
			assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutBeforeStart).getVisibility());
			assertEquals(View.GONE, activity.findViewById(R.id.layoutInProgress).getVisibility());
		}
	}

	static int receivers() {
		return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size();
	}

	@org.junit.Test
	public void theScreenHoldsOneReceiverWhileTheDownloadRunsAndNoneOnceClosed() {
		setWiFi(true);
		ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class).setup();
		Intent intent = shadowOf(start.get()).getNextStartedActivity();
		ActivityController<DownloadActivity> screen = Robolectric.buildActivity(DownloadActivity.class, intent).setup();
		screen.get().findViewById(R.id.buttonDownload).performClick();
		Intent started = shadowOf(screen.get()).getNextStartedService();
		// Queuing the AsyncTask work instead of running it keeps the download in progress while
		// the screen's receivers are counted.
		List<Runnable> download = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(download::add);
		ServiceController<ResDownloadService> service = Robolectric.buildService(ResDownloadService.class, started).create();
		// Pausing and resuming must not leave a second receiver. Destroying the screen must leave
		// none, while the service is still alive.
		screen.pause().resume();
		int whileRunning = receivers();
		screen.pause().stop().destroy();
		int onceClosed = receivers();
		service.destroy();
		assertEquals(1, whileRunning);
		assertEquals(0, onceClosed);
	}

	@org.junit.Test
	public void backOnTheDownloadScreenClosesTheApp() {
		ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class).setup();
		DownloadActivity activity = openDownload(start);
		// Back sets the preference flag and finishes; StartActivity's next resume sees the flag,
		// clears it and finishes too.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		start.pause().resume();
		assertTrue(start.get().isFinishing());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(activity)
				.getBoolean("backButtonInDownloadFormPressed", false));
	}

	@org.junit.Test
	public void updateExplanationShowsWhatsNew() throws Exception {
		// With the flag true, the screen shows an alert at once whose text starts with the
		// new-version notice.
		Intent intent = new Intent().putExtra("SHOW_DB_UPDATE_EXPLANATION", true);
		DownloadActivity activity = Robolectric.buildActivity(DownloadActivity.class, intent).setup().get();
		Dialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		String text = ((TextView) dialog.findViewById(R.id.textViewContent)).getText().toString();
		assertTrue(text, text.startsWith("The question database has a new version"));
	}
}
