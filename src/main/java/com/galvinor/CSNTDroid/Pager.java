package com.galvinor.CSNTDroid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Holds the question pages and shows one of them at a time. The page number is the 0-based index
 * of the page in the order the pages were added.
 */
public class Pager extends FrameLayout {

	private int currentPage = 0;
	private OnPageChangeListener onPageChangeListener;

	public Pager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnPageChangeListener(OnPageChangeListener listener) {
		onPageChangeListener = listener;
	}

	public void addPage(View page) {
		page.setVisibility(getChildCount() == currentPage ? View.VISIBLE : View.GONE);
		addView(page);
		if (onPageChangeListener != null) {
			onPageChangeListener.onPageCountChange(this);
		}
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public int getPageCount() {
		return getChildCount();
	}

	public void MoveToPage(int page) {
		getChildAt(currentPage).setVisibility(View.GONE);
		currentPage = page;
		getChildAt(currentPage).setVisibility(View.VISIBLE);
		if (onPageChangeListener != null) {
			onPageChangeListener.onPageChange(this);
		}
	}

	public void MoveToNextPage() {
		if (currentPage < getChildCount() - 1) {
			MoveToPage(currentPage + 1);
		}
	}

	public void MoveToPrevPage() {
		if (currentPage > 0) {
			MoveToPage(currentPage - 1);
		}
	}

	public void MoveToFirstPage() {
		MoveToPage(0);
	}
}
