/*
 * Runs full exams on the sample pack, nine questions in the simple exam, checking answering, saved
 * statistics, results, review navigation, the timer, teardown and the menu. Helpers find the pager
 * and its visible QuestionPageView, and pick an answer button by comparing its id with the
 * question's correct answer id. answerAll relies on each click moving to the next page, so it
 * clicks once per page from the current one. Its final idle lets the finished exam store results
 * and start the results screen. Statistics are read straight from the extracted dte database.
 */
package com.galvinor.CSNTDroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class ExamActivityTest extends AppTestCase {

	static ExamActivity startExam(Intent intent) {
		ActivityController<ExamActivity> controller = Robolectric.buildActivity(ExamActivity.class, intent).setup();
		// Question loading runs in line as AsyncTask work; idle runs what it posts back, so the
		// pages exist before the activity is returned.
		idle();
		return controller.get();
	}

	/** The intent of StartActivity's start entry. */
	static Intent simpleExamIntent() throws Exception {
		installPack();
		StartActivity start = Robolectric.setupActivity(StartActivity.class);
		start.findViewById(R.id.buttonLinearSTart).performClick();
		return shadowOf(start).getNextStartedActivity();
	}

	static ExamActivity startSimpleExam() throws Exception {
		return startExam(simpleExamIntent());
	}

	static Pager pager(ExamActivity exam) {
		return (Pager) exam.findViewById(R.id.scrollView);
	}

	static QuestionPageView currentPage(ExamActivity exam) {
		Pager pager = pager(exam);
		return (QuestionPageView) pager.getChildAt(pager.getCurrentPage());
	}

	static Button button(QuestionPageView page, boolean correct) {
		for (Button b : page.answerButtons) {
			// true picks the button whose id equals the correct answer id; false picks the first
			// button with any other id.
			if ((b.getId() == page.question.GetCorrectAnswerID()) == correct) {
				return b;
			}
		}
		throw new AssertionError("no such answer");
	}

	static int background(View v) {
		// Compares the drawable resource id the background was created from, not the drawable
		// object.
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	/** Answers the current page and each following one: wrong where wrong[i], else right. */
	static void answerAll(ExamActivity exam, boolean... wrong) {
		for (int i = 0; i < pager(exam).getPageCount(); i++) {
			// Pages past the given flags are answered right, so answerAll(exam) with no flags
			// answers every page right.
			boolean isWrong = i < wrong.length && wrong[i];
			button(currentPage(exam), !isWrong).performClick();
		}
		idle();
	}

	static int sum(String column) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(dataFile("dte").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		// Sums the column over all questions, e.g. one wrong and eight right answers give
		// ansCorrectly 8 and ansIncorrectly 1.
		Cursor c = db.rawQuery("select sum(" + column + ") from question", null);
		c.moveToFirst();
		int sum = c.getInt(0);
		c.close();
		db.close();
		return sum;
	}

	@org.junit.Test
	public void simpleExamSavesResultsAndShowsThem() throws Exception {
		ExamActivity exam = startSimpleExam();
		assertEquals(9, pager(exam).getPageCount());

		QuestionPageView first = currentPage(exam);
		Button wrong = button(first, false);
		// A wrong answer marks itself incorrect, marks the right button correct and moves on to
		// page 1.
		wrong.performClick();
		assertEquals(R.drawable.answer_button_incorrect, background(wrong));
		assertEquals(R.drawable.answer_button_correct, background(button(first, true)));
		assertEquals(1, pager(exam).getCurrentPage());

		answerAll(exam);
		assertEquals(8, sum("ansCorrectly"));
		assertEquals(1, sum("ansIncorrectly"));
		// One finished exam raises the completed-tests counter from 0 to 1.
		assertEquals(1, exam.getSharedPreferences(ConfigSettings.CSNTDROID_PREFERENCES, 0)
				.getInt(ConfigSettings.COMPLETED_TESTS_COUNT_PREFERENCE, 0));

		Intent results = shadowOf(exam).getNextStartedActivity();
		assertEquals(ResultsActivity.class.getName(), results.getComponent().getClassName());
		ResultsActivity activity = Robolectric.buildActivity(ResultsActivity.class, results).setup().get();
		assertEquals("You answered 8 of 9 questions correctly.",
				((TextView) activity.findViewById(R.id.textViewResultMessage)).getText().toString());
		LinearLayout rows = (LinearLayout) activity.findViewById(R.id.linearLayoutCategoryList);
		// Three category rows; the first has a bullet for each of its three answers.
		assertEquals(3, rows.getChildCount());
		CategoryItemControl row = (CategoryItemControl) rows.getChildAt(0);
		assertEquals(3, row.linearLayoutResultsBullets.getChildCount());
		activity.findViewById(R.id.buttonReviewAnswers).performClick();
		assertTrue(activity.isFinishing());
	}

	@org.junit.Test
	public void reviewMovesOnePageOrSkipsRightAnswers() throws Exception {
		ExamActivity exam = startSimpleExam();
		// Pages 1 and 4 are answered wrong; after the last answer the exam shows the review panel
		// at page 0.
		answerAll(exam, false, true, false, false, true);
		assertEquals(View.VISIBLE, exam.findViewById(R.id.reviewButtonsPanelView).getVisibility());
		Pager pager = pager(exam);
		assertEquals(0, pager.getCurrentPage());
		View forward = exam.findViewById(R.id.buttonForward);
		View back = exam.findViewById(R.id.buttonBack);
		// Without the skip setting, back on page 0 stays there and forward moves a single page.
		back.performClick();
		assertEquals(0, pager.getCurrentPage());
		forward.performClick();
		assertEquals(1, pager.getCurrentPage());

		PreferenceManager.getDefaultSharedPreferences(exam).edit()
				.putBoolean("checkboxSkipRightAnsweredQuestions", true).commit();
		// With right answers skipped, forward from 1 jumps to 4, the next wrong page, and stays
		// there since no wrong page follows. Back returns to 1 and stays, since page 0 was
		// answered right.
		forward.performClick();
		assertEquals(4, pager.getCurrentPage());
		forward.performClick();
		assertEquals(4, pager.getCurrentPage());
		back.performClick();
		assertEquals(1, pager.getCurrentPage());
		back.performClick();
		assertEquals(1, pager.getCurrentPage());
	}

	static ExamActivity startExamWithTimeLimit(String limit) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The limit is stored as a string and written before the exam starts, so the exam sees it.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("listTimeLimit", limit).commit();
		return startSimpleExam();
	}

	@org.junit.Test
	public void timerShowsDialogOnceTheLimitForAllQuestionsPasses() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("maxQuestionCount", "12").commit();
		ExamActivity exam = startExamWithTimeLimit("1");
		AlertDialog loading = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(exam.getMainLooper()).idleFor(Duration.ofSeconds(10));
		// After 10 seconds the newest dialog is still the loading one; 5 more seconds bring the
		// time-up dialog.
		assertEquals(loading, ShadowAlertDialog.getLatestAlertDialog());
		shadowOf(exam.getMainLooper()).idleFor(Duration.ofSeconds(5));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(exam.getString(R.string.timehasendedtitle), shadowOf(dialog).getTitle().toString());
	}

	@org.junit.Test
	public void noTimerWithLimitZero() throws Exception {
		ExamActivity exam = startExamWithTimeLimit("0");
		AlertDialog loading = ShadowAlertDialog.getLatestAlertDialog();
		String indicator = ((TextView) exam.findViewById(R.id.indicator2)).getText().toString();
		shadowOf(exam.getMainLooper()).idleFor(Duration.ofHours(1));
		// With limit 0 the indicator text is unchanged after an hour of looper time, and no dialog
		// appears.
		assertEquals(indicator, ((TextView) exam.findViewById(R.id.indicator2)).getText().toString());
		assertEquals(loading, ShadowAlertDialog.getLatestAlertDialog());
	}

	@org.junit.Test
	public void closingTheExamStopsItsLoaderAndTimer() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("listTimeLimit", "1").commit();
		Intent intent = simpleExamIntent();
		List<Runnable> background = new ArrayList<Runnable>();
		// Holding the loader's work lets the test close the exam while it loads. The progress
		// dialog must be dismissed on destroy, and running the held work afterwards must not fail.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		ActivityController<ExamActivity> loading = Robolectric.buildActivity(ExamActivity.class, intent).setup();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		loading.pause().stop().destroy();
		assertFalse(progress.isShowing());
		background.get(0).run();

		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// This exam loads at once with its timer running; after destroy, an hour of looper time
		// brings no new dialog.
		ActivityController<ExamActivity> timed = Robolectric.buildActivity(ExamActivity.class, intent).setup();
		Dialog last = ShadowDialog.getLatestDialog();
		timed.pause().stop().destroy();
		shadowOf(timed.get().getMainLooper()).idleFor(Duration.ofHours(1));
		assertEquals(last, ShadowDialog.getLatestDialog());
	}

	@org.junit.Test
	public void menuStartsNewTestHelpAndErrorReport() throws Exception {
		ExamActivity exam = startSimpleExam();
		Question question = currentPage(exam).question;

		// The report entry opens a chooser around a mail intent. Its subject ends with the
		// question id, a fixed text and the image file name, and its body lists each answer with
		// its label.
		exam.onOptionsItemSelected(new RoboMenuItem(exam.REPORT_ERROR_IN_QUESTION));
		Intent chooser = shadowOf(exam).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith(
				" quid=" + question.getID() + "07770" + question.getImageFileName()));
		String body = mail.getStringExtra(Intent.EXTRA_TEXT);
		for (Answer a : question.answers) {
			String label = a.getID() == question.GetCorrectAnswerID() ? "Correct answer: " : "Incorrect answer: ";
			assertTrue(body, body.contains(label + a.getText() + "\n"));
		}

		exam.onOptionsItemSelected(new RoboMenuItem(exam.HELP));
		assertEquals(exam.getString(R.string.instructions),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		exam.onOptionsItemSelected(new RoboMenuItem(exam.NEW_TEST));
		// The new-test entry finishes the exam.
		assertTrue(exam.isFinishing());
	}
}
