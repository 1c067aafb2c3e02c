/*
 * Shows the app menu as a full-screen dialog and passes each choice to the host activity through
 * OnMenuSelectedListener; the fragment opens no screens itself. onAttach requires the host to
 * implement that interface, and every click handler and onDestroy call it. The scan-new-brochure
 * entry is wired only when Data is in brochure mode and is hidden otherwise. showDialog opens the
 * menu and records an analytics event.
 */
package uk.co.evrirel.vision.ui.menu;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import uk.co.evrirel.vision.R;
import uk.co.evrirel.vision.model.Data;
import uk.co.evrirel.vision.tracker.AnalyticsHelper;

public class MenuDialogFragment extends DialogFragment
{
    /**
     * The host activity, set in onAttach before onCreateView builds the views, so the click
     * handlers call it without a null check.
     */
    OnMenuSelectedListener mCallback;

    // Container Activity must implement this interface
    public interface OnMenuSelectedListener
    {
        public void onMenuItemIsSelected(MENU_ITEM menuItem);

        public void onMenuScanNewBrochure();

        public void onMenuIsClosed();

    }

    /**
     * Choices sent through onMenuItemIsSelected. Scanning a new brochure has its own callback and
     * has no value here.
     */
    public enum MENU_ITEM
    {
        LOCATE_CENTRE,
        TEST_DRIVE,
        REQUEST_BROCHURE,
        HOW_IT_WORKS;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Full-screen theme without a title bar, set in onCreate so that it applies when the
        // dialog is built.
        setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.fragment_dialog_menu, container, false);

        initViews(view);

        return view;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try
        {
            mCallback = (OnMenuSelectedListener) activity;
        } catch (ClassCastException e)
        {
            // Rethrown with the host's name, so a host that does not implement the interface fails
            // on attach rather than on the first click.
            throw new ClassCastException(activity.toString() + " must implement OnMenuSelected");
        }
    }


    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Tells the host on every teardown, so the host also learns of closes that did not go
        // through the close button.
        mCallback.onMenuIsClosed();
    }

    private void initViews(View view)
    {
        view.findViewById(R.id.dialog_menu_locate_centre).setOnClickListener(textItemListener);
        view.findViewById(R.id.dialog_menu_test_drive).setOnClickListener(textItemListener);
        view.findViewById(R.id.dialog_menu_request_brochure).setOnClickListener(textItemListener);
        view.findViewById(R.id.dialog_menu_how_it_works).setOnClickListener(textItemListener);
        view.findViewById(R.id.dialog_menu_button_close).setOnClickListener(buttonCloseClickListener);

        if (Data.getInstance().mBrochureMode)
            view.findViewById(R.id.dialog_menu_scan_new_brochure).setOnClickListener(textItemListener);
        else
            view.findViewById(R.id.dialog_menu_scan_new_brochure).setVisibility(View.GONE);
    }

    View.OnClickListener textItemListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Dispatches by view id; any other id does nothing.
            if (v.getId() == R.id.dialog_menu_locate_centre)
                // Send the event to the host activity
                mCallback.onMenuItemIsSelected(MENU_ITEM.LOCATE_CENTRE);
            else if (v.getId() == R.id.dialog_menu_test_drive)
                // Send the event to the host activity
                mCallback.onMenuItemIsSelected(MENU_ITEM.TEST_DRIVE);
            else if (v.getId() == R.id.dialog_menu_request_brochure)
                // Send the event to the host activity
                mCallback.onMenuItemIsSelected(MENU_ITEM.REQUEST_BROCHURE);
            else if (v.getId() == R.id.dialog_menu_scan_new_brochure)
                // Send the event to the host activity
                mCallback.onMenuScanNewBrochure();
            else if (v.getId() == R.id.dialog_menu_how_it_works)
                mCallback.onMenuItemIsSelected(MENU_ITEM.HOW_IT_WORKS);
        }
    };

    View.OnClickListener buttonCloseClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // Only reports to the host; the fragment does not dismiss itself here.
            mCallback.onMenuIsClosed();
        }
    };

    public static DialogFragment showDialog(FragmentManager fm)
    {
        FragmentTransaction ft = fm.beginTransaction();
        DialogFragment newFragment = new MenuDialogFragment();
        // Shown under the tag dialog_menu. The instance is returned so the caller can dismiss it
        // later.
        newFragment.show(ft, "dialog_menu");
        AnalyticsHelper.trackMenuOpen();
        return newFragment;
    }

}
