/*
 * Exercises the index and brochure download paths end to end under Robolectric, recording every
 * callback into the instance lists below and asserting on them once a wait condition holds. setUp
 * registers a receiver for the three download broadcast actions, so DownloadIndexService progress,
 * completion and errors land in progress and ends. downloadIndex starts the service, download runs
 * DownloadBrochureContentTask, and fetch loads one brochure through BrochureRestHelper. Brochure
 * tests call downloadIndex first so that Data holds the listing they pick from. JUnit builds a
 * fresh instance per test, so every list starts empty.
 */
package uk.co.evrirel.vision.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uk.co.evrirel.vision.Host;
import uk.co.evrirel.vision.model.Data;
import uk.co.evrirel.vision.model.brochure.Brochure;
import uk.co.evrirel.vision.model.persistence.DatabaseHelper;
import uk.co.evrirel.vision.server.VisionServer;
import uk.co.evrirel.vision.ws.imageloader.ImageLoader;
import uk.co.evrirel.vision.ws.receivers.UpdateDownloadReceiver;
import uk.co.evrirel.vision.ws.rest.BrochureRestHelper;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * Each value passed to onUpdate, in arrival order; the tests expect 4 first and 100 last.
     */
    private final List<Integer> progress = new ArrayList<>();
    /**
     * One entry per finished index download, "completed" or "error"; its first entry ends the wait
     * in downloadIndex.
     */
    private final List<String> ends = new ArrayList<>();
    /**
     * Brochures handed to onPostExecute; stays empty when a brochure download fails.
     */
    private final List<Brochure> stored = new ArrayList<>();
    private final List<Integer> steps = new ArrayList<>();
    /**
     * Codes passed to onMessage; the missing-file test expects at least one.
     */
    private final List<Integer> messages = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Host.start();
        Context context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // An action missing from this filter never reaches the listener, so its callback list
        // stays empty and the waits below would not end on it.
        filter.addAction("uk.co.evrirel.vision.ws.receivers.UpdateDownloadReceiver.UPDATE_CONTENT");
        filter.addAction("uk.co.evrirel.vision.ws.receivers.UpdateDownloadReceiver.ACTION_COMPLETED");
        filter.addAction("uk.co.evrirel.vision.ws.receivers.UpdateDownloadReceiver.ACTION_ERROR");
        // Registered on the application context, the receiver turns each broadcast into a listener
        // call that only appends to the shared lists.
        context.registerReceiver(new UpdateDownloadReceiver(new UpdateDownloadReceiver.UpdateDownloadProcessListener() {
            @Override
            public void onUpdate(int process) {
                progress.add(process);
            }

            @Override
            public void onCompleted() {
                ends.add("completed");
            }

            @Override
            public void onError() {
                ends.add("error");
            }
        }), filter);
    }

    private void downloadIndex() {
        Context context = RuntimeEnvironment.getApplication();
        // startCommand(0, 1) passes flags 0 and start id 1, as for a first start of the service.
        Robolectric.buildService(DownloadIndexService.class, new Intent(context, DownloadIndexService.class))
                .create().startCommand(0, 1);
        // Returns once either a completion or an error is recorded, so callers can read
        // ends.get(0) at once.
        Host.waitFor("the index download", () -> !ends.isEmpty());
    }

    @Test
    public void indexDownloadFillsTheAppData() {
        downloadIndex();

        assertEquals("completed", ends.get(0));
        // Only the first and last updates are checked, so the number of steps in between can
        // change without breaking the test.
        assertEquals(4, (int) progress.get(0));
        assertEquals(100, (int) progress.get(progress.size() - 1));
        Data data = Data.getInstance();
        // Lower bounds rather than exact counts, so extra items in the served index still pass.
        assertTrue(data.getBrochures().size() >= 2);
        assertTrue(data.getTriggerSets().size() >= 2);
        assertFalse(data.getAdvertsList().isEmpty());
        assertFalse(data.getAccessoriesList().isEmpty());
        assertTrue(data.getDealers().size() >= 5);
    }

    @Test
    public void aServerErrorIsBroadcastAsAnError() {
        VisionServer.setFailing(true);
        try {
            downloadIndex();
        } finally {
            // Reset in finally so a failed assertion inside downloadIndex cannot leave the server
            // failing for later tests.
            VisionServer.setFailing(false);
        }
        assertEquals("error", ends.get(0));

        // Without clearing, the next wait would return at once on the first error already
        // recorded.
        ends.clear();
        // A stopped server, not just one answering with failures, must also end in an error
        // broadcast.
        VisionServer.stop();
        downloadIndex();
        assertEquals("error", ends.get(0));
    }

    @Test
    public void aSecondStartOnTheRunningServiceDownloadsAgain() {
        Context context = RuntimeEnvironment.getApplication();
        // Two starts on one service instance, start ids 1 and 2, must each run a full download;
        // the wait needs exactly two entries in ends.
        Robolectric.buildService(DownloadIndexService.class, new Intent(context, DownloadIndexService.class))
                .create().startCommand(0, 1).startCommand(0, 2);
        Host.waitFor("both index downloads", () -> ends.size() == 2);

        assertEquals(Arrays.asList("completed", "completed"), ends);
        // Progress from both runs shares one list, so only its highest value is asserted.
        assertEquals(100, (int) Collections.max(progress));
    }

    /**
     * Returns the started task so a caller can poll its status when onPostExecute is not expected.
     */
    private AsyncTask<Brochure, Integer, Long> download(Brochure brochure) {
        return new DownloadBrochureContentTask(RuntimeEnvironment.getApplication(), new DownloadBrochureContentTask.OnDownloadBrochureListener() {
            public void onPreExecute(int value) {
            }

            public void onProgressUpdate(Integer value) {
                steps.add(value);
            }

            public void onPostExecute(Brochure brochure) {
                stored.add(brochure);
            }

            public void onMessage(int error) {
                messages.add(error);
            }
        }).execute(brochure);
    }

    private Brochure fetch(Brochure listed) {
        // A final list lets the anonymous listener hand its result out of the callback.
        final List<Brochure> fetched = new ArrayList<>();
        BrochureRestHelper.getBrochure(listed, new Response.Listener<Brochure>() {
            @Override
            public void onResponse(Brochure brochure) {
                fetched.add(brochure);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any Volley error fails the test here instead of leaving the wait below to run
                // on.
                throw new AssertionError(error);
            }
        });
        Host.waitFor("the brochure", () -> !fetched.isEmpty());
        return fetched.get(0);
    }

    @Test
    public void aScannedBrochureIsDownloadedAndStored() throws Exception {
        downloadIndex();
        // Takes whichever brochure the map's iteration yields first; the test holds for any listed
        // brochure.
        Brochure listed = Data.getInstance().getBrochures().values().iterator().next();
        Context context = RuntimeEnvironment.getApplication();
        // The listing entry is fetched in full first, and the fetched brochure is what the task
        // downloads.
        download(fetch(listed));
        Host.waitFor("the brochure download", () -> !stored.isEmpty());

        Brochure brochure = stored.get(0);
        assertEquals(listed.getTitle(), brochure.getTitle());
        assertTrue(steps.size() > 3);
        // The DAO is queried by title, the id the stored brochure is found under.
        assertNotNull(new DatabaseHelper(context).getBrochureDao().queryForId(brochure.getTitle()));
        String xml = brochure.getArXML();
        // The cache name is "cached_" plus the last path segment of the AR XML reference, so
        // "/a/b/set.xml" becomes "cached_set.xml"; a file that does not exist has length 0, so
        // this also proves it exists.
        assertTrue(new File(context.getExternalCacheDir(), "cached_" + xml.substring(xml.lastIndexOf('/') + 1)).length() > 0);
    }

    @Test
    public void aBrochureWithAFileMissingOnAnEarlyPageIsNotReportedDownloaded() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Proves up front that this path cannot be saved and leaves no cached file, so the failure
        // below is due to this file.
        assertFalse(ImageLoader.saveFileToDisk("/content/dam/vision/missing.jpg", context));
        assertFalse(new File(context.getExternalCacheDir(), "cached_missing.jpg").exists());

        downloadIndex();
        Brochure brochure = fetch(Data.getInstance().getBrochures().get("a4_cover"));
        // Only the first feature of the second page points at the missing file; the rest of the
        // brochure stays valid.
        brochure.getPages().get(1).getFeatures().get(0).setFileReference("/content/dam/vision/missing.jpg");
        assertFalse(new BrochureDownloadUtils(brochure, context, null).downloadAll(brochure));

        AsyncTask<Brochure, Integer, Long> task = download(brochure);
        // Status is polled because onPostExecute may never be called; AsyncTask reaches FINISHED
        // either way.
        Host.waitFor("the brochure download", () -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertFalse(messages.isEmpty());
        assertTrue(stored.isEmpty());
        // Nothing may be stored for a brochure with a missing file, neither through the listener
        // nor in the database.
        assertNull(new DatabaseHelper(context).getBrochureDao().queryForId(brochure.getTitle()));
    }
}
