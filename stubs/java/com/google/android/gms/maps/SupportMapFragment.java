/*
 * Stand-in for Google Play services' com.google.android.gms.maps.SupportMapFragment (the map
 * service): a support-v4 Fragment whose view is the stand-in map's plain view. getMap() gives the
 * GoogleMap once the view is made (null before, as the real one).
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class SupportMapFragment extends Fragment {

    private GoogleMap mMap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout view = new LinearLayout(inflater.getContext());
        mMap = new GoogleMap(view);
        return view;
    }

    public final GoogleMap getMap() {
        return mMap;
    }
}
