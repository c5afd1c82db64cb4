package com.oblavik.silentdismissal.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A ListView that tells its callbacks whenever its content scrolls.
 */
public class ObservableListView extends ListView {

    public interface Callbacks {
        void onScrollChanged();
    }

    private Callbacks mCallbacks;

    public ObservableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCallbacks(Callbacks callbacks) {
        mCallbacks = callbacks;
    }

    /**
     * AbsListView calls this after every scroll of its items (with dummy values), so it is the
     * one place that sees all of them.
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mCallbacks != null) {
            mCallbacks.onScrollChanged();
        }
    }
}
