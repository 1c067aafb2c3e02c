/*
 * Stand-in for Google Play services' com.google.android.gms.maps.GoogleMap (the map service).
 * The map is a plain row of views: each marker added is kept in a list and shown as a clickable
 * image of its icon, and a click on it is passed on to the marker click listener with the same
 * Marker object that addMarker returned. The camera only keeps where it was moved to.
 */
package com.google.android.gms.maps;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final LinearLayout mView;
    private final UiSettings mUiSettings = new UiSettings();
    private final List<Marker> mMarkers = new ArrayList<Marker>();
    private int mNextMarkerId;
    private OnMarkerClickListener mOnMarkerClickListener;
    private CameraPosition mCameraPosition;

    GoogleMap(LinearLayout view) {
        mView = view;
    }

    public void setMapType(int type) {
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void moveCamera(CameraUpdate update) {
        mCameraPosition = update.mPosition;
    }

    public CameraPosition getCameraPosition() {
        return mCameraPosition;
    }

    public void clear() {
        mMarkers.clear();
        mView.removeAllViews();
    }

    public Marker addMarker(MarkerOptions options) {
        final Marker marker = new Marker("m" + mNextMarkerId++);
        mMarkers.add(marker);
        ImageView image = new ImageView(mView.getContext());
        if (options.getIcon() != null) {
            image.setImageBitmap(options.getIcon().getBitmap());
        }
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returning false asks for the default behaviour, which the stand-in does not have.
                if (mOnMarkerClickListener != null) {
                    mOnMarkerClickListener.onMarkerClick(marker);
                }
            }
        });
        mView.addView(image);
        return marker;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }
}
