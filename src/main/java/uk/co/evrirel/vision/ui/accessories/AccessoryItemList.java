/*
 * Fills the list variant of an accessory row. It adds copy text and a part number and wires the
 * text_addremove view to the shared wishlist toggle. It reports journey step 2 and shows no
 * membership state after a toggle.
 */
package uk.co.evrirel.vision.ui.accessories;

import android.view.View;
import android.widget.TextView;

import uk.co.evrirel.vision.R;
import uk.co.evrirel.vision.model.accessories.Wishlist;
import uk.co.evrirel.vision.model.brochure.Feature;

public class AccessoryItemList extends AccessoryItemAbstract {

    private TextView mCopy;
    private TextView mPartNumber;

    public AccessoryItemList(Wishlist wishlist, View view) {
        super(wishlist, view);
    }

    @Override
    protected void init(View view) {
        super.init(view);

        // Reference views and set values
        view.findViewById(R.id.text_addremove).setOnClickListener(this);
        mCopy = (TextView) view.findViewById(R.id.text_copy);
        mPartNumber = (TextView) view.findViewById(R.id.text_partnumber);
    }

    @Override
    public void bindView(Feature feature) {
        super.bindView(feature);

        // Set from the argument after the base bind, whatever the type check decided, so the
        // feature must not be null.
        mCopy.setText(feature.getText());
        mPartNumber.setText(feature.getPartNumber());
    }

    @Override
    protected void setFeatureInWishlist(boolean contained) {
        // Not implemented in list
    }

    @Override
    protected int getJourneyStep() {
        return 2;
    }
}
