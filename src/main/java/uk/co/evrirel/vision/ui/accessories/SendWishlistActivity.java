/*
 * Collects an email address and posts either one accessory code or the whole wishlist to it.
 * onCreate picks the mode: the single-code extra selects one item, otherwise the shared wishlist
 * from Data is used. The screen closes at once when neither is available. Send validates the
 * address, then posts through AccessoryRestHelper with this activity as both listeners and shows a
 * progress dialog; onResponse or onErrorResponse hides that dialog. Only a successful response
 * sets RESULT_OK, clears the wishlist and closes the screen.
 */
package uk.co.evrirel.vision.ui.accessories;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import uk.co.evrirel.vision.R;
import uk.co.evrirel.vision.model.Data;
import uk.co.evrirel.vision.model.accessories.Wishlist;
import uk.co.evrirel.vision.tracker.AnalyticsHelper;
import uk.co.evrirel.vision.ui.BaseActivity;
import uk.co.evrirel.vision.ui.dialogs.AlertDialogFragment;
import uk.co.evrirel.vision.ws.rest.AccessoryRestHelper;

public class SendWishlistActivity extends BaseActivity implements Response.Listener<Object>, Response.ErrorListener, View.OnClickListener,
        View.OnFocusChangeListener, AlertDialogFragment.AlertDialogDismissListener {

    public static final int REQUEST_CODE = 17856;
    /**
     * The keys are prefixed with the canonical class name. EXTRA_SINGLE_TITLE is read only when
     * EXTRA_SINGLE_CODE is present.
     */
    public static final String EXTRA_SINGLE_CODE = SendWishlistActivity.class.getCanonicalName() + "/EXTRA_SINGLE_CODE";
    public static final String EXTRA_SINGLE_TITLE = SendWishlistActivity.class.getCanonicalName() + "/EXTRA_SINGLE_TITLE";

    private Wishlist mWishlist;
    private String mSingleCode;
    private String mSingleTitle;

    private TextView mTitle;
    private EditText mEmailField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_wishlist);

        // Cancelled is the result for every exit except a successful send, including the close
        // button and the early finish below.
        setResult(RESULT_CANCELED);

        mTitle = (TextView) findViewById(R.id.text_title);
        mEmailField = (EditText) findViewById(R.id.edittext_email);

        findViewById(R.id.button_send).setOnClickListener(this);
        findViewById(R.id.button_close).setOnClickListener(this);

        Intent intent = getIntent();

        if (intent.hasExtra(SendWishlistActivity.EXTRA_SINGLE_CODE)) {
            mSingleCode = intent.getStringExtra(SendWishlistActivity.EXTRA_SINGLE_CODE);
            mSingleTitle = intent.getStringExtra(SendWishlistActivity.EXTRA_SINGLE_TITLE);
            // For example, a title of "Roof box" is shown as "Roof box info".
            mTitle.setText(mSingleTitle + " info");
        } else {
            mWishlist = Data.getInstance().getWishlist();
        }

        // mWishlist stays null in single mode. This therefore closes the screen only when the code
        // extra was absent and Data has no wishlist, or when the extra was present but held null.
        if (mWishlist == null && mSingleCode == null) {
            finish();
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        hideProgressDialog();
        // The alert dismisses itself after 2500 ms, and the screen stays open with the typed
        // address so the user can send again.
        spawnWhenResumed(new AlertDialogFragment.Builder().setAutoDismiss(2500L).
                        setTitle(R.string.err_network_titlier_title).
                        setCopy(R.string.err_basic).build(),
                AlertDialogFragment.TAG
        );
    }

    @Override
    public void onResponse(Object response) {
        hideProgressDialog();
        // The mode is derived again from the intent; mSingleTitle is null in wishlist mode.
        boolean singleMode = getIntent().hasExtra(SendWishlistActivity.EXTRA_SINGLE_CODE);
        AnalyticsHelper.trackAccessoryIsShared(mSingleTitle, singleMode);

        setResult(RESULT_OK);

        if (mWishlist != null) {
            // Only wishlist mode clears anything, since single mode never loads the wishlist.
            mWishlist.clear();
        }

        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_close: {
                finish();
                break;
            }
            case R.id.button_send: {
                String email = mEmailField.getText().toString();

                // An address that fails Patterns.EMAIL_ADDRESS is flagged on the field, and
                // nothing is sent.
                if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    setError(mEmailField, R.string.err_field_not_valid);
                } else {
                    // Both branches store the dialog in the inherited mProgressDialog so that the
                    // response handlers can hide it.
                    if (mWishlist != null) {
                        AccessoryRestHelper.postWishlist(this, email, mWishlist, this, this);
                        mProgressDialog = ProgressDialog.show(this, getString(R.string.net_title), getString(R.string.g_please_wait));
                    } else if (mSingleCode != null) {
                        AccessoryRestHelper.postSingleCode(this, email, mSingleCode, this, this);
                        mProgressDialog = ProgressDialog.show(this, getString(R.string.net_title), getString(R.string.g_please_wait));
                    }
                }
                break;
            }
            default: {

            }
        }
    }

    protected void setError(TextView view, int errorStringId) {
        view.setError(getString(errorStringId));
        //Set Error style (background)
        view.setBackgroundResource(R.drawable.form_field_error);
        // This focus listener undoes the error styling the next time the field loses focus.
        view.setOnFocusChangeListener(this);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
            v.setOnFocusChangeListener(null); //Only set once if focus is lost once

            if (v instanceof TextView) {
                TextView view = (TextView) v;

                //Unset Error style (background)
                view.setBackgroundResource(R.drawable.form_field);
                view.setError(null);
            }
        }
    }

    @Override
    public void onAlertDialogDismiss(int reason, boolean action) {
    }
}
