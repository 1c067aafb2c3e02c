/*
 * Exercises LocateCentreActivity against dealers that setUp first loads into Data by running
 * DownloadIndexService once. The activity is built through a controller so tests can pause and
 * resume it. Its dealer list and map are kept for the helpers, which read rows through the adapter
 * at index + 1 because position 0 is not a dealer. Location arrives as simulated network fixes,
 * and searches go through the search box inside the list. rows, miles and red turn the list into
 * strings and numbers, with red also checking where the map camera points. One test stops
 * VisionServer to force an error and restarts Host in a finally block so later tests still have
 * it.
 */
package uk.co.evrirel.vision.ui.locatecentre;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import uk.co.evrirel.vision.Host;
import uk.co.evrirel.vision.R;
import uk.co.evrirel.vision.model.Data;
import uk.co.evrirel.vision.model.dealers.Dealer;
import uk.co.evrirel.vision.server.VisionServer;
import uk.co.evrirel.vision.ui.testdrive.OrderTestDriveActivity;
import uk.co.evrirel.vision.ws.DownloadIndexService;

/** Locate a centre, opened by the intent the menu starts, against the stand-in server's dealers. */
@RunWith(RobolectricTestRunner.class)
public class LocateCentreTest {

    /**
     * The order expected after a fix at 53.474, -2.247, written in the "letter name, " form that
     * rows() builds, trailing separator included.
     */
    private static final String NEAREST_TO_MANCHESTER =
            "A Manchester Central Centre, B Leeds Centre, C Birmingham Centre, D Milton Keynes Centre, ";

    /**
     * Kept so tests can pause and resume the same activity.
     */
    private ActivityController<LocateCentreActivity> controller;
    private LocateCentreActivity activity;
    private ListView list;
    private GoogleMap map;

    @Before
    public void setUp() throws Exception {
        Host.start();
        Context context = RuntimeEnvironment.getApplication();
        // Flags 0 and start id 1; the service must fill Data before the activity is built so the
        // screen opens with stored dealers.
        Robolectric.buildService(DownloadIndexService.class, new Intent(context, DownloadIndexService.class))
                .create().startCommand(0, 1);
        Host.waitFor("the dealers", () -> !Data.getInstance().getDealers().isEmpty());
        controller = Robolectric.buildActivity(LocateCentreActivity.class,
                new Intent(context, LocateCentreActivity.class)).setup();
        activity = controller.get();
        list = (ListView) activity.findViewById(R.id.locate_centre_list_dealers);
        // The map comes from the map fragment's getMap, so red() can read its camera position.
        map = ((SupportMapFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.locate_centre_map)).getMap();
    }

    /**
     * Adapter position 0 is not a dealer, so dealer index i is position i + 1. A fresh view is
     * built each call with no view to reuse, so it reflects the adapter's current data.
     */
    private View row(int index) {
        return list.getAdapter().getView(index + 1, null, list);
    }

    private CharSequence text(int index, int id) {
        return ((TextView) row(index).findViewById(id)).getText();
    }

    private Dealer dealer(int index) {
        return (Dealer) list.getAdapter().getItem(index + 1);
    }

    private String first() {
        // A count of 1 or less means no dealer rows, giving "" so waits comparing names simply
        // keep waiting.
        return list.getAdapter().getCount() > 1 ? dealer(0).dealerName : "";
    }

    /** Letter and name of each row, as "A name, B name, ". */
    private String rows() {
        String rows = "";
        // The count is one more than the number of dealers, hence the minus one.
        for (int i = 0; i < list.getAdapter().getCount() - 1; i++) {
            View row = row(i);
            rows += ((TextView) row.findViewById(R.id.row_locate_centre_dealer_character_dealer)).getText() + " "
                    + ((TextView) row.findViewById(R.id.row_locate_centre_dealer_content_center_column_one_title)).getText() + ", ";
        }
        return rows;
    }

    private double miles(int index) {
        // Strips the " miles" suffix and parses what is left as a double.
        return Double.parseDouble(text(index, R.id.row_locate_centre_dealer_distance).toString().replace(" miles", ""));
    }

    /**
     * Depth-first, so pins come out in view-tree order; pins().get(1) is the second one found.
     */
    private static void collect(View view, List<ImageView> pins) {
        if (view instanceof ImageView) {
            pins.add((ImageView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), pins);
            }
        }
    }

    private List<ImageView> pins() {
        List<ImageView> pins = new ArrayList<>();
        collect(activity.findViewById(R.id.locate_centre_map), pins);
        return pins;
    }

    /** The red rows and pins, as "row A pin A"; the map must be centred on the red pin's dealer. */
    private String red() {
        String red = "";
        for (int i = 0; i < list.getAdapter().getCount() - 1; i++) {
            // A row counts as selected when its letter badge was created from the red circle
            // drawable.
            if (shadowOf(row(i).findViewById(R.id.row_locate_centre_dealer_character_dealer).getBackground())
                    .getCreatedFromResId() == R.drawable.ic_map_redcircle) {
                red += "row " + text(i, R.id.row_locate_centre_dealer_character_dealer);
            }
            // A dealer's pin counts as selected by its map background resource. For that dealer
            // the camera must sit exactly on its coordinates at zoom 10.
            if (dealer(i).resourceBackgroundInMap == R.drawable.location_marker_red) {
                red += " pin " + dealer(i).letterInMap;
                CameraPosition camera = map.getCameraPosition();
                assertEquals(dealer(i).getLatitude(), camera.target.latitude, 0);
                assertEquals(dealer(i).getLongitude(), camera.target.longitude, 0);
                assertEquals(10f, camera.zoom, 0);
            }
        }
        return red;
    }

    private void fixAt(double latitude, double longitude) {
        // Time and elapsed-realtime nanos are both set so the fix is complete and current when
        // delivered to the registered listeners.
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    private void fixAtManchester() {
        fixAt(53.474, -2.247);
        // Waits for the list to reorder around the fix, then checks the full order.
        Host.waitFor("the nearest dealers", () -> first().equals("Manchester Central Centre"));
        assertEquals(NEAREST_TO_MANCHESTER, rows());
    }

    private void search(String place) {
        ((TextView) list.findViewById(R.id.locate_centre_edit_text_find_postcode_town)).setText(place);
        list.findViewById(R.id.locate_centre_button_find).performClick();
    }

    @Test
    public void opensWithUpToFourStoredDealersLetteredOnTheListAndTheMap() {
        // Seven dealers are stored but only four rows are listed, with the first one selected.
        assertEquals(7, Data.getInstance().getDealers().size());
        assertEquals("A Westminster Centre, B Southwark Centre, C Manchester Central Centre, D Birmingham Centre, ", rows());
        assertEquals(4, pins().size());
        assertEquals("row A pin A", red());
    }

    @Test
    public void theFirstNetworkFixShowsTheFourNearestWithDistances() {
        fixAtManchester();
        // Manchester Central is within 0.05 miles of the fix and Leeds about 36 miles away, plus
        // or minus one.
        assertEquals(0, miles(0), 0.05);
        assertEquals(36, miles(1), 1);
        assertTrue(miles(2) < miles(3));
        assertEquals(4, pins().size());
        assertEquals("row A pin A", red());

        // Only the first fix is used: updates stop once it has placed the dealers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        fixAt(51.45, -2.585);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(NEAREST_TO_MANCHESTER, rows());
    }

    @Test
    public void aSearchByTownShowsTheServersMatchesWithTheirDistances() {
        search("Milton Keynes");
        // The search shows a dialog while it runs; the latest dialog closing marks the reply as
        // handled.
        Host.waitFor("the search", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("A Milton Keynes Centre, B Westminster Centre, C Southwark Centre, D Birmingham Centre, ", rows());
        // The searched town's dealer is 0 miles away and Westminster about 46.
        assertEquals(0, miles(0), 0);
        assertEquals(46, miles(1), 1);
        assertEquals("row A pin A", red());
    }

    @Test
    public void anEmptySearchOrAServerErrorGoesBackToTheNearest() throws Exception {
        fixAtManchester();
        search("SE1 7PB");
        Host.waitFor("the search", () -> first().equals("Westminster Centre"));
        assertTrue(rows().startsWith("A Westminster Centre, B Southwark Centre, "));
        // After a postcode search, distances are measured from that postcode; Westminster is about
        // 0.8 miles from SE1 7PB.
        assertEquals(0.8, miles(0), 0.05);

        // An empty search needs no wait: the list returns at once to the dealers nearest the fix,
        // measured from it again.
        search("");
        assertEquals(NEAREST_TO_MANCHESTER, rows());
        assertEquals(0, miles(0), 0.05);

        // Stopping the server makes the next search fail. The finally block restarts Host even if
        // the wait times out.
        VisionServer.stop();
        try {
            search("Leeds");
            Host.waitFor("the error", () -> ShadowToast.getTextOfLatestToast() != null);
        } finally {
            Host.start();
        }
        // The failure shows the network error toast, closes the progress dialog and leaves the
        // nearest list in place.
        assertEquals(activity.getString(R.string.err_network_title), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(NEAREST_TO_MANCHESTER, rows());
    }

    @Test
    public void aSearchOutlastsTheFirstFixAndAReturnToTheScreen() {
        // Updates stop while the screen is away and start again on its return.
        ShadowLocationManager locations = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        // Pausing removes every location listener and resuming registers exactly one.
        controller.pause();
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
        controller.resume();
        assertEquals(1, locations.getLocationUpdateListeners().size());

        search("Milton Keynes");
        Host.waitFor("the search", () -> first().equals("Milton Keynes Centre"));
        // A fix that arrives during a search does not replace its results, nor does a pause and
        // resume. It is still kept, so the empty search then lists the dealers nearest Manchester.
        fixAt(53.474, -2.247);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Milton Keynes Centre", first());
        controller.pause().resume();
        assertEquals("Milton Keynes Centre", first());
        search("");
        assertEquals(NEAREST_TO_MANCHESTER, rows());
    }

    @Test
    public void selectingARowOrAPinTurnsBothRedAndCentresTheMap() {
        // Row C is dealer index 2, so its view goes with adapter position 3 and that position's
        // id.
        list.performItemClick(row(2), 3, list.getAdapter().getItemId(3));
        assertEquals("row C pin C", red());

        // The second pin found selects dealer B and turns its row red, and the pin count stays at
        // four.
        pins().get(1).performClick();
        assertEquals("row B pin B", red());
        assertEquals(4, pins().size());
    }

    @Test
    public void eachRowShowsItsAddressHoursAndServices() {
        // Row 0 is the Westminster dealer, with its address lines joined by newlines.
        assertEquals("12 Horseferry Road\nLondon\nGreater London\nSW1P 2AF",
                text(0, R.id.row_locate_centre_dealer_content_center_column_one_data).toString());
        assertEquals("Sales opening hours", text(0, R.id.row_locate_centre_dealer_content_center_column_two_title).toString());
        Spanned sales = (Spanned) text(0, R.id.row_locate_centre_dealer_content_center_column_two_data);
        assertEquals("Mon - Fri 08:30-19:00 \nSat 09:00-18:00 \nSun 11:00-17:00 \n", sales.toString());
        // The span over the first character is black and ends after "Mon - Fri", position 9, so
        // only the day part is coloured.
        ForegroundColorSpan day = sales.getSpans(0, 1, ForegroundColorSpan.class)[0];
        assertEquals(Color.BLACK, day.getForegroundColor());
        assertEquals("Mon - Fri".length(), sales.getSpanEnd(day));
        assertEquals("Service opening hours", text(0, R.id.row_locate_centre_dealer_content_center_column_three_title).toString());
        assertEquals("Mon - Fri 07:30-18:00 \nSat 08:00-13:00 \nSun Closed \n",
                text(0, R.id.row_locate_centre_dealer_content_center_column_three_data).toString());
        assertEquals("Services offered", text(0, R.id.row_locate_centre_dealer_content_center_column_four_title).toString());
        assertEquals("New car sales\nUsed car sales\nService and repairs\n",
                text(0, R.id.row_locate_centre_dealer_content_center_column_four_data).toString());

        // Sales hours only: the services move up to the third column.
        assertEquals("Sales opening hours", text(1, R.id.row_locate_centre_dealer_content_center_column_two_title).toString());
        assertEquals("Services offered", text(1, R.id.row_locate_centre_dealer_content_center_column_three_title).toString());
        assertEquals("New car sales\nUsed car sales\n",
                text(1, R.id.row_locate_centre_dealer_content_center_column_three_data).toString());
        // With no third block of data, the fourth column's title is left empty.
        assertEquals("", text(1, R.id.row_locate_centre_dealer_content_center_column_four_title).toString());
    }

    @Test
    public void eachRowCallsMailsGivesDirectionsAndBooksATestDrive() {
        View row = row(0);
        row.findViewById(R.id.row_locate_centre_dealer_button_call_centre).performClick();
        // The call button starts ACTION_CALL with the dealer's number as a tel: URI.
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:02079460101", call.getDataString());

        // With no phone radio, the same tap starts nothing and shows a toast instead.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        row.findViewById(R.id.row_locate_centre_dealer_button_call_centre).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.err_no_phone_number), ShadowToast.getTextOfLatestToast());

        row.findViewById(R.id.row_locate_centre_dealer_button_send_email).performClick();
        // The started intent wraps the ACTION_SEND intent in EXTRA_INTENT, so the email is read
        // from that extra.
        Intent email = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("enquiries@westminster.example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        row.findViewById(R.id.row_locate_centre_dealer_button_directions).performClick();
        Intent directions = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        // The geo URI queries the dealer's coordinates with its name in brackets.
        assertEquals("geo:0,0?q= 51.4966,-0.1357(Westminster Centre)", directions.getDataString());

        row.findViewById(R.id.row_locate_centre_dealer_button_book_test_drive).performClick();
        Intent book = shadowOf(activity).getNextStartedActivity();
        assertEquals(OrderTestDriveActivity.class.getName(), book.getComponent().getClassName());
        // These are the extras that RequestFormsTest passes by hand in rememberMyDetails; the
        // screen also finishes itself after starting the form.
        assertEquals("SW1P 2AF", book.getStringExtra(OrderTestDriveActivity.ARG_FROM_CENTRE_POSTCODE));
        assertTrue(book.getBooleanExtra(OrderTestDriveActivity.ARG_FROM_LOCATE_CENTRE_PAGE, false));
        assertTrue(activity.isFinishing());
    }
}
