/*
 * Fills a list of dealer rows, each with a letter marker, distance, address, opening hours,
 * services and four action buttons. getView inflates a row once and caches its child views in a
 * LocateViewHolder. fillViews then writes one dealer's data into those views and stores on each
 * button, as view tags, the values its click listener reads back. The selected position, set
 * through onItemSelected or onNothingSelected, only changes which marker background is drawn, and
 * each change refreshes the whole list. The listeners start other apps or screens through the
 * adapter's context.
 */
package uk.co.evrirel.vision.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import uk.co.evrirel.vision.R;
import uk.co.evrirel.vision.model.dealers.CentreAddress;
import uk.co.evrirel.vision.model.dealers.Dealer;
import uk.co.evrirel.vision.model.dealers.DealerCentreLocation;
import uk.co.evrirel.vision.ui.testdrive.OrderTestDriveActivity;
import uk.co.evrirel.vision.ui.views.AudiTextView;
import uk.co.evrirel.vision.util.Util;

/**
 * Adapter for Locate centre.
 * Fills the listView to display the dealers.
 *
 */
public class LocateCentreAdapter extends ArrayAdapter<Dealer> {

    /**
     * Listener for dealer center 'Get directions'
     * button. Opens the location in a maps app.
     */
    View.OnClickListener mGetDirections = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // These are the strings fillViews stored on this row's directions button.
            String latitude = (String) view.getTag(R.id.locate_centre_latitude);
            String longitude = (String) view.getTag(R.id.locate_centre_longitude);
            String nameCentre = (String) view.getTag(R.id.locate_centre_dealer_name);

            // The geo query carries the coordinates followed, in brackets, by the dealer name,
            // which maps apps use as the pin label.
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                    Uri.parse("geo:0,0?q= "+latitude+","+longitude+"("+nameCentre+")"));
            // NEW_TASK lets the start succeed even when the adapter's context is not an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
        }
    };

    /**
     * Listener for dealer center call button.
     * Calls the dealer's phone number, or shows an error
     * if the device cannot make calls.
     */
    View.OnClickListener callCentreClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            final String phoneNumber = ((String) view.getTag(R.id.locate_centre_dealer_phone_number));
            // Without phone capability a toast is shown; with it but an empty number, the click
            // does nothing.
            if (Util.hasPhoneCapabilities(getContext())){
                if (!TextUtils.isEmpty(phoneNumber)) {

                    // Spaces are stripped before dialling, so "01234 567 890" becomes
                    // tel:01234567890.
                    Uri uri = Uri.parse("tel:" + phoneNumber.replaceAll(" ",""));
                    // ACTION_CALL dials at once rather than opening the dialler, and it needs the
                    // call-phone permission.
                    Intent intent = new Intent(Intent.ACTION_CALL, uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(intent);
                }
            }
            else
            {
                Toast.makeText(getContext(), R.string.err_no_phone_number, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Listener for dealer center BOOK TEST DRIVE button.
     * Open Order Test Drive page with postcode of dealer centre sent as extra
     */
    View.OnClickListener bookTestDriveClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            Intent intent = new Intent(getContext(), OrderTestDriveActivity.class);
            intent.putExtra(OrderTestDriveActivity.ARG_FROM_LOCATE_CENTRE_PAGE, Boolean.TRUE);
            // The postcode is null when the dealer has no address, as set in fillViews.
            intent.putExtra(OrderTestDriveActivity.ARG_FROM_CENTRE_POSTCODE, ((String) view.getTag(R.id.locate_centre_dealer_postcode)));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The current screen is finished after the order screen starts, which requires the
            // adapter's context to be an Activity; any other context fails the cast.
            getContext().startActivity(intent);

            ((Activity) getContext()).finish();
        }
    };

    /**
     * Listener for dealer center SEND EMAIL button.
     * Open email intent with receiver email set from the dealer data
     */
    View.OnClickListener sendEmailClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // The address is the dealer centre's email, which fillViews stored on this button.
            String email = (String) view.getTag(R.id.locate_centre_dealer_email);
            Util.sendEmail(getContext(), email, "");
        }
    };




    /**
     * The inflater used to inflate the row views
     */
    private LayoutInflater mInflater;

    // The number of the item selected. -1 if no item selected
    private int mItemSelected = 0;


    /**
     * Default constructor
     *
     * @param context
     */
    public LocateCentreAdapter(Context context) {
        // The -1 resource is never used, because getView is overridden and inflates its own row
        // layout.
        super(context, -1);

        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        LocateViewHolder viewHolder;

        // Rows are recycled: a new row is inflated and its child views are looked up once, and
        // later reuses take them from the tag.
        if( convertView == null ) {
            convertView = mInflater.inflate(R.layout.row_locate_centre_dealer_item, parent, false);
            viewHolder = initViews(convertView);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (LocateViewHolder) convertView.getTag();
        }

        fillViews(position, viewHolder);

        return convertView;
    }

    /**
     * Finds every child view of a row once, so that binding never searches the layout again.
     */
    private LocateViewHolder initViews(View view) {
        LocateViewHolder viewHolder = new LocateViewHolder();

        ////////////////////////////////
        // Initialise viewholder views

        viewHolder.characterDealer = (AudiTextView) view.findViewById(R.id.row_locate_centre_dealer_character_dealer);
        viewHolder.distance = (AudiTextView) view.findViewById(R.id.row_locate_centre_dealer_distance);

        viewHolder.columnOneTitle = (AudiTextView) view.findViewById(R.id.row_locate_centre_dealer_content_center_column_one_title);
        viewHolder.columnOneData = (AudiTextView) view.findViewById(R.id.row_locate_centre_dealer_content_center_column_one_data);

        viewHolder.columnTwoTitle = (AudiTextView) view.findViewById(R.id.row_locate_centre_dealer_content_center_column_two_title);
        viewHolder.columnTwoData = (AudiTextView) view.findViewById(R.id.row_locate_centre_dealer_content_center_column_two_data);

        viewHolder.columnThreeTitle = (AudiTextView) view.findViewById(R.id.row_locate_centre_dealer_content_center_column_three_title);
        viewHolder.columnThreeData = (AudiTextView) view.findViewById(R.id.row_locate_centre_dealer_content_center_column_three_data);

        viewHolder.columnFourTitle = (AudiTextView) view.findViewById(R.id.row_locate_centre_dealer_content_center_column_four_title);
        viewHolder.columnFourData = (AudiTextView) view.findViewById(R.id.row_locate_centre_dealer_content_center_column_four_data);

        viewHolder.bookTestDrive = (AudiTextView) view.findViewById(R.id.row_locate_centre_dealer_button_book_test_drive);
        viewHolder.callCentre = (AudiTextView) view.findViewById(R.id.row_locate_centre_dealer_button_call_centre);
        viewHolder.sendEmail = (AudiTextView) view.findViewById(R.id.row_locate_centre_dealer_button_send_email);
        viewHolder.directions = (AudiTextView) view.findViewById(R.id.row_locate_centre_dealer_button_directions);

        return viewHolder;
    }

    private void fillViews(int position, LocateViewHolder viewHolder) {
        // Get the dealer at the given position
        Dealer dealer = getItem(position);

        ///////////////////
        // Common paragraph

        // character+ distance
        viewHolder.characterDealer.setText(Util.getAlphabetCharacterFromPosition(position));

        // Only the selected row's marker gets the red circle; since mItemSelected starts at 0, the
        // first dealer is highlighted until another selection is made, and -1 highlights none.
        if (position == mItemSelected){
            viewHolder.characterDealer.setBackgroundResource(R.drawable.ic_map_redcircle);
        }else{
            viewHolder.characterDealer.setBackgroundResource(R.drawable.ic_map_blackcircle);
        }

        viewHolder.distance.setText(getContext()
                .getString(R.string.row_locate_centre_distance, dealer.distance));

        // Center Dealer Name and address
        viewHolder.columnOneTitle.setText(dealer.dealerName);
        // Address parts are joined with newlines; with no address the column gets empty text,
        // which also clears a recycled row.
        String address = "";
        CentreAddress centreAddress = dealer.getAddress();
        if (centreAddress != null){
            address += centreAddress.street + "\n";
            address += centreAddress.town  + "\n";
            address += centreAddress.county  + "\n";
            address += centreAddress.postCode;
        }

        viewHolder.columnOneData.setText(address);

        ////////////////////////////////////////
        // Time table
        List<Pair<String, String>> listSalesHours = dealer.getSalesHours();
        List<Pair<String, String>> listServiceHours = dealer.getServiceHours();
        // The flags record which columns already hold hours and steer where the services block
        // goes; the six optional fields are cleared below because a recycled row may still show
        // the previous dealer's text.
        Boolean columnTwoFill = false;
        Boolean columnThreeFill = false;

        // Initialize
        viewHolder.columnTwoTitle.setText("");
        viewHolder.columnTwoData.setText("");
        viewHolder.columnThreeTitle.setText("");
        viewHolder.columnThreeData.setText("");
        viewHolder.columnFourTitle.setText("");
        viewHolder.columnFourData.setText("");

        // Sales hours, when present, take column two.
        if (listSalesHours.size() > 0){
            //set title
            viewHolder.columnTwoTitle.setText(R.string.row_locate_centre_sales_hours);
            setTimeTableColours(viewHolder.columnTwoData, listSalesHours);
            columnTwoFill = true;
        }

        // Service hours take column two only when there are no sales hours, and column three
        // otherwise.
        if (listServiceHours.size() > 0 && !columnTwoFill){
            //set title
            viewHolder.columnTwoTitle.setText(R.string.row_locate_centre_service_hours);
            setTimeTableColours(viewHolder.columnTwoData, listServiceHours);
            columnTwoFill = true;
        }
        else if (listServiceHours.size() > 0) {
            viewHolder.columnThreeTitle.setText(R.string.row_locate_centre_service_hours);
            setTimeTableColours(viewHolder.columnThreeData, listServiceHours);
            columnThreeFill = true;
        }




        //////////////////
        // Services offered
        String services = getServicesOffered(dealer);
        // A null or empty result means no services block is shown.
        if (!TextUtils.isEmpty(services)){

            // Worked cases: when both hour lists are present, sales go in two, service in three
            // and services in four; with one hour list, it goes in two and services go in three;
            // with no hours, two stays empty and services go in three.
            if (columnTwoFill && columnThreeFill) {
                // no space available -> (3rd + empty blocks)
                // add in forth
                viewHolder.columnFourTitle.setText(R.string.row_locate_centre_services_offered);
                viewHolder.columnFourData.setText(services);
            } else if (!columnThreeFill) {
                // 3rd block available
                viewHolder.columnThreeTitle.setText(R.string.row_locate_centre_services_offered);
                viewHolder.columnThreeData.setText(services);
            } else {
                // (2nd + empty blocks)
                // add in second
                viewHolder.columnTwoTitle.setText(R.string.row_locate_centre_services_offered);
                viewHolder.columnTwoData.setText(services);
            }
        }


        ///////////////////
        // Buttons
        viewHolder.directions.setTag(R.id.locate_centre_latitude, Double.toString(dealer.getLatitude()));
        // Coordinates are stored as strings because the directions listener casts its tags to
        // String.
        viewHolder.directions.setTag(R.id.locate_centre_longitude, Double.toString(dealer.getLongitude()));
        viewHolder.directions.setTag(R.id.locate_centre_dealer_name, dealer.dealerName);
        viewHolder.directions.setOnClickListener(mGetDirections);

        // The phone number is both the button's label and its tag, which callCentreClickListener
        // reads back.
        viewHolder.callCentre.setTag(R.id.locate_centre_dealer_phone_number, dealer.dealerCentre.telephone);
        viewHolder.callCentre.setText(dealer.dealerCentre.telephone);
        viewHolder.callCentre.setOnClickListener(callCentreClickListener);

        // A dealer without an address passes a null postcode to the test drive screen.
        viewHolder.bookTestDrive.setTag(R.id.locate_centre_dealer_postcode, centreAddress != null ? centreAddress.postCode : null);
        viewHolder.bookTestDrive.setOnClickListener(bookTestDriveClickListener);

        viewHolder.sendEmail.setTag(R.id.locate_centre_dealer_email, dealer.dealerCentre.emailAddress);
        viewHolder.sendEmail.setOnClickListener(sendEmailClickListener);

    }


    private void setTimeTableColours(TextView textView,  List<Pair<String, String>> listOpenHours)
    {
        textView.setText("");

        Spanned finalText = new SpannableString("");

        for(Pair<String, String> item :listOpenHours)
        {
            // Each entry becomes a line of day names, a space, the hours, a space and a newline,
            // and only the day part is black; if the names come back as "Mon-Fri" with hours
            // "9:00-17:30", the line is "Mon-Fri 9:00-17:30 \n" with the span over characters 0 to
            // 7.
            String finalNames = Util.getProperShortWeekNames(item.first);
            String combined= finalNames + " " + item.second+ " \n";
            Spannable textSpannable = new SpannableString(combined);
            textSpannable.setSpan(new ForegroundColorSpan(Color.BLACK), 0, finalNames.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // TextUtils.concat keeps the spans of each part, so the colouring survives the join.
            finalText = (Spanned)TextUtils.concat(finalText, textSpannable);
        }

        textView.setText(finalText);
    }


    private String getServicesOffered(Dealer dealer)
    {
        // The result is null when the dealer has no centre locations, and empty when the first
        // location offers none of the three services.
        String services = null;

        if (!Util.isArrayEmpty(dealer.dealerCentre.getCentreLocations())){

            // Only the first location is used
            DealerCentreLocation dealerCentreLocation = dealer.dealerCentre.getCentreLocations().get(0);

            services="";
            // Each offered service adds one line ending in a newline, in the order new cars, used
            // cars, repairs.
            if (dealerCentreLocation.getNewCarSales()) {
                services += getContext().getText(R.string.row_locate_centre_service_new_cars) + "\n";
            }
            if (dealerCentreLocation.getUsedCarSales()) {
                services += getContext().getText(R.string.row_locate_centre_service_used_cars) + "\n";
            }
            if (dealerCentreLocation.getAuthorisedRepairer()) {
                services += getContext().getText(R.string.row_locate_centre_service_Service_repairs) + "\n";
            }
        }
        return services;
    }
    /**
     * This method send to this adapter the selected item position
     * @param positionSelected
     */
    public void onItemSelected(int positionSelected) {
        // Changing the selection redraws every row, so both the old and the new markers update.
        mItemSelected = positionSelected;
        notifyDataSetChanged();
    }

    public void onNothingSelected()
    {
        // -1 matches no row position, so no marker is red.
        mItemSelected = -1;
        notifyDataSetChanged();
    }

    public int getSelectedItemPosition()
    {
        return mItemSelected;
    }




    /**
     * Holds a row's child views, found once in initViews and reused on each bind.
     */
    static class LocateViewHolder {
        public AudiTextView characterDealer;
        public AudiTextView distance;

        public AudiTextView columnOneTitle;
        public AudiTextView columnOneData;

        public AudiTextView columnTwoTitle;
        public AudiTextView columnTwoData;

        public AudiTextView columnThreeTitle;
        public AudiTextView columnThreeData;

        public AudiTextView columnFourTitle;
        public AudiTextView columnFourData;

        public AudiTextView bookTestDrive;
        public AudiTextView callCentre;
        public AudiTextView sendEmail;
        public AudiTextView directions;
    }
}
