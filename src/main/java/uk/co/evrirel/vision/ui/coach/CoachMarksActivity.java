package uk.co.evrirel.vision.ui.coach;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Window;
import android.view.WindowManager;

import uk.co.evrirel.vision.R;
import uk.co.evrirel.vision.app.ApplicationPreferences;
import uk.co.evrirel.vision.ui.BaseActivity;
import uk.co.evrirel.vision.ui.adapters.CoachPagerAdapter;

/**
 * coach marks shows to the user the first time he uses the app.
 */
public class CoachMarksActivity extends BaseActivity {

    /**
     * Flag passed from intent obtained from "HOW IT WORKS" button in initial screen
     */
    public static final String ARG_SHOW_HOW_IT_WORKS = "ARG_SHOW_HOW_IT_WORKS";

    // View pager handles the paging
    private ViewPager viewPager;
    /**
     * Read once from the intent in onCreate. A missing extra means false.
     */
    private Boolean isFromshowHowItWorks;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Configure window -----------------------------------------------------------------------
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Setup window flags
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // ----------------------------------------------------------------------------------------

        setContentView(R.layout.fragment_dialog_coach_marks);

        // Get flag if it was called from show case "HOW IT WORKS"
        isFromshowHowItWorks = getIntent().getBooleanExtra(ARG_SHOW_HOW_IT_WORKS, false);

        // Pages are shown on the first visit, and on every launch from "HOW IT WORKS", whatever
        // the stored flag says.
        if (ApplicationPreferences.isCoachPageBeenShown() && !isFromshowHowItWorks) {
            // If coach mark was already shown and is not called from 'HOW IT WORK'
            // Terminate the activity
            if (!isFromshowHowItWorks) {
                // Result code telling the caller the intro was closed
                setResult(77);
                // In this branch the pager and adapter are never created.
                finish();
            }
        } else {
            viewPager = (ViewPager) findViewById(R.id.coach_dialog_viewpager);
            initialisePaging();
        }
    }

    /**
     * Sets up the paging by attaching the coach pager adapter to the view pager
     */
    private void initialisePaging() {

        // The adapter gets the flag so the pages can be built with it.
        final CoachPagerAdapter mPagerAdapter = new CoachPagerAdapter(getSupportFragmentManager(), isFromshowHowItWorks);
        viewPager.setAdapter(mPagerAdapter);
    }

}
