/*
 * Tests the category list built from the sample pack and the exam it starts. openCategories
 * installs the pack and extracts the database before setting up the activity, since the rows are
 * read from that database. Each row shows the name with the question count in brackets. The
 * selected categories come back as ids joined by commas. The language test goes through the
 * settings screen and StartActivity's resume, which is where the locale is copied.
 */
package com.galvinor.CSNTDroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.ListPreference;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class CategorySelectionActivityTest extends AppTestCase {

	static CategorySelectionActivity openCategories() throws Exception {
		installPack();
		Utils.ExtractDatabaseFile();
		return Robolectric.setupActivity(CategorySelectionActivity.class);
	}

	static LinearLayout rows(CategorySelectionActivity activity) {
		return (LinearLayout) activity.findViewById(R.id.linearLayoutCategoryList);
	}

	static String rowText(LinearLayout rows, int i) {
		return ((TextView) rows.getChildAt(i).findViewById(R.id.textViewCategoryName)).getText().toString();
	}

	@org.junit.Test
	public void categoryExamHoldsOnlyTheCheckedCategory() throws Exception {
		CategorySelectionActivity activity = openCategories();
		LinearLayout rows = rows(activity);
		assertEquals(3, rows.getChildCount());
		assertEquals("Ceļu zīmes [3]", rowText(rows, 0));
		assertEquals("Ātrums [3]", rowText(rows, 2));

		activity.findViewById(R.id.buttonMarkAll).performClick();
		for (int i = 0; i < rows.getChildCount(); i++) {
			assertTrue(((CategoryItemControl) rows.getChildAt(i)).isChecked());
		}
		activity.findViewById(R.id.buttonUnmarkAll).performClick();
		// Clicking a row toggles its check; rows 0 and 2 map to category ids 1 and 3, hence "1,3".
		rows.getChildAt(0).performClick();
		rows.getChildAt(2).performClick();
		CategoryListControl list = (CategoryListControl) activity.findViewById(R.id.categoryListControl);
		assertEquals("1,3", list.getSelectedCategories());
		activity.findViewById(R.id.buttonUnmarkAll).performClick();
		// With nothing checked, the start button shows a toast and starts no activity.
		activity.findViewById(R.id.relativeLayoutStartExam).performClick();
		assertEquals(activity.getString(R.string.nocategoryselected), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());

		// Only row 1, category id 2, is checked, so each of the three pages must belong to
		// category 2.
		rows.getChildAt(1).performClick();
		activity.findViewById(R.id.relativeLayoutStartExam).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Test.EXAM_TYPE_CATEGORIZED_TEST, intent.getIntExtra(Test.EXAM_TYPE_CONST, 0));
		ExamActivity exam = ExamActivityTest.startExam(intent);
		Pager pager = ExamActivityTest.pager(exam);
		assertEquals(3, pager.getPageCount());
		for (int i = 0; i < pager.getPageCount(); i++) {
			assertEquals(2, ((QuestionPageView) pager.getChildAt(i)).question.getCategoryId());
		}
	}

	@org.junit.Test
	public void russianLanguageShowsRussianQuestionsOnly() throws Exception {
		installPack();
		SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
		((ListPreference) settings.findPreference("language")).setValue("ru");
		// Setting up StartActivity runs its onResume, which copies the "ru" preference into
		// SettingsActivity.USER_LOCALE for the activities that follow.
		Robolectric.setupActivity(StartActivity.class);

		CategorySelectionActivity activity = openCategories();
		LinearLayout rows = rows(activity);
		// In Russian the sample pack has a single category with two questions, and the simple exam
		// holds just those two.
		assertEquals(1, rows.getChildCount());
		assertEquals("Дорожные знаки [2]", rowText(rows, 0));

		ExamActivity exam = ExamActivityTest.startExam(new Intent().putExtra(Test.EXAM_TYPE_CONST, Test.EXAM_TYPE_SIMPLE_TEST));
		assertEquals(2, ExamActivityTest.pager(exam).getPageCount());
		assertFalse(ExamActivityTest.currentPage(exam).question.getText().isEmpty());
	}
}
