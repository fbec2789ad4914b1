/*
 * Diagnostic screen that checks whether every question image in the database can be decoded. The
 * button starts a new ImageChecker. Its onPreExecute opens the database on the UI thread, gets the
 * cursor of questions with images, and sets up the progress bar and dialog. doInBackground decodes
 * each image with Utils.ExtractImage, counts failures and queues a message for each one, while
 * onProgressUpdate moves the bar and appends queued messages to the log. The cursor and database
 * stay open until onPostExecute or onCancelled closes them together with the dialog.
 */
package com.galvinor.CSNTDroid;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galvinor.CSNTDroid.database.QuestionDBHelper;

public class DebugActivity extends Activity
{
  
  TextView textViewLog;
  ProgressBar progressBar;
  PageIndicator indicator;

  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.debug);
    
    this.textViewLog = (TextView)this.findViewById(R.id.textViewLog);
    this.progressBar = (ProgressBar)this.findViewById(R.id.progressBar);
    this.indicator = (PageIndicator)this.findViewById(R.id.indicator2);
    Button buttonTestImages = (Button)this.findViewById(R.id.buttonTestImages);
    buttonTestImages.setOnClickListener(new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// An AsyncTask can execute only once, so each click makes a new checker.
			ImageChecker checker = new ImageChecker();
			checker.execute();
		}
	});
  }

  protected class ImageChecker extends AsyncTask<Context, Integer, String>
  {

    /**
     * Created together with the task, so each run gets its own progress dialog tied to this
     * activity.
     */
    private final ProgressDialog dialog = new ProgressDialog(DebugActivity.this);
    private QuestionDBHelper question_db;
    private Cursor cur;
    private boolean publishProgress = true;
    private int examType;
    private String examCategories;
	private int currentQuestionCount = 0;
	private int currentProcessedCount = 0;
	private String messageToShow;
	private int brokenImagesCount;


    @Override
    protected String doInBackground(Context... params)
    {
      currentQuestionCount = 0;

      //Try to decode every question image and count the broken ones
      if(cur.getCount()>0){
    	  while (cur.moveToNext())
    	  {
    	    int questionId = cur.getInt(cur.getColumnIndex(QuestionDBHelper.QUESTION_TABLE_FIELD_ID));
    	    String questionImageId = cur.getString(cur.getColumnIndex("imageId"));
    	    
    	    // The cursor holds no empty imageId; one would be skipped and not counted.
    	    if (!questionImageId.equals("")){
    	        
	    	      Bitmap bMap = Utils.ExtractImage(questionImageId);
	    	      // A null bitmap from ExtractImage is what counts as a broken image.
	    	      if(bMap == null){
	    	    	  Log.e("CSNT", "Problem with image " + questionImageId + " of question "+questionId);
	    	    	  // Pending messages are joined until onProgressUpdate appends them to the log
	    	    	  // and clears them; both threads hold the task's lock for this.
	    	    	  synchronized (this) {
	    	    		  messageToShow = (messageToShow == null ? "" : messageToShow) + "\n\rProblem with image " + questionImageId + " of question "+questionId;
	    	    	  }
	    	    	  brokenImagesCount++;
	    	      }else{
	    	    	  // Frees each decoded bitmap at once, so checking many images does not keep
	    	    	  // their pixel memory.
	    	    	  bMap.recycle();
	    	      }
	  	    	currentProcessedCount ++;
	  	    	Log.i("CSNT", "Checking  image " + questionImageId);
	  	    	// The bar's max is the row count, so after the third image it stands at 3 of that
	  	    	// total.
	  	    	publishProgress(currentProcessedCount);
    	      
    	    }
    	    
    	  }
      }

     return "COMPLETE!";
    }

    /**
     * Closes the cursor before the database it came from; it is called from both onCancelled and
     * onPostExecute, so the resources are released however the task ends.
     */
    private void CloseCurAndDB()
    {
      cur.close();
      question_db.closeDB();
    }

    @Override
    protected void onPreExecute()
    {
      super.onPreExecute();
      String dataDir = Environment.getExternalStorageDirectory() + "/" + ConfigSettings.BASE_DIR;
      question_db = new QuestionDBHelper(DebugActivity.this,dataDir + "/" + ConfigSettings.DB_FILE_NAME);
      question_db.openDB();

      // The cursor is opened here on the UI thread and then read only by doInBackground.
      cur = question_db.getQuestionsWithImagesCursor();
      textViewLog.setText("Total records:"+cur.getCount());
      // The max is the total row count, one per image to check.
      progressBar.setMax(cur.getCount());
      progressBar.setProgress(0);
      brokenImagesCount = 0;
      // Keeps the screen on while the progress bar is shown, so a long check is not interrupted by
      // the display turning off.
      progressBar.setKeepScreenOn(true);

      dialog.setMessage("Checking!");
      dialog.show();
    }

    @Override
    protected void onProgressUpdate(Integer... values)
    {
      super.onProgressUpdate(values);
      // Reads the shared counter rather than values[0]; both hold the count at the moment of
      // publishing, though the counter may already have moved on.
      progressBar.setProgress(currentProcessedCount);
      synchronized (this) {
        if(messageToShow!=null)
    	    textViewLog.setText(textViewLog.getText()+messageToShow);
        messageToShow = null;
      }
    }

    @Override
    protected void onCancelled()
    {
      super.onCancelled();
      Log.i("CSNT", "onCancelled()");
      // Dismisses only if the dialog is still showing.
      if (dialog.isShowing())
        dialog.dismiss();
      CloseCurAndDB();
    }

    @Override
    protected void onPostExecute(String result)
    {
      super.onPostExecute(result);
      Log.i("CSNT", "onPostExecute(result);");
      if (dialog.isShowing())
        dialog.dismiss();
      // The summary is appended directly after the existing log text, e.g. "Job done! Broken
      // images = 2".
      textViewLog.setText(textViewLog.getText()+"Job done! Broken images = "+brokenImagesCount);
      CloseCurAndDB();
    }
  }

  
}
