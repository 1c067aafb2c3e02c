package uk.co.evrirel.vision.ui.views;

import com.google.android.gms.maps.SupportMapFragment;

/**
 * The dealer map shown on the locate centre screen.
 */
public class MapFragment extends SupportMapFragment {

    public static MapFragment newInstance() {
        return new MapFragment();
    }
}
