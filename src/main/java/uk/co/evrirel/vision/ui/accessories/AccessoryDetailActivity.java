/*
 * Shows one accessory, passed in as a serializable extra, over a live camera preview: title, price
 * with an optional struck-through offer, part number, collapsible description sections, and either
 * a paged sub-gallery of images and videos or a single image. onCreate reads the extras, sets up
 * the wishlist, then binds views, fills data, builds the sections and picks the media, in that
 * order. Wishlist membership and count are set once when the data is filled and refreshed later
 * through onWishlistChanged. The camera preview is rebuilt on every resume and stopped before
 * playing a video, opening the wishlist or finishing, and any image click opens a full-size
 * overlay that a second tap closes.
 */
package uk.co.evrirel.vision.ui.accessories;

import android.content.Intent;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.viewpagerindicator.CirclePageIndicator;

import java.util.Collections;
import java.util.List;

import uk.co.evrirel.vision.R;
import uk.co.evrirel.vision.contenttypes.ContentAccessoryContainer;
import uk.co.evrirel.vision.model.accessories.Wishlist;
import uk.co.evrirel.vision.model.brochure.Feature;
import uk.co.evrirel.vision.tracker.AnalyticsHelper;
import uk.co.evrirel.vision.ui.BaseActivity;
import uk.co.evrirel.vision.ui.video.VideoPlayerFragment;
import uk.co.evrirel.vision.ui.video.VideoPlayerHelper;
import uk.co.evrirel.vision.ui.video.VideoPlayerHelper.MEDIA_TYPE;
import uk.co.evrirel.vision.ui.views.CameraPreview;
import uk.co.evrirel.vision.ui.views.FixedAspectImageView;
import uk.co.evrirel.vision.ws.imageloader.ImageLoader;

/**
 * Acts as the wishlist observer, the video fragment listener, and the shared click listener for
 * the email, add/remove and counter views, which are told apart by view id in onClick.
 */
public class AccessoryDetailActivity extends BaseActivity implements Wishlist.OnWishlistChangedObserver,
		VideoPlayerFragment.VideoFragmentStateListener, OnClickListener {

	/**
	 * Each section key is both its key in mArrayViewDescriptions and the tag on its header icon,
	 * so a clicked icon can be matched to its content.
	 */
	private static final int VIEW_TEXT = 0;
	private static final int VIEW_SIZE = 1;
	private static final int VIEW_INSTALLATION = 2;
	private static final int VIEW_AFTERCARE = 3;
	/** Manages the views to show. Accessory could be images or Sub-gallery. */
	private ViewFlipper mViewFlipperMedia;
	/**
	 * setDisplayedChild takes a child index, so these values must follow the child order of the
	 * flipper in the layout.
	 */
	private static final int FLIPPER_MEDIA_SUB_GALLERY = 0;
	private static final int FLIPPER_MEDIA_IMAGE = 1;
	/** Debug tag. */
	public static final String TAG = AccessoryDetailActivity.class.getSimpleName();
	/** Read only feature important data. */
	public static final String EXTRA_FEATURE = BaseActivity.class.getCanonicalName() + "/EXTRA_FEATURE";
	/**
	 * The terms string is optional; if the extra is absent it stays null and is passed on as is to
	 * the dialog and the wishlist screen.
	 */
	public static final String EXTRA_TERMS_AND_CONDITIONS = BaseActivity.class.getCanonicalName() + "/EXTRA_TERMS_AND_CONIDTIONS";
	public static final int REQUEST_CODE = 29152;

	/** Facade for the text views. */
	private TextView mTextViewTitle, mTextViewPrice, mTextViewOffer, mTextViewEndOfferDate, mTextViewCodeAccessory, mTextViewWishlistCounter,
			mTextViewAddRemove, mTextViewTerms;
	/** Container of the views which make description. */
	private LinearLayout mLinearLayoutHeaderDescriptions;
	/** Array of views which make an description element view. */
	private SparseArray<View> mArrayViewDescriptions;
	/** Layout to wrapper the counter. */
	private View mViewWishlistCounterLayout;
	/** Terms and condition string for the offers. */
	private String mTermsAndConditions;
	/** Indicator of the accessory image pick. */
	private CirclePageIndicator mCirclePageIndicator;
	/** Pager to host image accessory. */
	private ViewPager mViewPagerAccessory;
	/** View container which host big image selected. */
	private View mViewExpandedImageContainer;
	/** Image to draw big image accessory. */
	private ImageView mImageViewExpandedImage, mImageViewAddRemove;
	/** Media content: Sub-gallery or unique image accessory. */
	private FixedAspectImageView mImageViewMedia;
	/** Camera preview. */
	private CameraPreview mCameraPreview;
	/** Feature to setup the content. */
	private Feature mFeature;
	/** Current title of the video playing. */
	private String mTitleVideoPlaying;
	/** Last Icon view clicked. */
	private View mCurrentIconViewClicked;

	/** Expand click listener. */
	private OnClickListener mExpandedImageClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Only views tagged with a String URL expand; both the single image and sub-gallery
			// images store their file reference in the tag, and a view with any other tag is
			// ignored.
			if (v.getTag() instanceof String) {
				String url = (String) v.getTag();
				mViewExpandedImageContainer.setVisibility(View.VISIBLE);
				ImageLoader.setImage(mImageViewExpandedImage, url);
			}
		}
	};

	/** Listen the header description clicks in order to change the view content. */
	private OnClickListener onIconContentClickListener = new OnClickListener() {

		@Override
		public void onClick(View viewClicked) {
			// Opens the section whose key equals the clicked icon's tag and closes all others.
			// With TEXT open and its icon hidden, tapping the SIZE icon (tag 1) shows SIZE
			// content, hides TEXT content and the SIZE icon, then re-shows the TEXT icon below.
			if (mArrayViewDescriptions != null) {
				// Get view clicked id.
				Integer idViewClicked = (Integer) viewClicked.getTag();
				int keyId;
				View viewDesc;
				for (int i = 0; i < mArrayViewDescriptions.size(); i++) {

					keyId = mArrayViewDescriptions.keyAt(i);
					viewDesc = mArrayViewDescriptions.get(keyId);
					// Is viewClicked the pointer one?
					if (keyId == idViewClicked) {
						viewClicked.setVisibility(View.GONE);
						viewDesc.setVisibility(View.VISIBLE);
					} else {
						viewDesc.setVisibility(View.GONE);
					}
				}
				// The previously hidden icon is shown again so its section can be reopened; the
				// clicked icon becomes the hidden one.
				if (mCurrentIconViewClicked != null) {
					mCurrentIconViewClicked.setVisibility(View.VISIBLE);
				}
				mCurrentIconViewClicked = viewClicked;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_accessory_detail);
		// With no feature the screen closes before any view is bound, so mFeature and the views
		// stay null.
		if (!getIntent().hasExtra(EXTRA_FEATURE)) {
			finish();
			return;
		}
		mFeature = (Feature) getIntent().getSerializableExtra(EXTRA_FEATURE);
		mTermsAndConditions = getIntent().getStringExtra(EXTRA_TERMS_AND_CONDITIONS);
		// The wishlist must be set up before fillViewsData reads mWishlist, and views must be
		// bound before any of the fill steps use them.
		setUpWishList(this);
		initViews();
		fillViewsData();
		setUpHeadersDescriptionContent();
		setUpMediaContent();
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	private void initViews() {
		mViewFlipperMedia = (ViewFlipper) findViewById(R.id.viewflipper_accessory_media);
		mTextViewTitle = (TextView) findViewById(R.id.text_title);
		mTextViewPrice = (TextView) findViewById(R.id.text_price);
		mTextViewOffer = (TextView) findViewById(R.id.text_offer);
		mTextViewEndOfferDate = (TextView) findViewById(R.id.text_end_offer_date);
		mTextViewCodeAccessory = (TextView) findViewById(R.id.text_code_accessory);

		mTextViewTerms = (TextView) findViewById(R.id.text_terms);
		mTextViewTerms.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				TermsAndConditionsDialogFragment.showTermsDialog(getSupportFragmentManager(), mTermsAndConditions);

			}
		});

		mViewWishlistCounterLayout = findViewById(R.id.layout_wishlist_counter);
		// These views all use the activity's onClick, which dispatches on view id.
		findViewById(R.id.imageview_counter).setOnClickListener(this);
		mTextViewWishlistCounter = (TextView) findViewById(R.id.textview_wishlist_count);
		mTextViewWishlistCounter.setOnClickListener(this);

		mTextViewAddRemove = (TextView) findViewById(R.id.text_addremove);
		mImageViewAddRemove = (ImageView) findViewById(R.id.image_addremove);

		mImageViewAddRemove.setOnClickListener(this);
		mTextViewAddRemove.setOnClickListener(this);

		mViewPagerAccessory = (ViewPager) findViewById(R.id.viewpager_accessory);
		mCirclePageIndicator = (CirclePageIndicator) findViewById(R.id.circlepageindicator);
		mImageViewMedia = (FixedAspectImageView) findViewById(R.id.imageview_accessory);

		mLinearLayoutHeaderDescriptions = (LinearLayout) findViewById(R.id.linearlayout_headers_descriptions);
		mViewExpandedImageContainer = findViewById(R.id.relativelayout_expanded_content);
		mImageViewExpandedImage = (ImageView) findViewById(R.id.imageview_expanded_image);
		// Tapping the expanded image hides the overlay and clears its background.
		mImageViewExpandedImage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mViewExpandedImageContainer.setVisibility(View.GONE);
				mImageViewExpandedImage.setBackground(null);

			}
		});

		// Header bar buttons click listeners.
		findViewById(R.id.button_close).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		findViewById(R.id.image_email).setOnClickListener(this);
		findViewById(R.id.text_email).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The preview is stopped whenever the screen is left for the wishlist or a video, so it is
		// recreated each time the activity comes back.
		initCameraBackground();
	}

	private void initCameraBackground() {
		FrameLayout f = (FrameLayout) findViewById(R.id.camera_holder);
		// Dropping the old preview first keeps only one preview in the holder after repeated
		// resumes.
		f.removeAllViews();
		mCameraPreview = new CameraPreview(this);
		f.addView(mCameraPreview);

	}

	private void fillViewsData() {
		mTextViewTitle.setText(mFeature.getTitle());
		mTextViewPrice.setText(mFeature.getPrice());

		if (mFeature.isOfferAvailable()) {
			// OR-ing the flag adds strike-through while keeping the price's other paint flags; the
			// offer price gets an asterisk and the terms link is shown with it.
			mTextViewPrice.setPaintFlags(mTextViewPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			mTextViewOffer.setText(mFeature.getOfferPrice() + "*");
			mTextViewEndOfferDate.setText(mFeature.getFormatDateOfferEnd());
			mTextViewEndOfferDate.setVisibility(View.VISIBLE);
			mTextViewOffer.setVisibility(View.VISIBLE);
			mTextViewTerms.setVisibility(View.VISIBLE);
		} else {
			mTextViewEndOfferDate.setVisibility(View.GONE);
			mTextViewOffer.setVisibility(View.GONE);
			mTextViewTerms.setVisibility(View.GONE);
		}
		mTextViewCodeAccessory.setText(mFeature.getPartNumber());
		// Sets the initial add/remove state and counter; later changes arrive through
		// onWishlistChanged.
		boolean isInWishList = mWishlist.contains(mFeature);
		setFeatureInWishList(isInWishList);
		setWishlistCount(mWishlist.size());
	}

	/**
	 * Fills the content media depends on the Feature type.
	 */
	private void setUpMediaContent() {
		// A feature that is neither a sub-gallery nor an image leaves the flipper invisible, which
		// keeps its space in the layout.
		if (ContentAccessoryContainer.isAccessorySubGallery(mFeature)) {
			// GA: Accessory Sub Gallery
			AnalyticsHelper.trackAccessoryGallery(mFeature.getTitle());
			// If it is a gallery type then it shows the sub gallery viewpager.
			mViewFlipperMedia.setDisplayedChild(FLIPPER_MEDIA_SUB_GALLERY);
			AccessorySubGalleryAdapter subGalleryAdapter = new AccessorySubGalleryAdapter(mFeature.getMedia());
			mViewPagerAccessory.setAdapter(subGalleryAdapter);
			mCirclePageIndicator.setViewPager(mViewPagerAccessory);
			// Keeps up to two pages on each side of the current one instantiated.
			mViewPagerAccessory.setOffscreenPageLimit(2);

		} else if (ContentAccessoryContainer.isAccessoryImage(mFeature)) {
			// If it is a image type then it shows the single image.
			mViewFlipperMedia.setDisplayedChild(FLIPPER_MEDIA_IMAGE);
			mImageViewMedia.setRatio(AccessoryItemAbstract.IMAGE_RATIO);
			ImageLoader.setImage(mImageViewMedia, mFeature.getFileReference());
			// The tag is the URL that mExpandedImageClickListener loads into the overlay.
			mImageViewMedia.setTag(mFeature.getFileReference());
			mImageViewMedia.setOnClickListener(mExpandedImageClickListener);
		} else {
			mViewFlipperMedia.setVisibility(View.INVISIBLE);
		}
	}

	private void setUpHeadersDescriptionContent() {
		// Clearing the layout and the map first means a rebuild never leaves stale sections.
		mLinearLayoutHeaderDescriptions.removeAllViews();
		mArrayViewDescriptions = new SparseArray<View>();
		// Fills the header content with the feature data.
		if (!TextUtils.isEmpty(mFeature.getText())) {
			createContentDescriptions(VIEW_TEXT, getString(R.string.accessory_head_description), mFeature.getText());
		}
		if (!TextUtils.isEmpty(mFeature.getSize())) {
			createContentDescriptions(VIEW_SIZE, getString(R.string.accessory_head_size), mFeature.getSize());
		}
		if (!TextUtils.isEmpty(mFeature.getInstallation())) {
			createContentDescriptions(VIEW_INSTALLATION, getString(R.string.accessory_head_installation_instructions), mFeature.getInstallation());
		}
		if (!TextUtils.isEmpty(mFeature.getAftercare())) {
			createContentDescriptions(VIEW_AFTERCARE, getString(R.string.accessory_head_aftercare), mFeature.getAftercare());
		}
	}

	private View createContentDescriptions(int idView, String textHeader, String description) {
		// Inflated without a parent and then added to the header layout by hand.
		View viewDescription = getLayoutInflater().inflate(R.layout.layout_accessory_description, null, false);
		TextView textViewHeader = (TextView) viewDescription.findViewById(R.id.textview_description_header);
		textViewHeader.setText(textHeader);
		TextView textViewContent = (TextView) viewDescription.findViewById(R.id.textview_description_content);
		textViewContent.setText(description);
		ImageView imageIcon = (ImageView) viewDescription.findViewById(R.id.imageview_header_icon);
		imageIcon.setOnClickListener(onIconContentClickListener);
		imageIcon.setTag(idView);
		mLinearLayoutHeaderDescriptions.addView(viewDescription);
		View viewContentDescription = viewDescription.findViewById(R.id.layout_wrapper_description_content);
		// Checked before the put below, so only the first section created starts open with its
		// icon hidden; every later one starts with its icon showing.
		if (mArrayViewDescriptions.size() == 0) {
			// First element will be visible with the content.
			viewContentDescription.setVisibility(View.VISIBLE);
			imageIcon.setVisibility(View.GONE);
			mCurrentIconViewClicked = imageIcon;
		} else {
			imageIcon.setVisibility(View.VISIBLE);
		}
		// The map holds the content wrapper, not the whole row, so the click handler toggles only
		// the content and leaves headers visible.
		mArrayViewDescriptions.put(idView, viewContentDescription);
		return viewDescription;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onWishlistChanged(Wishlist wishlist) {
		// The views are bound only in initViews, which onCreate skips when the feature extra is
		// missing.
		if (mViewWishlistCounterLayout != null && mTextViewWishlistCounter != null) {
			int count = wishlist.size();
			setWishlistCount(count);
			setFeatureInWishList(wishlist.contains(mFeature));
		}
	}

	public void setWishlistCount(int count) {
		// A count of zero hides the counter layout but keeps its space; the text is still set,
		// e.g. 3 is formatted through view_wishlist_count.
		int vis = count == 0 ? View.INVISIBLE : View.VISIBLE;
		mViewWishlistCounterLayout.setVisibility(vis);
		mTextViewWishlistCounter.setText(getString(R.string.view_wishlist_count, count));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the send-wishlist result is handled: its result code is passed back to this
		// screen's caller and the screen closes.
		switch (requestCode) {
		case SendWishlistActivity.REQUEST_CODE:
			setResult(resultCode);
			finish();
			break;
		}
	}

	public void setFeatureInWishList(boolean isInWishList) {
		// The red icon with the remove label marks a feature already in the wishlist; grey with
		// the add label marks one that is not.
		if (isInWishList) {
			mImageViewAddRemove.setImageResource(R.drawable.ic_add_to_favourites_red);
			mTextViewAddRemove.setText(R.string.accessory_remove);
		} else {
			mImageViewAddRemove.setImageResource(R.drawable.ic_add_to_favourites_grey);
			mTextViewAddRemove.setText(R.string.accessory_add);
		}
	}

	@Override
	public void onExitPlayerFragment() {
		// Completion is reported only once a video title was recorded on play; the player fragment
		// is hidden in either case.
		if (!TextUtils.isEmpty(mTitleVideoPlaying)) {
			// GA: Play accessory video complete
			AnalyticsHelper.trackAccessoryPlayVideo(mTitleVideoPlaying, "COMPLETE");
		}
		VideoPlayerFragment.hide(getSupportFragmentManager());
	}

	/**
	 * One page per media feature: videos get a keyframe and a play button, images get a tappable
	 * image, and any other type gives a blank page.
	 */
	public class AccessorySubGalleryAdapter extends PagerAdapter {

		private List<Feature> mMediaFeatures;

		public AccessorySubGalleryAdapter(List<Feature> mediaFeatures) {
			mMediaFeatures = mediaFeatures;
			// If null, pager adapter will believe that there is no images.
			if (null == mMediaFeatures) {
				mMediaFeatures = Collections.emptyList();
			}
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			FrameLayout layout = (FrameLayout) getLayoutInflater().inflate(R.layout.layout_accessory_sub_gallery_media, container, false);

			ImageView imageViewKeyFrameView = (ImageView) layout.findViewById(R.id.imageview_keyframe);
			ImageView imageView = (ImageView) layout.findViewById(R.id.imageview_button);
			Feature feature = mMediaFeatures.get(position);

			// The video's title and URL are stored as keyed tags on the button so the shared click
			// code can read them back without holding the feature.
			if (ContentAccessoryContainer.isAccessorySubGalleryVideo(feature)) {
				ImageLoader.setImage(imageViewKeyFrameView, feature.getKeyframe());
				ImageLoader.setImage(imageView, feature.getFileReference());
				imageView.setTag(R.id.accessory_video_title, feature.getTitle());
				imageView.setTag(R.id.accessory_video_url, feature.getTranscodes().getSomo_http());

				imageView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						mTitleVideoPlaying = (String) v.getTag(R.id.accessory_video_title);
						// GA: Play accessory video
						AnalyticsHelper.trackAccessoryPlayVideo(mTitleVideoPlaying, "PLAY");
						playVideo((String) v.getTag(R.id.accessory_video_url));
					}
				});

			} else if (ContentAccessoryContainer.isAccessorySubGalleryImage(feature)) {

				// For an image only the keyframe view shows a picture; the button view carries the
				// URL tag and opens the expanded overlay.
				ImageLoader.setImage(imageViewKeyFrameView, feature.getFileReference());
				imageView.setTag(feature.getFileReference());
				imageView.setOnClickListener(mExpandedImageClickListener);

			}
			container.addView(layout, 0);
			return layout;
		}

		@Override
		public int getCount() {
			return mMediaFeatures.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page layout itself, so the page view and its key object
			// are the same object.
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			ViewGroup layout = (ViewGroup) object;
			if (layout != null) {
				// The first child's drawable is replaced with the app icon before the children are
				// removed and the page is detached.
				if (layout.getChildCount() > 0) {
					ImageView splashImage = (ImageView) layout.getChildAt(0);
					splashImage.setImageDrawable(getResources().getDrawable(R.drawable.icon));
				}
				layout.setVisibility(View.GONE);
				layout.removeAllViews();
			}
			container.removeView((View) object);
		}

		private void playVideo(String videoUrl) {
			// The camera is stopped before fullscreen playback begins.
			if (mCameraPreview != null) {
				mCameraPreview.stop();
			}
			VideoPlayerHelper videoPlayerHelper = new VideoPlayerHelper(0);
			videoPlayerHelper.init();
			videoPlayerHelper.setActivity(AccessoryDetailActivity.this);
			videoPlayerHelper.setOnCompletionListener(new OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					onExitPlayerFragment();
				}
			});
			videoPlayerHelper.setUrl(videoUrl);
			videoPlayerHelper.setSeekPosition(0);
			videoPlayerHelper.setShouldPlayImmediately(true);
			// The video loads fullscreen from position 0 and plays at once; completion goes
			// through onExitPlayerFragment.
			videoPlayerHelper.load(videoUrl, MEDIA_TYPE.FULLSCREEN, false, -1);

			videoPlayerHelper.setLoadRequested(false);
			videoPlayerHelper.setCanRequestType(MEDIA_TYPE.FULLSCREEN);
			videoPlayerHelper.play(true, -1);
		}
	}

	@Override
	public void finish() {
		// Covers every way out, including the close button; after the early finish in onCreate the
		// preview is still null, so nothing is stopped.
		if (mCameraPreview != null) {
			mCameraPreview.stop();
		}
		super.finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.image_email:
		case R.id.text_email:
			// Emails only this feature, sending its part number and title to the send-wishlist
			// screen.
			emailAsWishList();
			break;
		case R.id.image_addremove:
		case R.id.text_addremove:
			// The value returned by the toggle is used as the new membership state to update the
			// icon and label right away.
			boolean isInWishList = addToRemoveFromWishList();
			setFeatureInWishList(isInWishList);
			break;
		case R.id.imageview_counter:
		case R.id.textview_wishlist_count:
			showWishList();
			break;
		}
	}

	public void emailAsWishList() {
		// The request code must match the case in onActivityResult so the send result is
		// forwarded and the screen closes.
		startActivityForResult(
				new Intent(this, SendWishlistActivity.class).putExtra(SendWishlistActivity.EXTRA_SINGLE_CODE, mFeature.getPartNumber()).putExtra(
						SendWishlistActivity.EXTRA_SINGLE_TITLE, mFeature.getTitle()), SendWishlistActivity.REQUEST_CODE);
	}

	public void showWishList() {
		// Camera has to be stopped when passing other activity
		if (mCameraPreview != null)
			mCameraPreview.stop();

		Intent wishlist = new Intent(this, ViewWishlistActivity.class);
		wishlist.putExtra(ViewWishlistActivity.EXTRA_TERMS_AND_CONDITIONS, mTermsAndConditions);
		// No case in onActivityResult handles this code, so returning from the wishlist screen just
		// resumes this one, and onResume rebuilds the camera.
		startActivityForResult(wishlist, ViewWishlistActivity.REQUEST_CODE);
	}

	public boolean addToRemoveFromWishList() {
		// addRemove toggles this feature in the wishlist; the same result is sent to analytics
		// with a quantity of 1.
		boolean result = mWishlist.addRemove(mFeature);
		AnalyticsHelper.trackAddOrRemoveFromWishlist(result, mFeature.getTitle(), 1);
		return result;
	}

}
