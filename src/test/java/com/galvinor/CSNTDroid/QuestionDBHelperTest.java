/*
 * Runs a simple exam through ExamActivityTest, then reads the saved statistics through a fresh
 * QuestionDBHelper on the "dte" database and checks the six string-valued entries before and after
 * deleteStatistics. A second test checks the same map under a locale with no questions.
 */
package com.galvinor.CSNTDroid;

import static org.junit.Assert.assertEquals;

import com.galvinor.CSNTDroid.database.QuestionDBHelper;

import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

public class QuestionDBHelperTest extends AppTestCase {

	/**
	 * Each call builds a new helper on the path dataFile gives for "dte", so every read sees what
	 * earlier steps wrote to disk.
	 */
	static QuestionDBHelper helper() {
		return new QuestionDBHelper(RuntimeEnvironment.getApplication(), dataFile("dte").getPath());
	}

	@org.junit.Test
	public void statisticsOfOneSavedExamAndTheirDeletion() throws Exception {
		ExamActivityTest.answerAll(ExamActivityTest.startSimpleExam(), true, true, false);
		HashMap stats = helper().getStatistics();
		assertEquals(6, stats.size());
		assertEquals("9", stats.get("totalQuestions"));
		assertEquals("9", stats.get("totalAnswered"));
		assertEquals("7", stats.get("correctAnswers"));
		assertEquals("2", stats.get("incorrectAnswers"));
		assertEquals("100", stats.get("completedPercents"));
		// With 7 correct of 9, the expected coefficient is the float 7/9, compared through
		// Float.toString.
		assertEquals(Float.toString(7f / 9f), stats.get("coefficient"));

		QuestionDBHelper helper = helper();
		helper.deleteStatistics();
		stats = helper.getStatistics();
		assertEquals("0", stats.get("totalAnswered"));
		assertEquals("0", stats.get("correctAnswers"));
		assertEquals("0", stats.get("completedPercents"));
		assertEquals(4, helper.getVersion());
		// The helper is opened again before reading categories, and the three categories are
		// expected to survive the deletion.
		helper.openDB();
		assertEquals(3, helper.getCategoriesSimple().size());
	}

	@org.junit.Test
	public void statisticsOfALanguageWithoutQuestions() throws Exception {
		ExamActivityTest.startSimpleExam();
		SettingsActivity.USER_LOCALE = "en";
		HashMap stats = helper().getStatistics();
		assertEquals("0", stats.get("totalQuestions"));
		assertEquals("0", stats.get("correctAnswers"));
		assertEquals("0", stats.get("completedPercents"));
		// With zero questions, the coefficient is NaN, the float result of zero over zero.
		assertEquals("NaN", stats.get("coefficient"));
	}
}
