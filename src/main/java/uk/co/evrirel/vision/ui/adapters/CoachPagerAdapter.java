/*
 * Supplies three fixed coach-mark pages to a view pager, each built as a new fragment that
 * receives the flag given to the constructor.
 */
package uk.co.evrirel.vision.ui.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import uk.co.evrirel.vision.ui.coach.CoachMarkImagePageBaseFragment;
import uk.co.evrirel.vision.ui.coach.CoachMarkImagePageOneFragment;
import uk.co.evrirel.vision.ui.coach.CoachMarkImagePageThreeFragment;
import uk.co.evrirel.vision.ui.coach.CoachMarkImagePageTwoFragment;

/**
 * Page adapter for Coach fragments.
 * It has view pager attached, that fetches new screen coach fragments.
 *
 */
public class CoachPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Must match the positions handled in getItem.
     */
    private final static int NUM_ITEMS = 3;
    private Boolean mIsFromShowHowItWorks;

    public CoachPagerAdapter(FragmentManager fragmentManager, boolean isFromShowHowItWorks) {
        super(fragmentManager);
        mIsFromShowHowItWorks = isFromShowHowItWorks;
    }

    @Override
    public Fragment getItem(int position) {
        CoachMarkImagePageBaseFragment fragment = null;
        // Positions 0, 1 and 2 map to pages one, two and three; any other position returns null.
        switch (position) {
            case 0:
                fragment = CoachMarkImagePageOneFragment.newInstance(mIsFromShowHowItWorks);
                break;

            case 1:
                fragment = CoachMarkImagePageTwoFragment.newInstance(mIsFromShowHowItWorks);
                break;

            case 2:
                fragment = CoachMarkImagePageThreeFragment.newInstance(mIsFromShowHowItWorks);
                break;
        }
        return fragment;
    }

    @Override
    public int getItemPosition(Object object) {
        // Reporting every page as gone makes the pager recreate all three fragments on each
        // notifyDataSetChanged instead of keeping them.
        return FragmentStatePagerAdapter.POSITION_NONE;
    }

    @Override
    public int getCount() {
        return NUM_ITEMS;
    }
}
