/*
 * Maps the type strings carried by features to hotspot kinds, and lets each kind copy the data its
 * screen needs from a feature into a Bundle under AbstractHotspotActivity's extra keys. getFeature
 * finds a kind by its string and falls back to NOP. putDataForFeature throws
 * InvalidBundleDataException when the feature lacks the required data; every kind checks before it
 * puts anything, so a failing kind leaves the bundle untouched.
 */
package uk.co.evrirel.vision.ui.hotspot;

import android.os.Bundle;
import android.util.Log;

import uk.co.evrirel.vision.model.MediaGallery;
import uk.co.evrirel.vision.model.brochure.Feature;
import uk.co.evrirel.vision.model.brochure.Table;
import uk.co.evrirel.vision.ui.InvalidBundleDataException;

public enum HotspotActivityType {

	NOP("nop") {
		public void putDataForFeature(Feature feature, Bundle bundle) throws InvalidBundleDataException {

		}
	},
	/**
	 * Requires a transcode URL. The file reference, which may be null, is also put as the image
	 * path.
	 */
	VIDEO("videoFeature") {
		public void putDataForFeature(Feature feature, Bundle bundle) throws InvalidBundleDataException {
			if (feature.getTranscodes() == null || feature.getTranscodes().getSomo_http() == null) {
				throw new InvalidBundleDataException("requires transcodes");
			}
			bundle.putString(AbstractHotspotActivity.INTENT_EXTRA_VIDEO_PATH, feature.getTranscodes().getSomo_http());
			bundle.putString(AbstractHotspotActivity.INTENT_EXTRA_IMAGE_PATH, feature.getFileReference());
		}
	},
	IMAGE("singleImageFeature") {
		public void putDataForFeature(Feature feature, Bundle bundle) throws InvalidBundleDataException {
			if (feature.getFileReference() == null || feature.getFileReference().length() == 0) {
				throw new InvalidBundleDataException("requires image path");
			}
			bundle.putString(AbstractHotspotActivity.INTENT_EXTRA_IMAGE_PATH, feature.getFileReference());
		}
	},
	TABLE("tableFeature") {
		public void putDataForFeature(Feature feature, Bundle bundle) throws InvalidBundleDataException {
			if (feature.getTables() == null || feature.getTables().isEmpty()) {
				throw new InvalidBundleDataException("requires table data");
			}
			// The list is copied into a Table array sized to the list, because a bundle holds
			// arrays of parcelables rather than lists.
			bundle.putParcelableArray(AbstractHotspotActivity.INTENT_EXTRA_TABLE,
					feature.getTables().toArray(new Table[feature.getTables().size()]));
		}
	},
	/**
	 * Puts nothing and never throws, so a MULTI_IMAGE_GALLERY entry always passes validation.
	 */
	MULTI_IMAGE_GALLERY("multiImageFeature") {
		public void putDataForFeature(Feature feature, Bundle bundle) throws InvalidBundleDataException {
		}
	},
	MEDIA_GALLERY("mediaGalleryFeature") {
		public void putDataForFeature(Feature feature, Bundle bundle) throws InvalidBundleDataException {
			if (feature.getMedia() == null || feature.getMedia().isEmpty()) {
				throw new InvalidBundleDataException("requires media data");
			}
			bundle.putParcelable(AbstractHotspotActivity.INTENT_EXTRA_MEDIA_GALLERY, new MediaGallery(feature.getMedia()));
		}
	};

	private static final String TAG = HotspotActivityType.class.getSimpleName();

	private String name;

	private HotspotActivityType(String name) {
		this.name = name;
	}

	public String getName() {
		return this.name;
	}

	public abstract void putDataForFeature(Feature feature, Bundle bundle) throws InvalidBundleDataException;

	/**
	 * Scans every kind and compares the type string exactly, case included. An unknown string is
	 * logged and gives NOP, so callers never receive null. Example: "tableFeature" gives TABLE,
	 * while "table" gives NOP. A null name throws NullPointerException at name.equals.
	 */
	public static HotspotActivityType getFeature(String name) {
		for (HotspotActivityType type : HotspotActivityType.values()) {
			if (name.equals(type.name)) {
				return type;
			}
		}
		Log.e(TAG, "no feature found for " + name);
		return NOP;

	}

}
