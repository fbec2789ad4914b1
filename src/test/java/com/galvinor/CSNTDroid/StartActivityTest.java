/*
 * Checks where StartActivity sends the user. Without a pack, it at once starts DownloadActivity.
 * With a pack, it starts nothing by itself, while its start, category and settings views each
 * launch their own screen.
 */
package com.galvinor.CSNTDroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class StartActivityTest extends AppTestCase {

	@org.junit.Test
	public void withoutPackOpensDownloadScreen() {
		StartActivity activity = Robolectric.setupActivity(StartActivity.class);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(DownloadActivity.class.getName(), next.getComponent().getClassName());
		// The default of true makes this fail if the extra is missing, so the extra must be
		// present and false.
		assertFalse(next.getBooleanExtra("SHOW_DB_UPDATE_EXPLANATION", true));
	}

	@org.junit.Test
	public void withPackEntriesOpenTheirScreens() throws Exception {
		installPack();
		StartActivity activity = Robolectric.setupActivity(StartActivity.class);
		ShadowActivity shadow = shadowOf(activity);
		assertEquals(null, shadow.getNextStartedActivity());

		// getNextStartedActivity takes each intent off the queue, so every click is checked only
		// against the activity that click started.
		activity.findViewById(R.id.buttonLinearSTart).performClick();
		Intent exam = shadow.getNextStartedActivity();
		assertEquals(ExamActivity.class.getName(), exam.getComponent().getClassName());
		assertEquals(Test.EXAM_TYPE_SIMPLE_TEST, exam.getIntExtra(Test.EXAM_TYPE_CONST, 0));

		activity.findViewById(R.id.linearLayoutStartExamWithCategories).performClick();
		assertEquals(CategorySelectionActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

		activity.findViewById(R.id.imageViewSettings).performClick();
		assertEquals(SettingsActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
	}
}
