package com.galvinor.CSNTDroid;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Shows the current page and the page count, the correct answers so far and the time since the
 * exam started, e.g. "3/30  ✓2  1:05".
 */
public class PageIndicator extends TextView implements OnPageChangeListener {

	private Pager pager;
	private Test test;
	private int seconds = 0;

	public PageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPager(Pager pager) {
		this.pager = pager;
		pager.setOnPageChangeListener(this);
	}

	public void SetTest(Test test) {
		this.test = test;
	}

	public void setSecondsSinceTestStart(int seconds) {
		this.seconds = seconds;
		update();
	}

	@Override
	public void onPageChange(Pager view) {
		update();
	}

	@Override
	public void onPageCountChange(Pager view) {
		update();
	}

	private void update() {
		setText(String.format("%d/%d  \u2713%d  %d:%02d", pager.getCurrentPage() + 1, pager.getPageCount(),
				test.GetCorrectAnswersCount(), seconds / 60, seconds % 60));
	}
}
