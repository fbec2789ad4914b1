package com.galvinor.CSNTDroid;

/**
 * Listener that enables callers to be notified when a user's actions result in changes 
 * to the current Pager's page or page count.
 */
public interface OnPageChangeListener {
    /**
     * Called when the current page has changed.
     * 
     * @param view The Pager whose page has changed.
     */
    void onPageChange(Pager view);

    /**
     * Called when the page count has changed. 
     * 
     * @param view The Pager whose page count has changed.
     */
    void onPageCountChange(Pager view);
}
