/*
 * Drives the test-drive and brochure request forms end to end under Robolectric, with Host.start
 * run before each test. fromMenu launches InitialArActivity, taps a menu item and captures the
 * started-for-result intent. open builds the form and waits for its models, then the choose and
 * type helpers fill it. send taps the submit button and reads the new entry in
 * VisionServer.received(), and alertAfter passes the form's result back and reads the alert it
 * raises. fromMenu stores the AR activity in ar, so alertAfter only works after fromMenu in the
 * same test. Every wait goes through Host.waitFor because menus, spinner contents, lookups and
 * requests all arrive asynchronously.
 */
package uk.co.evrirel.vision.ui.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import uk.co.evrirel.vision.Host;
import uk.co.evrirel.vision.R;
import uk.co.evrirel.vision.app.ApplicationPreferences;
import uk.co.evrirel.vision.server.VisionServer;
import uk.co.evrirel.vision.ui.InitialArActivity;
import uk.co.evrirel.vision.ui.dialogs.AlertDialogFragment;
import uk.co.evrirel.vision.ui.requestbrochure.OrderBrochureActivity;
import uk.co.evrirel.vision.ui.testdrive.OrderTestDriveActivity;

@RunWith(RobolectricTestRunner.class)
public class RequestFormsTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test; badFieldsAreMarkedAndNothingIsSent still measures requests
        // against the count at its own start rather than assuming an empty log.
        Host.start();
    }

    /**
     * Written by fromMenu and read by alertAfter; in a test that never calls fromMenu it stays
     * null.
     */
    private InitialArActivity ar;

    /** Opens the AR screen and, once its menu button shows, the menu item's form (for result). */
    private ShadowActivity.IntentForResult fromMenu(int item) {
        // Stored before the activity is built, so the value is already in place when the launch
        // runs.
        ApplicationPreferences.setCoachPageShown(true);
        // The package's launch intent starts the AR screen as a launcher tap would.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("uk.co.evrirel.vision");
        ar = Robolectric.buildActivity(InitialArActivity.class, launch).setup().get();
        // The click is only made once the button is visible, so the tap reaches a shown view.
        Host.waitFor("the menu button", () -> ar.findViewById(R.id.ar_initial_menu_button).getVisibility() == View.VISIBLE);
        click(ar, R.id.ar_initial_menu_button);
        Host.waitFor("the menu", () -> fragmentView(ar, "dialog_menu") != null);
        fragmentView(ar, "dialog_menu").findViewById(item).performClick();
        // A one-slot array lets the lambda store the intent it found.
        // getNextStartedActivityForResult removes the entry it returns, so calling it again after
        // the wait would get the next one or null.
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        Host.waitFor("the form", () -> (started[0] = shadowOf(ar).getNextStartedActivityForResult()) != null);
        return started[0];
    }

    /** Hands the finished form's result to the AR screen and returns the alert it shows. */
    private String alertAfter(ShadowActivity.IntentForResult started, Activity form) {
        // Checking RESULT_OK first means a form that closed without success fails here, not later
        // as a wait for an alert that never comes.
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        // receiveResult finds the request code from the intent the AR screen started, so its
        // onActivityResult sees the form's code and data.
        shadowOf(ar).receiveResult(started.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        Host.waitFor("the alert", () -> fragmentView(ar, AlertDialogFragment.TAG) != null);
        return ((TextView) fragmentView(ar, AlertDialogFragment.TAG).findViewById(R.id.text_copy)).getText().toString();
    }

    /**
     * Returns null both when no fragment has the tag and when the fragment has no view yet, so
     * callers' waits treat either case as not ready.
     */
    private static View fragmentView(FragmentActivity activity, String tag) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment == null ? null : fragment.getView();
    }

    /** The form, built from the intent (or the plain one), once its models are in. */
    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // With a null intent the form gets a plain explicit intent with no extras. setup() runs
        // the lifecycle through to a visible, resumed activity.
        T form = Robolectric.buildActivity(type, intent != null ? intent : new Intent(RuntimeEnvironment.getApplication(), type)).setup().get();
        // Any type other than OrderTestDriveActivity is taken to be the brochure form and its
        // model spinner id.
        int models = type == OrderTestDriveActivity.class ? R.id.order_test_drive_model : R.id.order_brochure_drive_model;
        // A model spinner with an adapter means the range models have loaded, so tests can read
        // and choose them straight away.
        Host.waitFor("the range models", () -> ((Spinner) form.findViewById(models)).getAdapter() != null);
        return form;
    }

    /**
     * Waits for the adapter, then copies each entry through String.valueOf, so entries read as
     * their toString text and a null entry as "null".
     */
    private static List<String> items(Activity activity, int id) {
        Spinner spinner = activity.findViewById(id);
        Host.waitFor("the entries", () -> spinner.getAdapter() != null);
        List<String> list = new ArrayList<>();
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            list.add(String.valueOf(spinner.getAdapter().getItem(i)));
        }
        return list;
    }

    /** Picks an entry once the spinner has laid out its items, as a tap would. */
    private static void choose(Activity activity, int id, int position) {
        Spinner spinner = activity.findViewById(id);
        // setSelection on a spinner that still has a layout pending may not take effect cleanly,
        // so the wait comes first.
        Host.waitFor("the spinner", () -> !spinner.isLayoutRequested());
        spinner.setSelection(position);
        // Waiting for layout and for the pending selection notice means the form's listener has
        // run. This matters for dependent spinners: choosing model position 2 (A4) is what fills
        // the second model spinner with "A4 Saloon" and "A4 Avant".
        Host.waitFor("the choice", () -> !spinner.isLayoutRequested() && !passing(spinner));
    }

    /** Whether the spinner has yet to pass its choice on to its listener. */
    private static boolean passing(Spinner spinner) {
        // Reads the private selection notifier of AdapterView through reflection; null means no
        // notice has been created yet.
        Runnable notice = ReflectionHelpers.getField(spinner, "mSelectionNotifier");
        // A notifier still queued on the spinner's handler has not yet reached the listener.
        return notice != null && spinner.getHandler().hasCallbacks(notice);
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String error(Activity activity, int id) {
        // String.valueOf turns a missing error into "null" rather than throwing, so a failed
        // assertion shows "null" against the expected message.
        return String.valueOf(((TextView) activity.findViewById(id)).getError());
    }

    private static CheckBox box(Activity activity, int id) {
        return activity.findViewById(id);
    }

    /** Sends the form and returns the named fields the stand-in server decrypted, joined by "|". */
    private static String send(Activity form, int button, String... keys) {
        // The size before the click is the index of this form's request, so earlier requests from
        // the same test are skipped.
        int count = VisionServer.received().size();
        click(form, button);
        Host.waitFor("the request", () -> VisionServer.received().size() > count);
        VisionServer.Received sent = VisionServer.received().get(count);
        assertEquals(200, sent.status);
        // Waiting for the form to finish puts its result code and intent in place for alertAfter.
        Host.waitFor("the form to close", form::isFinishing);
        List<String> values = new ArrayList<>();
        for (String key : keys) {
            values.add(sent.fields.get(key));
        }
        // A key with no value joins as "null", and an empty value leaves two bars side by side, as
        // with homePhoneNo below. With no keys the result is "".
        return String.join("|", values);
    }

    /**
     * The model must be chosen before the second model, whose entries depend on it. Position 3 of
     * the title spinner gives "Miss" and model positions 2 and 1 give A4 and A4 Avant.
     */
    private static void fillTestDrive(Activity form) {
        choose(form, R.id.order_test_drive_model, 2);
        choose(form, R.id.order_test_drive_model_second, 1);
        choose(form, R.id.order_test_drive_title, 3);
        type(form, R.id.order_test_drive_first_name, "Ann");
        type(form, R.id.order_test_drive_surname, "Smith");
        type(form, R.id.order_test_drive_email_address, "ann.smith@example.com");
        type(form, R.id.order_test_drive_phone_number, "07700 900123");
    }

    @Test
    public void testDriveFromTheMenu() {
        ShadowActivity.IntentForResult started = fromMenu(R.id.dialog_menu_test_drive);
        OrderTestDriveActivity form = open(OrderTestDriveActivity.class, started.intent);
        // The model list is checked before anything is chosen.
        assertEquals(Arrays.asList("A1", "A3", "A4", "Q5", "TT"), items(form, R.id.order_test_drive_model));
        fillTestDrive(form);
        assertEquals(Arrays.asList("A4 Saloon", "A4 Avant"), items(form, R.id.order_test_drive_model_second));
        type(form, R.id.order_test_drive_search_post_code_or_town, "Leeds");
        // A town search fills the centre spinner; items waits for its adapter.
        click(form, R.id.order_test_drive_button_find_by_postcode);
        assertEquals(Arrays.asList("Leeds Centre", "Manchester Central Centre", "Birmingham Centre", "Milton Keynes Centre"),
                items(form, R.id.order_test_drive_centre));
        // Position 1 chooses the second centre listed.
        choose(form, R.id.order_test_drive_centre, 1);
        // Only the email box is ticked; in the expected fields marketingByEmail is 0 and post,
        // phone and SMS are 1.
        box(form, R.id.order_test_drive_check_box_by_email).setChecked(true);

        // The 07 number is sent as mobilePhoneNo with homePhoneNo empty; postcode carries the
        // searched text "Leeds".
        assertEquals("Miss|Ann|Smith|ann.smith@example.com|07700 900123||8K5|D0103|Leeds|UKAU-CE-AUDI-VISION|1|0|1|1",
                send(form, R.id.order_test_drive_button_request_test_drive, "title", "forename", "surname", "email",
                        "mobilePhoneNo", "homePhoneNo", "modelCode", "dealerCode", "postcode", "campaignCode",
                        "marketingByPost", "marketingByEmail", "marketingByPhone", "marketingBySMS"));
        assertEquals("Your request has been sent. We will contact you shortly.", alertAfter(started, form));
    }

    @Test
    public void brochureFromTheMenu() {
        ShadowActivity.IntentForResult started = fromMenu(R.id.dialog_menu_request_brochure);
        OrderBrochureActivity form = open(OrderBrochureActivity.class, started.intent);
        // Position 2 of this list is Q5, the model named in the closing alert.
        assertEquals(Arrays.asList("A3", "A4", "Q5", "R8"), items(form, R.id.order_brochure_drive_model));
        choose(form, R.id.order_brochure_drive_model, 2);
        choose(form, R.id.order_brochure_details_title, 1);
        type(form, R.id.order_brochure_details_first_name, "Bob");
        type(form, R.id.order_brochure_details_surname, "Jones");
        type(form, R.id.order_brochure_details_email_address, "bob@example.com");
        type(form, R.id.order_brochure_details_phone_number, "020 7946 0000");
        // Typed in lower case; the request's postcode field reads "SE1 7PB".
        type(form, R.id.order_brochure_details_postcode, "se1 7pb");
        click(form, R.id.order_brochure_button_find_by_postcode);
        assertEquals(Arrays.asList("County Hall, Westminster Bridge Road, London, SE1 7PB", "Flat 2, 5 Belvedere Road, London, SE1 7PB"),
                items(form, R.id.order_brochure_details_spinner_address));
        // The chosen address line is sent split up, with houseNoName "Flat 2, 5", street
        // "Belvedere Road" and city "London". line4 "Greater London" does not appear in the listed
        // text.
        choose(form, R.id.order_brochure_details_spinner_address, 1);

        // Here the 020 number goes to homePhoneNo and mobilePhoneNo is empty, the reverse of the
        // test-drive case.
        assertEquals("Mr|Bob|Jones|bob@example.com||020 7946 0000|8R1|Flat 2, 5|Belvedere Road|London|Greater London|SE1 7PB|UKAU-CE-AUDI-VISION",
                send(form, R.id.order_brochure_button_request_brochure, "title", "forename", "surname", "email", "mobilePhoneNo",
                        "homePhoneNo", "modelCode", "houseNoName", "street", "city", "line4", "postcode", "campaignCode"));
        assertEquals("Your brochure for the Q5 is on its way.", alertAfter(started, form));
    }

    @Test
    public void badFieldsAreMarkedAndNothingIsSent() {
        // Taken before both forms are used, so the final check covers every submit in this test.
        int count = VisionServer.received().size();
        OrderTestDriveActivity testDrive = open(OrderTestDriveActivity.class, null);
        // Submitting the empty form marks each required field without sending anything.
        click(testDrive, R.id.order_test_drive_button_request_test_drive);
        // The title spinner starts on its empty entry.
        View title = testDrive.findViewById(R.id.layout_titlespinner);
        // The title spinner is marked by swapping its layout's background to the red border, not
        // by an error text.
        assertEquals(R.drawable.border_red, shadowOf(title.getBackground()).getCreatedFromResId());
        assertEquals(testDrive.getString(R.string.err_fill_required), error(testDrive, R.id.order_test_drive_first_name));
        // No centre searched for.
        assertEquals(testDrive.getString(R.string.err_fill_required), error(testDrive, R.id.order_test_drive_search_post_code_or_town));
        // The address has no dot after the "@" and the phone number is four digits shorter than
        // the one accepted above, so each gets its own message.
        type(testDrive, R.id.order_test_drive_email_address, "ann.smith@example");
        type(testDrive, R.id.order_test_drive_phone_number, "07700 9001");
        click(testDrive, R.id.order_test_drive_button_request_test_drive);
        assertEquals(testDrive.getString(R.string.err_email_invalid), error(testDrive, R.id.order_test_drive_email_address));
        assertEquals(testDrive.getString(R.string.err_field_not_valid), error(testDrive, R.id.order_test_drive_phone_number));
        // Corrected to a landline, the marked phone field still withdraws SMS consent when left.
        CheckBox sms = box(testDrive, R.id.order_test_drive_check_box_by_sms);
        sms.setChecked(true);
        // Focusing the phone field first means moving focus to the first name later triggers the
        // phone field's focus-loss handling.
        testDrive.findViewById(R.id.order_test_drive_phone_number).requestFocus();
        type(testDrive, R.id.order_test_drive_phone_number, "020 7946 0000");
        testDrive.findViewById(R.id.order_test_drive_first_name).requestFocus();
        assertEquals(View.INVISIBLE, sms.getVisibility());
        assertFalse(sms.isChecked());

        OrderBrochureActivity brochure = open(OrderBrochureActivity.class, null);
        type(brochure, R.id.order_brochure_details_postcode, "ZZ9 9ZZ");
        click(brochure, R.id.order_brochure_button_find_by_postcode);
        // The postcode lookup runs asynchronously, so the error only appears once the reply for
        // the unknown postcode has been handled.
        Host.waitFor("the unknown postcode", () -> brochure.getString(R.string.err_field_not_valid)
                .equals(error(brochure, R.id.order_brochure_details_postcode)));
        // Manual entry brings in the house and county fields checked below.
        click(brochure, R.id.order_brochure_button_add_address_manually);
        choose(brochure, R.id.order_brochure_drive_model, 0);
        click(brochure, R.id.order_brochure_button_request_brochure);
        // An empty house field counts as required, while the county reports err_field_not_valid,
        // and a toast asks for every field.
        assertEquals(brochure.getString(R.string.err_fill_required), error(brochure, R.id.order_brochure_details_house_number_name));
        assertEquals(brochure.getString(R.string.err_field_not_valid), error(brochure, R.id.order_brochure_details_county));
        assertEquals(brochure.getString(R.string.err_fill_out_all_fields), ShadowToast.getTextOfLatestToast());
        // Neither form sent a request.
        assertEquals(count, VisionServer.received().size());
    }

    @Test
    public void rememberMyDetails() {
        // Opened from a dealer row in Locate Centre, as its "book test drive" button does: that
        // centre is searched for and chosen.
        OrderTestDriveActivity testDrive = open(OrderTestDriveActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                OrderTestDriveActivity.class).putExtra("from_locate_centre_page", Boolean.TRUE).putExtra("from_centre_postcode", "LS1 4DL"));
        // The centre from the extras is searched for on opening, so it is already listed first.
        assertEquals("Leeds Centre", items(testDrive, R.id.order_test_drive_centre).get(0));
        // Every dialog shown so far, including any progress dialog, must be closed by now.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse("a progress dialog stays over the form", dialog.isShowing());
        }
        fillTestDrive(testDrive);
        // The remember box is ticked without the test touching it.
        assertTrue(box(testDrive, R.id.order_test_drive_check_box_remember_details).isChecked());
        // fillTestDrive chooses no centre, so the dealer sent is the one preselected from the
        // extras.
        assertEquals("D0105", send(testDrive, R.id.order_test_drive_button_request_test_drive, "dealerCode"));

        OrderBrochureActivity brochure = open(OrderBrochureActivity.class, null);
        // Details saved by the test-drive form are filled into a freshly opened brochure form.
        assertEquals("Miss", ((Spinner) brochure.findViewById(R.id.order_brochure_details_title)).getSelectedItem());
        assertEquals("ann.smith@example.com", text(brochure, R.id.order_brochure_details_email_address));
        assertTrue(box(brochure, R.id.order_brochure_check_box_remember_details).isChecked());

        testDrive = open(OrderTestDriveActivity.class, null);
        assertEquals("07700 900123", text(testDrive, R.id.order_test_drive_phone_number));
        type(testDrive, R.id.order_test_drive_search_post_code_or_town, "Leeds");
        click(testDrive, R.id.order_test_drive_button_find_by_postcode);
        // Called only to wait for the centres to load; the list is discarded.
        items(testDrive, R.id.order_test_drive_centre);
        box(testDrive, R.id.order_test_drive_check_box_remember_details).setChecked(false);
        // With no keys, send is used only for its waits and its 200 check.
        send(testDrive, R.id.order_test_drive_button_request_test_drive);

        brochure = open(OrderBrochureActivity.class, null);
        // Sending with the box unticked leaves no saved details for the next form.
        assertEquals("", text(brochure, R.id.order_brochure_details_first_name));
        assertFalse(box(brochure, R.id.order_brochure_check_box_remember_details).isChecked());
    }
}
