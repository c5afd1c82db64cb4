/*
 * Provides a map fragment that can sit inside a scrolling ListView, which may itself be wrapped in
 * a SwipeRefreshLayout. onCreateView lays an empty FrameLayout over the map view, and its touch
 * dispatch asks the list set through setScrollView to stop intercepting while a gesture is on the
 * map. Until setScrollView is called, touches pass through unchanged.
 */
package com.oblavik.silentdismissal.app;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.google.android.gms.maps.MapFragment;
import com.oblavik.silentdismissal.R;

public class MapFragmentInScrollContainer extends MapFragment {

  /**
   * Stays null until setScrollView is called; the overlay checks for null on every event.
   */
  private ListView mScrollView;

  public static MapFragmentInScrollContainer newInstance() {
    MapFragmentInScrollContainer mapFragment = new MapFragmentInScrollContainer();
    return mapFragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = super.onCreateView(inflater, container, savedInstanceState);

    if (rootView != null) {
      MapFrameLayout mapFrameLayout = new MapFrameLayout(getActivity());
      ((ViewGroup) rootView).addView(mapFrameLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) getActivity().getResources().getDimension(R.dimen.dismissal_fragment_map_height)));
    }

    return rootView;
  }

  public void setScrollView(ListView scrollView) {
    mScrollView = scrollView;
  }

  // Overlay that keeps the enclosing list and refresh layout from stealing map gestures.
  private class MapFrameLayout extends FrameLayout {

    public MapFrameLayout(Context context) {
      super(context);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
      // On DOWN, the list and any SwipeRefreshLayout parent stop intercepting. UP or CANCEL
      // restores both.
      switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
          if (mScrollView != null) {
            mScrollView.requestDisallowInterceptTouchEvent(true);
            if (mScrollView.getParent() instanceof SwipeRefreshLayout) {
              SwipeRefreshLayout layout = (SwipeRefreshLayout) mScrollView.getParent();
              layout.setEnabled(false);
            }
          }
          break;
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP:
          if (mScrollView != null) {
            mScrollView.requestDisallowInterceptTouchEvent(false);
            if (mScrollView.getParent() instanceof SwipeRefreshLayout) {
              SwipeRefreshLayout layout = (SwipeRefreshLayout) mScrollView.getParent();
              layout.setEnabled(true);
            }
          }
          break;
      }

      // The event is always passed on, so the overlay never consumes touches itself and the map
      // still receives them.
      return super.dispatchTouchEvent(ev);
    }
  }

}
