/*
 * Lists the wishlist's accessories over a live camera preview, with a footer that sums their
 * prices and savings. onStart attaches a fresh adapter and recomputes the footer; onResume
 * replaces the camera preview, and onPause and finish stop it. A wishlist change either refreshes
 * the footer or, once the list is empty, closes the screen. The email link opens
 * SendWishlistActivity, and the result that screen returns is passed back before this screen
 * closes.
 */
package uk.co.evrirel.vision.ui.accessories;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import uk.co.evrirel.vision.R;
import uk.co.evrirel.vision.model.accessories.Wishlist;
import uk.co.evrirel.vision.model.brochure.Feature;
import uk.co.evrirel.vision.ui.BaseActivity;
import uk.co.evrirel.vision.ui.adapters.AccessoryListAdapter;
import uk.co.evrirel.vision.ui.views.CameraPreview;
import uk.co.evrirel.vision.util.LogUtils;

public class ViewWishlistActivity extends BaseActivity implements View.OnClickListener, Wishlist.OnWishlistChangedObserver {
    public static final int REQUEST_CODE = 14048;
    /**
     * The key is prefixed with BaseActivity's name rather than this class's, so senders have to
     * use this constant instead of building the key themselves.
     */
    public static final String EXTRA_TERMS_AND_CONDITIONS = BaseActivity.class.getCanonicalName() + "/EXTRA_TERMS_AND_CONIDTIONS";

    private ListView mList;

    // The camera preview layer to stop upon exiting this activity
    private CameraPreview mCameraPreview;

    // footer - summary components
    private View mViewListFooter;
    private TextView mTextViewTotalSaved;
    private TextView mTextViewTotalPrice;
    private TextView mTextViewTerms;

    /**
     * Null when the intent has no terms extra, which also hides the terms link.
     */
    private String mTextTermsAndConditions;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_wishlist);

        // Default result, changed only for the send screen.
        setResult(RESULT_CANCELED);

        if(getIntent().hasExtra(EXTRA_TERMS_AND_CONDITIONS)){
            mTextTermsAndConditions = getIntent().getStringExtra(EXTRA_TERMS_AND_CONDITIONS);
        }

        // Reference views and set values
        mList = (ListView) findViewById(R.id.list);

        findViewById(R.id.button_close).setOnClickListener(this);
        findViewById(R.id.textview_email).setOnClickListener(this);

        // Set up the wishlist
        setUpWishList(this);

        // WISHLIST FOOTER --------------------------------------------------------------------------------------------------------------
        mViewListFooter = getLayoutInflater().inflate(R.layout.layout_view_whislist_footer_summary, null, false);

        mTextViewTotalPrice = (TextView) mViewListFooter.findViewById(R.id.textview_summary_price);
        mTextViewTotalSaved = (TextView) mViewListFooter.findViewById(R.id.textview_summary_saved);

        View pad = new View(this);

        // Adds about 0.15 inch of blank header above the first row; for a ydpi of 320 the height
        // is (int)(320 * 0.15) = 48 px.
        pad.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, (int) (getResources().getDisplayMetrics().ydpi * 0.15f)));

        // footer - T&C: clicking this TextView opens the terms dialog
        mTextViewTerms = (TextView) findViewById(R.id.text_terms);
        if(mTextTermsAndConditions == null){
            mTextViewTerms.setVisibility(View.GONE);
        } else {
            mTextViewTerms.setVisibility(View.VISIBLE);
        }


        // The listener is set even when the link is hidden, but it can only be clicked when terms
        // text exists.
        mTextViewTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TermsAndConditionsDialogFragment.showTermsDialog(getSupportFragmentManager(), mTextTermsAndConditions);
            }
        });

        // The header and footer are added here, before onStart sets the adapter.
        mList.addHeaderView(pad);
        mList.addFooterView(mViewListFooter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A new adapter is attached on each start and the footer is recomputed, so changes made
        // while the screen was stopped show on return.
        mList.setAdapter(new AccessoryListAdapter(mWishlist));
        updateFooter();
    }

    @Override
    protected void onResume() {
        super.onResume();

        FrameLayout cameraHolder = (FrameLayout) findViewById(R.id.camera_holder);
        // Clearing the holder first keeps only one preview in it, since each resume adds a new
        // one.
        cameraHolder.removeAllViews();
        mCameraPreview = new CameraPreview(this);
        cameraHolder.addView(mCameraPreview);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onResume opens the camera again in a new preview.
        mCameraPreview.stop();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_close: {
                finish();
                break;
            }
            case R.id.textview_email: {
                // A send that succeeds empties the wishlist, which closes this screen before the
                // send result comes back, so success is set first; any other result replaces it.
                setResult(RESULT_OK);
                startActivityForResult(new Intent(this, SendWishlistActivity.class), SendWishlistActivity.REQUEST_CODE);
                break;
            }
            default: {

            }
        }
    }

    // Pass on the result of the send wishlist screen and close
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case SendWishlistActivity.REQUEST_CODE: {
                // The send screen's code replaces the RESULT_OK set in onClick; for example, it
                // becomes RESULT_CANCELED when that screen was closed without sending.
                setResult(resultCode);
                finish();
                break;
            }
            default: {
                // Not implemented
            }
        }
    }

    private void updateFooter() {
        double totalPrice = 0;
        double totalSaved = 0;
        // An offer counts only when its parsed value is above zero; otherwise the full price is
        // used. For example, a price of "£120.00" with an offer of "£99.50" adds 99.50 to the
        // total and 20.50 to the saving.
        for (Feature feature : mWishlist.values()) {
            String price = feature.getPrice();
            String offer = null;

            if (feature.isOfferAvailable()) {
                offer = feature.getOfferPrice();
            }

            try {
                double priceDouble = getValue(price);
                double offerDouble = getValue(offer);

                if (offerDouble > 0) {
                    totalPrice += offerDouble;
                    totalSaved += (priceDouble - offerDouble);
                } else {
                    totalPrice += priceDouble;
                }
            } catch (Exception e) {
                LogUtils.LOGE(TAG, "Exception on updateFooter", e);
            }
        }

        if (totalSaved > 0) {
            mTextViewTotalSaved.setVisibility(View.VISIBLE);
            mTextViewTotalSaved.setText(getString(R.string.accessory_total_saved, totalSaved));
        } else {
            // INVISIBLE rather than GONE keeps the saved line's space in the footer.
            mTextViewTotalSaved.setVisibility(View.INVISIBLE);
        }

        mTextViewTotalPrice.setText(getString(R.string.accessory_total_price, totalPrice));
    }

    // Parses a price string, keeping only digits and dots; 0 if it can't be parsed
    private double getValue(String string) {
        double value = 0.0;
        try {
            // Everything except digits and dots is stripped first, so "£1,299.00" becomes
            // "1299.00". A null string, an empty result, or one with several dots fails to parse
            // and leaves 0.
            value = Double.parseDouble(string.replaceAll("[^\\.0123456789]", ""));
        } catch (Exception e) {

        }
        return value;
    }

    @Override
    public void onWishlistChanged(Wishlist wishlist) {
        // An empty wishlist leaves nothing to show, so the screen closes. Otherwise only the
        // footer is recomputed; the adapter is not replaced.
        if (wishlist.size() == 0) {
            finish();
        } else {
            updateFooter();
        }
    }

    @Override
    public void finish() {
        // Stop the camera when closing this activity
        if (mCameraPreview != null) {
            mCameraPreview.stop();
        }
        super.finish();
    }
}
