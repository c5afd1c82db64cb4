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
    private boolean mMyLocationEnabled;
    private LatLng mCameraTarget;

    GoogleMap(Context context) {
        mContext = context;
    }

    /** Taps are a renderer's; this map takes none, so the listener is never called. */
    public void setOnMapClickListener(OnMapClickListener listener) {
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
    }

    public void clear() {
        mPolygons.clear();
    }

    public void addPolygon(PolygonOptions options) {
        mPolygons.add(options);
    }

    /** What the map shows, for a reader: the polygons and the camera target. */
    public List<PolygonOptions> getPolygons() {
        return mPolygons;
    }

    public LatLng getCameraTarget() {
        return mCameraTarget;
    }
}
