/*
 * Stand-in for Google Maps' GoogleMap (see MapFragment). It draws nothing: it keeps the polygons
 * and the camera target, and its my-location is the device's last known GPS position from the
 * platform LocationManager while my-location is enabled.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    private final Context mContext;
    private final List<PolygonOptions> mPolygons = new ArrayList<PolygonOptions>();
    private OnMapClickListener mClickListener;
    private boolean mMyLocationEnabled;
    private LatLng mCameraTarget;
    private float mCameraZoom;

    GoogleMap(Context context) {
        mContext = context;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mClickListener = listener;
    }

    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
    }

    public Location getMyLocation() {
        if (!mMyLocationEnabled) {
            return null;
        }
        LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        return manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    public void animateCamera(CameraUpdate update) {
        mCameraTarget = update.target;
        mCameraZoom = update.zoom;
    }

    public void clear() {
        mPolygons.clear();
    }

    public void addPolygon(PolygonOptions options) {
        mPolygons.add(options);
    }

    /** What the map shows, for a reader: the polygons, the camera target and its zoom. */
    public List<PolygonOptions> getPolygons() {
        return mPolygons;
    }

    public LatLng getCameraTarget() {
        return mCameraTarget;
    }

    public float getCameraZoom() {
        return mCameraZoom;
    }

    /** A tap on the map at the given point. */
    public void click(LatLng latLng) {
        if (mClickListener != null) {
            mClickListener.onMapClick(latLng);
        }
    }
}
