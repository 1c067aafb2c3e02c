/*
 * Shows one Feature, read from the fragment arguments, in a full-screen dialog with its prices,
 * text, part number, image and wishlist controls. Callers build the arguments with Builder, which
 * needs a non-null feature and can add a wishlist count. The host activity must implement
 * Wishlistener. onAttach stores it and registers the fragment as a wishlist observer before
 * onCreateView runs, because processData already asks the listener about the feature. Clicks go to
 * the listener, wishlist changes refresh the counter and the add/remove button, and dismissal
 * reports the part number back.
 */
package uk.co.evrirel.vision.ui.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.Serializable;

import uk.co.evrirel.vision.R;
import uk.co.evrirel.vision.model.accessories.Wishlist;
import uk.co.evrirel.vision.model.brochure.Feature;
import uk.co.evrirel.vision.ui.views.FixedAspectImageView;
import uk.co.evrirel.vision.ws.imageloader.ImageLoader;

public class FeatureDetailFragment extends DialogFragment implements View.OnClickListener, Wishlist.OnWishlistChangedObserver {

	/**
	 * The prefix makes the argument keys unique to this class, so FEATURE becomes the canonical
	 * class name followed by "/FEATURE".
	 */
	private static final String ARG_ROOT = FeatureDetailFragment.class.getCanonicalName() + "/";
	public static final String TAG = FeatureDetailFragment.class.getCanonicalName();
	public static final String FEATURE = ARG_ROOT + "FEATURE";
	public static final String WLCOUNT = ARG_ROOT + "WLCOUNT";

	private View mRoot;

	private TextView mTitle, mPrice, mOfferPrice, mOfferEndDate, mCopy, mCode, mAddRemoveText, mWishlistCounterText;
	private ImageView mAddRemoveImage;

	private View mWishlistCounterLayout;

	private View mWishlistLink;

	private FixedAspectImageView mImage;

	private Feature mFeature;

	private Wishlistener mListener;

	/**
	 * Expects arguments shaped like those Builder produces, with a feature under FEATURE and an
	 * optional WLCOUNT.
	 */
	public static FeatureDetailFragment newInstance(Bundle args) {
		FeatureDetailFragment output = new FeatureDetailFragment();
		output.setArguments(args);

		return output;
	}

	/**
	 * Uses a full-screen theme with no title bar, so the dialog covers the whole screen.
	 */
	public FeatureDetailFragment() {
		setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRoot = inflater.inflate(R.layout.fragment_dialog_feature_detail, container, false);

		// processViews must run before processData, because processData writes into the view
		// fields that processViews assigns.
		processViews();
		processData();
		return mRoot;
	}

	protected void processViews() {
		mTitle = (TextView) mRoot.findViewById(R.id.text_title);

		mPrice = (TextView) mRoot.findViewById(R.id.text_price);
		mOfferPrice = (TextView) mRoot.findViewById(R.id.text_offer);
		mOfferEndDate = (TextView) mRoot.findViewById(R.id.text_end_offer_date);
		mCopy = (TextView) mRoot.findViewById(R.id.text_copy);

		mCode = (TextView) mRoot.findViewById(R.id.text_code);

		mImage = (FixedAspectImageView) mRoot.findViewById(R.id.image);
		mImage.setRatio(1.8615384F);

		mAddRemoveImage = (ImageView) mRoot.findViewById(R.id.image_addremove);
		mAddRemoveText = (TextView) mRoot.findViewById(R.id.text_addremove);
		mRoot.findViewById(R.id.layout_addremove).setOnClickListener(this);
		mRoot.findViewById(R.id.image_email).setOnClickListener(this);
		mRoot.findViewById(R.id.text_email).setOnClickListener(this);

		mWishlistCounterLayout = mRoot.findViewById(R.id.layout_wishlist_counter);
		mWishlistCounterText = (TextView) mRoot.findViewById(R.id.text_wishlist_count);
		mWishlistLink = mRoot.findViewById(R.id.text_wishlist_indicator);

		mWishlistCounterLayout.setOnClickListener(this);
		mWishlistLink.setOnClickListener(this);
	}

	protected void processData() {
		Bundle args = getArguments();

		Serializable feature = args.getSerializable(FEATURE);

		if (feature == null) {
			dismissAllowingStateLoss();
		}

		mFeature = (Feature) feature;

		// From here on, mFeature is dereferenced directly.
		mTitle.setText(mFeature.getTitle());

		mPrice.setText(mFeature.getPrice());

		// With an offer, the normal price is struck through and the offer price is shown with an
		// asterisk, together with its end date. Without one, both offer views are GONE, so they
		// take no space.
		if (mFeature.isOfferAvailable()) {
			mPrice.setPaintFlags(mPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

			mOfferPrice.setText(mFeature.getOfferPrice() + "*");
			mOfferEndDate.setText(mFeature.getFormatDateOfferEnd());

			mOfferEndDate.setVisibility(View.VISIBLE);
			mOfferPrice.setVisibility(View.VISIBLE);
		} else {
			mOfferEndDate.setVisibility(View.GONE);
			mOfferPrice.setVisibility(View.GONE);
		}

		mCopy.setText(mFeature.getText());

		mCode.setText(mFeature.getPartNumber());

		ImageLoader.setImage(mImage, mFeature.getFileReference());

		// The initial add/remove state comes from the listener. The counter uses WLCOUNT, which is
		// 0 when absent and so hides the counter.
		setFeatureInWishlist(mListener.isInWishlist(mFeature.getPartNumber()));

		setWishlistCount(args.getInt(WLCOUNT, 0));
	}

	protected void dismissAndCallback() {
		if (mListener != null) {
		}

		dismiss();
	}

	/**
	 * Prefers a string resource id stored under res, then a plain string under str, and otherwise
	 * hides the view. For example, args holding only str = "Hi" shows "Hi".
	 */
	protected static void setupText(TextView view, Bundle args, String res, String str) {
		if (args.containsKey(res)) {
			view.setText(args.getInt(res));
		} else if (args.containsKey(str)) {
			view.setText(args.getString(str));
		} else {
			view.setVisibility(View.GONE);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Fails fast when the activity cannot receive the callbacks this dialog needs.
		if (!(activity instanceof Wishlistener)) {
			throw new RuntimeException("The calling Activity must implement " + Wishlistener.class.getCanonicalName());
		}
		mListener = (Wishlistener) activity;
		mListener.addOnChangedObserver(this);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Reports which feature's dialog closed, using mFeature.
		mListener.onDetailDialogDismissed(mFeature.getPartNumber());
	}

	/**
	 * Present in the wishlist shows the red icon and the "remove" label; absent shows the grey
	 * icon and the "add" label.
	 */
	public void setFeatureInWishlist(boolean isInWishlist) {
		if (isInWishlist) {
			mAddRemoveImage.setImageResource(R.drawable.ic_add_to_favourites_red);
			mAddRemoveText.setText(R.string.accessory_remove);
		} else {
			mAddRemoveImage.setImageResource(R.drawable.ic_add_to_favourites_grey);
			mAddRemoveText.setText(R.string.accessory_add);
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.layout_wishlist_counter:
			case R.id.text_wishlist_indicator:
				mListener.showWishlist();
				break;

			case R.id.image_email:
			case R.id.text_email:
				mListener.emailAsWishlist(mFeature.getPartNumber());
				break;

			case R.id.layout_addremove:
				// The boolean returned by the toggle is taken as the feature's new in-wishlist
				// state.
				setFeatureInWishlist(mListener.addToRemoveFromWishlist(mFeature.getPartNumber()));
				break;

			default:
				break;
		}
	}

	@Override
	public void onWishlistChanged(Wishlist wishlist) {
		// The views are null until onCreateView, so changes reported before then are ignored, as
		// are those reported once the dialog is gone: the wishlist keeps its observers.
		if (isAdded() && !(mWishlistCounterLayout == null || mWishlistCounterText == null || mWishlistLink == null)) {
			int count = wishlist.size();

			setWishlistCount(count);
			setFeatureInWishlist(wishlist.contains(mFeature));
		}
	}

	/**
	 * A count of 0 makes the counter and the link INVISIBLE rather than GONE, so the layout keeps
	 * their space. The count text is updated either way.
	 */
	public void setWishlistCount(int count) {
		final int visibility;
		if (count == 0) {
			visibility = View.INVISIBLE;
		} else {
			visibility = View.VISIBLE;
		}

		mWishlistCounterLayout.setVisibility(visibility);
		mWishlistCounterText.setText(getString(R.string.view_wishlist_count, count));

		mWishlistLink.setVisibility(visibility);
	}

	/**
	 * mReady is true only while a non-null feature is set, and build returns null otherwise.
	 * setFeature(null) removes any earlier feature.
	 */
	public static class Builder {
		private boolean mReady;
		private Bundle args = new Bundle();

		protected void clear(String arg) {
			if (args.containsKey(arg)) {
				args.remove(arg);
			}
		}

		public Builder setFeature(Feature feature) {
			clear (FEATURE);
			mReady = false;
			if(feature != null) {
				args.putSerializable(FEATURE, feature);
				mReady = true;
			}

			return this;
		}
		
		/**
		 * The count is kept in the bundle across later setFeature calls.
		 */
		public Builder setCount(int count) {
			args.putInt(WLCOUNT, count);
			return this;
		}

		public FeatureDetailFragment build() {
			FeatureDetailFragment output = null;
			if (mReady) {
				output = newInstance(args);
			}

			return output;
		}
	}

	/**
	 * Callbacks the host activity provides, all keyed by part number where a feature is involved.
	 */
	public interface Wishlistener {
		boolean isInWishlist(String partNumber);

		boolean addToRemoveFromWishlist(String partNumber);

		void emailAsWishlist(String partNumber);

		void addOnChangedObserver(Wishlist.OnWishlistChangedObserver observer);

		void showWishlist();

		void onDetailDialogDismissed(final String partNumber);
	}
}
