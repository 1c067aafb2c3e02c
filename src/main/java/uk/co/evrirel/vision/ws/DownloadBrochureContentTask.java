/*
 * Downloads a brochure's files on an AsyncTask background thread. If every step succeeds, it
 * stores the brochure through an ORMLite DAO on the main thread. doInBackground passes the first
 * argument to downloadAll, which saves the cover, AR data, AR XML and then the feature files.
 * After each step it increases mTotalProgress and publishes a percentage. A failed save sends an
 * error message id through the listener. onPostExecute saves and notifies only when the shared
 * success field is true, so a failed run ends with nothing but those messages.
 */
package uk.co.evrirel.vision.ws;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

import uk.co.evrirel.vision.R;
import uk.co.evrirel.vision.model.brochure.Brochure;
import uk.co.evrirel.vision.model.brochure.Feature;
import uk.co.evrirel.vision.model.brochure.MultiImageFeature;
import uk.co.evrirel.vision.model.brochure.Page;
import uk.co.evrirel.vision.model.persistence.DatabaseHelper;
import uk.co.evrirel.vision.util.LogUtils;
import uk.co.evrirel.vision.ws.imageloader.ImageLoader;

/**
 * Params are brochures, of which only the first is used. Progress is a percentage, and the Long
 * result is always 0.
 */
public class DownloadBrochureContentTask extends AsyncTask<Brochure, Integer, Long> {
	public static final String TAG = DownloadBrochureContentTask.class.getSimpleName();

	/**
	 * {@link Brochure}
	 */
	private Brochure brochure;

	/**
	 * The {@link Context}
	 */
	private Context mContext;

	/**
	 * The {@link OnDownloadBrochureListener}.
	 */
	private OnDownloadBrochureListener mListener;

	/**
	 * True if the download was success.
	 */
	private boolean success = false;

	/**
	 * Progress increment
	 */
	private float mProgressIncrement;

	/**
	 * Number of completed downloads.
	 */
	private int mTotalProgress;

	public interface OnDownloadBrochureListener {
		/**
		 * Called before any work starts. On a fresh task the increment is still 0, so the value
		 * passed is 0.
		 */
		public void onPreExecute(int progress);

		public void onProgressUpdate(Integer progress);

		public void onPostExecute(Brochure brochure);

		/**
		 * Called from the background thread inside downloadAll and loadFeatures, with
		 * R.string.err_network_title, for each failed save.
		 */
		public void onMessage(int error);

	}

	public DownloadBrochureContentTask(Context context, OnDownloadBrochureListener listener){
		mContext = context;
		mListener = listener;
	}

	@Override
	protected Long doInBackground(Brochure... brochures) {
		long totalSize = 0;
		// Stored in the field so that countImages and onPostExecute read the same brochure.
		brochure = brochures[0];
		success = downloadAll(brochure);
		// totalSize is never changed, so the result is always 0.
		return totalSize;
	}

	@Override
	protected void onPreExecute() {
		if (mListener != null) {
			mListener.onPreExecute(getProgress());
		}
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		if (mListener != null) {
			mListener.onProgressUpdate(progress[0]);
		}
	}

	@Override
	protected void onPostExecute(Long result) {
		// doInBackground sets success before onPostExecute runs on the main thread.
		if (success) {

			// A new helper is made for each save and closed in finally, whether or not
			// createIfNotExists throws. A SQL failure is only logged, and the listener is still
			// told the brochure is done.
			DatabaseHelper helper = new DatabaseHelper(mContext);
			try {
				LogUtils.LOGD(TAG, "Saving brochure:" + brochure.getTitle());
				Dao<Brochure, String> brochureDao = helper.getBrochureDao();
				brochureDao.createIfNotExists(brochure);
			} catch (SQLException e) {
				LogUtils.LOGE(TAG, "Could not save brochure", e);
			} finally {
				helper.close();
			}
			

			if (mListener != null) {
				mListener.onPostExecute(brochure);
			}
		}
	}

	/**
	 * Counts the same files that loadFeatures saves, so the per-step percentage can total 100. It
	 * returns 0 for an advertisement.
	 */
	private int countImages(Brochure brochure) {
		int imageCount = 0;
		if (!brochure.isAdvertisement()){

			List<Page> pages = this.brochure.getPages();
			for (Page page : pages) {
				List<Feature> features = page.getFeatures();
				for (Feature feature : features) {
					if (!TextUtils.isEmpty(feature.getFileReference())) {
						imageCount++;
						LogUtils.LOGD(TAG, "IMAGE "+imageCount);
					}

					if (feature.getTranscodes() != null) {
						// transcodes are only logged
						LogUtils.LOGD(TAG, feature.getTranscodes().toString());
					}

					MultiImageFeature multifeature = feature.getMultiImageFeature();
					if (multifeature != null) {
						List<String> multiImages = multifeature.getImages();
						if (multiImages != null) {
							for (String s : multiImages) {
								if (!TextUtils.isEmpty(s)) {
									imageCount++;
									LogUtils.LOGD(TAG, "IMAGE "+imageCount);
								}
							}
						}
					}
				}
			}
		}
		return imageCount;
	}

	private boolean downloadAll(Brochure brochure) {

		LogUtils.LOGD(TAG, "IMAGE starting downloads");
		// The count is held as a float so the increment is a float division. For example, 7 images
		// gives 100 / (3 + 7) = 10.0, so the three fixed steps and seven images reach 100. With no
		// images the increment stays 0 and every report is 0.
		float total = countImages(brochure);
		mProgressIncrement = 0;
		if (total > 0) {
			// the cover, AR data and AR XML count as three extra steps
			mProgressIncrement = 100 / (3 + total);
		}
		LogUtils.LOGD(TAG, "IMAGE total " + total + " increment " + mProgressIncrement);
		boolean success = true;

		if (!TextUtils.isEmpty(brochure.getCover())) {
			success = ImageLoader.saveFileToDisk(brochure.getCover(), mContext);
			LogUtils.LOGD(TAG, "Brochure saved: " + success);
			if (!success && mListener != null) {
				mListener.onMessage(R.string.err_network_title);
			}
		}

		LogUtils.LOGD(TAG, "IMAGE Brochure saved: " + success);
		// The cover step is counted even when the cover is empty or its save failed, and a cover
		// failure does not stop the run. The AR data result then overwrites success.
		mTotalProgress++;
		publishProgress(getProgress());
		success = ImageLoader.saveFileToDisk(brochure.getArData(), mContext);
		LogUtils.LOGD(TAG, "IMAGE ArData saved: " + success);
		// A failure of AR data or AR XML ends the download early, so no feature file is fetched
		// and onPostExecute does nothing.
		if (!success) {
			if (mListener != null) {
				mListener.onMessage(R.string.err_network_title);
			}
		} else {
			mTotalProgress++;
			publishProgress(getProgress());
			success = ImageLoader.saveFileToDisk(brochure.getArXML(), mContext);
			LogUtils.LOGD(TAG, "ArXml saved: " + success);
			if (!success) {
				if (mListener != null) {
					mListener.onMessage(R.string.err_network_title);
				}
			} else {
				mTotalProgress++;
				publishProgress(getProgress());
				List<Page> pages = brochure.getPages();

				if (!brochure.isAdvertisement()){

					for (Page page : pages) {
						List<Feature> features = page.getFeatures();
						// A failed page fails the result. A failed file ends only that page's loop.
						success &= loadFeatures(features);
					}

				}

				// Advertisements keep their features on the brochure rather than on pages.
				if(brochure.isAdvertisement() && brochure.getFeatures().size()>0){
					success&=loadFeatures(brochure.getFeatures());
				}

				LogUtils.LOGD(TAG, "Downloading Brochure=========EXIT=======: "+brochure.getName()+"=====================");
			}
		}

		return success;
	}

	/**
	 * Goes through features in the same way as countImages. Each successful save adds one step and
	 * publishes it. The first failed save sends an error message and returns false for this list
	 * only, so the caller carries on with the next page.
	 */
	private boolean loadFeatures(List<Feature> features) {
		boolean success = true;
		for (Feature feature : features) {
			if (!TextUtils.isEmpty(feature.getFileReference())) {			

				success = ImageLoader.saveFileToDisk(feature.getFileReference(), mContext);
				if (!success) {
					if (mListener != null) {
						mListener.onMessage(R.string.err_network_title);
					}
					return success;
				} else {
					mTotalProgress++;
					publishProgress(getProgress());
				}
			}

			if (feature.getTranscodes() != null) {
				// transcodes are only logged
				LogUtils.LOGD(TAG, feature.getTranscodes().toString());
			}

			MultiImageFeature multifeature = feature.getMultiImageFeature();
			if (multifeature != null) {
				List<String> multiImages = multifeature.getImages();
				if (multiImages != null) {
					for (String s : multiImages) {
						if (!TextUtils.isEmpty(s)) {
							success = ImageLoader.saveFileToDisk(s, mContext);
							if (success) {
								mTotalProgress++;
								publishProgress(getProgress());
							} else { 
								if (mListener != null) {
									mListener.onMessage(R.string.err_network_title);
								}
								return success;
							}
						}
					}
				}
			}
		}
		return success;
	}

	/**
	 * Truncates toward zero. With 3 images the increment is 100 / 6 ≈ 16.67, so two steps give
	 * 33.33, reported as 33. With 1 image the increment is 25.0, and three steps give 75.
	 */
	private int getProgress() {
		LogUtils.LOGD(TAG, "IMAGE PROGRESS " + (int) (mTotalProgress * mProgressIncrement) + " (" + mTotalProgress + ")");
		return (int) (mTotalProgress * mProgressIncrement);
	}
}
