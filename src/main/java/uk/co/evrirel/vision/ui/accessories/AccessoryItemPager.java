/*
 * Shows one accessory on a page, with an add/remove control whose icon and label follow wishlist
 * membership. The item registers itself with the wishlist on construction, so any change, from
 * this page or elsewhere, reaches onWishlistChanged and refreshes the control for the bound
 * feature. Tapping the control toggles membership through the base onClick. Tapping the root opens
 * the wishlist's detail dialog.
 */
package uk.co.evrirel.vision.ui.accessories;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import uk.co.evrirel.vision.R;
import uk.co.evrirel.vision.model.accessories.Wishlist;
import uk.co.evrirel.vision.model.brochure.Feature;

public class AccessoryItemPager extends AccessoryItemAbstract implements Wishlist.OnWishlistChangedObserver {

    private ImageView mAddRemoveButton;
    private TextView mAddRemoveText;

    public AccessoryItemPager(Wishlist wishlist, View view) {
        super(wishlist, view);
        // Registration happens after init, so the wishlist must be non-null here even though
        // onClick tolerates a null one.
        wishlist.addOnChangedObserver(this);
    }

    @Override
    protected void init(View view) {
        super.init(view);

        checkViews(view);

        // Reference views and set values
        view.findViewById(R.id.layout_addremove).setOnClickListener(this);
        mAddRemoveButton = (ImageView) view.findViewById(R.id.image_addremove);
        mAddRemoveText = (TextView) view.findViewById(R.id.text_addremove);

        view.findViewById(R.id.accessory_view_root).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFeature != null) {
                    // mFeature is read at click time, so the dialog shows whichever feature is
                    // bound at that moment.
                    mWishlist.showDetailDialog(mFeature);
                }
            }
        });
    }

    @Override
    protected void checkViews(View view) {
        // Check mandatory view ids
        if (view.findViewById(R.id.accessory_view_root) == null) {
            throw new RuntimeException("View has to include an ID @id/accessory_view_root");
        }
        if (view.findViewById(R.id.image_addremove) == null) {
            throw new RuntimeException("View has to include an ID @id/image_addremove");
        }
        if (view.findViewById(R.id.text_addremove) == null) {
            throw new RuntimeException("View has to include an ID @id/text_addremove");
        }
    }

    @Override
    public void bindView(Feature feature) {
        super.bindView(feature);
        // Rebinding resyncs the control, since the same page views may now show a different
        // feature.
        setFeatureInWishlist(mWishlist.contains(feature));
    }

    @Override
    protected void setFeatureInWishlist(boolean contained) {
        if (contained) {
            // A red icon with the remove label means the feature is already in the wishlist.
            mAddRemoveButton.setImageResource(R.drawable.ic_add_to_favourites_red);
            mAddRemoveText.setText(R.string.accessory_remove);
        } else {
            mAddRemoveButton.setImageResource(R.drawable.ic_add_to_favourites_grey);
            mAddRemoveText.setText(R.string.accessory_add);
        }
    }

    public boolean isFromObject(Object object) {
        // Uses an identity comparison rather than equals, so only the exact bound instance
        // matches.
        return object == mFeature;
    }

    @Override
    public void onWishlistChanged(Wishlist wishlist) {
        // Ignores notifications from other wishlists and from pages with no valid feature.
        if (mWishlist != null && wishlist == mWishlist && mFeature != null) {
            setFeatureInWishlist(mWishlist.contains(mFeature));
        }
    }

    @Override
    protected int getJourneyStep() {
        return 1;
    }
}
