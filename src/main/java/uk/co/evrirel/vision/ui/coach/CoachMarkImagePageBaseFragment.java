package uk.co.evrirel.vision.ui.coach;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageButton;

import uk.co.evrirel.vision.R;

/**
 * Base for the three coach-mark pages. Each subclass assigns closeButtonInCorner in onCreateView,
 * which runs before onActivityCreated, so the base class can reveal it there.
 */
public abstract class CoachMarkImagePageBaseFragment extends Fragment {

    protected static final String ARG_IS_FROM_SHOW_HOW_IT_WORS = "is_from_show_how_it_woks";

    protected Boolean mIsFromShowHowItWorks;
    protected Boolean isTablet;
    protected Boolean isLast;
    protected ImageButton closeButtonInCorner;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must not be null here, which is why every newInstance sets a bundle. A
        // missing key reads as false.
        mIsFromShowHowItWorks = getArguments().getBoolean(ARG_IS_FROM_SHOW_HOW_IT_WORS, false);
        isTablet = getResources().getBoolean(R.bool.is_tablet);
        // These are cached once, because setUserVisibleHint reads them and they must be set before
        // a visible hint arrives with an attached activity.
        isLast = isLastPage();
    }

    protected abstract Boolean isLastPage();

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        final Activity activity = getActivity();

        // The pager can send the hint while the fragment is detached, so the orientation only
        // changes when the page is visible and has an activity.
        if (isVisibleToUser && null != activity) {
            // Phones stay in portrait until the last page, unless shown from "HOW IT WORKS"
            if (isTablet || isLast || mIsFromShowHowItWorks) {
                // Allow rotation
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
            } else {
                // Lock to be portrait only
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // If it was called from show how it works
        // We show close button in the corner
        if (mIsFromShowHowItWorks && (null != closeButtonInCorner)) {
            // This is skipped if the page did not assign the corner button in onCreateView.
            closeButtonInCorner.setVisibility(View.VISIBLE);

            // Add on click listener to close activity
            closeButtonInCorner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().finish();
                }
            });
        }
    }
}
