/*
 * Second coach-mark page: it fills the shared coach-mark layout with the second image, second page
 * dot and second text. It reports that it is not the last page. While it is visible, the base
 * class keeps phones in portrait, unless it was opened from "HOW IT WORKS". The base class reads
 * the stored flag in onCreate and shows the corner close button, assigned here in onCreateView,
 * once onActivityCreated follows.
 */
package uk.co.evrirel.vision.ui.coach;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import uk.co.evrirel.vision.R;

public class CoachMarkImagePageTwoFragment extends CoachMarkImagePageBaseFragment {

    public static CoachMarkImagePageTwoFragment newInstance(Boolean isFromShowHowItWorks) {

        CoachMarkImagePageTwoFragment fragment = new CoachMarkImagePageTwoFragment();

        Bundle args = new Bundle();
        args.putBoolean(ARG_IS_FROM_SHOW_HOW_IT_WORS, isFromShowHowItWorks);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected Boolean isLastPage() {
        // A value of false means rotation is allowed only on a tablet or when opened from "HOW IT
        // WORKS".
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Resolve layout
        final View view = inflater.inflate(R.layout.fragment_page_coach_mark, container, false);

        // Setup view content ---
        final ImageView image = (ImageView) view.findViewById(R.id.page_coach_mark_image);
        image.setImageResource(R.drawable.coach_02);

        final ImageView pageNo = (ImageView) view.findViewById(R.id.page_coach_mark_image_num_page);
        pageNo.setImageResource(R.drawable.ic_pagedot_02);

        final TextView text = (TextView) view.findViewById(R.id.page_coach_mark_text);
        text.setText(R.string.coach_two_text);

        closeButtonInCorner = (ImageButton) view.findViewById(R.id.page_coach_mark_button_close_in_corner);

        // Return ---
        return view;
    }
}
