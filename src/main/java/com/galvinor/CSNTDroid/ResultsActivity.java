/*
 * Reads the two counts passed in the intent extras into the message. It then adds a row for each
 * category in the shared Test.listCatItems that has at least one answer, and hides the row
 * buttons. The review button only finishes this screen, which returns to the activity below it.
 */
package com.galvinor.CSNTDroid;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.galvinor.CSNTDroid.database.QuestionDBHelper;

/**
 * Shows how many questions were answered correctly and, per category of the test, a bullet for
 * each answer. Review returns to the exam.
 */
public class ResultsActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.resultsview);

		Bundle b = getIntent().getExtras();
		TextView message = (TextView) findViewById(R.id.textViewResultMessage);
		message.setText(String.format(getString(R.string.resultsActivityMessage),
				b.getInt("correctAnswersCount"), b.getInt("questionCount")));

		CategoryListControl categoryList = (CategoryListControl) findViewById(R.id.categoryListControl);
		for (QuestionDBHelper.CategoryItem cat : Test.listCatItems) {
			// A category whose correct and incorrect counts are both 0 was not answered in this
			// test, so it gets no row.
			if (cat.correctAnswers + cat.incorrectAnswers > 0) {
				categoryList.addCategory(cat.getCategoryID(), cat.getCategoryName(), cat.correctAnswers, cat.incorrectAnswers);
			}
		}
		categoryList.setButtonsInvisible();

		findViewById(R.id.buttonReviewAnswers).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Finishing returns to the exam that started this screen; ExamActivityTest shows
				// the exam is then in review.
				finish();
			}
		});
	}
}
