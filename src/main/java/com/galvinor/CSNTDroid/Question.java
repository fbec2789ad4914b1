/*
 * Models one quiz question: its text, optional image, answer list, the id of its correct answer
 * and whether the user has answered it yet. The constructor decodes the image up front. AddAnswer
 * fills the list and records which answer is correct. The answer status is set from outside, by
 * the page view that shows this question.
 */
package com.galvinor.CSNTDroid;

import android.graphics.Bitmap;

import com.galvinor.CSNTDroid.database.QuestionDBHelper;

import java.util.ArrayList;
import java.util.List;

public class Question {
	public static final int ANSWER_CORRECT = 1;
	public static final int ANSWER_INCORRECT = 2;
	public static final int ANSWER_NOTGIVEN = 3;
	
	private int questionId;
	private int categoryId;
	private String questionText;
	private String questionImage =  "";
	private QuestionPageView viewPage;
	private int correctAnswerId;
	/**
	 * Starts as not given; the page's click handler grades only while this is still the value, so
	 * each question takes one answer.
	 */
	private int answerStatus = ANSWER_NOTGIVEN;
	public Bitmap bMap;
	
	private Test test;
	public List<Answer> answers;
	
	public Question(int question_id,String question_text,String question_image,Test test,int categoryId ) {
		this.test = test;
		
		this.questionId = question_id ;
		this.questionText =  question_text ;
		this.questionImage = question_image;
		this.categoryId = categoryId;
		answers = new ArrayList<Answer>();

		// questionImage must be non-null; a blank name leaves bMap null.
		if (! questionImage.equals("")) {
			bMap = Utils.ExtractImage(questionImage);
		
		}
	}
	
	public int getCategoryId() {
		return categoryId;
	}
	
	public QuestionPageView getViewPage() {
		return viewPage;
	}

	public void setViewPage(QuestionPageView viewPage) {
		this.viewPage = viewPage;
	}

	public void LoadAnswers(QuestionDBHelper db) {
		
	}
	
	public int GetCorrectAnswerID(){
		return correctAnswerId;
	}
	
	public void AddAnswer(Answer a) {
		
		// Only a flag of exactly "1" marks the correct answer; with several, the last added wins,
		// and with none, correctAnswerId stays 0.
		if (a.getCorrect().equals("1")) {
			correctAnswerId = a.getID();
		}
		answers.add(a);
	}
	
	
	public int getID() {
		return questionId;
	}
	
	
	public void SetAnswerStatus(int answerStatus) {
		this.answerStatus = answerStatus;
	}
	
	public int GetAnswerStatus() {
		return answerStatus ;
	}


	public String getText() {
		return questionText;
	}
	
	public String getImageFileName() {
		return questionImage;
	}
}
