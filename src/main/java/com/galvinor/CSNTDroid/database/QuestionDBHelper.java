/*
 * Reads quiz questions, categories and answers from an existing SQLite database and stores
 * per-question answer tallies in it. The empty onCreate, onUpgrade and onDowngrade mean the tables
 * must already be in the named database file. Most query methods use the cached sqliteDBInstance,
 * so openDB must run first. deleteStatistics, getVersion and getStatistics open and close it
 * themselves, which leaves it closed for later callers. Text blobs pass through Utils.unXorArray,
 * and most queries filter on SettingsActivity.USER_LOCALE. Methods that return a Cursor leave
 * closing it to the caller.
 */
package com.galvinor.CSNTDroid.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.galvinor.CSNTDroid.Answer;
import com.galvinor.CSNTDroid.Question;
import com.galvinor.CSNTDroid.SettingsActivity;
import com.galvinor.CSNTDroid.Test;
import com.galvinor.CSNTDroid.Utils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class QuestionDBHelper extends SQLiteOpenHelper  {

    /**
     * Passed to SQLiteOpenHelper, which stores it as the database version. Because onUpgrade and
     * onDowngrade are empty, a change only updates that stored number and leaves the rows as they
     * are.
     */
    private static final int DB_VERSION_NUMBER = 4; // Database version, increase this number if you update questions file 
    
    /**
     * These names are spliced into the SQL strings below. They are public, static and not final,
     * so reassigning one changes every later query.
     */
    public static String QUESTION_TABLE_NAME = "question"; 
	public static String QUESTION_TABLE_FIELD_ID = "id";
	public static String QUESTION_TABLE_FIELD_GENERALCATEGORYID = "generalcategoryid";
	public static String QUESTION_TABLE_FIELD_CATEGORYID = "categoryid";
	
	
    private SQLiteDatabase sqliteDBInstance = null;
	private String GENERALCATEGORYID = "21";
	
	/**
	 * This is an inner (non-static) class, so each instance needs an enclosing QuestionDBHelper.
	 * The two counters are public and are raised one at a time through the Inc methods.
	 */
	public class CategoryItem {
		private int categoryId=0;
		private String categoryName = "";
		public int correctAnswers = 0;
		public int incorrectAnswers = 0;	
		private int questionCount = 0;
		
	    public CategoryItem(int categoryID, String categoryName) {       
	        this.categoryId  = categoryID;
	        this.categoryName = categoryName;
	    }
	    public CategoryItem(int categoryID, String categoryName, int questionCount) {       
	        this.categoryId  = categoryID;
	        this.categoryName = categoryName;
	        this.questionCount = questionCount;
	    }
	    public int getCategoryID()
	    {
	    	return this.categoryId;
	    }
	    public String getCategoryName()
	    {
	    	return this.categoryName;
	    }	    
	    public void IncCorrectAnswCount() {
	    	this.correctAnswers++;
	    }
	    public void IncIncorrectAnswCount() {
	    	this.incorrectAnswers ++;
	    }
	}	
	public QuestionDBHelper(Context context, String databaseName) {
		super( context, databaseName, null, DB_VERSION_NUMBER );		
	}
	@Override
	public void onCreate( SQLiteDatabase sqliteDBInstance ) {
		Log.i("onCreate","Creating the database...");
	}
	@Override
	public void onDowngrade( SQLiteDatabase db, int oldVersion, int newVersion ) {
	}
	@Override
	public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion ) {
	}

	  /**
	   * Every query method uses the cached instance, so this must have run first. Later calls
	   * reuse it while it is open and open it again once closeDB has closed it.
	   */
	  public void openDB() throws SQLException {
		  Log.i("openDB","Checking sqliteDBInstance...");
		  if (sqliteDBInstance == null || !sqliteDBInstance.isOpen()) {
			  Log.i("openDB","Creating sqliteDBInstance...");
			  sqliteDBInstance = this.getWritableDatabase();
		  }
	  }
	  /**
	   * Leaves the field pointing at the closed database. openDB sees isOpen() is false and opens
	   * it again.
	   */
	  public void closeDB() {
		  if (sqliteDBInstance != null && sqliteDBInstance.isOpen())
			  sqliteDBInstance.close();
	  }

	/**
	 * Builds one CategoryItem per category row of the current locale, in id order. If decoding a
	 * name fails, the item is still added with an empty name.
	 */
	public List<CategoryItem> getCategoriesSimple() {
		List<CategoryItem> categoryList = new ArrayList<CategoryItem>();
	    String sqlSelect = "select id, name from category where lang  = '" + SettingsActivity.USER_LOCALE + "' order by id";
    	Cursor cur = sqliteDBInstance.rawQuery(sqlSelect, null);
	    while(cur.moveToNext()) {
	    	int _id = cur.getInt(cur.getColumnIndex("id"));
	    	String name = "";
			byte[] bb = cur.getBlob(cur.getColumnIndex("name"));
	    	try {
				name = Utils.unXorArray(bb);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
	    	categoryList.add(new CategoryItem(_id,name));
	    }
	    
	    cur.close();
	    return categoryList;
	}
	
	public Cursor getCategoriesCursor() {
		// The inner join keeps only categories that have at least one question in the locale, and
		// count is the number of those questions. The locale test is on q.lang, not c.lang.
		String sqlSelect = "select count(*) count, c.id id,c.name name from category c, question q where c.id = q.categoryid and q.lang  = '" + SettingsActivity.USER_LOCALE + "' group by c.id order by c.id";
    	Log.i("SQL_categories:",sqlSelect);
    	return sqliteDBInstance.rawQuery(sqlSelect, null);
	}
	
	/**
	 * Builds the query from examType. In the simple test, UNION ALL keeps duplicates, so a
	 * question can appear more than once. The row count is at most 5 + questionCount, plus 15 when
	 * percents > 50; questionCount 20 and percents 60 gives up to 40 rows. In the categorized
	 * test, selectedCategories is inserted verbatim into the IN list, so it must be
	 * comma-separated ids such as "1,3".
	 */
	public Cursor getQuestionsCursor(int questionCount, float percents, int examType, String selectedCategories) {
		
        String sqlSelect = "";
        if (examType == Test.EXAM_TYPE_SIMPLE_TEST)
        {
        	// Each branch sits in its own subquery so that it keeps its own ORDER BY RANDOM() and
        	// LIMIT. SQLite applies those only to the whole compound select otherwise.
        	sqlSelect = "select " + QUESTION_TABLE_FIELD_ID + ",text,imageId,categoryid from (SELECT " + QUESTION_TABLE_FIELD_ID + ",text,imageId,categoryid  FROM question where ansCorrectly=0 and ansIncorrectly=0 and lang = '" + SettingsActivity.USER_LOCALE + "' ORDER BY RANDOM() LIMIT 5)";
        	// The threshold is strict, so exactly 50.0 adds no branch of questions answered
        	// wrongly more often than rightly.
        	if (percents > 50.0f)
                 sqlSelect += " UNION ALL select " + QUESTION_TABLE_FIELD_ID + ",text,imageId,categoryid from (SELECT " + QUESTION_TABLE_FIELD_ID + ",text,imageId,categoryid  FROM question where ansCorrectly<ansIncorrectly and lang = '" + SettingsActivity.USER_LOCALE + "' ORDER BY RANDOM() LIMIT 15)";         
             sqlSelect += " UNION ALL select " + QUESTION_TABLE_FIELD_ID + ",text,imageId,categoryid from (SELECT " + QUESTION_TABLE_FIELD_ID + ",text,imageId,categoryid  FROM question where  lang = '" + SettingsActivity.USER_LOCALE + "' ORDER BY RANDOM() LIMIT " + questionCount + ")";
        }
        else if  (examType == Test.EXAM_TYPE_CATEGORIZED_TEST)
        {
        	sqlSelect = "select " + QUESTION_TABLE_FIELD_ID + ",text,imageId,categoryid from question where lang = '" + SettingsActivity.USER_LOCALE + "' and categoryid in ("+ selectedCategories + ") ORDER BY RANDOM() LIMIT " + questionCount;
        }
        else
        {
        	// In this case sqlSelect stays empty and is still passed to rawQuery below.
        	Log.e("Unknown exam type !!!",Integer.toString(examType));
        }

     	Log.i("SQL to get questions ",sqlSelect);
     	return sqliteDBInstance.rawQuery(sqlSelect, null);
	}

	public Cursor getQuestionsWithImagesCursor() {
        // Unlike the other queries there is no locale filter, so questions in all languages are
        // returned.
        String sqlSelect = "select " + QUESTION_TABLE_FIELD_ID + ",text,imageId,categoryid FROM question where imageId is not null and imageId <> ''";
     	Log.i("SQL to get questions ",sqlSelect);
     	return sqliteDBInstance.rawQuery(sqlSelect, null);
	}


	
	
	public void deleteStatistics()
	{
		this.openDB();
		// Zeroes the tallies of every question in every locale, not just the current one.
		sqliteDBInstance.execSQL("update  " +  QUESTION_TABLE_NAME + " set ansCorrectly=0,  ansIncorrectly=0");
		this.closeDB();
	}
	
	public int getVersion() {
		int ver = 0;
		this.openDB();
		// Reads the version stored in the database file, which getWritableDatabase sets to
		// DB_VERSION_NUMBER.
		ver = sqliteDBInstance.getVersion();
		this.closeDB();
		return ver;
	}
	
	/**
	 * Returns every value as a String. The sums count answer events, but totalAnswered counts
	 * distinct questions, so coefficient can exceed 1: one question answered correctly three times
	 * gives 3 / 1 = 3.0. With 200 questions and 50 answered, completedPercents is round(0.25 ×
	 * 100) = 25. Float division by zero gives NaN, so with nothing answered the coefficient is
	 * "NaN".
	 */
	public HashMap getStatistics() {
		
		HashMap stats = new HashMap();		
		this.openDB();
		
		String query = "select count(*),sum(ansCorrectly), sum(ansIncorrectly) from " + QUESTION_TABLE_NAME + " where lang = '" + SettingsActivity.USER_LOCALE + "'";
		Log.i("Query ",query);
		Cursor curs = sqliteDBInstance.rawQuery(query, null);
		// An aggregate query without GROUP BY always returns exactly one row, so moving to the
		// first row is enough.
		curs.moveToFirst();
		int totalQuestions  = Integer.parseInt(curs.getString(0));
		// Without questions in this locale the sums are null, which getInt reads as 0.
		int correctAnswers  = curs.getInt(1);
		int incorrectAnswers  = curs.getInt(2);
		curs.close();
		query = "select count(*) from " + QUESTION_TABLE_NAME + " where (ansCorrectly>0 or ansIncorrectly>0) and lang = '" + SettingsActivity.USER_LOCALE + "'";
		curs = sqliteDBInstance.rawQuery(query, null);
		curs.moveToFirst();
		
		int totalAnswered  = Integer.parseInt(curs.getString(0));
		int percents = Math.round(((float)totalAnswered / totalQuestions) * 100.0f);
		curs.close();
		
		stats.put("totalQuestions", Integer.toString(totalQuestions));
		stats.put("totalAnswered",Integer.toString(totalAnswered));
		stats.put("correctAnswers",Integer.toString(correctAnswers));
		stats.put("incorrectAnswers",Integer.toString(incorrectAnswers));
		stats.put("completedPercents",Integer.toString(percents));
		stats.put("coefficient", Float.toString( (float)correctAnswers / totalAnswered ));
		Log.i("APPLOG"," percent="+percents );

		this.closeDB();
    
		return stats;
	}
	
	/**
	 * Needs openDB first. Appends one Answer per row to q in the order SQLite returns them, since
	 * there is no ORDER BY. If decoding fails, the answer text is empty, and correct is passed on
	 * as the raw string.
	 */
	public void LoadAnswers(Question  q) {

		Cursor cur = sqliteDBInstance.rawQuery("SELECT id,text,correct FROM answer where questionId = " + Integer.toString(q.getID()),null);
		if (cur.getCount()>0) {
			while (cur.moveToNext()) {
				int answerId = cur.getInt( cur.getColumnIndex("id") );
				String answerText = "";
				byte[] bb = cur.getBlob(cur.getColumnIndex("text"));
				try {
					answerText = Utils.unXorArray(bb);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				String correct = cur.getString(cur.getColumnIndex("correct"));
				Answer a = new Answer(answerId,answerText,correct);
				q.AddAnswer(a);
			}
		}
		cur.close();
	}
	
	/**
	 * Returns null before the first openDB, and a closed instance after closeDB.
	 */
	public SQLiteDatabase getDBInstance() {
		return sqliteDBInstance;
	}
	
	public void UpdateQuestionAnswerStatus(Question q,int testId) {
	     // Any status other than ANSWER_CORRECT is counted as incorrect. Each call adds exactly
	     // one to one tally.
	     if (q.GetAnswerStatus() == Question.ANSWER_CORRECT) {
	         sqliteDBInstance.execSQL("update question set ansCorrectly = ansCorrectly + 1 where " + QUESTION_TABLE_FIELD_ID + " = " + q.getID());
	    } else 
	         sqliteDBInstance.execSQL("update question set ansIncorrectly = ansIncorrectly + 1 where " + QUESTION_TABLE_FIELD_ID + " = " + q.getID());
	}	
	
}
