/*
 * Shows a tapped feature as a left-anchored dialog and lets the user open a full-screen activity
 * for it. The feature arrives serialised in the fragment arguments. onCreateDialog indexes its
 * related features by kind, picks an image, video or text layout from that map, and records the
 * container's default size for the expand toggle. On expand, putFeatureData fills a bundle from
 * the map, dropping kinds whose data fail validation, and getActivityClassForFeatures picks the
 * target from the kinds left. For videos, a background task grabs a frame and puts it into the
 * dialog's image.
 */
package uk.co.evrirel.vision.ui.hotspot;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import uk.co.evrirel.vision.R;
import uk.co.evrirel.vision.model.brochure.Feature;
import uk.co.evrirel.vision.ui.InvalidBundleDataException;
import uk.co.evrirel.vision.ui.images.MediaGalleryActivity;
import uk.co.evrirel.vision.ui.images.SingleImageActivity;
import uk.co.evrirel.vision.ui.video.SingleVideoActivity;
import uk.co.evrirel.vision.ws.imageloader.ImageLoader;

import wseemann.media.FFmpegMediaMetadataRetriever;

public class HotspotDialogFragment extends DialogFragment{

	public static final String TAG = HotspotDialogFragment.class.getSimpleName();

    public static final String INTENT_EXTRA_FEATURE = " uk.co.evrirel.vision.fragment.INTENT_EXTRA_FEATURE";

	/**
	 * Set once in onCreateDialog. Decides whether the expand tap launches an activity or only
	 * toggles the dialog size.
	 */
	private boolean hasRelatedFeatures;
	private Feature feature;
	private Dialog dialog;
	private RetrieveFirstFrameTask retrieveFrameTask;
    /**
     * Starts false, so the first toggle goes full screen.
     */
    private boolean isFullscreen;
    private View container;
    /**
     * The three defaults are read from the container right after its layout is set, and are
     * restored when leaving full screen.
     */
    private int defaultWidth;
    private int defaultHeight;
    private int defaultLeftMargin;


    /**
     * Keyed by type, so if two related features share a type, the later one wins. All unrecognised
     * types collapse onto the single NOP key. Kept in the types' order, so an image's path is put
     * after a video's thumbnail.
     */
    private Map<HotspotActivityType, Feature> features = new EnumMap<>(HotspotActivityType.class);

	/**
	 * With related features, a tap validates the map into a bundle and starts the matching
	 * activity, leaving the dialog open. If no surviving kind maps to an activity, the dialog is
	 * dismissed instead.
	 */
	private View.OnClickListener expandClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			if (hasRelatedFeatures) {
				Bundle bundle = new Bundle();
				putFeatureData(bundle, feature);
				Class<? extends AbstractHotspotActivity> activity = getActivityClassForFeatures();
				if (activity != null) {
					Intent intent = new Intent(getActivity(), activity).putExtras(bundle);
					getActivity().startActivity(intent);
				}
				else {
					dismiss();
				}
			}
			else {
				//Toggle dialog between full screen and its default size
                isFullscreen = !isFullscreen;
                // Both the window and the container are resized, because otherwise the container
                // keeps its own stored width, height and margin inside a full window.
                if (isFullscreen) {
                    dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) container.getLayoutParams();
                    mlp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    mlp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    mlp.setMargins(0,0,0,0);
                    container.setLayoutParams(mlp);
                    container.requestLayout();
                }
                else {
                    dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) container.getLayoutParams();
                    mlp.width = defaultWidth;
                    mlp.height = defaultHeight;
                    // Only the left margin was recorded, so the other three margins are set to 0
                    // rather than restored.
                    mlp.setMargins(defaultLeftMargin,0,0,0);

                    container.setLayoutParams(mlp);
                    container.requestLayout();
                }
			}
		}
	};

	private View.OnClickListener videoExpandClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Attached only in the VIDEO layout, so it does not check hasRelatedFeatures. As in
			// expandClickListener, features with invalid data are removed before the activity is chosen.
			Bundle bundle = new Bundle();
			putFeatureData(bundle, feature);
			Class<? extends AbstractHotspotActivity> activity = getActivityClassForFeatures();
			if (activity != null) {
                // Set only on this path and only once an activity was found, so the video screen
                // opens straight into full mode.
                bundle.putBoolean(SingleVideoActivity.EXTRA_LAUNCH_FULL_MODE, true);
				Intent intent = new Intent(getActivity(), activity).putExtras(bundle);
				getActivity().startActivity(intent);
			}
			else {
				dismiss();
			}
		}
	};



    /**
     * Stores the feature as a serializable argument. If a fragment occupies screen_root it is
     * replaced there; otherwise the dialog is added under TAG with no container, which is why
     * remove checks both places.
     */
    public static void create(FragmentManager manager, Feature feature) {
		Fragment fragment = new HotspotDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable(INTENT_EXTRA_FEATURE, feature);
		fragment.setArguments(bundle);
		FragmentTransaction fragmentTransaction = manager.beginTransaction();

		// Root fragment might not be there
		Fragment rootFragment = manager.findFragmentById(R.id.screen_root);
		if (rootFragment != null) {
			fragmentTransaction.replace(R.id.screen_root, fragment).commit();
		} else {
			fragmentTransaction.add(fragment, TAG).show(fragment).commit();
		}
	}

	public static void remove(FragmentManager manager) {
		// look in both places
		Fragment fragment = manager.findFragmentById(R.id.screen_root);
		if (fragment == null) {
			fragment = manager.findFragmentByTag(TAG);
		}
		if (fragment != null) {
			// Allows the removal even after the host's state was saved; the change may then be
			// lost on restore.
			manager.beginTransaction().remove(fragment).commitAllowingStateLoss();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		feature = (Feature) this.getArguments().getSerializable(INTENT_EXTRA_FEATURE);
		// A null or empty related list leaves the map empty. This gives the text layout, and the
		// expand tap then only toggles the size.
		hasRelatedFeatures = feature.getRelatedFeatures() != null && !feature.getRelatedFeatures().isEmpty();
		if (hasRelatedFeatures) {
			for (Feature thisFeature : feature.getRelatedFeatures()) {
				features.put(HotspotActivityType.getFeature(thisFeature.getType()), thisFeature);
			}
		}

        dialog = new Dialog(getActivity(), R.style.FullHeightDialog);
        WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
        // Left gravity keeps the default-size dialog against the left edge.
        wmlp.gravity = Gravity.LEFT;

        createLayoutForHotspotType(dialog, feature);

        // Must follow createLayoutForHotspotType, since layout_container exists only after
        // setContentView. Every layout used must provide it with margin layout params, or the next
        // lines fail.
        container = dialog.findViewById(R.id.layout_container);
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) container.getLayoutParams();
        defaultWidth = mlp.width;
        defaultHeight = mlp.height;
        defaultLeftMargin = mlp.leftMargin;

        return dialog;
	}

	/**
	 * The map is checked in this order: IMAGE; then the first media gallery item, if it has a file
	 * reference; then VIDEO; otherwise text. Example: with VIDEO and MEDIA_GALLERY present, the
	 * image layout is used when the first item has a path, and the video layout when that path is
	 * null. Title and text always come from the tapped feature, not from the related one.
	 */
	private void createLayoutForHotspotType(Dialog dialog, Feature feature) {
		if (features.containsKey(HotspotActivityType.IMAGE)) {
			String path = features.get(HotspotActivityType.IMAGE).getFileReference();
			createImageLayout(dialog, path, feature);
		}
		else {
			if (features.containsKey(HotspotActivityType.MEDIA_GALLERY)) {
				List<Feature> galleryImages = features.get(HotspotActivityType.MEDIA_GALLERY).getMedia();
				if (galleryImages != null && galleryImages.size() > 0) {
					Feature firstImage = galleryImages.get(0);
					if (firstImage.getFileReference() != null) {
						createImageLayout(dialog, firstImage.getFileReference(), feature);
						return;
					}
				}
			}
			if (features.containsKey(HotspotActivityType.MULTI_IMAGE_GALLERY)){

			}
			if (features.containsKey(HotspotActivityType.VIDEO)) {
				Feature videoFeature = features.get(HotspotActivityType.VIDEO);
				String thumbnailPath = videoFeature.getFileReference();
				createVideoLayout(dialog, thumbnailPath, feature);
				// The launch listener goes on tv_image, the view that later receives the fetched
				// frame; the thumbnail itself is loaded into play_image.
				ImageView imageView = (ImageView) dialog.findViewById(R.id.tv_image);
				imageView.setOnClickListener(videoExpandClickListener);
				retrieveFrameTask = new RetrieveFirstFrameTask();
				// A null URL is passed when the video has no transcodes; onPostExecute only logs
				// when no bitmap results.
				retrieveFrameTask.execute(videoFeature.getTranscodes() == null ? null : videoFeature.getTranscodes().getSomo_http());
			} else {
				createTextLayout(dialog, feature);
			}
		}

	}

	/**
	 * Title and text_layout must exist in this layout, but the description view is optional.
	 * Tapping the text area runs expandClickListener.
	 */
	private void createImageLayout(Dialog dialog, String imagePath, Feature feature) {
		dialog.setContentView(R.layout.fragment_hotspot_img_dialog);

		ImageView image = (ImageView) dialog.findViewById(R.id.tv_image);
		TextView title = (TextView) dialog.findViewById(R.id.tv_title);
		title.setText(feature.getTitle());
		ImageLoader.setImage(image, imagePath);
		TextView descView = (TextView) dialog.findViewById(R.id.tv_description);
		if (descView != null) {
			descView.setText(feature.getText());
		}
		dialog.findViewById(R.id.text_layout).setOnClickListener(expandClickListener);
	}

	/**
	 * Same as the image layout but inflates the video layout, and the thumbnail goes into
	 * play_image.
	 */
	private void createVideoLayout(Dialog dialog, String imagePath, Feature feature) {
		dialog.setContentView(R.layout.fragment_hotspot_video_dialog);

		ImageView image = (ImageView) dialog.findViewById(R.id.play_image);
		TextView title = (TextView) dialog.findViewById(R.id.tv_title);
		title.setText(feature.getTitle());
		ImageLoader.setImage(image, imagePath);
		TextView descView = (TextView) dialog.findViewById(R.id.tv_description);
		if (descView != null) {
			descView.setText(feature.getText());
		}
		dialog.findViewById(R.id.text_layout).setOnClickListener(expandClickListener);
	}

	/**
	 * In the text-only layout, description and title must exist, and the expand control, not the
	 * text area, gets the listener.
	 */
	private void createTextLayout(Dialog dialog, Feature feature) {

		dialog.setContentView(R.layout.fragment_hotspot_diaog);
		TextView tvDescription = (TextView) dialog.findViewById(R.id.tv_description);
		tvDescription.setText(feature.getText());
		TextView title = (TextView) dialog.findViewById(R.id.tv_title);
		title.setText(feature.getTitle());
		dialog.findViewById(R.id.expand).setOnClickListener(expandClickListener);
	}

	/**
	 * Each remaining kind writes its data in EnumMap order, so with VIDEO and IMAGE both present,
	 * IMAGE's path overwrites the video's image path. Kinds that throw are removed from the map
	 * itself, which excludes them from the activity choice that follows and from later taps. The
	 * bundle is filled in place; callers ignore the return value.
	 */
	private Bundle putFeatureData(Bundle bundle, Feature feature) {

		Iterator<Map.Entry<HotspotActivityType, Feature>> iterator = features.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<HotspotActivityType, Feature> entry = iterator.next();
			try {
				entry.getKey().putDataForFeature(entry.getValue(), bundle);
			} catch (InvalidBundleDataException e) {
				// Logged first: an EnumMap entry cannot be read once it is removed.
				Log.e(TAG, "invalid data for features, possible server error " + entry.getValue().getType());
				// Removing through the iterator keeps the traversal going over the remaining
				// entries.
				iterator.remove();
			}
		}

		// Title and content are added only together and only when the text is non-empty. Example:
		// a feature with a title but empty text passes neither.
		if (!TextUtils.isEmpty(feature.getText())) {
			bundle.putString(AbstractHotspotActivity.INTENT_EXTRA_TITLE, feature.getTitle());
			bundle.putString(AbstractHotspotActivity.INTENT_EXTRA_CONTENT, feature.getText());
		}

		return bundle;
	}

	/**
	 * Fetches a video frame off the main thread. onPostExecute runs on the main thread and hands a
	 * non-null result to setVideoImage.
	 */
	private class RetrieveFirstFrameTask extends AsyncTask<String, Bitmap, Bitmap> {

		@Override
		protected Bitmap doInBackground(String... strings) {

			String url = strings[0];
			FFmpegMediaMetadataRetriever mmr = new FFmpegMediaMetadataRetriever();
			Bitmap bitmap;

			try {
				mmr.setDataSource(url);
				// A default frame is fetched first. Only if that succeeds is the sync frame
				// closest to 1000000 microseconds (one second in) tried, and the first frame is
				// kept when that attempt returns null.
				bitmap = mmr.getFrameAtTime();
				if (bitmap != null) {
					Bitmap secondaryBitmap = mmr.getFrameAtTime(1000000, FFmpegMediaMetadataRetriever.OPTION_CLOSEST_SYNC);
					if (secondaryBitmap != null) {
						bitmap = secondaryBitmap;
					}
				}
				return bitmap;
			}
			catch (IllegalArgumentException ex) {
				ex.printStackTrace();
				Log.e(TAG, "problem retrieving frame " + ex);
				return null;
			}
			catch (RuntimeException ex) {
				ex.printStackTrace();
				Log.e(TAG, "problem retrieving frame " + ex);
				return null;
			}
			finally {
				// Release always runs. A failure here is only logged, so it cannot replace the
				// value already returned.
				try {
					mmr.release();
				}
				catch (RuntimeException ex) {
					Log.e(TAG, "problem retrieving frame " + ex);
				}

			}
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			super.onPostExecute(bitmap);
			if (bitmap != null) {
				setVideoImage(bitmap);
			} else {
				Log.e(TAG, "problem retrieving first frame");
			}
		}
	}

	/**
	 * Looks up tv_image in whatever layout the dialog holds now. Nothing happens if the dialog or
	 * the view is missing.
	 */
	private void setVideoImage(Bitmap bitmap) {
		if (dialog != null) {
			ImageView imageView = (ImageView) dialog.findViewById(R.id.tv_image);
			if (imageView != null) {
				imageView.setImageBitmap(bitmap);
			}
		}
	}

	/**
	 * Priority is TABLE, then IMAGE, then VIDEO, then MEDIA_GALLERY. Example: IMAGE with VIDEO
	 * gives SingleImageActivity, but if IMAGE failed validation and was removed, VIDEO gives
	 * SingleVideoActivity. A map holding only NOP or MULTI_IMAGE_GALLERY gives null, and the
	 * callers then dismiss.
	 */
	private Class<? extends AbstractHotspotActivity> getActivityClassForFeatures() {

		Class<? extends AbstractHotspotActivity> activity = null;
		if (features.containsKey(HotspotActivityType.TABLE)) {
			activity = TableHotSpotActivity.class;
		}
		else if (features.containsKey(HotspotActivityType.IMAGE)) {
			activity = SingleImageActivity.class;
		}
		else if (features.containsKey(HotspotActivityType.VIDEO)) {
			activity = SingleVideoActivity.class;
		}
		else if (features.containsKey(HotspotActivityType.MEDIA_GALLERY)) {
			activity = MediaGalleryActivity.class;
		}
		else {
			Log.e(TAG, "getActivityForFeatures:: invalid combination of features " + features.toString());
		}
		return activity;
	}

}
