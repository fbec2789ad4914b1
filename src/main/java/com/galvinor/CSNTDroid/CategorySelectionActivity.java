/*
 * Full-screen screen where the user picks question categories for an exam. onCreate loads the
 * category list from the question database, showing each decoded name followed by its question
 * count in brackets. A tap on the start area passes the selected ids and the categorized exam type
 * to ExamActivity, or shows a toast when nothing is selected.
 */
package com.galvinor.CSNTDroid;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.galvinor.CSNTDroid.database.QuestionDBHelper;

import java.io.UnsupportedEncodingException;

public class CategorySelectionActivity extends Activity
{
	protected RelativeLayout startExam;
    protected CategoryListControl categoryList;
      
      void logContentView(View parent, String indent) {
    	    Log.i("test", indent + "ID:" + parent.getId() + "  " + parent.getClass().getName());
    	    if (parent instanceof ViewGroup) {
    	        ViewGroup group = (ViewGroup) parent;
    	        for (int i = 0; i < group.getChildCount(); ++i)
    	            logContentView(group.getChildAt(i), indent + " ");
    	    }
    	}
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// requestWindowFeature has to run before setContentView; calling it afterwards throws an
		// AndroidRuntimeException.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.category_selection);
		
		//Initialize inner controls
	    RelativeLayout relativeLayoutStartExam = (RelativeLayout) this.findViewById(R.id.relativeLayoutStartExam);
	    relativeLayoutStartExam.setOnClickListener(new View.OnClickListener()
	    {
	      public void onClick(View v)
	      {
	        Log.i("Pressed start", categoryList.getSelectedCategories());
	        StartExam();
	      }
	    });
	    
	    // Must be looked up before loadCategoriesIntoList, which adds rows to it; the click
	    // listener above reads it only when a tap happens.
	    this.categoryList = (CategoryListControl)this.findViewById(R.id.categoryListControl);
	
	    loadCategoriesIntoList();
	}
	
	/**
	 * An empty string from getSelectedCategories means no row is checked, and then only the toast
	 * is shown.
	 */
	private void StartExam(){
		String categories = this.categoryList.getSelectedCategories();
		if (!categories.equals(""))
	      {
			Bundle b = new Bundle();
	      	// The exam type and the comma-joined ids, e.g. "3,9", travel in the extras under
	      	// Test's key constants.
	      	b.putInt(Test.EXAM_TYPE_CONST, Test.EXAM_TYPE_CATEGORIZED_TEST);
			b.putString(Test.EXAM_SELECTED_CATEGORIES_CONST, categories);
			Intent i = new Intent();
			i.putExtras(b);
			i.setClass(this, ExamActivity.class);
			this.startActivity(i);
	      }
	      else
	        Toast.makeText(this, this.getBaseContext().getString(R.string.nocategoryselected), Toast.LENGTH_SHORT).show();
	}
	
	  public void loadCategoriesIntoList()
  {
    // The DB lives at <external storage>/galvinor/dte, built from BASE_DIR and DB_FILE_NAME.
    String dataDir = Environment.getExternalStorageDirectory() + "/" + ConfigSettings.BASE_DIR;
    final QuestionDBHelper question_db = new QuestionDBHelper(this,dataDir + "/" + ConfigSettings.DB_FILE_NAME);
    question_db.openDB();
    byte[] bb = null;
    // Each cursor row must provide "id", "name" as a blob and "count" columns, which are read by
    // name.
    final Cursor cur = question_db.getCategoriesCursor();
    while (cur.moveToNext())
    {
      bb = cur.getBlob(cur.getColumnIndex("name"));
      int count = cur.getInt(cur.getColumnIndex("count"));
      try
      {
        // Example: a decoded name "Signs" with count 12 is listed as "Signs [12]". A decoding
        // exception skips only that category, and the loop goes on.
        String categoryText = Utils.unXorArray(bb);
        int categoryID = cur.getInt(cur.getColumnIndex("id"));
        categoryList.addCategory(categoryID, categoryText + " [" + Integer.toString(count) + "]");
      }
      catch (UnsupportedEncodingException e)
      {
        e.printStackTrace();
      }
    }
    // The cursor is closed before the database it reads from.
    cur.close();
    question_db.closeDB();
  }
	
}
