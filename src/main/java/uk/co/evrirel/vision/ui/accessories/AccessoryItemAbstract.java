/*
 * Binds one accessory feature to a row or page of views and toggles that feature in a wishlist
 * when the views are clicked. The constructor stores the wishlist and calls init. init first has
 * checkViews reject a layout that lacks any required id, then looks the views up; subclasses
 * extend both steps. bindView(Feature) keeps the feature and fills the views only when the feature
 * passes the accessory type check; otherwise it drops the feature and blanks the views. onClick
 * flips wishlist membership and leaves the membership display and the reported journey step to the
 * subclass.
 */
package uk.co.evrirel.vision.ui.accessories;

import android.graphics.Paint;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import uk.co.evrirel.vision.R;
import uk.co.evrirel.vision.contenttypes.ContentAccessoryContainer;
import uk.co.evrirel.vision.model.accessories.Wishlist;
import uk.co.evrirel.vision.model.brochure.Feature;
import uk.co.evrirel.vision.tracker.AnalyticsHelper;
import uk.co.evrirel.vision.ui.views.FixedAspectImageView;
import uk.co.evrirel.vision.ws.imageloader.ImageLoader;

public abstract class AccessoryItemAbstract implements View.OnClickListener {

    /**
     * Passed to setRatio on every item's image in init. The field is a mutable static, so a change
     * affects only items built after it.
     */
    protected static float IMAGE_RATIO = 1.8615384F;

    protected TextView mTitle;
    protected TextView mPrice;
    protected TextView mOfferPrice;
    protected TextView mDescription;
    protected TextView mEndOfferDate;

    protected FixedAspectImageView mImage;
    protected ImageView mPlayImage;

    /**
     * May be null, and onClick then ignores clicks.
     */
    protected Wishlist mWishlist;
    /**
     * Null whenever the last feature given to bindView failed the type check, which also turns
     * onClick into a no-op.
     */
    protected Feature mFeature;

    public AccessoryItemAbstract(Wishlist wishlist, View view) {
        mWishlist = wishlist;
        // init runs during construction, before any subclass constructor body. Subclass fields
        // that init assigns must therefore have no initializers, or they would be reset once
        // super() returns.
        init(view);
    }

    public void bindView(Feature feature) {
        // Check if we have a valid Accesory feature type
        if (ContentAccessoryContainer.isValidAccessoryType(feature)) {
            mFeature = feature;
            bindView();
        } else {
            mFeature = null;
            clearView();
        }
    }

    protected void init(View view) {
        // Validation comes first so that a wrong layout fails with a clear message instead of a
        // cast or null error further down.
        checkViews(view);

        // Reference views and set values
        mImage = (FixedAspectImageView) view.findViewById(R.id.image);
        mImage.setRatio(IMAGE_RATIO);
        mPlayImage = (ImageView) view.findViewById(R.id.play_image);

        mTitle = (TextView) view.findViewById(R.id.text_title);
        mPrice = (TextView) view.findViewById(R.id.text_price);
        mOfferPrice = (TextView) view.findViewById(R.id.text_offer);
        mEndOfferDate = (TextView) view.findViewById(R.id.text_end_offer_date);
        // text_description is the only view here that checkViews does not require, so it may be
        // null; clearView and bindView test it before use.
        mDescription = (TextView) view.findViewById(R.id.text_description);
    }

    protected void checkViews(View view) {
        // Check mandatory view ids
        if (view.findViewById(R.id.image) == null) {
            throw new RuntimeException("View has to include an ID @+id/image");
        }
        if (view.findViewById(R.id.play_image) == null) {
            throw new RuntimeException("View has to include an ID @+id/play_image");
        }
        if (view.findViewById(R.id.text_title) == null) {
            throw new RuntimeException("View has to include an ID @+id/text_title");
        }
        if (view.findViewById(R.id.text_price) == null) {
            throw new RuntimeException("View has to include an ID @+id/text_price");
        }
        if (view.findViewById(R.id.text_offer) == null) {
            throw new RuntimeException("View has to include an ID @+id/text_offer");
        }
        if (view.findViewById(R.id.text_end_offer_date) == null) {
            throw new RuntimeException("View has to include an ID @+id/text_end_offer_date");
        }
    }

    protected void clearView() {
        mImage.setImageBitmap(null);
        mPlayImage.setImageBitmap(null);

        mTitle.setText(null);
        mPrice.setText(null);
        mOfferPrice.setText(null);
        mEndOfferDate.setText(null);
        // Set both offer fields visible
        mOfferPrice.setVisibility(View.VISIBLE);
        // The offer fields are made visible again because a previous bind may have set them to
        // GONE.
        mEndOfferDate.setVisibility(View.VISIBLE);

        if (mDescription != null) {
            mDescription.setText(null);
        }
    }

    protected void bindView() {
        // Set Playable mark, default none
        if (ContentAccessoryContainer.isAccessorySubGallery(mFeature)) {
            // Assumes the sub-gallery has at least one media entry; an empty list makes get(0)
            // throw IndexOutOfBoundsException.
            List<Feature> mediaFeatures = mFeature.getMedia();
            // Take the first as the thumb
            Feature firstFeature = mediaFeatures.get(0);
            // For a video, the main image shows its keyframe and the play overlay loads its file
            // reference. Any other first entry shows its own file and clears the overlay.
            if (ContentAccessoryContainer.isAccessorySubGalleryVideo(firstFeature)) {
                ImageLoader.setImage(mImage, firstFeature.getKeyframe());
                ImageLoader.setImage(mPlayImage, firstFeature.getFileReference());
            } else {
                ImageLoader.setImage(mImage, firstFeature.getFileReference());
                mPlayImage.setImageBitmap(null);
            }
        } else {
            ImageLoader.setImage(mImage, mFeature.getFileReference());
            // The overlay is cleared explicitly because the same views are rebound for other
            // features and would otherwise keep an earlier image.
            mPlayImage.setImageBitmap(null);
        }

        // Set the texts for all the info
        mTitle.setText(mFeature.getTitle());
        mPrice.setText(mFeature.getPrice());
        if (mDescription != null) {
            mDescription.setText(mFeature.getText());
        }

        // Offer price is marked by appending an extra * to the string
        if (mFeature.isOfferAvailable()) {
            mOfferPrice.setVisibility(View.VISIBLE);
            mEndOfferDate.setVisibility(View.VISIBLE);
            // Paint flags persist on the reused view. The strike-through is therefore added with
            // OR here and removed with AND NOT in the else branch; without that, a price struck
            // for one feature would stay struck for the next.
            mPrice.setPaintFlags(mPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            // For example, an offer price of "£99" is shown as "£99*".
            mOfferPrice.setText(mFeature.getOfferPrice() + "*");
            mEndOfferDate.setText(mFeature.getFormatDateOfferEnd());
        } else {
            // Hide both offer fields
            mOfferPrice.setVisibility(View.GONE);
            mEndOfferDate.setVisibility(View.GONE);
            mPrice.setPaintFlags(mPrice.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
            mOfferPrice.setText(null);
            mEndOfferDate.setText(null);
        }
    }

    @Override
    public void onClick(View v) {
        // addRemove returns whether the feature is in the wishlist after the toggle. That value
        // drives both the subclass display and the analytics event, which is tagged with the
        // subclass's journey step.
        if (mWishlist != null && mFeature != null) {
            boolean contained = mWishlist.addRemove(mFeature);
            setFeatureInWishlist(contained);
            AnalyticsHelper.trackAddOrRemoveFromWishlist(contained, mFeature.getTitle(), getJourneyStep());
        }
    }

    /**
     * Receives the membership state after a toggle.
     */
    protected abstract void setFeatureInWishlist(boolean inWishlist);

    protected abstract int getJourneyStep();
}
