package com.oblavik.silentdismissal.app;

import android.view.View;

import com.oblavik.silentdismissal.view.ObservableListView;

/**
 * Keeps a floating bar over its placeholder row in the list. Once the placeholder has scrolled off
 * the top, the bar slides out of sight while the list scrolls down and comes straight back when it
 * scrolls up.
 */
public class QuickReturnListViewCallbacks implements ObservableListView.Callbacks {

    private final View mQuickReturnView;
    private final View mPlaceholderView;
    private final ObservableListView mListView;
    private int mQuickReturnHeight;
    private int mLastFirstPosition;
    private int[] mLastTops = new int[0];

    public QuickReturnListViewCallbacks(View quickReturnView, View placeholderView, ObservableListView listView) {
        mQuickReturnView = quickReturnView;
        mPlaceholderView = placeholderView;
        mListView = listView;
    }

    public void setQuickReturnHeight(int quickReturnHeight) {
        mQuickReturnHeight = quickReturnHeight;
    }

    @Override
    public void onScrollChanged() {
        // How far the content moved down since the last call, read off a row that was on screen
        // both times. With no such row the list jumped by more than a screen.
        int first = mListView.getFirstVisiblePosition();
        int delta = first > mLastFirstPosition ? -mListView.getHeight() : mListView.getHeight();
        for (int i = 0; i < mListView.getChildCount(); i++) {
            int previous = first + i - mLastFirstPosition;
            if (previous >= 0 && previous < mLastTops.length) {
                delta = mListView.getChildAt(i).getTop() - mLastTops[previous];
                break;
            }
        }
        mLastFirstPosition = first;
        mLastTops = new int[mListView.getChildCount()];
        for (int i = 0; i < mLastTops.length; i++) {
            mLastTops[i] = mListView.getChildAt(i).getTop();
        }

        // Off its row, the bar slides up by what the content moved up and back down by what it
        // moved down, between fully hidden and fully shown.
        float translation = Math.max(-mQuickReturnHeight, Math.min(0, Math.min(0, mQuickReturnView.getTranslationY()) + delta));
        // While the placeholder row is on screen the bar never sits above it; while it is still
        // below the screen (it is the list's last header), neither is the bar.
        if (mPlaceholderView.getParent() == mListView) {
            translation = Math.max(translation, mPlaceholderView.getTop());
        } else if (mListView.getLastVisiblePosition() < mListView.getHeaderViewsCount() - 1) {
            translation = mListView.getHeight();
        }
        mQuickReturnView.setTranslationY(translation);
    }
}
