/*
 * Stand-in for Google Maps' MapFragment (a renderer backed by a Google service these machines
 * don't have). Its view is a plain FrameLayout with a background; it hands over one GoogleMap,
 * which keeps what the app puts on it so it can be read.
 */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapFragment extends Fragment {

    private final List<OnMapReadyCallback> mPending = new ArrayList<OnMapReadyCallback>();
    private GoogleMap mMap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(getActivity());
        view.setBackgroundColor(0xFFE8F5E9);
        mMap = new GoogleMap(getActivity());
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        for (OnMapReadyCallback callback : mPending) {
            callback.onMapReady(mMap);
        }
        mPending.clear();
    }

    /**
     * May be called before the fragment is attached; the map is handed over once its view exists.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (mMap != null && getView() != null) {
            callback.onMapReady(mMap);
        } else {
            mPending.add(callback);
        }
    }
}
