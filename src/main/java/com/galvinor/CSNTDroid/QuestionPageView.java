/*
 * Builds the on-screen page for one question and grades the user's single answer to it. The main
 * constructor inflates the page layout and links the page to its Question. It then adds one button
 * per answer already in the question and shows the question's image. A click grades the question
 * once and highlights the buttons. It then tells the Test to move to the next page, or to the
 * first page and completion when every question is answered. SetTest has to be called before any
 * click, because the handler calls the Test directly.
 */
package com.galvinor.CSNTDroid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;

public class QuestionPageView extends LinearLayout {
	
	ExamActivity context;
	Question question;
	Test test;
	Button correctAnswerButton;
	TextView categoryTextView;

	ArrayList<Button> answerButtons;
	LinearLayout mainlayout;
    /**
     * This layout-inflation constructor leaves question, answerButtons and mainlayout unset; only
     * the other constructor builds a usable page.
     */
    public QuestionPageView(Context context,
            AttributeSet attrs) {
         super(context, attrs);
    }
    
    public void setCategoryText(String text) 
    {
    	if (categoryTextView != null)  {
			categoryTextView.setText(text);
			categoryTextView.setVisibility(View.VISIBLE);
			// Any status other than correct, including not given, gets the incorrect background.
			if  (question.GetAnswerStatus() == Question.ANSWER_CORRECT) {
				categoryTextView.setBackgroundResource(R.drawable.category_correct);
			} else {
				categoryTextView.setBackgroundResource(R.drawable.category_incorrect);
			}
		}
		
    	
    	
    }
    
    public QuestionPageView(final ExamActivity context,Question q,Pager scroller) {  
        super(context);
        this.context = context; 
        // Registers this page on the question so code holding the question can reach its view.
        q.setViewPage(this);
        question = q;
        answerButtons = new ArrayList<Button>();

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
        	inflater.inflate(R.layout.page, this);
        }
        
        mainlayout = (LinearLayout) findViewById(R.id.linearLayoutAnswers);
        TextView questionTextView = (TextView) findViewById(R.id.questionText);
        categoryTextView = (TextView)findViewById(R.id.categoryTextView);

        questionTextView.setText(q.getText());
        this.setBackgroundColor(Color.WHITE);
        
        if (categoryTextView != null) {
        	// The category label stays hidden until setCategoryText fills it in.
        	categoryTextView.setVisibility(View.GONE);
		}
		
        
        
        // Only answers added to the question before this constructor runs get buttons.
        for(Answer a : question.answers) {
        	AddAnswer(a.getText(),a.getID());
        }
    
        	
        ShowImage();
        
    }

    public void SetTest(Test tst) {
        test = tst;	
    }
    
    private  void ShowImage() {

        // A named image that failed to decode logs a NO_IMAGE analytics event with the question id
        // and shows a warning icon instead.
        if (! question.getImageFileName().equals("")) {
	        ImageView imageView = (ImageView)findViewById(R.id.questionImage);
	
	        if (question.bMap != null) {
	            imageView.setImageBitmap(question.bMap);
	        }  else {
	        	// flurry event - question w/o an image
		        HashMap<String,String> parameters = new HashMap<String,String>();
				parameters.put("QUESTION_ID", Integer.toString(question.getID()));
				FlurryAgent.logEvent("NO_IMAGE", parameters);
	        	
	        	Bitmap b = BitmapFactory.decodeResource(context.getResources(), R.raw.warning_48);
				imageView.setImageBitmap(b);
	
	        }

        }
    }
    
    
    public void AddAnswer(String answerStr,int answerID) {
    	final Button qbutt = new Button(context);
    	
        answerButtons.add(qbutt);
        mainlayout.addView(qbutt);
        
        qbutt.setText(answerStr);
        qbutt.setBackgroundResource(R.drawable.answer_button_default);
        // The answer id doubles as the view id, which the click handler compares with the correct
        // answer id.
        qbutt.setId(answerID);
        if (answerID == question.GetCorrectAnswerID()){
        	// Kept so the correct answer can be highlighted whichever button is clicked.
        	correctAnswerButton = qbutt;
        }
        
   
        qbutt.setOnClickListener(new Button.OnClickListener() {

                public void onClick (View v) {
                 // Once a status is set, later clicks on any button of this page do nothing.
                 if (question.GetAnswerStatus() == Question.ANSWER_NOTGIVEN) {
                     
                	 if (question.GetCorrectAnswerID() != v.getId()) { 
                		 question.SetAnswerStatus(Question.ANSWER_INCORRECT);
                		 v.setBackgroundResource(R.drawable.answer_button_incorrect);
                	 } else 
                	 {
                		 question.SetAnswerStatus(Question.ANSWER_CORRECT);
                	 }
                	 // The correct button is highlighted in both cases; after a wrong pick, the
                	 // clicked button keeps its incorrect background too.
                	 correctAnswerButton.setBackgroundResource(R.drawable.answer_button_correct);
                	 
                	 
                	 // On the last unanswered question, the test returns to the first page before
                	 // its completion handler runs; otherwise it advances one page.
                	 if (test.IsAllQuestionsAnswered()){
                		 Log.i("QUESTION_PAGE","All quetions answered!");
                		 test.MoveToFirstPage();
                		 test.OnTestComplete(context);
                	 } else {
                		 test.MoveToNextPage();
                	 }

                 }
                }
        });
        
    }


  
}
