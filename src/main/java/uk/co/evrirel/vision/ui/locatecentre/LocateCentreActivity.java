/*
 * Shows the dealer centres nearest the user, or those matching a typed postcode or town, as a list
 * of at most four rows and as lettered map markers. Dealers come from the Data singleton. The list
 * starts with the first four of all dealers, is replaced by the nearest ones on the first network
 * location fix, and is replaced by REST results when the user searches. The adapter holds the
 * rows: placePins redraws every marker from it and draws the selected row red, and mMarkerIndices
 * maps each marker back to its row so that list and map stay in step. Map setup and location
 * updates start in onPostResume, and updates stop in onPause.
 */
package uk.co.evrirel.vision.ui.locatecentre;

import android.app.ProgressDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.co.evrirel.vision.R;
import uk.co.evrirel.vision.model.Data;
import uk.co.evrirel.vision.model.dealers.Dealer;
import uk.co.evrirel.vision.model.dealers.DealersSearch;
import uk.co.evrirel.vision.model.mapping.DealerSearchMapping;
import uk.co.evrirel.vision.tracker.AnalyticsHelper;
import uk.co.evrirel.vision.ui.BaseActivity;
import uk.co.evrirel.vision.ui.adapters.LocateCentreAdapter;
import uk.co.evrirel.vision.ui.views.AudiTextView;
import uk.co.evrirel.vision.ui.views.MapFragment;
import uk.co.evrirel.vision.util.GoogleMapHelper;
import uk.co.evrirel.vision.util.Util;
import uk.co.evrirel.vision.ws.rest.LocateCentreRestHelper;

/**
 * Registers itself as the location listener, the map's marker listener and the list's item
 * listener, so these callbacks all lead into selectTo, placePins or setDealersAndMarkIntoTheMap.
 */
public class LocateCentreActivity extends BaseActivity implements
    LocationListener,
	GoogleMap.OnMarkerClickListener,
	AdapterView.OnItemSelectedListener,
    AdapterView.OnItemClickListener
{
    private EditText mEditTextSearch;
    private SupportMapFragment mMapFragment;

    /**
     * Last network fix, or null until the first one arrives; while it is null,
     * moveToCurrentLocation does nothing.
     */
    private LatLng mLatLng;

    /**
     * Minimum interval in milliseconds and minimum distance in metres between the network updates
     * requested in onPostResume.
     */
    private static final long MIN_TIME = 400;
    private static final float MIN_DISTANCE = 2500;

    private GoogleMapHelper mapHelper;
    private LocationManager mLocationManager;
    /**
     * True while a typed search is in flight or its results are shown. It stops a location fix
     * from replacing those results, and it lets a late search response be dropped once search mode
     * has been left.
     */
    private boolean mSearchMode ;

    private static final LatLng MILTON_KEYNES = new LatLng(-0.7576441, 52.0381382);

    private List<Dealer> dealers ;

    private ListView listViewDealers;
    private LocateCentreAdapter locateCentreAdapter;
    /**
     * Maps a marker id to an adapter index. placePins fills it and onMarkerClick reads it.
     */
    private Map<String, Integer> mMarkerIndices = new HashMap<String, Integer>();
    /**
     * True only between onResume and onPause; onLocationChanged ignores fixes outside that window.
     */
    private Boolean isResumed = false;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acvitity_locate_centre);
        dealers = Data.getInstance().getDealers();

        locateCentreAdapter = new LocateCentreAdapter(this);
        initViews();
        initGooglePlayAndMapServices();

    }

    @Override
    protected void onPostResume()
    {
        super.onPostResume();
        if(mMapFragment!=null)
        {
            GoogleMap map = mMapFragment.getMap();

            if(map!=null)
            {
                // mapHelper is set only here, so placePins draws nothing until the map is ready,
                // although the list still fills.
                this.mapHelper = new GoogleMapHelper(map, this);

                mLocationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);
                // Registered again on every resume, and removed on pause or after the first fix.
                mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME, MIN_DISTANCE, this);

                // Shows the full dealer list first, then replaces it once a location fix arrives;
                // a later resume keeps the dealers already shown.
                if (locateCentreAdapter.isEmpty())
                {
                    setDealersAndMarkIntoTheMap(dealers);
                }
                map.setOnMarkerClickListener(this);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isResumed = false;
        // onPostResume asks for updates again.
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(this);
        }
    }

    private void initViews()
    {
        final LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent so that it can be added below as a list header.
        final View dealerHeaderView = inflater.inflate(R.layout.layout_locate_centre_header, null, false);

        mEditTextSearch = (EditText) dealerHeaderView.findViewById(R.id.locate_centre_edit_text_find_postcode_town);
        AudiTextView.setTypeFace(mEditTextSearch, "AudiType-Normal.ttf");

        mEditTextSearch.setOnEditorActionListener(onTextSearchEditorActionListener);

        dealerHeaderView.findViewById(R.id.locate_centre_button_find).setOnClickListener(onFindDealersButtonClickListener);


        listViewDealers =  (ListView) findViewById(R.id.locate_centre_list_dealers);
        // Added as a non-selectable header, so it takes list position 0 and every dealer row is
        // offset by getHeaderViewsCount().
        listViewDealers.addHeaderView(dealerHeaderView, null, false);
        listViewDealers.setAdapter(locateCentreAdapter);
        listViewDealers.setOnItemSelectedListener(this);
        listViewDealers.setOnItemClickListener(this);
        findViewById(R.id.locate_centre_button_close_in_corner).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.hideKeyboard(LocateCentreActivity.this, mEditTextSearch);
                LocateCentreActivity.this.finish();
            }
        });
    }

    private void initGooglePlayAndMapServices()
    {
        // Checking if Google Play Services are available
        if ( GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext()) == ConnectionResult.SUCCESS )
        {
            Log.i("MAPS", "maps available" );
            initGoogleMapsFragment();
            try
            {
                // A failure here is only logged, and the fragment added above stays in place.
                MapsInitializer.initialize(this);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            // mMapFragment stays null, so onPostResume sets up no map and no location updates, and
            // rows appear only after a non-empty search.
            Log.i("MAPS", "maps unavailable" );
        }
    }

    private void initGoogleMapsFragment()
    {
        mMapFragment = MapFragment.newInstance();

        getSupportFragmentManager().beginTransaction().add(R.id.locate_centre_map,mMapFragment).commit();


    }

    /**
     * Only the first fix taken while resumed is used; updates are removed so later fixes don't
     * overwrite a search result. A fix during a search is kept for an empty search.
     */
    @Override
    public void onLocationChanged(Location location)
    {
        if(isResumed)
        {
            mLatLng = new LatLng(location.getLatitude(), location.getLongitude());
            mLocationManager.removeUpdates(this);
            if (!mSearchMode)
            {
                moveToCurrentLocation();
            }
        }
    }

    protected void moveToCurrentLocation()
    {
        if(mLatLng!=null)
        {
            // Nearest dealers for the last fix; setDealersAndMarkIntoTheMap keeps only the first
            // four of the returned list.
            final List<Dealer> dealerArray = Data.getInstance().findNearestDealer(mLatLng);

            setDealersAndMarkIntoTheMap(dealerArray);

        }
    }


    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public boolean onMarkerClick(Marker marker)
    {
        boolean success = false;
        if(marker!=null)
        {
            Log.d("MARKER", "marker not null");
            // The header count is added because selectTo takes list positions. For example, the
            // marker for row 2 with one header selects list position 3. Markers with no entry fall
            // through to false.
            Integer position = mMarkerIndices.get(marker.getId());
            if(position!=null)
            {
                Log.d("MARKER", "position not null "+position);
                selectTo(position + listViewDealers.getHeaderViewsCount());
                success = true;
            }

        }
        // Returning true tells the map that the click was handled, so the map's default behaviour
        // for the marker is skipped.
        return success;
    }

    private void setDealersAndMarkIntoTheMap(List<Dealer> dealerArray)
    {
        // Only the first four dealers are shown.
        List<Dealer> auxArray;
        // subList gives a view of the first four. For example, 10 dealers keep indices 0 to 3,
        // while 3 dealers are used as they are.
        if (dealerArray.size() >= 4)
        {
            auxArray = dealerArray.subList(0, 4);
        }
        else
        {
            auxArray = dealerArray;
        }

        // Adds dealers to adapter.
        locateCentreAdapter.clear();
        locateCentreAdapter.addAll(auxArray);

        placePins();

    }

    public void placePins()
    {
        if (mapHelper != null)
        {

            // A negative position, meaning no selection, falls back to 0, so the first dealer is
            // centred and drawn red by default.
            int position = locateCentreAdapter.getSelectedItemPosition();
            position = (position < 0 ? 0 : position);
            Log.d("MARKER", "selected " + position);

            mapHelper.cleanMarks();

            for (int i = 0; i < locateCentreAdapter.getCount(); i++)
            {
                Dealer auxDealer = locateCentreAdapter.getItem(i);

                // If the position is selected then centre the map
                if (i == position)
                {
                    // Centring and the analytics event below run on every redraw, so selecting a
                    // row or tapping a marker logs the centre again.
                    mapHelper.setPosition(auxDealer.getPosition());
                    //track event
                    AnalyticsHelper.trackCentreLocated(auxDealer.dealerCentre.centreName);
                }

                // general markdealer info
                auxDealer.letterInMap = Util.getAlphabetCharacterFromPosition(i);
                // The letter comes from the row index, and only the centred row gets the red
                // drawable.
                auxDealer.resourceBackgroundInMap = i == position ? R.drawable.location_marker_red : R.drawable.location_marker_black;


                // add marker
                final String markerId = mapHelper.addMarker(auxDealer, auxDealer.getLatLng());
                // Keyed by the id returned for the new marker, so that onMarkerClick can map a tap
                // back to row i.
                mMarkerIndices.put(markerId, i);
            }

        }

    }

    private void searchDealers(String searchString)
    {
        // An empty box leaves search mode and shows the dealers near the last fix again, if there
        // is one.
        if(TextUtils.isEmpty(searchString))
        {
            mSearchMode = false;
            moveToCurrentLocation();
        }
        else
        {
            mSearchMode = true;
            // Stored in the inherited field so that hideProgressDialog can close it from either
            // callback.
            mProgressDialog = ProgressDialog.show(this, "", getString(R.string.g_please_wait));

            LocateCentreRestHelper.getDealersSearchedByPostcodeOrTown(searchString, 4, new Response.Listener<DealerSearchMapping>()
            {
                @Override
                public void onResponse(DealerSearchMapping dealerSearchMapping)
                {
                    final List<Dealer> dealerList = new ArrayList<Dealer>();
                    // Responses that arrive after search mode has been left are ignored.
                    if(mSearchMode)
                    {
                        for (DealersSearch dealersSearch : dealerSearchMapping.dealersSearches)
                        {
                            final String idToFind = dealersSearch.dealerCode;
                            // Matches each result code to a cached dealer by trimmed external id.
                            // The null default means that a code with no cached dealer is skipped
                            // rather than throwing.
                            final Dealer dealer = Iterables.find(Data.getInstance().getDealers(), new Predicate<Dealer>()
                            {
                                @Override
                                public boolean apply(Dealer dealer)
                                {
                                    return TextUtils.equals(idToFind.trim(), dealer.dealerCentre.externalID.trim());
                                }
                            }, null);

                            if (dealer != null)
                            {
                                // The search distance is written onto the shared cached Dealer, so
                                // it stays on that object afterwards.
                                dealer.distance = dealersSearch.distance;
                                dealerList.add(dealer);
                            }
                        }

                        setDealersAndMarkIntoTheMap(dealerList);
                        hideProgressDialog();
                    }
                }
            }, new Response.ErrorListener()
            {
                @Override
                public void onErrorResponse(VolleyError volleyError)
                {
                    volleyError.printStackTrace();
                    hideProgressDialog();
                    setMessage(R.string.err_network_title);
                    // After an error, the screen falls back to location-based results.
                    mSearchMode = false;
                    moveToCurrentLocation();

                }
            });
            AnalyticsHelper.trackOnLocateCentreSearched();
        }
    }

    public void highlightSelection(int position)
    {
        // Converts a list position to an adapter index, then redraws so that dealer is centred and
        // red. For example, list position 3 with one header selects dealer 2.
        locateCentreAdapter.onItemSelected(position - listViewDealers.getHeaderViewsCount());
        placePins();
    }

    public void selectTo(int position)
    {
        // Takes a list position that includes the header.
        listViewDealers.setSelection(position);
        highlightSelection(position);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {

        // Keyboard or trackball selection follows the same path as a click.
        highlightSelection(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
        locateCentreAdapter.onNothingSelected();
        // Redraws so the map centres on whatever getSelectedItemPosition now reports, or on the
        // first row if that value is negative.
        placePins();
    }

    private View.OnClickListener onFindDealersButtonClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            final String searchString = mEditTextSearch.getText().toString();
            searchDealers(searchString);
        }
    };


    private TextView.OnEditorActionListener onTextSearchEditorActionListener = new TextView.OnEditorActionListener()
    {
        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent event)
        {
            // Only the search action runs a search, but the keyboard is hidden for any editor
            // action. Returning false leaves the default handling in place.
            if(actionId == EditorInfo.IME_ACTION_SEARCH)
            {
                final String searchString = mEditTextSearch.getText().toString();
                searchDealers(searchString);
            }

            InputMethodManager imm = (InputMethodManager)textView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
            return false;
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        selectTo(position);
    }
}
