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
    private int mLastPosition;
    private int mLastTop;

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
        View first = mListView.getChildAt(0);
        if (first == null) {
            return;
        }

        // How far the content moved down since the last call. Within one row it is exact; when the
        // first visible row changes, a bar's height in the scroll's direction is enough to show or
        // hide the bar.
        int position = mListView.getFirstVisiblePosition();
        int top = first.getTop();
        int delta;
        if (position == mLastPosition) {
            delta = top - mLastTop;
        } else {
            delta = position < mLastPosition ? mQuickReturnHeight : -mQuickReturnHeight;
        }
        mLastPosition = position;
        mLastTop = top;

        float translation = Math.max(-mQuickReturnHeight, Math.min(0, mQuickReturnView.getTranslationY() + delta));
        // While the placeholder row is on screen the bar never sits above it.
        if (mPlaceholderView.getParent() == mListView) {
            translation = Math.max(translation, mPlaceholderView.getTop());
        }
        mQuickReturnView.setTranslationY(translation);
    }
}
