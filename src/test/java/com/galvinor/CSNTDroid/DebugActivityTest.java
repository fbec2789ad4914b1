/*
 * Runs the debug screen's image check over the extracted sample database, where one question's
 * picture is missing. Checks that the log names that question and ends with a broken count of 1.
 */
package com.galvinor.CSNTDroid;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.robolectric.Robolectric;

public class DebugActivityTest extends AppTestCase {

	@org.junit.Test
	public void imageCheckCountsTheMissingPicture() throws Exception {
		installPack();
		Utils.ExtractDatabaseFile();
		DebugActivity activity = Robolectric.setupActivity(DebugActivity.class);
		activity.findViewById(R.id.buttonTestImages).performClick();
		idle();
		String log = ((TextView) activity.findViewById(R.id.textViewLog)).getText().toString();
		assertTrue(log, log.contains("Problem with image q3.png of question 3"));
		assertTrue(log, log.endsWith("Job done! Broken images = 1"));
	}
}
