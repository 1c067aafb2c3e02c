/*
 * Saves a brochure's cover, AR data, AR XML and feature files to disk through ImageLoader, and
 * passes a fixed progress step to an optional listener after each feature file is saved.
 * downloadAll runs the sequence. countImages sets the size of the step, and loadFeatures works
 * through one feature list, stopping at its first failed file. The brochure passed to downloadAll
 * decides whether advertisement handling applies, while countImages reads its pages from the
 * brochure given to the constructor.
 */
package uk.co.evrirel.vision.ws;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;

import uk.co.evrirel.vision.model.brochure.Brochure;
import uk.co.evrirel.vision.model.brochure.Feature;
import uk.co.evrirel.vision.model.brochure.MultiImageFeature;
import uk.co.evrirel.vision.model.brochure.Page;
import uk.co.evrirel.vision.util.LogUtils;
import uk.co.evrirel.vision.ws.imageloader.ImageLoader;

public class BrochureDownloadUtils {
	
	public static final String TAG = BrochureDownloadUtils.class.getCanonicalName();

	/**
	 * Set by the constructor and read only by countImages.
	 */
	private Brochure mBrochure;

	private OnDownloadBrochureListener mListener;

	/**
	 * Receives the per-file step each time, not a running total, so a listener must add the steps
	 * up itself.
	 */
	public interface OnDownloadBrochureListener {

		public void onUpdateProgress(Integer progress);

	}

	private Context mContext;

	public BrochureDownloadUtils(Brochure brochure, Context context, OnDownloadBrochureListener listener){
		this.mContext = context;
		this.mBrochure = brochure;
		this.mListener = listener;
	}


	/**
	 * Returns false at once if the AR data or AR XML save fails. A failed cover save is only
	 * logged, and the AR data result then overwrites it. Otherwise the result is the AND of the
	 * outcome of each page, or of the advertisement's own feature list.
	 */
	public boolean downloadAll(Brochure brochure) {
		LogUtils.LOGI(TAG, "downloadAll=========ENTRY=======: "+brochure.getName()+"=====================");
		boolean success = true;

		int total = countImages(brochure);
		int increment = 0;
		if (total > 0) {
			// Integer division: with 7 images the step is 14, so seven reports add up to 98. With
			// more than 100 images the step is 0.
			increment = 100 / total;
		}

		if (!TextUtils.isEmpty(brochure.getCover())) {
			success = ImageLoader.saveFileToDisk(brochure.getCover(), mContext);
			LogUtils.LOGI(TAG, "Brochure saved: " + success);
		}

		LogUtils.LOGI(TAG, "Brochure saved: " + success);
		success = ImageLoader.saveFileToDisk(brochure.getArData(), mContext);
		LogUtils.LOGI(TAG, "ArData saved: " + success);
		if (!success) {
			return false;
		}

		success = ImageLoader.saveFileToDisk(brochure.getArXML(), mContext);
		LogUtils.LOGI(TAG, "ArXml saved: " + success);
		if (!success) {
			return false;
		}

		List<Page> pages = brochure.getPages();

		if (!brochure.isAdvertisement()){

			// a failed page fails the outcome
			for (Page page : pages) {
				List<Feature> features = page.getFeatures();
				// A page stops at its first failed file, yet later pages still load.
				success &= loadFeatures(features, increment);
			}
		}

		// Advertisements hold their features on the brochure itself rather than on pages, so the
		// page loop above is skipped for them.
		if(brochure.isAdvertisement() && brochure.getFeatures().size()>0){
			success&=loadFeatures(brochure.getFeatures(), increment);
		}

		LogUtils.LOGI(TAG, "Downloading Brochure=========EXIT=======: "+brochure.getName()+"=====================");
		return success;
	}

	/**
	 * Saves each feature's file reference and then its multi-image entries, reporting the
	 * increment after every successful save. Empty references are skipped without a report. The
	 * first failed save returns false and leaves the rest of the list unsaved.
	 */
	private boolean loadFeatures(List<Feature> features, int increment) {
		boolean success = true;
		for (Feature feature : features) {
			if (!TextUtils.isEmpty(feature.getFileReference())) {			

				if (!TextUtils.isEmpty(feature.getFileReference())) {
					success = ImageLoader.saveFileToDisk(feature.getFileReference(), mContext);
				}

				if (!success) {
					return false;
				}

				if (mListener != null) {
					mListener.onUpdateProgress(increment);
				}
			}

			if (feature.getTranscodes() != null) {
				// transcodes are only logged
				LogUtils.LOGI(TAG, feature.getTranscodes().toString());
			}

			MultiImageFeature multifeature = feature.getMultiImageFeature();
			if (multifeature != null) {
				List<String> multiImages = multifeature.getImages();
				if (multiImages != null) {
					for (String s : multiImages) {
						if (!TextUtils.isEmpty(s)) {
							success = ImageLoader.saveFileToDisk(s, mContext);
							if (!success) {
								return false;
							}
							if (mListener != null) {
								mListener.onUpdateProgress(increment);
							}
						}
					}
				}
			}
		}
		return success;
	}

	/**
	 * Counts non-empty file references and non-empty multi-image entries over all pages, the same
	 * files that loadFeatures reports. It returns 0 for an advertisement. The advertisement check
	 * uses the argument, but the pages come from mBrochure.
	 */
	private int countImages(Brochure brochure) {
		int imageCount = 0;
		if (!brochure.isAdvertisement()){

			List<Page> pages = mBrochure.getPages();
			for (Page page : pages) {
				List<Feature> features = page.getFeatures();
				for (Feature feature : features) {
					if (!TextUtils.isEmpty(feature.getFileReference())) {
						imageCount++;
					}

					if (feature.getTranscodes() != null) {
						// transcodes are only logged
						LogUtils.LOGI(TAG, feature.getTranscodes().toString());
					}

					MultiImageFeature multifeature = feature.getMultiImageFeature();
					if (multifeature != null) {
						List<String> multiImages = multifeature.getImages();
						if (multiImages != null) {
							for (String s : multiImages) {
								if (!TextUtils.isEmpty(s)) {
									imageCount++;
								}
							}
						}
					}
				}
			}
		}
		return imageCount;
	}
}
