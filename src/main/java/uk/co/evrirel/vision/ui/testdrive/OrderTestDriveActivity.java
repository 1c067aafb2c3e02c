/*
 * Runs the test-drive booking form: it loads test-driveable car models into a two-level model
 * picker, finds dealer centres by postcode or town, validates the user's details and posts the
 * booking. onCreate may start a dealer search from an intent postcode, then wires the views in
 * initViews and fills the first model spinner from the cached list in Data or from a REST call.
 * Choosing a group in that spinner fills the second spinner through onItemSelected.
 * buttonRequestTestDrive builds a UserInfo from the form, marks invalid fields red, and sends the
 * request only when every check passes; the success listener returns RESULT_OK and finishes.
 * setError and the shared focus listener work together so red styling clears on the next focus
 * loss, while the phone field keeps its own listener that shows or hides the SMS opt-in.
 */
package uk.co.evrirel.vision.ui.testdrive;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.android.volley.Response;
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
import uk.co.evrirel.vision.model.CarRangeModel;
import uk.co.evrirel.vision.model.Data;
import uk.co.evrirel.vision.model.UserInfo;
import uk.co.evrirel.vision.model.dealers.DealersSearch;
import uk.co.evrirel.vision.model.mapping.DealerSearchMapping;
import uk.co.evrirel.vision.model.mapping.RangeModelMapping;
import uk.co.evrirel.vision.tracker.AnalyticsHelper;
import uk.co.evrirel.vision.ui.BaseActivity;
import uk.co.evrirel.vision.ui.dialogs.AlertDialogFragment;
import uk.co.evrirel.vision.ui.views.AudiTextView;
import uk.co.evrirel.vision.util.Util;
import uk.co.evrirel.vision.ws.rest.BookTestDriveRestHelper;
import uk.co.evrirel.vision.ws.rest.LocateCentreRestHelper;

/**
 * The activity is itself the focus, dialog-dismiss and spinner-selection listener, so one instance
 * clears error styling, receives dialog callbacks and handles selections for the title, both model
 * and centre spinners.
 */
public class OrderTestDriveActivity extends BaseActivity implements View.OnFocusChangeListener, AlertDialogFragment.AlertDialogDismissListener, AdapterView.OnItemSelectedListener {

    /**
     * When this extra is present, onCreate searches dealers for its value and preselects the first
     * result instead of opening the dropdown.
     */
    public static final String ARG_FROM_CENTRE_POSTCODE = "from_centre_postcode";
    public static final String ARG_FROM_LOCATE_CENTRE_PAGE = "from_locate_centre_page";
    public static final int REQUEST_CODE = 39682;

    private ViewSwitcher viewSwitcherSearchCentre;
    private ViewSwitcher viewSwitcherButtonSearchCentre;
    private ImageButton buttonClose;
    // view fields
    private Spinner spinnerTitle;
    private Spinner spinnerModelBrochure;
    private Spinner spinnerSecondModelBrochure;
    private Spinner spinnerCentre;
    private View layoutTitleSpinner;
    private View layoutModelSpinner;
    private View layoutModel2Spinner;
    private View layoutCentreSpinner;
    private CheckBox checkBoxByPost;
    private CheckBox checkBoxByEmail;
    private CheckBox checkBoxByPhone;
    private CheckBox checkBoxBySMS;
    private CheckBox checkBoxRememberDetailsNextTime;
    private EditText editTextFirstName;
    private EditText editTextSurname;
    private EditText editTextEmailAddress;
    private EditText editTextPhoneNumber;
    private EditText editTextPostCodeTown;
    private Button buttonFindPostCode;
    // view helpers
    protected boolean searchEnabled;
    /**
     * Set to true on the first tap of Find, even when no search runs, and never reset here;
     * validation uses it to decide between the centre-required message and highlighting the Find
     * button.
     */
    protected boolean searchRequested;

    private boolean isPageOpenedFromLocateCentre;

    // model sent with the last test drive request
    private CarRangeModel sentRequestCarRangeModel = null;

    /**
     * Shows the SMS opt-in only when the phone field is empty or Util.isMobilePhoneNumber accepts
     * it; otherwise the box is hidden and unchecked, so a hidden opt-in can never be submitted as
     * "Yes".
     */
    private View.OnFocusChangeListener onPhoneNumberFocusChangeListener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {

            // Reacts only to focus loss, so the check runs once the user has finished typing
            // rather than on every key.
            if(!hasFocus && v instanceof TextView){
                String number = ((TextView) v).getText().toString();
                if(TextUtils.isEmpty(number)){
                    checkBoxBySMS.setVisibility(View.VISIBLE);
                } else {
                    if(Util.isMobilePhoneNumber(number)){
                        checkBoxBySMS.setVisibility(View.VISIBLE);
                    } else {
                        // INVISIBLE rather than GONE keeps the space of the box, so the rest of
                        // the layout does not shift.
                        checkBoxBySMS.setVisibility(View.INVISIBLE);
                        checkBoxBySMS.setChecked(false);
                    }
                }
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflate view
        setContentView(R.layout.acvitity_order_test_drive);
        // The caller sees a cancellation unless the booking succeeds, because only
        // bookTestDriveResponse changes the result to RESULT_OK before finishing.
        setResult(RESULT_CANCELED);

        isPageOpenedFromLocateCentre = getIntent().getBooleanExtra(ARG_FROM_LOCATE_CENTRE_PAGE, false);

        // With selectFirst set to true, a successful search selects the first dealer automatically
        // rather than opening the centre dropdown.
        if(getIntent().hasExtra(ARG_FROM_CENTRE_POSTCODE)){
            String fromCentrePostcode = getIntent().getExtras().getString(ARG_FROM_CENTRE_POSTCODE);
            searchDealers(fromCentrePostcode, true);
        }

        initViews();

        getData();
    }

    /**
     * Trigger the Rest call to get the Range Model list data to be displayed in the drop down
     */
    private void getData() {
        // The model list is cached in the Data singleton; a REST call is made only while that
        // cache is null, and in that case the inherited carModelsResponse and carModelsError
        // listeners receive the result.
        if (Data.getInstance().getRangeModelList() == null) {
            hideProgressDialog();
            mProgressDialog = ProgressDialog.show(this, "", getString(R.string.g_please_wait));
            BookTestDriveRestHelper.getRangeModelAudiCar(carModelsResponse,carModelsError);
        }
        else
        {
            setRangeModelSpinnerData(Data.getInstance().getRangeModelList());
        }
    }


    private void initViews() {

        final View viewRoot = findViewById(R.id.order_test_drive_root);

        // Runs on every layout pass to hide the close button while the soft keyboard takes up the
        // screen.
        viewRoot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                viewRoot.getWindowVisibleDisplayFrame(r);
                // For example, a root view 1920 pixels high with a visible frame of 1100 gives
                // 820, which is above 100, so the button is hidden; with the keyboard closed the
                // difference is near 0 and the button shows again.
                int heightDiff = viewRoot.getRootView().getHeight() - r.height();
                if (heightDiff > 100){ // if more than 100 pixels, its probably a keyboard...
                    buttonClose.setVisibility(View.INVISIBLE);
                } else {
                    buttonClose.setVisibility(View.VISIBLE);
                }
            }
        });

        viewSwitcherSearchCentre = (ViewSwitcher) findViewById(R.id.order_test_drive_view_switcher_search);
        viewSwitcherButtonSearchCentre = (ViewSwitcher) findViewById(R.id.order_test_drive_view_switcher_buttons);
        spinnerModelBrochure = (Spinner) findViewById(R.id.order_test_drive_model);
        spinnerModelBrochure.setOnItemSelectedListener(this);
        spinnerSecondModelBrochure = (Spinner) findViewById(R.id.order_test_drive_model_second);
        // The second model spinner stays hidden until a group is chosen and
        // setRangeSecondModelSpinnerData fills and shows it.
        spinnerSecondModelBrochure.setVisibility(View.INVISIBLE);
        spinnerSecondModelBrochure.setOnItemSelectedListener(this);

        spinnerTitle = (Spinner) findViewById(R.id.order_test_drive_title);
        spinnerTitle.setOnItemSelectedListener(this);
        spinnerCentre = (Spinner) findViewById(R.id.order_test_drive_centre);
        spinnerCentre.setOnItemSelectedListener(this);
        layoutTitleSpinner = findViewById(R.id.layout_titlespinner);
        layoutModelSpinner = findViewById(R.id.layout_modelspinner);
        layoutModel2Spinner = findViewById(R.id.layout_modelspinner2);
        layoutCentreSpinner = findViewById(R.id.layout_centrespinner);

        checkBoxByPost = (CheckBox) findViewById(R.id.order_test_drive_check_box_by_post);
        AudiTextView.setTypeFace(checkBoxByPost, "AudiType-Normal.ttf");
        checkBoxByEmail = (CheckBox) findViewById(R.id.order_test_drive_check_box_by_email);
        AudiTextView.setTypeFace(checkBoxByEmail, "AudiType-Normal.ttf");
        checkBoxByPhone = (CheckBox) findViewById(R.id.order_test_drive_check_box_by_phone);
        AudiTextView.setTypeFace(checkBoxByPhone, "AudiType-Normal.ttf");
        checkBoxBySMS = (CheckBox) findViewById(R.id.order_test_drive_check_box_by_sms);
        AudiTextView.setTypeFace(checkBoxBySMS, "AudiType-Normal.ttf");
        checkBoxRememberDetailsNextTime = (CheckBox) findViewById(R.id.order_test_drive_check_box_remember_details);
        AudiTextView.setTypeFace(checkBoxRememberDetailsNextTime, "AudiType-Normal.ttf");
        // Starts from the stored preference; setUserDataStoredLocallyToUi later forces it on when
        // saved user details are found.
        checkBoxRememberDetailsNextTime.setChecked(UserInfo.getShouldStoreUserInfoLocally(this));

        editTextFirstName = (EditText) findViewById(R.id.order_test_drive_first_name);
        AudiTextView.setTypeFace(editTextFirstName, "AudiType-Normal.ttf");
        editTextSurname = (EditText) findViewById(R.id.order_test_drive_surname);
        AudiTextView.setTypeFace(editTextSurname, "AudiType-Normal.ttf");
        editTextEmailAddress = (EditText) findViewById(R.id.order_test_drive_email_address);
        AudiTextView.setTypeFace(editTextEmailAddress, "AudiType-Normal.ttf");
        editTextPhoneNumber = (EditText) findViewById(R.id.order_test_drive_phone_number);
        AudiTextView.setTypeFace(editTextPhoneNumber, "AudiType-Normal.ttf");
        // The phone field gets its own listener here; onFocusChange puts this listener back
        // whenever it removes the error listener from the phone field.
        editTextPhoneNumber.setOnFocusChangeListener(onPhoneNumberFocusChangeListener);

        TextView textViewTextIfYouDoNotWish = (TextView) findViewById(R.id.order_test_drive_if_you_do_not_wish);
        textViewTextIfYouDoNotWish.setText(Html.fromHtml(getString(R.string.text_do_not_wish_label)));

        editTextPostCodeTown = (EditText) findViewById(R.id.order_test_drive_search_post_code_or_town);
        editTextPostCodeTown.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit clears the error icon and the red border drawn by
                // buttonRequestTestDrive around the search area.
                editTextPostCodeTown.setError(null);
                viewSwitcherSearchCentre.setBackground(null);

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Search is enabled by any non-empty text, so clearing the field (for example from
                // Restart search) greys the Find button again.
                enableSearch(s.length()> 0);
            }
        });
        // The activity's listener restores normal styling on the first focus loss and then removes
        // itself from this field.
        editTextPostCodeTown.setOnFocusChangeListener(this);
        AudiTextView.setTypeFace(editTextPostCodeTown, "AudiType-Normal.ttf");
        editTextPostCodeTown.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // The keyboard search action bypasses the searchEnabled flag; searchDealers itself
                // ignores empty text, so an empty field still starts no request.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchDealers(editTextPostCodeTown.getText().toString(), false);
                }
                // The keyboard is hidden for every editor action, not only for search.
                InputMethodManager imm = (InputMethodManager)getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
                // Returning false lets the editor's default handling of the action continue.
                return false;
            }
        });
        buttonFindPostCode = (Button) findViewById(R.id.order_test_drive_button_find_by_postcode);
        AudiTextView.setTypeFace(buttonFindPostCode, "AudiType-Bold.ttf");
        buttonFindPostCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Whether or not a search runs, the tap records searchRequested and clears the red
                // highlights left by an earlier failed validation.
                if(searchEnabled) {
                    searchDealers(editTextPostCodeTown.getText().toString(), false);
                }
                searchRequested = true;
                buttonFindPostCode.setBackgroundColor(getResources().getColor(R.color.menu_background));
                viewSwitcherSearchCentre.setBackground(null);
                editTextPostCodeTown.setError(null);
                layoutCentreSpinner.setBackgroundResource(R.drawable.border_null);
            }
        });
        // Runs after the TextWatcher is attached; a postcode restored later by
        // setUserDataStoredLocallyToUi fires the watcher and turns search back on.
        enableSearch(false);

        Button buttonRestartSearch = (Button) findViewById(R.id.order_test_drive_button_restart_search);
        AudiTextView.setTypeFace(buttonRestartSearch, "AudiType-Bold.ttf");
        buttonRestartSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both switchers step back from the results view to the search input, undoing the
                // showNext calls made on a successful search.
                viewSwitcherSearchCentre.showPrevious();
                viewSwitcherButtonSearchCentre.showPrevious();
                // Clearing the text fires the TextWatcher, which disables search and clears the
                // error state.
                editTextPostCodeTown.setText("");
            }
        });

        Button buttonReqTestDrive = (Button) findViewById(R.id.order_test_drive_button_request_test_drive);
        AudiTextView.setTypeFace(buttonReqTestDrive, "AudiType-Bold.ttf");
        buttonReqTestDrive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buttonRequestTestDrive();
            }
        });

        findViewById(R.id.order_test_drive_terms_conditions_link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // open the terms and conditions in the browser
                Intent i = new Intent(Intent.ACTION_VIEW);
                // NEW_TASK lets the browser open outside this activity's task.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.setData(Uri.parse("http://m.carmaker.example/about/legal-and-privacy.html"));
                startActivity(i);
            }
        });

        buttonClose = (ImageButton) findViewById(R.id.order_test_drive_button_close);
        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Analytics receives the current model choices and field fill-state before the
                // screen closes.
                registerInLithientOnScreenCancel();
                finish();
            }
        });

        // Called last so that the listeners and initial search state above are already in place
        // when stored values are written into the fields.
        setUserDataStoredLocallyToUi();
    }

    /**
     * Builds the first model spinner from group names; the grouped map is kept in
     * carRangeModelListMultiMap so onItemSelected can look up the models of a chosen group.
     */
    @Override
    protected void setRangeModelSpinnerData(List<CarRangeModel> data) {
        // keep only the models available for a test drive
        List<CarRangeModel> auxList = Lists.newArrayList(Collections2.filter(data, new Predicate<CarRangeModel>() {
            @Override
            public boolean apply(CarRangeModel carRangeModel) {


                // The match is exact and case-sensitive after trimming, so " Y " is kept while "y"
                // and "N" are dropped.
                return TextUtils.equals("Y", carRangeModel.testdriveable.trim());
            }
        }));

        // Group by Range model
        carRangeModelListMultiMap = Multimaps.index(auxList, new Function<CarRangeModel, String>() {
            @Override
            public String apply(CarRangeModel carModel) {
                return carModel.group;
            }
        });

        // convert to list for the spinner
        List<String> modelGroups = new ArrayList<>(carRangeModelListMultiMap.keySet());

        // Multimaps.index keeps the groups in the order they first appear in the filtered list, so
        // the spinner shows groups in the order of the source data.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, modelGroups);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerModelBrochure.setAdapter(dataAdapter);
    }

    /**
     * Fills the second spinner with the models of one group and makes it visible.
     */
    private void setRangeSecondModelSpinnerData(List<CarRangeModel> data) {
        ArrayAdapter<CarRangeModel> dataAdapter = new ArrayAdapter<CarRangeModel>(this,
                android.R.layout.simple_spinner_item, data);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerSecondModelBrochure.setVisibility(View.VISIBLE);
        spinnerSecondModelBrochure.setAdapter(dataAdapter);

        // With several models the dropdown opens at once so the user picks one; with exactly one
        // it is selected directly; with none the spinner is shown empty and validation later flags
        // it.
        if(dataAdapter.getCount()>1){
            spinnerSecondModelBrochure.performClick();
        } else if (dataAdapter.getCount()==1) {
            spinnerSecondModelBrochure.setSelection(0);
        }
    }

    /**
     * Restores a previously saved user into the form; any exception is printed and the form keeps
     * whatever values were set before the failure.
     */
    private void setUserDataStoredLocallyToUi() {
        try{

            mUser = UserInfo.getUserInfoStoredLocally(getApplicationContext());

            // A null result means nothing was stored, so the form stays empty and the marketing
            // boxes get no keyboard-hiding listener.
            if(mUser != null) {
                spinnerTitle.setSelection(mUser.titleInt);
                editTextFirstName.setText(mUser.forename);
                editTextSurname.setText(mUser.surname);
                editTextEmailAddress.setText(mUser.email);
                editTextPhoneNumber.setText(mUser.phoneNo);
                editTextPostCodeTown.setText(mUser.postCode);
                // Only the exact string "Yes" ticks a box, matching the "Yes"/"No" values written
                // by getUserDataFromUi.
                if(TextUtils.equals("Yes", mUser.marketingByPost) ) {
                    checkBoxByPost.setChecked(true);
                }
                if(TextUtils.equals("Yes", mUser.marketingByEmail) ) {
                    checkBoxByEmail.setChecked(true);
                }
                if(TextUtils.equals("Yes", mUser.marketingByPhone) ) {
                    checkBoxByPhone.setChecked(true);
                }
                if(TextUtils.equals("Yes", mUser.marketingBySMS) ) {
                    checkBoxBySMS.setChecked(true);
                }
                // Attached after the boxes are restored, so restoring them does not trigger it;
                // later, ticking any box hides the keyboard left open by the phone field.
                CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        Util.hideKeyboard(OrderTestDriveActivity.this, editTextPhoneNumber);
                    }
                };
                checkBoxByPost.setOnCheckedChangeListener(listener);
                checkBoxByEmail.setOnCheckedChangeListener(listener);
                checkBoxByPhone.setOnCheckedChangeListener(listener);
                checkBoxBySMS.setOnCheckedChangeListener(listener);

                // Overrides the stored preference set in initViews, because finding saved details
                // means they were stored on a previous visit.
                checkBoxRememberDetailsNextTime.setChecked(true);
            }
        } catch (Exception exception) {
            // The stack trace is printed and the screen keeps working with a partly filled form.
            exception.printStackTrace();
        }
    }

    /**
     * Validates the whole form and posts the booking only when every check passes. Each check
     * requests focus only when no earlier check failed, so focus lands on the first invalid field
     * from top to bottom; for example, an empty title and an empty surname leave focus on the
     * title spinner while both are marked red. The selected dealer and model are read here, not
     * from earlier callbacks.
     */
    public void buttonRequestTestDrive() {
        mUser = getUserDataFromUi();
        boolean error = Boolean.FALSE;
        LinearLayout centerHolder = (LinearLayout) spinnerCentre.getParent();

        DealersSearch dealersSearch = null;

        // A hidden container around the centre spinner is treated as no search result being shown
        // yet, so the postcode field is marked instead.
        if (centerHolder.getVisibility() != View.VISIBLE) {
            editTextPostCodeTown.requestFocus();
            editTextPostCodeTown.setError(getString(R.string.err_fill_required));
            viewSwitcherSearchCentre.setBackgroundResource(R.drawable.border_red);
            error = Boolean.TRUE;
        }

        // Center
        if (spinnerCentre.getSelectedItemPosition() < 0) {
            // A negative position means the centre spinner has no selection, so no DealersSearch
            // is read and dealersSearch stays null.
            if(!error){
                spinnerCentre.requestFocus();
            }
            layoutCentreSpinner.setBackgroundResource(R.drawable.border_red);
            error = Boolean.TRUE;
        } else {
            dealersSearch = (DealersSearch)spinnerCentre.getSelectedItem();
        }

        // title
        if (TextUtils.isEmpty(mUser.title)) {
            if(!error){
                spinnerTitle.requestFocus();
            }
            layoutTitleSpinner.setBackgroundResource(R.drawable.border_red);
            error = Boolean.TRUE;
        }

        // first name
        if (TextUtils.isEmpty(mUser.forename)) {
            if(!error){
                editTextFirstName.requestFocus();
            }
            setError(editTextFirstName, R.string.err_fill_required);
            error = Boolean.TRUE;
        }

        // surname
        if (TextUtils.isEmpty(mUser.surname)) {
            if(!error){
                editTextSurname.requestFocus();
            }
            setError(editTextSurname, R.string.err_fill_required);
            error = Boolean.TRUE;
        }

        // Email
        if (TextUtils.isEmpty(mUser.email)) {
            if(!error){
                editTextEmailAddress.requestFocus();
            }
            setError(editTextEmailAddress, R.string.err_fill_required);
            error = Boolean.TRUE;
        }
        // Runs even after the empty check, so an empty address also gets the invalid-email
        // message, which replaces the required-field text set just above.
        if (!Patterns.EMAIL_ADDRESS.matcher(mUser.email).matches()) {
            if(!error){
                editTextEmailAddress.requestFocus();
            }
            setError(editTextEmailAddress, R.string.err_email_invalid);
            error = Boolean.TRUE;
        }

        // Phone number
        if (TextUtils.isEmpty(mUser.phoneNo)) {
            if(!error){
                editTextPhoneNumber.requestFocus();
            }
            setError(editTextPhoneNumber, R.string.err_fill_required);
            error = Boolean.TRUE;
        } else if(!Util.isMobilePhoneNumberValid(mUser.phoneNo)){
            if(!error){
                editTextPhoneNumber.requestFocus();
            }
            setError(editTextPhoneNumber, R.string.err_field_not_valid);
            error = Boolean.TRUE;
        }



        // Car model
        if (spinnerSecondModelBrochure.getSelectedItemPosition() < 0 ) {
            // With no second model selected, the red border goes on the first spinner if no group
            // was picked, otherwise on the second; in either case the model message is shown and
            // no other branch below runs.
            if(spinnerModelBrochure.getSelectedItemPosition() < 0) {
                spinnerModelBrochure.requestFocus();
                layoutModelSpinner.setBackgroundResource(R.drawable.border_red);
                setMessage(R.string.err_model_required);
            }else {
                spinnerSecondModelBrochure.requestFocus();
                layoutModel2Spinner.setBackgroundResource(R.drawable.border_red);
                setMessage(R.string.err_model_required);
            }
            error = Boolean.TRUE;
        } else {
            // Kept in the field so the success listener can report the booked model to analytics
            // after the response arrives.
            sentRequestCarRangeModel = (CarRangeModel)spinnerSecondModelBrochure.getSelectedItem();
            mUser.model = sentRequestCarRangeModel.code;

            // A missing dealer stops the request even when every other field is valid: after a
            // search the centre spinner gets focus and a message, before any search the Find
            // button is highlighted red.
            if(dealersSearch == null)
            {

                if(searchRequested)
                {
                    if(!error) {
                        spinnerCentre.requestFocus();
                    }
                    setMessage(R.string.err_centre_required);
                } else {
                    if(!error) {
                        buttonFindPostCode.requestFocus();
                    }
                    buttonFindPostCode.setBackgroundColor(getResources().getColor(R.color.red_highlight));
                }

            } else if (error) {
                // Any earlier failure, with a model and dealer chosen, ends in this one summary
                // message instead of a request.
                setMessage(R.string.err_fill_out_all_fields);
            } else { // all fields are OK

                // The remember-details choice is passed on before sending, so the decision to keep
                // the user's details is recorded even if the network call fails.
                mUser.setStoreUserInfoLocally(getApplicationContext(), checkBoxRememberDetailsNextTime.isChecked());
                mProgressDialog = ProgressDialog.show(this, getString(R.string.net_title), getString(R.string.g_please_wait));
                // init Rest request
                BookTestDriveRestHelper.requestTestDrive(mUser, dealersSearch, bookTestDriveResponse, bookTestDriveError);
            }
        }
    }

    /**
     * The parsed response is only logged; success is signalled by returning RESULT_OK and closing,
     * with the booked model sent to analytics.
     */
    Response.Listener<RangeModelMapping> bookTestDriveResponse = new Response.Listener<RangeModelMapping>() {
        @Override
        public void onResponse(RangeModelMapping rangeModelMapping) {
            Log.i("Vision", "Test Drive REQUEST => On success: " + rangeModelMapping.toString());
            hideProgressDialog();

            // mUser is assigned in buttonRequestTestDrive before any request is sent, so this
            // guards only against it having been cleared since.
            if (mUser != null) {
                setResult(RESULT_OK);
                AnalyticsHelper.trackOnArrangeTestDriveSuccess(sentRequestCarRangeModel);
                finish();
            }
        }
    };

    /**
     * On a failed booking the dialog is dismissed and a network message is shown; the form stays
     * filled so the user can retry.
     */
    Response.ErrorListener bookTestDriveError = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            Log.i("Vision", "On error: " + volleyError.getMessage());
            hideProgressDialog();
            setMessage(R.string.err_network_title);

        }
    };


    /**
     * Looks up dealer centres for a postcode or town and fills the centre spinner with the
     * results; selectFirst picks the first result instead of opening the dropdown.
     */
    private void searchDealers(final String searchString, final boolean selectFirst) {
        // An empty search string starts no request and shows no progress dialog.
        if (!TextUtils.isEmpty(searchString)) {
            mProgressDialog = ProgressDialog.show(this, "", getString(R.string.g_please_wait));
            LocateCentreRestHelper.getDealersSearchedByPostcodeOrTown(searchString, 4, new Response.Listener<DealerSearchMapping>() {
                @Override
                public void onResponse(DealerSearchMapping dealerSearchMapping) {
                    hideProgressDialog();
                    // Only a non-null mapping with a non-empty list switches to the results view;
                    // a null mapping, a null list or an empty list falls through to the dealer
                    // error dialog.
                    if (dealerSearchMapping != null && dealerSearchMapping.dealersSearches != null && !dealerSearchMapping.dealersSearches.isEmpty()) {
                        viewSwitcherButtonSearchCentre.showNext();
                        viewSwitcherSearchCentre.showNext();

                        ArrayAdapter<DealersSearch> dataAdapter = new ArrayAdapter<DealersSearch>(OrderTestDriveActivity.this,
                                android.R.layout.simple_spinner_item, dealerSearchMapping.dealersSearches);
                        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spinnerCentre.setAdapter(dataAdapter);

                        spinnerCentre.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> adapterView) {

                            }
                        });

                        // The intent-driven search from onCreate selects the first result, while a
                        // user-started search opens the dropdown so a centre can be chosen.
                        if (selectFirst) {
                            spinnerCentre.setSelection(0);
                        } else {
                            spinnerCentre.performClick();
                        }

                    } else {
                        // spawnWhenResumed is used so the dialog can be shown even if the response
                        // arrives while the activity is not resumed.
                        spawnWhenResumed(new AlertDialogFragment.Builder().setCopy(R.string.err_dealer).setAutoDismiss().build(), AlertDialogFragment.TAG);
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    hideProgressDialog();
                    spawnWhenResumed(new AlertDialogFragment.Builder().setCopy(R.string.err_dealer).setAutoDismiss().build(), AlertDialogFragment.TAG);

                }
            });

        }

    }

    /**
     * Copies the current form into a new UserInfo; the values are not checked here,
     * buttonRequestTestDrive validates them afterwards.
     */
    private UserInfo getUserDataFromUi() {
        UserInfo user = new UserInfo();

        // The title position is stored alongside its text so setUserDataStoredLocallyToUi can
        // restore the spinner with setSelection.
        user.titleInt = spinnerTitle.getSelectedItemPosition();
        user.title = (String)spinnerTitle.getSelectedItem();
        user.forename = editTextFirstName.getText().toString();
        user.surname = editTextSurname.getText().toString();
        user.email = editTextEmailAddress.getText().toString();
        user.phoneNo = editTextPhoneNumber.getText().toString();
        user.postCode = editTextPostCodeTown.getText().toString();
        // Checkbox states are stored as "Yes" or "No", the same strings the restore code compares
        // against.
        user.marketingByPost = checkBoxByPost.isChecked() ? "Yes" : "No";
        user.marketingByEmail = checkBoxByEmail.isChecked() ? "Yes" : "No";
        user.marketingByPhone = checkBoxByPhone.isChecked() ? "Yes" : "No";
        user.marketingBySMS = checkBoxBySMS.isChecked() ? "Yes" : "No";

        return user;
    }

    /**
     * Reports a cancelled booking: "model" receives the group name from the first spinner and
     * "range" receives the description of the model chosen in the second, each left as an empty
     * string when nothing is selected.
     */
    private void registerInLithientOnScreenCancel() {
        String model = "";
        String range = "";

        if (spinnerModelBrochure.getSelectedItem() != null) {
            model = (String)spinnerModelBrochure.getSelectedItem();
        }

        if (spinnerSecondModelBrochure.getSelectedItem() != null) {
            range = ((CarRangeModel)spinnerSecondModelBrochure.getSelectedItem()).description;
        }

        AnalyticsHelper.trackCancelRequestTestDrive(model, range, getFieldsMetaData());
    }

    /**
     * Records only whether each field is filled, as "1" or "0", never the values themselves; for
     * example, a form with only the forename typed gives forename "1" and every other text field
     * "0".
     */
    private Map<String, String> getFieldsMetaData() {
        Map<String, String> meta = new HashMap<>();
        // The title counts as filled whenever the spinner has any selected item, whatever its
        // text.
        meta.put("title", (spinnerTitle.getSelectedItem() != null) ? "1" : "0");
        meta.put("forename", !TextUtils.isEmpty(editTextFirstName.getText().toString()) ? "1" : "0");
        meta.put("surname", !TextUtils.isEmpty(editTextSurname.getText().toString()) ? "1" : "0");
        meta.put("postCode", !TextUtils.isEmpty(editTextPostCodeTown.getText().toString()) ? "1" : "0");
        meta.put("phoneNo", !TextUtils.isEmpty(editTextPhoneNumber.getText().toString()) ? "1" : "0");
        meta.put("emailAddress", !TextUtils.isEmpty(editTextEmailAddress.getText().toString()) ? "1" : "0");
        meta.put("Post", checkBoxByPost.isChecked() ? "1" : "0");
        meta.put("email", checkBoxByEmail.isChecked() ? "1" : "0");
        meta.put("phone", checkBoxByPhone.isChecked() ? "1" : "0");
        meta.put("sms",checkBoxBySMS.isChecked() ? "1" : "0");

        return meta;
    }

    /**
     * Marks a field invalid. The focus listener registered here is one-shot: onFocusChange removes
     * it on the first focus loss, and gives the phone field back its SMS check.
     */
    protected void setError(TextView view, int resource) {
        view.setError(getString(resource));
        view.setBackgroundResource(R.drawable.form_field_error);
        // The activity listener replaces any other focus listener on the field, which is why
        // onFocusChange hands the phone field its own listener back.
        view.setOnFocusChangeListener(this);
    }

    /**
     * On the first focus loss, resets the background, clears any error and unregisters itself.
     * This also applies to the postcode field, which registers it in initViews. The phone field
     * gets its SMS check back, and that check runs for this focus loss too.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
            // The phone listener is reinstated before being called, so the SMS opt-in is
            // re-evaluated for this same focus loss.
            v.setOnFocusChangeListener(v == editTextPhoneNumber ? onPhoneNumberFocusChangeListener : null);
            if (v == editTextPhoneNumber) {
                onPhoneNumberFocusChangeListener.onFocusChange(v, false);
            }
            v.setBackgroundResource(R.drawable.form_field);
            if (v instanceof TextView) {
                TextView view = (TextView) v;
                view.setError(null);
            }
        }
    }

    /**
     * The only place where searchEnabled changes; the Find button colour follows it, so the
     * button's appearance always matches whether a tap will search.
     */
    protected void enableSearch(boolean enableSearch) {
        if (enableSearch) {
            buttonFindPostCode.setBackgroundColor(getResources().getColor(R.color.menu_background));
            searchEnabled = true;
        } else {
            buttonFindPostCode.setBackgroundColor(getResources().getColor(R.color.grey_back));
            searchEnabled = false;
        }
    }

    /**
     * Dialogs shown here need no follow-up when dismissed.
     */
    @Override
    public void onAlertDialogDismiss(int reason, boolean actionRequired) {
    }

    /**
     * Removes the red validation border of whichever spinner changed; only the first model spinner
     * does more, by refilling the second one.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId()){
            case R.id.order_test_drive_title:
                layoutTitleSpinner.setBackgroundResource(R.drawable.border_null);
                break;
            case R.id.order_test_drive_model:
                layoutModelSpinner.setBackgroundResource(R.drawable.border_null);
                // The first spinner's items are the group names, so the selected text is the key
                // into carRangeModelListMultiMap.
                String key = (String)parent.getItemAtPosition(position);
                setRangeSecondModelSpinnerData(carRangeModelListMultiMap.get(key));
                break;
            case R.id.order_test_drive_model_second:
                layoutModel2Spinner.setBackgroundResource(R.drawable.border_null);
                break;
            // Applies only until a successful search, because searchDealers then sets its own
            // listener on the centre spinner.
            case R.id.order_test_drive_centre:
                layoutCentreSpinner.setBackgroundResource(R.drawable.border_null);
                break;
        }
    }

    /**
     * Losing a selection changes no state; validation reads the spinner positions directly when
     * the request is made.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
