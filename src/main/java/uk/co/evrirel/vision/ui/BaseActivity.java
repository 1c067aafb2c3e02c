/*
 * Shared base for the app's fragment activities. It drops the window background and the resume
 * transition, reports start and stop to the analytics helper, and loads the wishlist from the
 * launching intent or, failing that, from the shared Data singleton. It also holds Volley
 * listeners for the car range-model request, which store the returned list, pass it to an
 * overridable hook and dismiss the progress dialog. Dialog fragments requested while fragment
 * state may already be saved are queued, then shown in order once onResumeFragments runs. A flag
 * that onSaveInstanceState clears and onResumeFragments sets decides between showing at once and
 * queueing.
 */
package uk.co.evrirel.vision.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.common.collect.ListMultimap;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import uk.co.evrirel.vision.R;
import uk.co.evrirel.vision.model.CarRangeModel;
import uk.co.evrirel.vision.model.Data;
import uk.co.evrirel.vision.model.UserInfo;
import uk.co.evrirel.vision.model.accessories.Wishlist;
import uk.co.evrirel.vision.model.mapping.RangeModelMapping;
import uk.co.evrirel.vision.tracker.AnalyticsHelper;
import uk.co.evrirel.vision.util.LogUtils;

public abstract class BaseActivity extends FragmentActivity {

    public static final String TAG = BaseActivity.class.getSimpleName();

    public static final String EXTRA_WISHLIST = BaseActivity.class.getCanonicalName() + "/EXTRA_WISHLIST";

    protected ProgressDialog mProgressDialog;
    protected UserInfo mUser;
    protected Wishlist mWishlist;
    protected static final String YES = "Yes";
    protected static final String NO = "No";
    /**
     * Dialogs waiting to be shown, each paired with its fragment tag; spawnWhenResumed fills it
     * and onResumeFragments drains it first-in, first-out.
     */
    private Queue<Pair<DialogFragment, String>> mPendingFragments = new LinkedList<>();

    /**
     * Starts false and is true only from onResumeFragments until the next onSaveInstanceState;
     * while it is false, dialogs are queued instead of shown.
     */
    private boolean mFragmentsResumed;

    protected ListMultimap<String, CarRangeModel> carRangeModelListMultiMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Removes the window's background drawable so that nothing is drawn behind the activity's
        // own layout.
        getWindow().setBackgroundDrawable(null);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        // disable the transition animation
        overridePendingTransition(0, 0);
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsHelper.onStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsHelper.onStop();
    }

    /**
     * An intent extra takes priority over the Data singleton's wishlist. If neither supplies one,
     * the activity is finished, and the observer is registered only when a wishlist was found.
     */
    protected void setUpWishList(Wishlist.OnWishlistChangedObserver changedObserver){
        if (getIntent().hasExtra(EXTRA_WISHLIST)) {
            mWishlist = (Wishlist) getIntent().getSerializableExtra(EXTRA_WISHLIST);
        } else {
            mWishlist = Data.getInstance().getWishlist();
        }

        if (mWishlist == null) {
            LogUtils.LOGE(TAG, "Trying to access to Wishlist content without the wishlist object");
            finish();
        } else {
            mWishlist.addOnChangedObserver(changedObserver);
        }
    }

    protected void setMessage(int message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    protected void setMessage(int message, String extra) {
        Toast.makeText(this, getString(message, extra), Toast.LENGTH_LONG).show();
    }


    /**
     * Does nothing when mProgressDialog is null or not showing, so the listeners below can call it
     * whether or not a dialog was opened.
     */
    protected void hideProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }


    /**
     * Empty by default; carModelsResponse calls it after storing the model list, so subclasses can
     * override it to fill their own views.
     */
    protected void setRangeModelSpinnerData(List<CarRangeModel> carRangeModels) {


    }

    /**
     * Runs when the range-model request succeeds: it stores the list in Data, passes the same list
     * to setRangeModelSpinnerData, then dismisses the progress dialog.
     */
    protected Response.Listener<RangeModelMapping> carModelsResponse = new Response.Listener<RangeModelMapping>() {
        @Override
        public void onResponse(RangeModelMapping rangeModelMapping) {

            Data.getInstance().setRangeModelList(rangeModelMapping.carRangeModels);

            setRangeModelSpinnerData(rangeModelMapping.carRangeModels);

            hideProgressDialog();

        }
    };


    /**
     * When the request fails, it logs the error message, dismisses the progress dialog and shows
     * the network error toast.
     */
    protected Response.ErrorListener carModelsError = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Log.i(MainArActivity.TAG, "On error: " + error.getMessage());
            hideProgressDialog();
            setMessage(R.string.err_network_title);
        }
    };

    /**
     * Showing a dialog after state has been saved makes the support fragment manager throw, so the
     * dialog is queued unless fragments are known to be resumed.
     */
    protected void spawnWhenResumed(final DialogFragment dialog, final String tag) {
        if (mFragmentsResumed) {
            dialog.show(getSupportFragmentManager(), tag);
        } else {
            mPendingFragments.add(new Pair<DialogFragment, String>(dialog, tag));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Cleared before super saves state, so any dialog requested between now and the next
        // onResumeFragments goes into the queue.
        mFragmentsResumed = false;
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // The flag is set first so that any later spawnWhenResumed call shows directly. The loop
        // then shows each queued dialog in the order it was added and leaves the queue empty.
        mFragmentsResumed = true;
        while (!mPendingFragments.isEmpty()) {
            final Pair<DialogFragment, String> pair = mPendingFragments.poll();
            pair.first.show(getSupportFragmentManager(), pair.second);
        }
    }

}
