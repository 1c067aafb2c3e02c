/*
 * Last coach-mark page: it shows the third image and text, hides the page dot, and adds a button
 * that finishes the activity. The flag read by the base class and the tablet resource choose the
 * button label. When the page becomes visible, it records in ApplicationPreferences that the coach
 * marks were seen. CoachMarksActivity checks that record and finishes at once with result 77,
 * unless it was opened from "HOW IT WORKS".
 */
package uk.co.evrirel.vision.ui.coach;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import uk.co.evrirel.vision.R;
import uk.co.evrirel.vision.app.ApplicationPreferences;

public class CoachMarkImagePageThreeFragment extends CoachMarkImagePageBaseFragment {

    public static CoachMarkImagePageThreeFragment newInstance(Boolean isFromShowHowItWorks) {

        CoachMarkImagePageThreeFragment fragment = new CoachMarkImagePageThreeFragment();

        Bundle args = new Bundle();
        args.putBoolean(ARG_IS_FROM_SHOW_HOW_IT_WORS, isFromShowHowItWorks);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Listener that takes care of closing the dialog
     */
    private View.OnClickListener onButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // getActivity() is resolved when the button is clicked, because the fragment has no
            // activity when this field is built.
            getActivity().finish();
        }
    };

    @Override
    protected Boolean isLastPage() {
        // Because this is the last page, the base class allows full sensor rotation even on
        // phones, so the user can follow the rotate prompt.
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Resolve layout
        final View view = inflater.inflate(R.layout.fragment_page_coach_mark, container, false);

        // Setup view content ---
        final ImageView image = (ImageView) view.findViewById(R.id.page_coach_mark_image);
        image.setImageResource(R.drawable.coach_03);

        // Hide the pages
        final View pageNo = view.findViewById(R.id.page_coach_mark_image_num_page);
        pageNo.setVisibility(View.INVISIBLE);

        final TextView text = (TextView) view.findViewById(R.id.page_coach_mark_text);
        text.setText(R.string.coach_three_text);

        final Button buttonClose = (Button) view.findViewById(R.id.page_coach_mark_button_close);
        buttonClose.setVisibility(View.VISIBLE);
        if (mIsFromShowHowItWorks) {
            buttonClose.setText(R.string.coach_three_button_use_audi_vision);
        } else if (isTablet && (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)){
            buttonClose.setText(R.string.coach_three_button_start);
        } else {
            buttonClose.setText(R.string.coach_three_button_rotate_for_starting);
        }

        buttonClose.setOnClickListener(onButtonClickListener);

        closeButtonInCorner = (ImageButton) view.findViewById(R.id.page_coach_mark_button_close_in_corner);

        // Return ---
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // super runs first, so the base class sets the orientation before the seen flag is stored.
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            ApplicationPreferences.setCoachPageShown(true);
        }
    }
}
