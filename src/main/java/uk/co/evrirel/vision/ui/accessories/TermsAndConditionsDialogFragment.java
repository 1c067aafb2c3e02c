/*
 * Shows terms-and-conditions text in a dialog with no title and a close button. showTermsDialog
 * builds an instance through newInstance and shows it. The text lives in a plain field:
 * onSaveInstanceState writes it under TAG, and onActivityCreated reads it back before initViews
 * puts it in the body view.
 */
package uk.co.evrirel.vision.ui.accessories;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import uk.co.evrirel.vision.R;

public class TermsAndConditionsDialogFragment extends DialogFragment {

    /**
     * Also used as the Bundle key for the saved text, while show is given the tag "terms_dialog".
     */
    public final static String TAG = TermsAndConditionsDialogFragment.class.getCanonicalName();
    private String termsString;

    public static void showTermsDialog(FragmentManager fm, String termsAndConditions) {
        TermsAndConditionsDialogFragment dialog = TermsAndConditionsDialogFragment.newInstance(termsAndConditions);
        dialog.show(fm, "terms_dialog");
    }

    /**
     * The text is held in a field, not in the fragment arguments. Only instances created here
     * carry it; a recreated dialog takes it from its saved state.
     */
    public static TermsAndConditionsDialogFragment newInstance(String termsAndConditions) {
        TermsAndConditionsDialogFragment termsAndConditionsDialogFragment = new TermsAndConditionsDialogFragment();
        termsAndConditionsDialogFragment.setTermsString(termsAndConditions);
        return termsAndConditionsDialogFragment;
    }

    public TermsAndConditionsDialogFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // A window feature has to be requested before the dialog's content is set, so the request
        // is made before the view is returned.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_dialog_terms_and_conditions, container, false);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Saved state replaces the field only when present; on first creation the value set by
        // newInstance is kept.
        if (savedInstanceState != null) {
            termsString = savedInstanceState.getString(TAG);
        }
        // initViews needs the view inflated in onCreateView, which exists by this point.
        initViews(getView());
    }

    private void initViews(View view) {
        TextView termsTextView = (TextView) view.findViewById(R.id.text_body);
        Button closeButton = (Button) view.findViewById(R.id.button_close);

        termsTextView.setText(termsString);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TermsAndConditionsDialogFragment.this.dismiss();
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A recreated dialog is built through the empty constructor, so this saved copy is its
        // only source of the text.
        outState.putString(TAG, termsString);
    }

    public void setTermsString(String termsString) {
        this.termsString = termsString;
    }
}
