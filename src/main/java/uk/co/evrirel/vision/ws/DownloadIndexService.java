/*
 * Runs on the IntentService worker thread to fetch the brochure index, store it in Data, then try
 * each advert and accessory brochure it lists, and finally fetch the dealer list. Each network
 * call blocks on a RequestFuture, so the steps run strictly in order. Progress goes out as
 * UPDATE_CONTENT broadcasts rising from 4 up to 100. The run ends with ACTION_COMPLETED or
 * ACTION_ERROR. Queues, saved maps and increment hold state for one intent and are reset by
 * releaseResources, while the static instanceExecuted flag records across instances whether a run
 * has finished.
 */
package uk.co.evrirel.vision.ws;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import com.android.volley.toolbox.RequestFuture;
import com.crashlytics.android.Crashlytics;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ExecutionException;

import uk.co.evrirel.vision.model.Data;
import uk.co.evrirel.vision.model.brochure.Brochure;
import uk.co.evrirel.vision.model.brochure.TriggerSet;
import uk.co.evrirel.vision.model.dealers.Dealer;
import uk.co.evrirel.vision.model.mapping.BrochureListing;
import uk.co.evrirel.vision.tracker.AnalyticsHelper;
import uk.co.evrirel.vision.util.LogUtils;
import uk.co.evrirel.vision.ws.imageloader.ImageLoader;
import uk.co.evrirel.vision.ws.rest.BrochureRestHelper;
import uk.co.evrirel.vision.ws.rest.LocateCentreRestHelper;

public class DownloadIndexService extends IntentService {

	public static final String TAG = DownloadIndexService.class.getSimpleName();

	// to know if this is a first execution
	private static WeakReference<Boolean> instanceExecuted;

	/**
	 * Work queue filled by setDataInTheApp and drained one brochure at a time by the poll loop, in
	 * insertion order.
	 */
	private Queue<Brochure> mAdvertsToDownload = new LinkedList<>();

	private Queue<Brochure> mAccessoriesToDownload = new LinkedList<>();

	/**
	 * Collects only brochures whose full download succeeded, keyed by cover marker name, and is
	 * handed to Data after both loops.
	 */
	private Map<String, Brochure> mSavedAdverts = new HashMap<>();

	private Map<String, Brochure> mSavedAccessories = new HashMap<>();

    /**
     * Base percentage of the current stage; per-item progress is added on top of it.
     */
    private int progressStatus;

    /**
     * valueToIncrementAdverts is 80 split evenly over all queued items, and increment sums it once
     * per item, so the item stage spans 10 to 90.
     */
    private double increment, valueToIncrementAdverts;

	public DownloadIndexService() {
		super(DownloadIndexService.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set on each creation, so isInstanceCreated becomes true while hasServiceBeenExecuted
		// still reports false until a run succeeds.
		instanceExecuted = new WeakReference<Boolean>(false);
	}

	/**
	 * True once onCreate has stored a flag, whatever its value. False before any creation or after
	 * forgetExecution.
	 */
	public static boolean isInstanceCreated() {
		if (instanceExecuted == null || instanceExecuted.get() == null) {
			return false;
		}
		return true;
	}

	/**
	 * Forgets the runs so far, for when the data they fetched is dropped: the next start fetches
	 * the index again.
	 */
	public static void forgetExecution() {
		instanceExecuted = null;
	}

	/**
	 * Called only at the end of the success path of onHandleIntent.
	 */
	private void setServiceExecuted() {
		instanceExecuted = new WeakReference<Boolean>(true);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {

			AnalyticsHelper.logProcessEvent("JSON_LOAD",
					WebURLConstants.Audi.getBrochures(), "starting");

            // Sent before the blocking listing request.
            progressStatus = 4;
            sendUpdated(progressStatus);
			RequestFuture<BrochureListing> brochureListingRequestFuture = RequestFuture
					.newFuture();
			BrochureRestHelper.getBrochureList(brochureListingRequestFuture,
					brochureListingRequestFuture);
			try {
				// The same future serves as listener and error listener, so get() blocks this
				// thread until the request ends, and a request error surfaces as
				// ExecutionException.
				BrochureListing response = brochureListingRequestFuture.get();
				// saves the AR trigger files to disk
				final List<TriggerSet> triggerSets = response.getTriggerSets();
				// Each trigger set may name an AR xml file and an AR data file. Null or empty
				// names are skipped, and all files are saved before the listing is published.
				for (TriggerSet t : triggerSets) {
					final String arXml = t.getARxml();
					final String arDatum = t.getARdat();
					if (!TextUtils.isEmpty(arXml)) {
						LogUtils.LOGD("AudiFiles", "saving file to disk " + arXml);
						ImageLoader.saveFileToDisk(arXml, this);
					}

					if (!TextUtils.isEmpty(arDatum)) {
						LogUtils.LOGD("AudiFiles", "saving file to disk " + arDatum);
						ImageLoader.saveFileToDisk(arDatum, this);
					}
				}

                progressStatus = 6;
                sendUpdated(progressStatus);

				setDataInTheApp(response);

                progressStatus = 10;
                sendUpdated(progressStatus);

                // With 3 adverts and 5 accessories each item is worth 80/8 = 10. The first item
                // sends 10+10 = 20 and the last sends 10+80 = 90, as each download starts. With
                // nothing queued the quotient is infinite but unused, since neither loop calls
                // downloadAdvertAccessory.
                valueToIncrementAdverts = 80d / (mAdvertsToDownload.size() + mAccessoriesToDownload.size());
                // Each call handles one brochure and returns false only once its queue is empty,
                // hence the empty body. All adverts go before any accessory.
                while (downloadAdvertFromPoll()) {
                }

                while (downloadAccessoryFromPoll()) {
                }
			} catch (InterruptedException e) {
				LogUtils.LOGE(TAG, " InterruptedException ", e);
				Crashlytics.logException(e);
				// These can only come from the listing get, before anything is stored in Data.
				// Rethrowing sends the run to the outer catch, which broadcasts ACTION_ERROR
				// without marking it executed.
				throw e;
			} catch (ExecutionException e) {
				LogUtils.LOGE(TAG, " ExecutionException ", e);
				Crashlytics.logException(e);
				throw e;
			}

			Data.getInstance().setAdverts(mSavedAdverts);
			Data.getInstance().setAccessories(mSavedAccessories);

			// downloadDealers catches its own failures, so a failed dealer fetch still ends in
			// ACTION_COMPLETED, just without the 100 update.
			downloadDealers();

			// Reached only when nothing above threw. Any exception skips this and broadcasts
			// ACTION_ERROR instead.
			setServiceExecuted();
			sendBroadcast(new Intent("uk.co.evrirel.vision.ws.receivers.UpdateDownloadReceiver.ACTION_COMPLETED"));
			AnalyticsHelper.logProcessEvent("JSON_LOAD",
					WebURLConstants.Audi.getBrochures(), "completed");
			stopSelf();
		} catch (Exception ex) {
			AnalyticsHelper.logProcessEvent("JSON_LOAD",
					WebURLConstants.Audi.getBrochures(), "error");
			LogUtils.LOGE(TAG, "", ex);
			Crashlytics.logException(ex);
			sendBroadcast(new Intent("uk.co.evrirel.vision.ws.receivers.UpdateDownloadReceiver.ACTION_ERROR"));
		}finally {
			// Runs after success or error, so a later intent on this same instance starts with
			// empty queues and maps and a zero increment.
			releaseResources();
		}
	}


	/**
	 * releases the resources
	 */
	private void releaseResources(){
		mAdvertsToDownload = new LinkedList<>();
		mAccessoriesToDownload = new LinkedList<>();
		mSavedAdverts = new HashMap<>();
		mSavedAccessories = new HashMap<>();
		increment = 0;
	}


	/**
	 * Stores the brochure listing in the app and queues its adverts and accessories for download
	 * @param result the downloaded brochure listing
	 */
	private void setDataInTheApp(BrochureListing result) {
		// sets the key-value brochure maps
		result.prepareBrochuresMaps();
		// Published before any brochure downloads, so the listing is set even if later steps fail.
		Data.getInstance().setBrochureListing(result);
		final HashMap<String, Brochure> advertsMap = result.getAdvertsMap();
		final HashMap<String, Brochure> accessoriesMap = result.getAccessoriesMap();
		mAdvertsToDownload.addAll(advertsMap.values());
		mAccessoriesToDownload.addAll(accessoriesMap.values());
	}

	private void downloadDealers() {
        // Dealers come last, between the item stage ending at 90 and the final 100.
        progressStatus = 95;
        sendUpdated(progressStatus);
		RequestFuture<ArrayList<Dealer>> dealersRequestFuture = RequestFuture
				.newFuture();
		LocateCentreRestHelper.getDealersCentresList(
				dealersRequestFuture, dealersRequestFuture);
		try {
			// On failure setDealers is not called; the error is only logged.
			ArrayList<Dealer> response = dealersRequestFuture.get();
			Data.getInstance().setDealers(response);
            progressStatus = 100;
            sendUpdated(progressStatus);
		} catch (InterruptedException e) {
			LogUtils.LOGE(TAG, "InterruptedException", e);
			Crashlytics.logException(e);
		} catch (ExecutionException e) {
			LogUtils.LOGE(TAG, "ExecutionException ", e);
			Crashlytics.logException(e);
		}
	}

	private boolean downloadAdvertFromPoll() {
		// The head is removed before downloading, so a failed item is not retried in this run.
		if (mAdvertsToDownload.isEmpty()) {
			return false;
		}
		Brochure brochure = mAdvertsToDownload.poll();
		return downloadAdvertAccessory(brochure, true);
	}

	private boolean downloadAccessoryFromPoll() {
		if (mAccessoriesToDownload.isEmpty()) {
			return false;
		}
		Brochure brochure = mAccessoriesToDownload.poll();
		return downloadAdvertAccessory(brochure, false);
	}
	
	/**
	 * Fetches the full brochure, then its assets through BrochureDownloadUtils, keeping the result
	 * only when downloadAll returns true. Any exception is logged and the item skipped. It returns
	 * true on every call, which keeps the poll loops going until their queues are empty.
	 */
	public boolean downloadAdvertAccessory(Brochure brochure, final boolean isAdvertisement) {
        // Progress advances before the request, so the value sent marks the item being started.
        increment += valueToIncrementAdverts;
        sendUpdated(progressStatus + (int) increment);
		RequestFuture<Brochure> requestBrochureFuture = RequestFuture
				.newFuture();
		BrochureRestHelper.getBrochure(brochure, requestBrochureFuture,
				requestBrochureFuture);
		try {
			Brochure response = requestBrochureFuture.get();
			BrochureDownloadUtils brochureUtils = new BrochureDownloadUtils(
					response, getApplicationContext(),
					new BrochureDownloadUtils.OnDownloadBrochureListener() {

						@Override
						public void onUpdateProgress(Integer intProgress) {
                            LogUtils.LOGD(TAG, "Process " + intProgress);
						}
					});
			if (brochureUtils.downloadAll(response)) {
				if (isAdvertisement) {
					// Keyed by the queued brochure's cover marker name but storing the fetched
					// response; a repeated name keeps the later brochure.
					mSavedAdverts.put(brochure.getCoverMarkerName(), response);
				} else {
					mSavedAccessories.put(brochure.getCoverMarkerName(),
							response);
				}
			}

		} catch (Exception e) {
			LogUtils.LOGE(TAG, "Download Advert Accessory", e);
			Crashlytics.logException(e);
		}

		return true;
	}

    /**
     * Broadcasts the percentage in the ARG_PROCESS_STATUS extra of an UPDATE_CONTENT intent.
     */
    private void sendUpdated(int value) {
        LogUtils.LOGD("AR_DOWNLOAD", "Update value: " + value);
        Intent i = new Intent("uk.co.evrirel.vision.ws.receivers.UpdateDownloadReceiver.UPDATE_CONTENT");
        i.putExtra("uk.co.evrirel.vision.ws.receivers.UpdateDownloadReceiver.ARG_PROCESS_STATUS", value);
        sendBroadcast(i);
    }


    /**
     * Unlike isInstanceCreated, this returns the stored value, so it is true only after a
     * successful run.
     */
    public static boolean hasServiceBeenExecuted() {
		if (instanceExecuted == null) {
			LogUtils.LOGD("AR_DOWNLOAD", "hasServiceBeenExecuted: " + false + " ");
			return false;
		}
		Boolean hasBeenExecuted = instanceExecuted.get();
		if (hasBeenExecuted == null) {
			LogUtils.LOGD("AR_DOWNLOAD", "hasServiceBeenExecuted: " + false + " ");
			return false;
		}
        LogUtils.LOGD("AR_DOWNLOAD", "hasServiceBeenExecuted:   " + hasBeenExecuted);
		return hasBeenExecuted;
	}
}
