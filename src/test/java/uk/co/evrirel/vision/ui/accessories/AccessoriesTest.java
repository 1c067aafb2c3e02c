/*
 * Drives the accessory screens with Robolectric. Each test starts the AR screen and waits for the
 * accessory page's content. It then sets the camera property to that page so a carousel of three
 * accessories appears, and taps through the carousel, detail, wishlist and send screens. Screens
 * the app starts are built by open(), which takes the recorded start request and stops the AR
 * screen behind the new one; back() returns their results in Android's order. Every controller
 * goes into one list, which tearDown closes newest first, and tests read what the app sent through
 * VisionServer.received().
 */
package uk.co.evrirel.vision.ui.accessories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import uk.co.evrirel.vision.Host;
import uk.co.evrirel.vision.R;
import uk.co.evrirel.vision.app.ApplicationPreferences;
import uk.co.evrirel.vision.ar.ARTrackableManager;
import uk.co.evrirel.vision.model.Data;
import uk.co.evrirel.vision.model.StatusMovie;
import uk.co.evrirel.vision.model.brochure.Feature;
import uk.co.evrirel.vision.server.VisionServer;
import uk.co.evrirel.vision.ui.InitialArActivity;
import uk.co.evrirel.vision.ui.adapters.AccessoryListAdapter;
import uk.co.evrirel.vision.ui.adapters.AccessoryPagerAdapter;
import uk.co.evrirel.vision.ui.dialogs.AlertDialogFragment;
import uk.co.evrirel.vision.ui.video.FullscreenPlaybackActivity;
import uk.co.evrirel.vision.ui.views.CameraPreview;

/** The camera on the accessory page; the AR screen stops while a screen it opened is in front. */
@RunWith(RobolectricTestRunner.class)
public class AccessoriesTest {

    /**
     * Copy of the alert the AR screen shows once a wishlist or single part has been sent; three
     * tests expect it after returning.
     */
    private static final String SENT = "Your wishlist has been sent. We will email you shortly.";

    /**
     * Every controller this test built, in start order with the AR screen first, so tearDown can
     * close screens on top before the ones beneath.
     */
    private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();
    /**
     * Kept apart from the list so open() and back() can pause, stop, restart and resume the AR
     * screen by itself.
     */
    private ActivityController<InitialArActivity> arController;
    private InitialArActivity ar;

    @Before
    public void scanTheAccessoryPage() throws Exception {
        Host.start();
        // Set before the screen is built so the launch reads it.
        ApplicationPreferences.setCoachPageShown(true);
        // The package's launch intent, so the AR screen starts as it would from the launcher.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("uk.co.evrirel.vision");
        arController = Robolectric.buildActivity(InitialArActivity.class, launch).setup();
        controllers.add(arController);
        ar = arController.get();
        ARTrackableManager trackables = ARTrackableManager.getInstance();
        // The camera is pointed at the page only after the trackable exists and its content has
        // loaded, so the carousel is built from complete data.
        Host.waitFor("the page's content", () -> trackables.isTrackableExist("acc_transport")
                && ar.getContentFromTrackable(trackables.getTrackable("acc_transport")) != null);
        // This property is what the camera sees; tearDown clears it so it does not carry into the
        // next test.
        System.setProperty("vision.camera", "acc_transport");
        // The carousel holds three pages; the tests find Roof box, Cycle carrier and Tow bar among
        // them by title.
        Host.waitFor("the carousel", () -> pager().getChildCount() == 3);
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("vision.camera");
        // Starts the server again in case a test stopped it and failed before restarting it, so
        // the next test finds it running.
        VisionServer.start(Host.PORT);
        // Newest first: each screen on top is paused, stopped and destroyed before the one that
        // opened it.
        for (int i = controllers.size() - 1; i >= 0; i--) {
            controllers.get(i).pause().stop().destroy();
        }
    }

    @Test
    public void carouselShowsTheItemsAndTogglesTheWishlist() {
        assertEquals("Genuine Accessories", text(ar, R.id.text_title));
        View roof = item(pager(), "Roof box");
        Host.waitFor("the image", () -> ((ImageView) view(roof, R.id.image)).getDrawable() != null);
        // Roof box shows its full price and its live offer; the asterisk points to the terms text.
        assertEquals("£450.00", text(roof, R.id.text_price));
        assertEquals("£399.00*", text(roof, R.id.text_offer));
        // The offer end shows as day and month, in the form OfferRulesTest checks.
        assertTrue(text(roof, R.id.text_end_offer_date).matches("until \\d\\d/\\d\\d"));
        View cycle = item(pager(), "Cycle carrier");
        assertEquals("£1,165.00", text(cycle, R.id.text_price));
        // The cycle carrier has no live offer, so its offer line takes no space.
        assertEquals(View.GONE, view(cycle, R.id.text_offer).getVisibility());
        assertEquals(View.VISIBLE, view(ar, R.id.text_terms).getVisibility());

        // The first tap adds the roof box: an alert confirms it, the label turns to removal and
        // the counter shows 1.
        click(roof, R.id.layout_addremove);
        Host.waitFor("the added alert", () -> alert(ar) != null);
        assertEquals("Added to wishlist", alertText(ar, R.id.text_copy));
        assertEquals("Remove from wishlist", text(roof, R.id.text_addremove));
        assertEquals("1", text(ar, R.id.text_wishlist_count));
        // A second tap removes it again; with an empty wishlist the counter is hidden rather than
        // showing 0.
        click(roof, R.id.layout_addremove);
        assertEquals("Add to wishlist", text(roof, R.id.text_addremove));
        assertEquals(View.GONE, view(ar, R.id.layout_wishlist_counter).getVisibility());

        // New features replace the pages; a page whose feature fails the type check ignores taps.
        Feature cycleCarrier = ReflectionHelpers.getField(cycle.getTag(), "mFeature");
        ((AccessoryPagerAdapter) ((ViewPager) pager()).getAdapter()).setFeatures(Arrays.asList(new Feature(), cycleCarrier));
        Host.waitFor("the new pages", () -> pager().getChildCount() == 2);
        // The empty Feature's page has an empty title, which item() matches with "".
        View blank = item(pager(), "");
        click(blank, R.id.layout_addremove);
        click(blank, R.id.accessory_view_root);
        click(item(pager(), "Cycle carrier"), R.id.layout_addremove);
        // The count of 1 is the cycle carrier alone, so the blank page's add tap changed nothing.
        assertEquals("1", text(ar, R.id.text_wishlist_count));
        // The blank page's root tap started no screen either.
        assertNull(shadowOf(ar).getNextStartedActivity());
    }

    @Test
    public void detailScreenShowsTheAccessoryWithItsSectionsAndMedia() {
        click(item(pager(), "Roof box"), R.id.accessory_view_root);
        AccessoryDetailActivity detail = open(ar, AccessoryDetailActivity.class);
        // The detail screen puts its own camera preview in its holder.
        assertTrue(((ViewGroup) view(detail, R.id.camera_holder)).getChildAt(0) instanceof CameraPreview);
        assertEquals("£399.00*", text(detail, R.id.text_offer));
        // This product code is the one the wishlist body carries in the email test.
        assertEquals("8X0071200", text(detail, R.id.text_code_accessory));
        ViewGroup sections = (ViewGroup) view(detail, R.id.linearlayout_headers_descriptions);
        // On opening, only the first section is expanded.
        assertEquals("0", openSections(sections));
        // Tapping the third section's icon expands it and collapses the first, so one section is
        // open at a time.
        click(sections.getChildAt(2), R.id.imageview_header_icon);
        assertEquals("2", openSections(sections));
        View expanded = view(detail, R.id.relativelayout_expanded_content);
        // Tapping the image shows the expanded content once the big image has loaded; tapping the
        // big image hides it again.
        click(detail, R.id.imageview_accessory);
        ImageView big = (ImageView) view(detail, R.id.imageview_expanded_image);
        Host.waitFor("the big image", () -> expanded.isShown() && big.getDrawable() != null);
        big.performClick();
        assertEquals(View.GONE, expanded.getVisibility());
        click(detail, R.id.image_addremove);
        assertEquals("Remove from wishlist", text(detail, R.id.text_addremove));
        assertEquals("1", text(detail, R.id.textview_wishlist_count));
        click(detail, R.id.text_terms);
        // Runs the pending transaction so the terms dialog can be found by its tag straight away.
        detail.getSupportFragmentManager().executePendingTransactions();
        DialogFragment terms = (DialogFragment) detail.getSupportFragmentManager().findFragmentByTag("terms_dialog");
        assertEquals("*Offer prices include fitting at participating centres while stocks last.", text(terms.getView(), R.id.text_body));
        // The detail controller is the newest in the list, as open() has just added it.
        ActivityController<? extends Activity> detailController = controllers.get(controllers.size() - 1);
        // After recreation the dialog is restored with the same body.
        detail = (AccessoryDetailActivity) detailController.recreate().get();
        terms = (DialogFragment) detail.getSupportFragmentManager().findFragmentByTag("terms_dialog");
        assertEquals("*Offer prices include fitting at participating centres while stocks last.", text(terms.getView(), R.id.text_body));

        click(detail, R.id.button_close);
        back(detail, ar);
        // The AR screen shows an alert on return, and the roof box page still shows it as added.
        alertComesAndGoes();
        assertEquals("Remove from wishlist", text(item(pager(), "Roof box"), R.id.text_addremove));

        click(item(pager(), "Tow bar"), R.id.accessory_view_root);
        detail = open(ar, AccessoryDetailActivity.class);
        ViewPager gallery = (ViewPager) view(detail, R.id.viewpager_accessory);
        // The page indicator is bound to the detail screen's own gallery pager.
        assertEquals(gallery, ReflectionHelpers.getField(view(detail, R.id.circlepageindicator), "mViewPager"));
        Host.waitFor("the gallery pages", () -> gallery.getChildCount() == 3);
        // Only buttons tagged with a video URL are clicked, and one start request for the
        // full-screen player is expected.
        for (int i = 0; i < 3; i++) {
            View button = view(gallery.getChildAt(i), R.id.imageview_button);
            if (button.getTag(R.id.accessory_video_url) != null) {
                button.performClick();
            }
        }
        Intent video = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals(FullscreenPlaybackActivity.class.getName(), video.getComponent().getClassName());
        StatusMovie movie = (StatusMovie) video.getSerializableExtra(FullscreenPlaybackActivity.EXTRA_STATUS_MOVIE);
        // The movie URL is built from the local host and port the test serves content from.
        assertEquals("http://127.0.0.1:" + Host.PORT + "/content/dam/vision/acc_towbar.mp4", movie.movieName);
    }

    @Test
    public void wishlistScreenListsTheItemsWithTotalsAndRemovesThem() {
        ViewWishlistActivity wishlist = openWishlist();
        // A separate adapter given null as its wishlist reports no rows.
        AccessoryListAdapter list = new AccessoryListAdapter(Data.getInstance().getWishlist());
        list.setWishlist(null);
        assertEquals(0, list.getCount());
        // Away from the screen the camera is let go; back on it, one preview runs again.
        ViewGroup camera = (ViewGroup) view(wishlist, R.id.camera_holder);
        CameraPreview preview = (CameraPreview) camera.getChildAt(0);
        // Takes the wishlist screen away and back through pause, stop, restart and resume.
        controllers.get(controllers.size() - 1).pause().stop().restart().resume();
        assertNull(ReflectionHelpers.getField(preview, "mCamera"));
        assertEquals(1, camera.getChildCount());
        // Prices are read from their digits and dots; the cycle carrier's offer has ended.
        assertEquals("Total £1564.00", text(wishlist, R.id.textview_summary_price));
        assertEquals("You save £51.00", text(wishlist, R.id.textview_summary_saved));
        assertEquals(View.VISIBLE, view(wishlist, R.id.text_terms).getVisibility());
        ViewGroup rows = (ViewGroup) view(wishlist, R.id.list);
        // More than two children means the rows are in; item() skips children without a title.
        Host.waitFor("the rows", () -> rows.getChildCount() > 2);
        // With the roof box gone the total is £1165.00 and there is no saving, so that line is
        // hidden but keeps its space.
        click(item(rows, "Roof box"), R.id.text_addremove);
        assertEquals("Total £1165.00", text(wishlist, R.id.textview_summary_price));
        assertEquals(View.INVISIBLE, view(wishlist, R.id.textview_summary_saved).getVisibility());
        // One item is left, so the screen stays open.
        assertFalse(wishlist.isFinishing());
        // Removing the last item closes the screen, which back() checks, and the AR counter is
        // then hidden.
        click(item(rows, "Cycle carrier"), R.id.text_addremove);
        back(wishlist, ar);
        assertEquals(View.GONE, view(ar, R.id.layout_wishlist_counter).getVisibility());
    }

    @Test
    public void wishlistIsEmailedFromItsScreenAfterAFailedTry() throws Exception {
        ViewWishlistActivity wishlist = openWishlist();
        click(wishlist, R.id.textview_email);
        SendWishlistActivity send = open(wishlist, SendWishlistActivity.class);
        // With the server stopped the send fails: a network error alert shows and the screen stays
        // open.
        VisionServer.stop();
        send(send, "driver@example.com");
        Host.waitFor("the error alert", () -> alert(send) != null);
        assertEquals("Network error", alertText(send, R.id.text_title));
        assertFalse(send.isFinishing());

        VisionServer.start(Host.PORT);
        // The error alert closes on its own before the retry.
        Host.waitFor("the error alert to close", () -> alert(send) == null);
        send(send, "driver@example.com");
        Host.waitFor("the send", send::isFinishing);
        VisionServer.Received received = lastReceived();
        assertEquals("driver@example.com", received.fields.get("email"));
        // The body holds the product codes of both wishlist items.
        assertTrue(received.body.contains("\"productCode\":\"8X0071200\""));
        assertTrue(received.body.contains("\"productCode\":\"4G0071128\""));
        // A successful send empties the wishlist.
        assertTrue(Data.getInstance().getWishlist().isEmpty());
        // Cleared before the AR screen returns, so it comes back without the accessory page in
        // view.
        System.clearProperty("vision.camera");
        // The send result passes back through the wishlist screen, which closes in turn, and the
        // AR screen then shows the sent alert.
        back(send, wishlist);
        back(wishlist, ar);
        assertEquals(SENT, alertText(ar, R.id.text_copy));
    }

    @Test
    public void onePartIsEmailedOnlyToAValidAddress() {
        click(item(pager(), "Tow bar"), R.id.accessory_view_root);
        AccessoryDetailActivity detail = open(ar, AccessoryDetailActivity.class);
        click(detail, R.id.text_email);
        SendWishlistActivity send = open(detail, SendWishlistActivity.class);
        // Sent from the detail screen, the request covers this part alone and is titled with its
        // name.
        assertEquals("Tow bar info", text(send, R.id.text_title));
        // Counts requests before sending so exactly one new one can be checked.
        int sent = VisionServer.received().size();
        // The address driver@example is refused: the field shows an error and the screen stays
        // open.
        send(send, "driver@example");
        assertEquals("This field is not valid", ((EditText) view(send, R.id.edittext_email)).getError().toString());
        assertFalse(send.isFinishing());
        send(send, "driver@example.com");
        Host.waitFor("the send", send::isFinishing);
        assertEquals(sent + 1, VisionServer.received().size());
        // The body is a JSON array holding this part's product code only.
        assertEquals("[{\"productCode\":\"8K0092155\"}]", lastReceived().body);
        back(send, detail);
        System.clearProperty("vision.camera");
        back(detail, ar);
        assertEquals(SENT, alertText(ar, R.id.text_copy));
    }

    @Test
    public void closingTheCarouselWithItemsAsksToSendOrLoseThem() {
        add("Roof box");
        // Closing the carousel with an item in the wishlist asks whether to send it.
        click(ar, R.id.button_close);
        Host.waitFor("the question", () -> alert(ar) != null);
        click(alert(ar).getView(), R.id.button_action);
        SendWishlistActivity send = open(ar, SendWishlistActivity.class);
        send(send, "driver@example.com");
        Host.waitFor("the send", send::isFinishing);
        System.clearProperty("vision.camera");
        back(send, ar);
        assertEquals(SENT, alertText(ar, R.id.text_copy));
        // After the send the wishlist is gone and the flipper shows the camera again.
        assertNull(Data.getInstance().getWishlist());
        assertEquals(0, shown());

        Host.waitFor("the alert to close", () -> alert(ar) == null);
        // Pointing at the page again brings the carousel back with a new wishlist.
        System.setProperty("vision.camera", "acc_transport");
        Host.waitFor("the carousel again", () -> Data.getInstance().getWishlist() != null);
        add("Cycle carrier");
        click(ar, R.id.button_close);
        Host.waitFor("the question", () -> alert(ar) != null);
        // Dismissing the question drops the wishlist without sending and returns to the camera.
        click(alert(ar).getView(), R.id.button_dismiss);
        assertNull(Data.getInstance().getWishlist());
        assertEquals(0, shown());
    }

    /** Adds in the carousel; the alert saying so goes before the next tap. */
    private void add(String title) {
        click(item(pager(), title), R.id.layout_addremove);
        alertComesAndGoes();
    }

    private void alertComesAndGoes() {
        // Both waits are needed: the second alone would pass at once if the alert had not yet
        // appeared.
        Host.waitFor("the alert", () -> alert(ar) != null);
        Host.waitFor("the alert to close", () -> alert(ar) == null);
    }

    /**
     * Adds two items and opens the wishlist screen from the counter; the totals test depends on
     * these two.
     */
    private ViewWishlistActivity openWishlist() {
        add("Roof box");
        add("Cycle carrier");
        click(ar, R.id.layout_wishlist_counter);
        return open(ar, ViewWishlistActivity.class);
    }

    /** Opens the screen `from` asked for, as Android would: the AR screen stops behind it. */
    private <T extends Activity> T open(Activity from, Class<T> type) {
        // getNextStartedActivityForResult takes the request off the queue, so each call sees the
        // next screen started for a result; a screen started without a result request is not found
        // here.
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        if (from == ar) {
            // Only the AR screen is stopped and has its state saved, as Android does for a covered
            // activity.
            arController.pause().stop().saveInstanceState(new Bundle());
        }
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        // Added so tearDown closes it.
        controllers.add(c);
        return c.get();
    }

    /** The closed screen's result goes to the one under it unless that one is closing too. */
    private void back(Activity closed, Activity to) {
        // The closed screen must have finished itself; back() on a screen still open fails here.
        assertTrue(closed.isFinishing());
        if (to == ar) {
            // Restart comes before the result and resume after it, the order in which Android
            // calls onRestart, onActivityResult and onResume.
            arController.restart();
        }
        if (!to.isFinishing()) {
            // receiveResult finds the request code from the intent that started the closed screen.
            shadowOf(to).receiveResult(closed.getIntent(), shadowOf(closed).getResultCode(), shadowOf(closed).getResultIntent());
        }
        if (to == ar) {
            arController.resume();
        }
    }

    private static void send(Activity send, String address) {
        ((EditText) view(send, R.id.edittext_email)).setText(address);
        click(send, R.id.button_send);
    }

    private static VisionServer.Received lastReceived() {
        List<VisionServer.Received> received = VisionServer.received();
        return received.get(received.size() - 1);
    }

    /** The AR screen's view: 0 the camera, 2 the carousel. */
    private int shown() {
        return ((ViewFlipper) view(ar, R.id.viewflipper_ar)).getDisplayedChild();
    }

    private ViewGroup pager() {
        return (ViewGroup) view(ar, R.id.viewpager_accessories);
    }

    /** The page or row showing the title. */
    private static View item(ViewGroup items, String title) {
        int i = 0;
        // Children without a title view or with another title are skipped; if none matches, the
        // index runs past the last child and view() fails on null.
        while (view(items.getChildAt(i), R.id.text_title) == null || !title.equals(text(items.getChildAt(i), R.id.text_title))) {
            i++;
        }
        return items.getChildAt(i);
    }

    private static String openSections(ViewGroup sections) {
        // Collects the indices of expanded sections as digits: "" for none, "0" for the first
        // only, "02" for the first and third.
        String open = "";
        for (int i = 0; i < sections.getChildCount(); i++) {
            open += view(sections.getChildAt(i), R.id.layout_wrapper_description_content).getVisibility() == View.VISIBLE ? i : "";
        }
        return open;
    }

    private static AlertDialogFragment alert(FragmentActivity activity) {
        // Null while no alert shows, which the waits use to see one come and go.
        return (AlertDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(AlertDialogFragment.TAG);
    }

    private static String alertText(FragmentActivity activity, int id) {
        return text(alert(activity).getView(), id);
    }

    private static View view(Object in, int id) {
        // Accepts an activity or a view, so the same helpers search a screen, a page or a dialog's
        // view.
        return in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
    }

    private static void click(Object in, int id) {
        view(in, id).performClick();
    }

    private static String text(Object in, int id) {
        return ((TextView) view(in, id)).getText().toString();
    }
}
