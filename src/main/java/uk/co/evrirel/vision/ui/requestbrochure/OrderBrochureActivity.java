/*
 * Runs a brochure-request form. It loads the car ranges from the shared Data cache or a web
 * request, keeps only those with a brochure, and offers them in two linked spinners: group first,
 * then model. The address comes either from a postcode lookup that fills an address spinner, or
 * from fields typed by hand; addressManually and the view switcher track which mode is shown.
 * Stored details, spinner picks and typed text all pass through mUser: getUserFromUi reads the
 * form into a fresh UserInfo, and setUserDataToUi writes one back. requestBrochure validates,
 * marks bad fields through setError and onFocusChange, and sends the request; success returns
 * RESULT_OK with the model name.
 */
package uk.co.evrirel.vision.ui.requestbrochure;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimaps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.co.evrirel.vision.R;
import uk.co.evrirel.vision.model.Address;
import uk.co.evrirel.vision.model.CarRangeModel;
import uk.co.evrirel.vision.model.Data;
import uk.co.evrirel.vision.model.UserInfo;
import uk.co.evrirel.vision.tracker.AnalyticsHelper;
import uk.co.evrirel.vision.ui.BaseActivity;
import uk.co.evrirel.vision.ui.dialogs.AlertDialogFragment;
import uk.co.evrirel.vision.ui.views.AudiTextView;
import uk.co.evrirel.vision.ws.rest.BookTestDriveRestHelper;
import uk.co.evrirel.vision.ws.rest.BrochureRestHelper;

/**
 * Implements OnFocusChangeListener so setError can attach the activity to any field it marks, and
 * clear that mark once the field loses focus.
 */
public class OrderBrochureActivity extends BaseActivity implements View.OnFocusChangeListener,
        AlertDialogFragment.AlertDialogDismissListener {

    public static final int REQUEST_CODE = 17009;

    /**
     * Result extra key, prefixed with this class's canonical name; on success it holds the chosen
     * model's toString().
     */
    public static final String EXTRA_MODEL_NAME = OrderBrochureActivity.class.getCanonicalName() + "/EXTRA_MODEL_NAME";
    /**
     * Set from the second spinner just before the request is sent; the success listener reads it
     * for analytics and for the result extra.
     */
    private CarRangeModel model;
    private EditText editTextFirstName;
    private EditText editTextSurname;
    private EditText editTextEmailAddress;
    private EditText editTextPhoneNumber;
    private Spinner spinnerSecondModelBrochure;
    private Spinner spinnerTitle;
    private Spinner spinnerStreet;
    private ImageButton buttonClose;
    private EditText editTextPostcode;
    private EditText editTextTownCity;
    private EditText editTextStreet;
    private EditText editTextHouseNameNumber;
    private EditText editTextCounty;
    private CheckBox checkBoxRememberDetailsNextTime;
    private CheckBox checkBoxByPost;
    private CheckBox checkBoxByEmail;
    private CheckBox checkBoxByPhone;
    private CheckBox checkBoxBySMS;
    private View viewAddressOne;
    private View viewAddressTwo;
    private Button buttonFind;
    /**
     * True while the hand-typed address fields are in use and false in postcode-lookup mode; the
     * value is passed to the brochure request. onCreate sets it to false, and it must stay
     * non-null because getAddressFromUi unboxes it.
     */
    private Boolean addressManually;
    /**
     * Holds the two sets of address buttons; manual entry calls showNext and going back calls
     * showPrevious, so the two listeners must stay paired.
     */
    private ViewSwitcher viewSwitcherButtonsAddress;
    private View viewSpinnerAddress;
    private Spinner spinnerModelBrochure;
    View viewRoot;

    /**
     * Looks up addresses for the typed postcode, shows them in the address spinner and opens its
     * dropdown, or marks the postcode field when the lookup fails.
     */
    private View.OnClickListener findButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String postCode = editTextPostcode.getText().toString();
            // Clearing the old error look first means each lookup starts from a neutral field,
            // whatever the last attempt left behind.
            editTextPostcode.setBackgroundResource(R.drawable.form_field);
            editTextPostcode.setError(null);

            if (!TextUtils.isEmpty(postCode)) {
                mProgressDialog = ProgressDialog.show(OrderBrochureActivity.this, "",
                        getString(R.string.g_please_wait));

                // The lookup is asynchronous, and the progress dialog opened above is closed in
                // both the success and the error callback.
                BrochureRestHelper.getAddressesFromPostCode(postCode, new Response.Listener<ArrayList<Address>>() {
                    @Override
                    public void onResponse(ArrayList<Address> response) {
                        // A null list and an empty list are both treated as an unknown postcode:
                        // the address row is hidden and the field is marked not valid.
                        if (response == null || response.isEmpty()) {
                            viewSpinnerAddress.setVisibility(View.GONE);
                            setError(editTextPostcode, R.string.err_field_not_valid);
                            editTextPostcode.requestFocus();

                        } else {
                            populateAddressSpinner(response);
                            // Opens the dropdown at once so the user can pick one of the found
                            // addresses without another tap.
                            spinnerStreet.performClick();
                        }
                        mProgressDialog.dismiss();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        viewSpinnerAddress.setVisibility(View.GONE);
                        // A ServerError is read as a rejected postcode and marks the field; any
                        // other failure, such as no connection, shows an alert that closes itself
                        // after 900 ms and is handed to spawnWhenResumed.
                        if (error instanceof ServerError) {
                            setError(editTextPostcode, R.string.err_field_not_valid);
                        } else {
                            spawnWhenResumed(new AlertDialogFragment.Builder()
                                    .setAutoDismiss(900L)
                                    .setTitle(R.string.err_network_titlier_title)
                                    .setCopy(R.string.err_network_title)
                                    .build(), AlertDialogFragment.TAG);
                        }

                        editTextPostcode.requestFocus();

                        hideProgressDialog();

                    }
                });

            } else {
                setError(editTextPostcode, R.string.err_fill_required);
                editTextPostcode.requestFocus();
            }
        }
    };

    /**
     * Switches to manual entry: shows both address field rows, hides the spinner row and the Find
     * button, and moves the switcher to its other buttons.
     */
    private View.OnClickListener addressManuallyButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            addressManually = true;
            viewAddressOne.setVisibility(View.VISIBLE);
            viewAddressTwo.setVisibility(View.VISIBLE);
            viewSpinnerAddress.setVisibility(View.GONE);
            buttonFind.setVisibility(View.GONE);
            viewSwitcherButtonsAddress.showNext();
        }
    };

    /**
     * Returns to lookup mode. The address field rows stay visible with whatever they hold, and the
     * spinner row stays hidden until the next successful lookup.
     */
    private View.OnClickListener backAutomaticAddressButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            viewSpinnerAddress.setVisibility(View.GONE);
            buttonFind.setVisibility(View.VISIBLE);
            viewSwitcherButtonsAddress.showPrevious();
            addressManually = false;
        }
    };

    /**
     * Both callbacks do the same thing: they show the address fields and fill them from the
     * address spinner's current selection.
     */
    private AdapterView.OnItemSelectedListener spinnerStreetOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            viewAddressOne.setVisibility(View.VISIBLE);
            viewAddressTwo.setVisibility(View.VISIBLE);
            // Reading the form first keeps what the user typed elsewhere, because mUser is
            // replaced. Only its address parts are then overwritten from the selected Address, and
            // the result is written back to all fields.
            mUser = getUserFromUi();
            getAddressFromSpinner(false);
            setUserDataToUi();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            viewAddressOne.setVisibility(View.VISIBLE);
            viewAddressTwo.setVisibility(View.VISIBLE);
            mUser = getUserFromUi();
            // With nothing selected, getAddressFromSpinner shows the address-required message and
            // leaves the fields as read from the form.
            getAddressFromSpinner(false);
            setUserDataToUi();
        }
    };

    /**
     * Runs when the brochure request succeeds: it records the success with field metadata, returns
     * the model name to the caller and closes the activity.
     */
    private Response.Listener requestListener = new Response.Listener() {
        @Override
        public void onResponse(Object response) {
            hideProgressDialog();
            Log.i("Audi", "On success: " + response.toString());
            AnalyticsHelper.trackRequestABrochureSuccess(model, getFieldsMetaData());
            // Replaces the RESULT_CANCELED set in onCreate.
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_MODEL_NAME, model.toString()));
            finish();
        }
    };

    /**
     * Keeps the activity open with the form as it was, so the user can submit again after the
     * network message.
     */
    private Response.ErrorListener errorRequestListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            hideProgressDialog();
            Log.i("Audi", "On error: " + error.getMessage());
            setMessage(R.string.err_network_title);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_brochure);

        // Default result, so closing by the close button or by back reports cancellation; only the
        // success listener replaces it.
        setResult(RESULT_CANCELED);

        // initViews must run before getData, because filling the model spinner needs
        // spinnerModelBrochure already found.
        initViews();
        getData();
        // Starts in postcode-lookup mode; no click handler can run before this point.
        addressManually = false;
    }


    /**
     * Uses the range list cached in Data when it exists; otherwise it shows a progress dialog and
     * requests the list with the callbacks held by the base class.
     */
    private void getData() {
        if (Data.getInstance().getRangeModelList() == null) {
            mProgressDialog = ProgressDialog.show(this, "", getString(R.string.g_please_wait));
            BookTestDriveRestHelper.getRangeModelAudiCar(carModelsResponse, carModelsError);
        } else {
            setRangeModelSpinnerData(Data.getInstance().getRangeModelList());
        }
    }


    @Override
    protected void setRangeModelSpinnerData(List<CarRangeModel> data) {
        // Builds the group spinner from the ranges that have a brochure, and wires it so that
        // picking a group fills the second spinner with that group's models.
        List<CarRangeModel> auxList = Lists.newArrayList(Collections2.filter(data, new Predicate<CarRangeModel>() {
            @Override
            public boolean apply(CarRangeModel carRangeModel) {
                // Only models whose brochureAvailable is exactly "Y" after trimming are kept, so
                // values such as "y" or "Yes" are dropped.
                return TextUtils.equals("Y", carRangeModel.brochureAvailable.trim());
            }
        }));

        // Indexes the kept models by group. For models m1 (group "g1"), m2 ("g2") and m3 ("g1"),
        // key g1 maps to [m1, m3] and key g2 maps to [m2]; the Guava index keeps keys in
        // first-seen order.
        carRangeModelListMultiMap = Multimaps.index(auxList, new Function<CarRangeModel, String>() {
            @Override
            public String apply(CarRangeModel carModel) {
                return carModel.group;
            }
        });
        // The group names become the spinner items, so the first spinner holds strings while the
        // second holds CarRangeModel objects.
        List<String> modelGroups = new ArrayList<>(carRangeModelListMultiMap.keySet());
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(
                this, android.R.layout.simple_spinner_item, modelGroups);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerModelBrochure.setAdapter(dataAdapter);
        spinnerModelBrochure.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The selected item is a group name, which is used as the key into the multimap to
                // fetch its models.
                String key = (String) parent.getItemAtPosition(position);
                setRangeSecondModelSpinnerData(carRangeModelListMultiMap.get(key));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }


    private void initViews() {
        viewRoot = findViewById(R.id.order_brochure_root);
        // Hides the close button while the soft keyboard is up, checked on every layout pass of
        // the root view.
        viewRoot.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        Rect r = new Rect();
                        viewRoot.getWindowVisibleDisplayFrame(r);
                        int screenHeight = viewRoot.getRootView().getHeight();

                        // The part of the screen not visible is taken to be the soft keyboard.
                        int keypadHeight = screenHeight - r.height();

                        if (keypadHeight > 100) {
                            buttonClose.setVisibility(View.INVISIBLE);
                        } else {
                            buttonClose.setVisibility(View.VISIBLE);
                        }
                    }
                });

        TextView textViewTextIfYouDoNotWish = (TextView) findViewById(R.id.order_brochure_if_you_do_not_wish);
        // The label text is HTML markup, so it is parsed before display rather than shown as raw
        // tags.
        textViewTextIfYouDoNotWish.setText(Html.fromHtml(getString(R.string.text_do_not_wish_label)));

        viewSpinnerAddress = findViewById(R.id.order_brochure_row_spinner_address);
        viewAddressOne = findViewById(R.id.order_brochure_row_fields_address_one);
        viewAddressTwo = findViewById(R.id.order_brochure_row_fields_address_two);
        editTextFirstName = (EditText) findViewById(R.id.order_brochure_details_first_name);
        // Each text field and checkbox gets the normal typeface, and each button gets the bold
        // one.
        AudiTextView.setTypeFace(editTextFirstName, "AudiType-Normal.ttf");
        editTextSurname = (EditText) findViewById(R.id.order_brochure_details_surname);
        AudiTextView.setTypeFace(editTextSurname, "AudiType-Normal.ttf");
        editTextEmailAddress = (EditText) findViewById(R.id.order_brochure_details_email_address);
        AudiTextView.setTypeFace(editTextEmailAddress, "AudiType-Normal.ttf");
        editTextPhoneNumber = (EditText) findViewById(R.id.order_brochure_details_phone_number);
        AudiTextView.setTypeFace(editTextPhoneNumber, "AudiType-Normal.ttf");
        editTextHouseNameNumber = (EditText) findViewById(R.id.order_brochure_details_house_number_name);
        AudiTextView.setTypeFace(editTextHouseNameNumber, "AudiType-Normal.ttf");
        editTextStreet = (EditText) findViewById(R.id.order_brochure_details_street);
        AudiTextView.setTypeFace(editTextStreet, "AudiType-Normal.ttf");
        editTextTownCity = (EditText) findViewById(R.id.order_brochure_details_town_city);
        AudiTextView.setTypeFace(editTextTownCity, "AudiType-Normal.ttf");
        editTextCounty = (EditText) findViewById(R.id.order_brochure_details_county);
        AudiTextView.setTypeFace(editTextCounty, "AudiType-Normal.ttf");
        editTextPostcode = (EditText) findViewById(R.id.order_brochure_details_postcode);
        AudiTextView.setTypeFace(editTextPostcode, "AudiType-Normal.ttf");
        checkBoxByPost = (CheckBox) findViewById(R.id.order_brochure_check_box_by_post);
        AudiTextView.setTypeFace(checkBoxByPost, "AudiType-Normal.ttf");
        checkBoxByEmail = (CheckBox) findViewById(R.id.order_brochure_check_box_by_email);
        AudiTextView.setTypeFace(checkBoxByEmail, "AudiType-Normal.ttf");
        checkBoxByPhone = (CheckBox) findViewById(R.id.order_brochure_check_box_by_phone);
        AudiTextView.setTypeFace(checkBoxByPhone, "AudiType-Normal.ttf");
        checkBoxBySMS = (CheckBox) findViewById(R.id.order_brochure_check_box_by_sms);
        AudiTextView.setTypeFace(checkBoxBySMS, "AudiType-Normal.ttf");
        spinnerModelBrochure = (Spinner) findViewById(R.id.order_brochure_drive_model);

        spinnerSecondModelBrochure = (Spinner) findViewById(R.id.order_brochure_drive_model_second);
        // Stays invisible until a group is picked; setRangeSecondModelSpinnerData makes it
        // visible.
        spinnerSecondModelBrochure.setVisibility(View.INVISIBLE);
        spinnerTitle = (Spinner) findViewById(R.id.order_brochure_details_title);
        spinnerStreet = (Spinner) findViewById(R.id.order_brochure_details_spinner_address);
        spinnerStreet.setOnItemSelectedListener(spinnerStreetOnItemSelectedListener);
        checkBoxRememberDetailsNextTime = (CheckBox) findViewById(R.id.order_brochure_check_box_remember_details);
        AudiTextView.setTypeFace(checkBoxRememberDetailsNextTime, "AudiType-Normal.ttf");
        // Starts from the saved preference; setUserDataStoredLocallyToUi below ticks it anyway if
        // stored details are found.
        checkBoxRememberDetailsNextTime.setChecked(UserInfo.getShouldStoreUserInfoLocally(this));
        buttonFind = (Button) findViewById(R.id.order_brochure_button_find_by_postcode);
        AudiTextView.setTypeFace(buttonFind, "AudiType-Bold.ttf");
        buttonFind.setOnClickListener(findButtonClickListener);

        Button buttonAddressManual = (Button) findViewById(R.id.order_brochure_button_add_address_manually);
        AudiTextView.setTypeFace(buttonAddressManual, "AudiType-Bold.ttf");
        buttonAddressManual.setOnClickListener(addressManuallyButtonClickListener);

        Button buttonAddressRestart = (Button) findViewById(R.id.order_brochure_button_back_address_automatically);
        AudiTextView.setTypeFace(buttonAddressRestart, "AudiType-Bold.ttf");
        buttonAddressRestart.setOnClickListener(backAutomaticAddressButtonClickListener);

        Button buttonRequestBrochure = (Button) findViewById(R.id.order_brochure_button_request_brochure);
        AudiTextView.setTypeFace(buttonRequestBrochure, "AudiType-Bold.ttf");
        buttonRequestBrochure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestBrochure();
            }
        });

        buttonClose = (ImageButton) findViewById(R.id.order_brochure_button_close);
        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Records the cancel with the current picks and field metadata before closing; the
                // result stays RESULT_CANCELED.
                registerInLithientOnScreenCancel();
                finish();
            }
        });

        viewSwitcherButtonsAddress = (ViewSwitcher) findViewById(R.id.order_brochure_view_switcher_buttons_address);

        findViewById(R.id.order_brochure_terms_conditions_link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                // NEW_TASK lets the viewer open in its own task rather than on top of this form.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.setData(Uri.parse("http://mobile.example/about/legal-and-privacy.html"));
                startActivity(i);
            }
        });

        // Runs last, once every field it writes into has been found.
        setUserDataStoredLocallyToUi();
    }

    /**
     * Wraps one stored address in a one-item list and selects it, so the form shows that address
     * before any lookup.
     */
    protected void populateAddressSpinner(Address address) {
        ArrayList<Address> addresses = new ArrayList<Address>(1);
        addresses.add(address);
        populateAddressSpinner(addresses);
        spinnerStreet.setSelection(0);
    }

    /**
     * Shows the address row and replaces any earlier list with a new adapter each time.
     */
    protected void populateAddressSpinner(ArrayList<Address> addresses) {
        viewSpinnerAddress.setVisibility(View.VISIBLE);
        ArrayAdapter<Address> dataAdapter = new ArrayAdapter<Address>(
                this, android.R.layout.simple_spinner_item, addresses);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerStreet.setAdapter(dataAdapter);
    }


    /**
     * Replaces the second spinner's list with the models of the chosen group, shows it and opens
     * its dropdown right away.
     */
    private void setRangeSecondModelSpinnerData(List<CarRangeModel> data) {
        ArrayAdapter<CarRangeModel> dataAdapter = new ArrayAdapter<>(
                this, android.R.layout.simple_spinner_item, data);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerSecondModelBrochure.setAdapter(dataAdapter);
        spinnerSecondModelBrochure.setVisibility(View.VISIBLE);
        spinnerSecondModelBrochure.performClick();
    }



    /**
     * Checks the form top to bottom, marking every empty field. Focus goes only to the first bad
     * field, because each check moves focus only while error is still false.
     */
    public void requestBrochure() {
        mUser = getUserFromUi();
        boolean error = false;
        // The title check moves focus but sets no error text, since the title spinner is not
        // passed to setError.
        if (TextUtils.isEmpty(mUser.title)) {
            spinnerTitle.requestFocus();
            error = true;
        }

        if (TextUtils.isEmpty(mUser.forename)) {
            if (!error) {
                editTextFirstName.requestFocus();
            }
            setError(editTextFirstName, R.string.err_fill_required);
            error = true;
        }

        if (TextUtils.isEmpty(mUser.surname)) {
            if (!error) {
                editTextSurname.requestFocus();
            }
            setError(editTextSurname, R.string.err_fill_required);
            error = true;
        }

        if (TextUtils.isEmpty(mUser.email)) {
            if (!error) {
                editTextEmailAddress.requestFocus();
            }
            setError(editTextEmailAddress, R.string.err_fill_required);
            error = true;
        }

        if (TextUtils.isEmpty(mUser.phoneNo)) {
            if (!error) {
                editTextPhoneNumber.requestFocus();
            }
            setError(editTextPhoneNumber, R.string.err_fill_required);
            error = true;
        }
        // The address is always checked from the text fields here. In lookup mode these already
        // hold the picked address, because the address spinner listener writes it into them.
        error = getAddressFromFields(error);

        // A missing model takes priority: its message is shown even when other fields are empty,
        // although those fields have still been marked above.
        if (spinnerSecondModelBrochure.getSelectedItem() == null) {
            spinnerSecondModelBrochure.requestFocus();
            setMessage(R.string.err_model_required);
        } else if (error) {
            setMessage(R.string.err_fill_out_all_fields);
        } else {
            model = (CarRangeModel) spinnerSecondModelBrochure.getSelectedItem();
            // Saves the remember-details choice for this user before the request goes out.
            mUser.setStoreUserInfoLocally(getApplicationContext(), checkBoxRememberDetailsNextTime.isChecked());
            mProgressDialog = ProgressDialog.show(this, getString(R.string.net_title),
                    getString(R.string.g_please_wait));
            // mUser was rebuilt from the form above, so the model code must be set on it here to
            // be sent.
            mUser.model = model.code;
            BrochureRestHelper.requestBrochure(mUser, model.code, addressManually, requestListener, errorRequestListener);
        }
    }

    /**
     * Picks the address source by mode. In lookup mode the spinner's address is copied into mUser,
     * and error only decides focus and comes back unchanged.
     */
    public boolean getAddressFromUi(boolean error) {
        if (!addressManually) {
            getAddressFromSpinner(error);
        } else {
            error = getAddressFromFields(error);
        }
        return error;
    }

    /**
     * Checks the five address parts on mUser in form order and returns the combined flag. An error
     * passed in as true stops any of them from taking focus.
     */
    public boolean getAddressFromFields(boolean error) {
        if (TextUtils.isEmpty(mUser.houseNoName)) {
            if (!error) {
                editTextHouseNameNumber.requestFocus();
            }
            setError(editTextHouseNameNumber, R.string.err_fill_required);
            error = true;
        }

        if (TextUtils.isEmpty(mUser.street)) {
            if (!error) {
                editTextStreet.requestFocus();
            }
            setError(editTextStreet, R.string.err_fill_required);
            error = true;
        }

        // Town, postcode and county use the not-valid message, while house and street use the
        // required message.
        if (TextUtils.isEmpty(mUser.town)) {
            if (!error) {
                editTextTownCity.requestFocus();
            }
            setError(editTextTownCity, R.string.err_field_not_valid);
            error = true;
        }

        if (TextUtils.isEmpty(mUser.postCode)) {
            if (!error) {
                editTextPostcode.requestFocus();
            }
            setError(editTextPostcode, R.string.err_field_not_valid);
            error = true;
        }
        if (TextUtils.isEmpty(mUser.county)) {
            if (!error) {
                editTextCounty.requestFocus();
            }
            setError(editTextCounty, R.string.err_field_not_valid);
            error = true;
        }
        return error;
    }

    /**
     * Copies the selected address into mUser. The error flag only decides whether the spinner
     * takes focus; nothing is returned.
     */
    public void getAddressFromSpinner(boolean error) {
        if (spinnerStreet.getSelectedItem() == null) {
            if (!error) {
                spinnerStreet.requestFocus();
            }
            setMessage(R.string.err_address_required);
        } else {
            Address address = (Address) spinnerStreet.getSelectedItem();
            mUser.postCode = address.postCode;
            mUser.county = address.county;
            mUser.town = address.town;
            mUser.street = address.street;
            // Joins premise and house number. Premise "Rose Cottage" with number "12" gives "Rose
            // Cottage, 12", a number alone gives "12", and neither gives an empty string.
            StringBuilder houseNoName = new StringBuilder();
            if (!TextUtils.isEmpty(address.premise)) {
                houseNoName.append(address.premise);
                if (!TextUtils.isEmpty(address.houseFlatNumber)) {
                    houseNoName.append(", ").append(address.houseFlatNumber);
                }
            } else if (!TextUtils.isEmpty(address.houseFlatNumber)) {
                houseNoName.append(address.houseFlatNumber);
            }

            mUser.houseNoName = houseNoName.toString();
        }
    }

    /**
     * Loads any stored user into mUser and the form. An exception from reading it is printed, and
     * the form stays as initViews left it.
     */
    private void setUserDataStoredLocallyToUi() {
        try {
            mUser = UserInfo.getUserInfoStoredLocally(getApplicationContext());
            setUserDataToUi();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes mUser into every field. A null mUser leaves the form untouched.
     */
    public void setUserDataToUi() {
        if (mUser != null) {
            spinnerTitle.setSelection(mUser.titleInt);
            editTextFirstName.setText(mUser.forename);
            editTextSurname.setText(mUser.surname);
            editTextPostcode.setText(mUser.postCode);
            editTextEmailAddress.setText(mUser.email);
            editTextPhoneNumber.setText(mUser.phoneNo);
            editTextCounty.setText(mUser.county);
            editTextTownCity.setText(mUser.town);
            editTextStreet.setText(mUser.street);
            editTextHouseNameNumber.setText(mUser.houseNoName);

            // Marketing boxes are only ticked here, never unticked, so a "No" value leaves a box
            // as it already is.
            if (TextUtils.equals("Yes", mUser.marketingByPost)) {
                checkBoxByPost.setChecked(true);
            }
            if (TextUtils.equals("Yes", mUser.marketingByEmail)) {
                checkBoxByEmail.setChecked(true);
            }
            if (TextUtils.equals("Yes", mUser.marketingByPhone)) {
                checkBoxByPhone.setChecked(true);
            }
            if (TextUtils.equals("Yes", mUser.marketingBySMS)) {
                checkBoxBySMS.setChecked(true);
            }

            // Having user data at all ticks the remember box, overriding the preference read in
            // initViews.
            checkBoxRememberDetailsNextTime.setChecked(true);

            //The spinner with the address will be loaded with the information we stored in case
            //we don't have a list of addresses yet
            SpinnerAdapter adapter = spinnerStreet.getAdapter();
            // Seeds the address spinner with the stored address only when house and street are
            // known and the spinner has no list yet, so an existing lookup list is never replaced.
            if (!TextUtils.isEmpty(mUser.houseNoName) && !TextUtils.isEmpty(mUser.street)
                    && (adapter == null || adapter.getCount() < 1)) {
                populateAddressSpinner(new Address.Builder()
                        .setCounty(mUser.county)
                        .setStreet(mUser.street)
                        .setTown(mUser.town)
                        .setSimpleAddress(mUser.houseNoName + " " + mUser.street)
                        .setCountry(mUser.country)
                        .setHouseFlatNumber(mUser.houseNoName)
                        .setPostCode(mUser.postCode)
                        .build());
            }
        }
    }

    /**
     * Builds a fresh UserInfo from the form each call. Fields the form does not hold, such as
     * country and model, are left unset on the returned object.
     */
    private UserInfo getUserFromUi() {
        UserInfo user = new UserInfo();
        user.titleInt = spinnerTitle.getSelectedItemPosition();
        user.title = (String) spinnerTitle.getSelectedItem();
        user.forename = editTextFirstName.getText().toString();
        user.surname = editTextSurname.getText().toString();
        user.email = editTextEmailAddress.getText().toString();
        user.phoneNo = editTextPhoneNumber.getText().toString();
        user.postCode = editTextPostcode.getText().toString();
        user.county = editTextCounty.getText().toString();
        user.town = editTextTownCity.getText().toString();
        user.street = editTextStreet.getText().toString();
        user.houseNoName = editTextHouseNameNumber.getText().toString();
        // Consent is stored as "Yes" or "No"; setUserDataToUi checks for exactly "Yes" when
        // reading these back.
        user.marketingByPost = checkBoxByPost.isChecked() ? "Yes" : "No";
        user.marketingByEmail = checkBoxByEmail.isChecked() ? "Yes" : "No";
        user.marketingByPhone = checkBoxByPhone.isChecked() ? "Yes" : "No";
        user.marketingBySMS = checkBoxBySMS.isChecked() ? "Yes" : "No";
        return user;
    }

    /**
     * Sends the cancel event with the group name and the model description, each left as an empty
     * string when its spinner has no selection.
     */
    private void registerInLithientOnScreenCancel() {
        String model = "";
        String range = "";
        if (spinnerModelBrochure.getSelectedItem() != null) {
            model = (String) spinnerModelBrochure.getSelectedItem();
        }

        if (spinnerSecondModelBrochure.getSelectedItem() != null) {
            range = ((CarRangeModel) spinnerSecondModelBrochure.getSelectedItem()).description;
        }

        AnalyticsHelper.trackCancelBrochure(model, range, getFieldsMetaData());
    }

    @Override
    public void onAlertDialogDismiss(int reason, boolean actionRequired) {

    }


    /**
     * Records only whether each field is filled ("1") or empty ("0"), never the values. The keys
     * "email" and "phone" reflect the consent checkboxes, not the text fields.
     */
    private Map<String, String> getFieldsMetaData() {
        Map<String, String> meta = new HashMap<>();

        // Counts as filled whenever the title spinner has any selected item.
        meta.put("title", spinnerTitle.getSelectedItem() != null ? "1" : "0");
        meta.put("forename", !TextUtils.isEmpty(editTextFirstName.getText().toString()) ? "1" : "0");
        meta.put("surname", !TextUtils.isEmpty(editTextSurname.getText().toString()) ? "1" : "0");

        meta.put("postCode", !TextUtils.isEmpty(editTextPostcode.getText().toString()) ? "1" : "0");
        meta.put("county", !TextUtils.isEmpty(editTextCounty.getText().toString()) ? "1" : "0");
        meta.put("town", !TextUtils.isEmpty(editTextTownCity.getText().toString()) ? "1" : "0");
        meta.put("street", !TextUtils.isEmpty(editTextStreet.getText().toString()) ? "1" : "0");
        meta.put("houseNoName", !TextUtils.isEmpty(editTextHouseNameNumber.getText().toString()) ? "1" : "0");

        meta.put("Post", checkBoxByPost.isChecked() ? "1" : "0");
        meta.put("email", checkBoxByEmail.isChecked() ? "1" : "0");
        meta.put("phone", checkBoxByPhone.isChecked() ? "1" : "0");
        meta.put("sms", checkBoxBySMS.isChecked() ? "1" : "0");

        return meta;
    }

    /**
     * Shows the message and error background, and registers this activity as the field's focus
     * listener so the mark clears once the user leaves the field.
     */
    protected void setError(TextView view, int resource) {
        view.setError(getString(resource));
        view.setBackgroundResource(R.drawable.form_field_error);
        view.setOnFocusChangeListener(this);
    }

    /**
     * On focus loss, removes itself from the view and restores the normal background with no
     * error. A field marked without focus therefore clears only after it gains focus and loses it
     * again.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
            v.setOnFocusChangeListener(null);
            if (v instanceof TextView) {
                TextView view = (TextView) v;
                view.setBackgroundResource(R.drawable.form_field);
                view.setError(null);
            }
        }
    }
}
