package uk.co.evrirel.vision.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import uk.co.evrirel.vision.R;
import uk.co.evrirel.vision.model.dealers.Dealer;

/**
 * Wraps one GoogleMap. It sets the map up once, moves the camera and adds dealer markers drawn
 * from an inflated layout.
 */
public class GoogleMapHelper {

	/**
	 * Default zoom.
	 */
	private static final int ZOOM_DEFAULT = 10;


	/**
	 * Application context
	 */
	private Context mContext;

	/**
	 * google Map
	 */
	private GoogleMap mMap;

	/**
	 * Constructor.
	 */
	public GoogleMapHelper(GoogleMap map, Context context) {
		this.mMap = map;

		// A null map is accepted. initMap is skipped, and addMarker then returns null instead of
		// adding anything.
		if (this.mMap != null){
			initMap();
		}

		mContext = context;
	}


	/**
	 * Initialize the Google map.
	 */
	private void initMap(){
		// set the map type normal
		mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

		// Get the UiSettings
		UiSettings  uiSettings = this.mMap.getUiSettings();

		// Enable all the gestures
		uiSettings.setAllGesturesEnabled(true);

		// disable my location button
		uiSettings.setMyLocationButtonEnabled(false);
	}


	/**
	 * Set the location on the map.
	 * @param latitude
	 * @param longitude
	 */
	public void setPosition(double latitude, double longitude){
		setPosition(new LatLng(latitude, longitude));
	}


	/**
	 * Set the location on the map.
	 * @param latLng
	 */
	public void setPosition(LatLng latLng){
		// Always zooms to ZOOM_DEFAULT (10), replacing whatever zoom the user had.
		mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, ZOOM_DEFAULT));
	}


	/**
	 * Clean all the map marks.
	 */
	public void cleanMarks(){
		// Removes every marker, so ids returned earlier by addMarker no longer match anything on
		// the map.
		mMap.clear();
	}



	/**
	 * {@link TYPE_MARK}
	 */
	public enum TYPE_MARK { 
		/** Red map mark **/
		RED, 
		/** Black map mark **/
		BLACK
	};


	/**
	 * Add a marker to the map.
	 * @param dealer 
	 * @param latLng location
	 * @return the marker id, or null if there is no map
	 */
	public String addMarker(Dealer dealer, LatLng latLng){
		String markerId = null;

		if (null != mMap){
			// inflate the view of the marker
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The layout is built off-screen and turned into a bitmap, so the marker is a fixed
			// image and later changes to these views do not show.
			View markerLayout = inflater.inflate(R.layout.map_marker_locate_centre, null);

			// get the views of the main layout of the inflate view
			TextView numTxt = (TextView) markerLayout.findViewById(R.id.num_txt);

			ImageView image = (ImageView) markerLayout.findViewById(R.id.image);

			// set the texts
			numTxt.setText(dealer.letterInMap);

			// set the background image
			image.setImageResource (dealer.resourceBackgroundInMap);
			// generate the marker image
			Bitmap markerBitmap = Util.createDrawableFromView(mContext, markerLayout);

			// add the customize marker
			BitmapDescriptor markerIcon = BitmapDescriptorFactory.fromBitmap(markerBitmap);

			Marker marker = this.mMap.addMarker(new MarkerOptions().icon(markerIcon).position(latLng));
			// This is the map's own marker id, not an id taken from the dealer.
			markerId = marker.getId();
		}

		return markerId;
	}

}
