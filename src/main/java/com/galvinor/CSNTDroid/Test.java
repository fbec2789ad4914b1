/*
 * Runs one exam over a list of questions that is shown page by page through a pager and a page
 * indicator, and handles navigation, result tallies and completion. Callers fill the live list
 * returned by getQuestionList, and each page index of the pager is used directly as an index into
 * that list. When the user turns pages, navigation either follows the pager or, if the skip
 * preference is on, jumps to the nearest question not answered correctly. On completion,
 * OnTestComplete tallies answers per category into the static listCatItems, then either saves
 * answers in the background and counts the finished test (simple test), or goes straight to the
 * results screen.
 */
package com.galvinor.CSNTDroid;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.galvinor.CSNTDroid.database.QuestionDBHelper;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class Test  {

	/**
	 * Values accepted as iExamType; any other value still reaches the results screen but logs an
	 * error and records no analytics event.
	 */
	public static final int EXAM_TYPE_SIMPLE_TEST = 1;
	public static final int EXAM_TYPE_CATEGORIZED_TEST = 2;
	public static final String EXAM_TYPE_CONST = "EXAM_TYPE";
	public static final String EXAM_SELECTED_CATEGORIES_CONST = "SELECTED_CATEGORIES";
	
	

	/**
	 * Background save used only for simple tests. The dialog appears in onPreExecute, the database
	 * writes run off the UI thread, and onPostExecute closes the dialog, updates the stored test
	 * count and opens the results screen.
	 */
	protected class ExamResultsSaver extends AsyncTask<Context, Integer, String> {
	
		/**
		 * Built from the enclosing Test's context when the task object is constructed, so the Test
		 * must already have its context set.
		 */
		private final ProgressDialog dialog = new ProgressDialog(getContext());
		
		
		 // automatically done on worker thread (separate from UI thread)
		
			@Override
	        protected String doInBackground(final Context... args) {
	            
	            // The returned string is only handed to onPostExecute, which does not read it.
	            SaveAnswersToDB();
	            
	            return "COMPLETE!";}
	        
	        
	        // can use UI thread here
	        
	       
	        
	        @Override
	        protected void onPreExecute() {
	        super.onPreExecute();
	        
	        dialog.setMessage(context.getString(R.string.savingQuestions));
	        dialog.show();
	        
	        }
	        

			@Override
			protected void onProgressUpdate(Integer... values) {
					super.onProgressUpdate(values);
					
			}
			
			@Override
			protected void onCancelled() {
				super.onCancelled();
				// A cancelled task closes its dialog but skips the counter increment and the
				// results screen.
				if (dialog.isShowing()) {
                    dialog.dismiss();
                }
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if (dialog.isShowing()) {
                    dialog.dismiss();
                }
				
				// saglabajam visus testu rezultatus un uzstadijumus
                SharedPreferences settings = context.getSharedPreferences(ConfigSettings.CSNTDROID_PREFERENCES, 0);
    	        
    	        // Read, add one, then commit synchronously; for example, a stored 4 becomes 5, and
    	        // a missing value counts as 0 and becomes 1.
    	        int test_count = settings.getInt(ConfigSettings.COMPLETED_TESTS_COUNT_PREFERENCE, 0 );
    	        
    	        SharedPreferences.Editor editor = settings.edit();
    	        editor.putInt(ConfigSettings.COMPLETED_TESTS_COUNT_PREFERENCE, test_count + 1);
    	        // Commit the edits!
    	        editor.commit();
	        
				StartResultsActivity();
			}
			
			public void SaveAnswersToDB() {
	    	    	
	  	    	// Opens the same database file that CalculateAnswersByCategories reads, under the
	  	    	// external-storage data directory.
	  	    	String dataDir = getDataDir();
	  	    	QuestionDBHelper question_db = new QuestionDBHelper(
	  	    			getContext(), dataDir + "/" + ConfigSettings.DB_FILE_NAME);
	  	    	question_db.openDB();
	  	    	
	  	    	Iterator<Question> it = questionList.iterator();
	  	    	
	  	    	try {
	  	    		// All updates share one transaction: if any update throws, endTransaction runs
	  	    		// without setTransactionSuccessful and none of the writes are kept.
	  	    		question_db.getDBInstance().beginTransaction();
	  	    		
	  	    		while (it.hasNext()) {
		  	    		Question q = it.next();
		  	    		publishProgress(new Integer[0]);
		  	    		// Each question is written with the same fixed second argument.
		  	    		question_db.UpdateQuestionAnswerStatus(q, 7777);
		  	    		
		  	    	}
		  	    	
	  	    		question_db.getDBInstance().setTransactionSuccessful();
	  	    	}
	  	    	finally
				{
					question_db.getDBInstance().endTransaction();
				}
	  	    	question_db.closeDB();
	  	    	
	  	    }
			
		}
	
	/**
	 * Kept in page order; filled by callers through getQuestionList, and read by every tally and
	 * navigation method.
	 */
	private ArrayList<Question> questionList;
	private ExamActivity context;
	private Pager scroller;
	private PageIndicator indicator;
	/**
	 * Static, so the last completed test's category tallies stay reachable after this Test is
	 * gone; CalculateAnswersByCategories reassigns it each time it runs.
	 */
	public static List<QuestionDBHelper.CategoryItem> listCatItems;
	
	private int examType;

	// Constructor
	public Test(ExamActivity c, final Pager s,
			final PageIndicator indicator, int iExamType) {
		
		Log.i("ERIKS", "Test::Test  -> Test created");
		questionList = new ArrayList<Question>();
		examType = iExamType;
		setContext(c);
		scroller = s;
		this.indicator = indicator;
		// The indicator is wired to the pager and then to this Test, so it can call back for
		// question data.
		this.indicator.setPager(s);

		this.indicator.SetTest(this);
		
		

	}
	
	@Override
	protected void finalize () throws Throwable {
		Log.i("ERIKS", "TestFinalize");
	}

	public ArrayList<Question> getQuestionList() {
		return questionList;
	}


	public void StartResultsActivity() {
		if(this.examType == EXAM_TYPE_SIMPLE_TEST ) {
			FlurryAgent.logEvent("TEST_COMPLETED");
		}
		else if(this.examType == EXAM_TYPE_CATEGORIZED_TEST) {
			FlurryAgent.logEvent("CATEGORIZED_TEST_COMPLETED");
		}
		else {
			Log.e("StartResultsActivity", "Cannot recognize test type");
		}
		context.SetReviewPanelVisible();
		Bundle b = new Bundle();
		// Results are passed as plain counts, e.g. 20 questions with 17 correct gives
		// questionCount 20 and correctAnswersCount 17.
		b.putInt("questionCount", this.questionList.size());
		b.putInt("correctAnswersCount", GetCorrectAnswersCount());

		Intent i = new Intent();
		i.putExtras(b);
		i.setClass(getContext(), ResultsActivity.class);
		getContext().startActivity(i);

	}


	protected boolean GetSkipRightAnswerSetting() {
		  SharedPreferences shared_prefs = PreferenceManager.getDefaultSharedPreferences(context);
		  // Read from the default preferences, where it is off unless the user has enabled it.
		  return shared_prefs.getBoolean ("checkboxSkipRightAnsweredQuestions", false);
	}

	// answer status 1 = answered correctly
	protected int GetNextIncorrectlyAnsweredQ(int current) {
		 Question q;
		  // Searches forward only and never wraps; if no later question is wrong or unanswered,
		  // the current index comes back and the pager stays put. With statuses [correct, wrong,
		  // correct] and current 1, index 2 is correct, so 1 is returned.
		  for(int i = current+1; i< this.questionList.size(); i++) {
			  q = this.questionList.get(i);
			  if(q.GetAnswerStatus() != Question.ANSWER_CORRECT)
				  return i;
		  }
		  return current;
	}
	
	  
	  protected int GetPrevIncorrectlyAnsweredQ(int current) {
			 Question q;
			  // Mirror of the forward search: scans down to index 0 and returns current when every
			  // earlier question was answered correctly.
			  for(int i = current-1; i>= 0; i--) {
				  q = this.questionList.get(i);
				  if(q.GetAnswerStatus() != Question.ANSWER_CORRECT)
					  return i;
			  }
			  return current;
	  }
	  
	  protected int GetFirstIncorrectlyAnsweredQ(int current) {
			 Question q;
			  // The argument is used only as the fallback when every question is correct;
			  // MoveToFirstPage passes 0, so that case lands on the first page.
			  for(int i = 0; i< this.questionList.size(); i++) {
				  q = this.questionList.get(i);
				  if(q.GetAnswerStatus() != Question.ANSWER_CORRECT)
					  return i;
			  }
			  return current;
	  }
	  
	public Question getCurrentQuestion() {

		// Throws if the pager's page is outside the list, so pages and list entries must match one
		// to one.
		return this.questionList.get(scroller.getCurrentPage());

	}
	
	public void MoveToNextPage() {
		// The preference is re-read on every move, so a change takes effect on the next page turn.
		if(this.GetSkipRightAnswerSetting()) {
			int currentPage = scroller.getCurrentPage();
			scroller.MoveToPage(this.GetNextIncorrectlyAnsweredQ(currentPage));
		}
		else {
			scroller.MoveToNextPage();
		}
	}
	
	public void MoveToFirstPage() {
		if(this.GetSkipRightAnswerSetting()) {
			scroller.MoveToPage(this.GetFirstIncorrectlyAnsweredQ(0));
		}
		else {
			scroller.MoveToFirstPage();
		}
	}
	
	public void MoveToPrevPage() {
		if(this.GetSkipRightAnswerSetting()) {
			int currentPage = scroller.getCurrentPage();
			scroller.MoveToPage(this.GetPrevIncorrectlyAnsweredQ(currentPage));
		}
		else {
			scroller.MoveToPrevPage();
		}
	}
	

	
	public void OnTestComplete(ExamActivity context) {
		
		Toast.makeText(context, "Tests pabeigts!", Toast.LENGTH_SHORT).show();
		
		// reskini answeri
		CalculateAnswersByCategories();
	
		// Only simple tests save answers to the database and raise the completed-test count; other
		// types show results with nothing stored.
		if(this.examType == EXAM_TYPE_SIMPLE_TEST ) {
				
			ExamResultsSaver mySaver = new ExamResultsSaver();  		
			
			mySaver.execute();
				
		
		}
		else {
			// shows resultat tikai
			this.StartResultsActivity();
		}
		
		
	}

	public void CalculateAnswersByCategories() {
		
		String dataDir = getDataDir();
		QuestionDBHelper question_db = new QuestionDBHelper(getContext(), dataDir
				+ "/" + ConfigSettings.DB_FILE_NAME);
		question_db.openDB();
	
		// add categories
		listCatItems = question_db.getCategoriesSimple();
		

		question_db.closeDB();
		
		 // Indexes the categories by id so each question's category is found without a scan; a
		 // duplicate id keeps the last item loaded.
		 HashMap<Integer, QuestionDBHelper.CategoryItem> hashmapCategories = new HashMap<Integer, QuestionDBHelper.CategoryItem>();
				 
		 for(Iterator<QuestionDBHelper.CategoryItem> cat_it = listCatItems.iterator(); cat_it.hasNext(); ) {
		
			 QuestionDBHelper.CategoryItem cat = cat_it.next();
			 hashmapCategories.put(cat.getCategoryID(), cat);
			
		 }

		Iterator<Question> it = questionList.iterator();
		while (it.hasNext()) {
			Question q = it.next();
			// Each question's category id must be among the loaded categories, since the lookups
			// are not checked. Besides counting, this labels every question's page with its
			// category name.
			q.getViewPage().setCategoryText(hashmapCategories.get(q.getCategoryId()).getCategoryName()); 
			if(q.GetAnswerStatus() == Question.ANSWER_CORRECT) {
				hashmapCategories.get(q.getCategoryId()).IncCorrectAnswCount();
			}
			else {
				hashmapCategories.get(q.getCategoryId()).IncIncorrectAnswCount();
			}
		}
		
	
		
	}

	
	// answer status 3 = not answered
	public boolean IsAllQuestionsAnswered() {
		
		// An empty list counts as fully answered and returns true.
		for(Iterator<Question> it = questionList.iterator(); it.hasNext(); ) {
			Question q = it.next();
			if(q.GetAnswerStatus() == Question.ANSWER_NOTGIVEN) {
				return false;
			}
		}
		
		return true;
		
	}

	public int GetCorrectAnswersCount() {
		
		int count = 0;
		
		for(Iterator<Question> it = questionList.iterator(); it.hasNext();) {
			Question q = it.next();
			
			if(q.GetAnswerStatus() == Question.ANSWER_CORRECT) {
				count++;
			}
			
		}
		
		return count;
	}

	

	public Context getContext() {
		return context;
	}

	public void setContext(ExamActivity context) {
		this.context = context;
	}

	// Data directory on the external storage
	public String getDataDir() {
		// Same base-directory path that Utils builds on its own; both must agree on where the
		// database and data pack live.
		return Environment.getExternalStorageDirectory()
				+ "/" + ConfigSettings.BASE_DIR;
	}

	public void RecycleBitmaps() {
		
		Iterator<Question> it = questionList.iterator();
		while (it.hasNext()) {
			Question q = it.next();
			// Skips questions with no bitmap or with an empty image file name.
			if (q.bMap != null && !q.getImageFileName().equals("")) {
				q.bMap.recycle();
			}
		}
	}

}
