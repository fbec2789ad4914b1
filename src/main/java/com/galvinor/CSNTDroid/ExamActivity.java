/*
 * Runs a timed exam. onCreate reads the exam type and selected categories from the intent, builds
 * a Test bound to the Pager and PageIndicator, and starts ExamLoader. In the background,
 * ExamLoader reads up to the preferred number of questions from the question database, decodes
 * each question's text, loads its answers and builds one QuestionPageView per question, while a
 * progress dialog counts them. When loading ends, the pages are added to the Pager and, if the
 * per-question limit is positive, a timer ticks once per interval until the total limit is
 * exceeded. Menu items and buttons finish the exam, move between pages, show instructions or open
 * an email chooser with a report on the current question.
 */
package com.galvinor.CSNTDroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galvinor.CSNTDroid.database.QuestionDBHelper;
import com.flurry.android.FlurryAgent;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

@SuppressLint("ParserError")
public class ExamActivity extends Activity implements OnClickListener {
	/**
	 * Menu item ids, numbered upward from Menu.FIRST.
	 */
	public final int NEW_TEST = Menu.FIRST;
	public final int HELP = Menu.FIRST + 1;
	public final int REPORT_ERROR_IN_QUESTION = Menu.FIRST + 2;
	private Pager scroller;
	private Test test;
    private int examType;
    protected ExamLoader examLoader;
    private PageIndicator indicator;
    private LinearLayout indicator3;
    private View reviewPanel;
    /**
     * Set by ExamLoader.setExamParams from the preferences. It limits both the number of questions
     * loaded and the total time (limit per question times this count).
     */
    private int questionCount;
    private Handler mHandler = new Handler();
    private long currTime = 0;
    /**
     * 0 means the timer has not started; StartTimer uses this to start only once.
     */
    private long mStartTime = 0;
    
    
    /**
     * Reposts itself every second while elapsed seconds stay within the limit times the question
     * count. With the defaults "30" and "30" that is 900 seconds. Once past the limit it stops
     * reposting and shows the dialog only if the activity is not closing. uptimeMillis does not
     * advance during deep sleep.
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
    		long millis = SystemClock.uptimeMillis() - mStartTime;
    		int seconds =  (int) (millis / 1000);
    		indicator.setSecondsSinceTestStart(seconds);
    		if(seconds <= getTimeLimitForOneQuestion(getBaseContext()) * questionCount)
    			mHandler.postAtTime(this,
                    SystemClock.uptimeMillis() + ConfigSettings.TIMER_UPDATE_INTERVAL);
    		else {
    			if(!isFinishing()) {
    				ShowTimeExpiredDialog();
    			}
    		}
        }
    };
    
    public static int getTimeLimitForOneQuestion(Context cnt) {
    	String timeLimitForQuestion = PreferenceManager.getDefaultSharedPreferences(cnt).
    			getString("listTimeLimit", "30");
    	// The preference is stored as a string and parsed here; text that is not a number throws
    	// NumberFormatException.
    	return Integer.parseInt(timeLimitForQuestion);
    }
    
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	Log.i("CSNTDroid", "ExamActivity::onDestroy");
    	// Neither the timer nor a loader still running may reach the closed screen.
    	mHandler.removeCallbacks(mUpdateTimeTask);
    	// cancel(false) lets doInBackground run to its end but keeps onPostExecute from running,
    	// so no pages are added to the closed screen.
    	examLoader.cancel(false);
    	examLoader.dialog.dismiss();
    	test.RecycleBitmaps();    	
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    	Log.i("CSNTDroid", "ExamActivity::onStart");
    	FlurryAgent.init(this, ConfigSettings.FLURRY_APIKEY);
    	// This session is closed by onEndSession in onStop.
    	FlurryAgent.onStartSession(this, ConfigSettings.FLURRY_APIKEY);
    }
    
    @Override
    protected void onStop() {    	
		super.onStop();
		Log.i("CSNTDroid", "ExamActivity::onStop");
		FlurryAgent.onEndSession(this);
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, NEW_TEST, 0, getString(R.string.newExam));
		menu.add(0, HELP, 1, getString(R.string.instructions));
		menu.add(0, REPORT_ERROR_IN_QUESTION, 2, getString(R.string.reporterrorinquestion));
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		boolean result;
		
		switch (item.getItemId()) {
			case NEW_TEST:
				result = true;
				// New exam simply finishes this activity and returns to the screen that started
				// it.
				finish();
			break;
			
			case HELP:
				result = true;
	    		ShowInstructionsDialog();
			break;
			
			case REPORT_ERROR_IN_QUESTION:
		    	result = true;
		    	ReportErrorInQuestion();
		    break;
			
			default:
			result = false;
			break;
		}		
		return result;
	}

	/**
	 * send email to author about the question which was visible while error menu item was clicked
	 */
	private void ReportErrorInQuestion() {
		String messageSubject, messageBody = "";
		Question question = test.getCurrentQuestion();		
		
	
    	HashMap<String, String> parameters = new HashMap<String, String>();
    	// The key joins the question ID, the literal "07770" and the image file name. The email
    	// subject repeats the same key.
    	parameters.put("quid", question.getID() + "07770" + question.getImageFileName());
    	parameters.put("qtext", question.getText());
    	FlurryAgent.logEvent("INCORRECT_QUESTION", parameters);

		messageSubject = getString(R.string.reporterrorinquestion_incorrect_quest) +
				" quid=" + question.getID() + "07770" + question.getImageFileName();
		
		Iterator<Answer> it = question.answers.iterator();		
		messageBody += getString(R.string.reporterrorinquestion_problemdescr);
		messageBody += getString(R.string.reporterrorinquestion_question) + question.getText() + "\n";
		messageBody += "\n";
		while (it.hasNext()) {
			Answer a = it.next();
			// The answer whose ID equals GetCorrectAnswerID is labelled correct and every other
			// answer incorrect, in the order of the answers list.
			if(a.getID() != question.GetCorrectAnswerID()) {
				messageBody += getString(R.string.reporterrorinquestion_incorrect_answer) + a.getText() +"\n";
			}
			else {
				messageBody += getString(R.string.reporterrorinquestion_correct_answer) + a.getText() +"\n";
			}
		}
		
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("plain/text");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {"feedback@mail.example"});
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, messageSubject);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, messageBody);
		// The chooser lets the user pick the app that sends the message.
		startActivity(Intent.createChooser(emailIntent, getString(R.string.sendasemail)));
	}

	private void ShowInstructionsDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		builder.setTitle(getString(R.string.instructions));
		builder.setInverseBackgroundForced(true);
				
		View view = LayoutInflater.from(this).inflate(R.layout.help_instructions, null);
		builder.setView(view);

		builder.setPositiveButton(getString(R.string.close),  new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int id) {
		    dialog.dismiss();
		  }
		});
		
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	public void SetReviewPanelVisible() {
		// Stops the countdown before the review panel appears, so the time-expired dialog cannot
		// show up during review.
		mHandler.removeCallbacks(mUpdateTimeTask);
		reviewPanel.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("CSNTDroid", "ExamActivity::onCreate");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.main);
		
		scroller = (Pager) findViewById(R.id.scrollView);
		indicator = (PageIndicator) findViewById(R.id.indicator2);
        
		Bundle b = getIntent().getExtras();        
		// getInt returns 0 when the extra is missing.
		examType = b.getInt(Test.EXAM_TYPE_CONST);
		
		
		test = new Test(this, scroller, indicator, examType);	    
		
		// Called before the loader starts.
		Utils.ExtractDatabaseFile();
		
		examLoader = new ExamLoader();
		String examSelectedCategories = b.getString(Test.EXAM_SELECTED_CATEGORIES_CONST);
		// Must run before execute(), because it sets questionCount, which doInBackground reads.
		examLoader.setExamParams(examType, examSelectedCategories);
		examLoader.execute();        
		
		reviewPanel = findViewById(R.id.reviewButtonsPanelView);
		// Stays hidden until SetReviewPanelVisible is called.
		reviewPanel.setVisibility(View.GONE);
		Button buttonFW = (Button) findViewById(R.id.buttonForward);
		buttonFW.setOnClickListener(this);
		Button buttonBK = (Button) findViewById(R.id.buttonBack);
		buttonBK.setOnClickListener(this);
		Button buttonNew = (Button) findViewById(R.id.buttonNewExam);
		buttonNew.setOnClickListener(this);
   }
	
	protected void StartTimer() {
		// mStartTime stays nonzero after the first call, so later calls do nothing. The first tick
		// comes one interval after the start.
		if(mStartTime == 0) {
			Log.i("CSNTDroid", "Starting timer!");
			mStartTime = SystemClock.uptimeMillis();		
			mHandler.removeCallbacks(mUpdateTimeTask);
			mHandler.postDelayed(mUpdateTimeTask, ConfigSettings.TIMER_UPDATE_INTERVAL);
		}
	}

	/**
	 * redirect clicks on buttons for moving between pages forward and backward
	 * and for easy pressing button NewExam
	 * 
	 */
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.buttonForward) {
			test.MoveToNextPage();
		}
		else if(v.getId() == R.id.buttonBack) {
			test.MoveToPrevPage();
		}
		else if(v.getId() == R.id.buttonNewExam) {
			finish();
		}		
	}
	
	
	private void ShowTimeExpiredDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		builder.setTitle(R.string.timehasendedtitle);
		builder.setMessage(R.string.timehasendeddescr);

		builder.setPositiveButton(getString(R.string.close),  new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int id) {
		    dialog.dismiss();
		  }
		});
		
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	public int getMaxQuestionCount(Context cnt) {
		String questionCount =  PreferenceManager.getDefaultSharedPreferences(cnt).
				getString("maxQuestionCount", "30");
		// Defaults to 30 questions; text that is not a number throws NumberFormatException.
		return Integer.parseInt(questionCount);
	}
	
	
	protected class ExamLoader extends AsyncTask<Context, Integer, String>  {				
		/**
		 * Tied to the activity; onDestroy dismisses it directly.
		 */
		private final ProgressDialog dialog = new ProgressDialog(ExamActivity.this);
		private List<QuestionPageView> questionPages;
		private boolean publishProgress = false;
		private int examType;
		/**
		 * Keyed by question ID so that duplicate cursor rows are skipped. It is created in
		 * onPreExecute, so the task must be started with execute() before doInBackground uses it.
		 */
		private HashMap questionsAlreadyAdded;
		private int currentQuestionCount = 0;
		private String examCategories;
		
		public void setExamParams(int ExamType, String ExamCategories) {			
			examCategories = ExamCategories;
			examType = ExamType;
			questionCount = getMaxQuestionCount(getBaseContext());
		}
		
	    @Override
	    protected String doInBackground(Context... params) { 
	    	currentQuestionCount = 0;
	    	questionPages = new ArrayList<QuestionPageView>();
            
            String dataDir = Environment.getExternalStorageDirectory() + "/" + ConfigSettings.BASE_DIR;            
            QuestionDBHelper question_db = new QuestionDBHelper(ExamActivity.this, dataDir + "/" + ConfigSettings.DB_FILE_NAME);
            
            HashMap stats = question_db.getStatistics();
            // The completion percentage from the statistics is parsed as a float and passed to the
            // question query. A second helper is then opened for that query.
            float percents = Float.parseFloat((String) stats.get("completedPercents"));
            
            question_db = new QuestionDBHelper(ExamActivity.this, dataDir + "/" + ConfigSettings.DB_FILE_NAME);
            question_db.openDB();
            
            Cursor cur = question_db.getQuestionsCursor(questionCount, percents, examType, examCategories);            
            int currentCount = 0;
            int foundQuestionCount = cur.getCount();
            // For example, 45 matching rows with a limit of 30 load 30 questions, while 12 rows
            // load 12.
            int totalItemCountToLoad = Math.min(cur.getCount(), questionCount);
        	// This first update sets the dialog's maximum and a progress of 0.
        	publishProgress(totalItemCountToLoad, currentCount);
            if(foundQuestionCount > 0) {                    	        		
        		// Stops when the cursor runs out or the number of distinct questions reaches the
        		// target. For example, IDs 5, 5, 7 with a target of 2 add 5, skip the second 5 and
        		// add 7. If duplicates leave fewer distinct rows than the target, the loop ends
        		// with the cursor.
        		while(cur.moveToNext() && questionsAlreadyAdded.size() < totalItemCountToLoad) {            			
    				currentCount++;            					            				
    				int questionId = cur.getInt(cur.getColumnIndex(QuestionDBHelper.QUESTION_TABLE_FIELD_ID));
    				if(!questionsAlreadyAdded.containsKey(questionId)) {
    					int categoryId = cur.getInt(cur.getColumnIndex("categoryid"));
        				Log.i("CSNTDroid", "Question  " + currentCount + " ID=" + questionId);

        				String questionText = "";
        				String questionImageId = cur.getString(cur.getColumnIndex("imageId"));
        				byte[] blob = cur.getBlob(cur.getColumnIndex("text"));
        				try {
        					// If UnsupportedEncodingException is thrown, the stack trace is
        					// printed and the question text stays empty.
        					questionText = Utils.unXorArray(blob); 	
        				} catch (UnsupportedEncodingException e) {						
        					e.printStackTrace();
        				}					

        				Question q = new Question(
        						questionId,
        						questionText,
        						questionImageId, test, categoryId
        				);

        				question_db.LoadAnswers(q);
        				// Answers are loaded into the question, and the question is added to the
        				// test's list, before its page is built.
        				test.getQuestionList().add(q);

        				QuestionPageView pageView = new QuestionPageView(ExamActivity.this, q, scroller);
        				// Pages are only collected here; onPostExecute adds them to the scroller
        				// on the UI thread.
        				questionPages.add(pageView);
        				pageView.SetTest(test);
        				// currentCount also counts skipped duplicate rows, so the reported
        				// progress can run ahead of the number of questions added.
        				publishProgress(totalItemCountToLoad, currentCount);
        				questionsAlreadyAdded.put(q.getID(), q);             		
    				}
    			}
        	}    		            
            cur.close();
            question_db.closeDB();
	    	// onPostExecute does not read this value.
	    	return "COMPLETE!";
	    }
	    
	    @Override
	    protected void onPreExecute() {
	    	super.onPreExecute();
	    	questionsAlreadyAdded = new HashMap();
	    	dialog.setMessage(getString(R.string.loadingquestions));
	    	dialog.setIndeterminate(false);
	    	dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	        dialog.show();
	        // Kept invisible until onPostExecute has added the pages.
	        scroller.setVisibility(View.INVISIBLE);
	    }
	    
	    @Override
	    protected void onProgressUpdate(Integer... values) {
	    	super.onProgressUpdate(values);
	    	// values[0] is the total to load and values[1] is the number of rows read so far.
	    	dialog.setMax(values[0]);
	    	dialog.setProgress(values[1]);
	    	ImageView v = new ImageView(ExamActivity.this);
	    	v.setImageResource(R.drawable.bullet_red);
	    }

	    @Override
	    protected void onCancelled() {
	    	super.onCancelled();
	    	Log.i("CSNTDroid", "ExamActivity::onCanceled()");
            // The dialog is dismissed only if it is still showing.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
	    }
	    
	    @Override
	    protected void onPostExecute(final String result) {
	    	super.onPostExecute(result);
	    	Log.i("CSNTDroid", "ExamActivity::onPostExecute()");
	    	scroller.setVisibility(View.VISIBLE);
	        if (dialog.isShowing()) {
	            dialog.dismiss();
	        }
	        Iterator<QuestionPageView> it = questionPages.iterator();
            while(it.hasNext()) {
            	QuestionPageView pageView = it.next();
            	// Pages are added in the order the questions were loaded.
            	scroller.addPage(pageView);
            }
            
            // A limit of 0 or less turns the timer off for this exam.
            if(getTimeLimitForOneQuestion(getBaseContext()) > 0)
            	StartTimer();
	    }
	}
}
