/*
 * Holds one answer option as it came in: a numeric id, its text, and a correctness marker kept as
 * a string, all set once in the constructor and then only read.
 */
package com.galvinor.CSNTDroid;

public class Answer {
	
	private int answerId;
	private String answerText;
	private String correct;
	
	public Answer(int answer_id, String answer_text, String correct)
	{
		this.answerId = answer_id;
		this.answerText = answer_text;
		this.correct = correct;
	}
	
	public String getText() {
		return this.answerText;
	}
	
	public int getID() {
		return this.answerId;
	}
	
	public String getCorrect() {
		return this.correct;
	}
}
