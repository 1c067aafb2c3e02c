/*
 * Tests ImageLoader's sample-size choice, how a view settles on the image last asked for when
 * requests are cancelled or replaced, and the caching of AR trigger files. The test image names
 * carry their pixel sizes, and the view checks read the width of the shown bitmap to tell which
 * file landed. Image loads finish asynchronously, so view assertions go through waitForWidth.
 */
package uk.co.evrirel.vision.ws.imageloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uk.co.evrirel.vision.Host;
import uk.co.evrirel.vision.model.brochure.TriggerSet;
import uk.co.evrirel.vision.ws.volley.JacksonMapper;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {

    /**
     * Widths 40, 50 and 60 (test_c) all differ, so a bitmap's width alone tells which file a view
     * shows.
     */
    private static final String A = "/content/dam/vision/test_a_40x30.png";
    private static final String B = "/content/dam/vision/test_b_50x20.png";

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    private static int width(ImageView view) {
        // Zero stands for no drawable yet; any drawable other than a BitmapDrawable would throw
        // ClassCastException here.
        return view.getDrawable() == null ? 0 : ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth();
    }

    private static void waitForWidth(final ImageView view, int width) {
        Host.waitFor("an image " + width + " wide", () -> width(view) == width);
    }

    @Test
    public void aDecodeWithoutASizeFitsTheScreen() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = 1600;
        options.outHeight = 1200;
        // With both requested sizes 0, a 1600x1200 image is expected to be halved, sample size 2,
        // to fit the screen.
        assertEquals(2, ImageLoader.calculateInSampleSize(options, 0, 0));
    }

    @Test
    public void aViewShowsTheImageAskedForAgainAfterItsLoadWasCancelled() {
        ImageView view = new ImageView(context);
        ImageLoader.setImage(view, A);
        // Cancelling the first request must not block an identical second request for the same
        // path.
        ImageLoader.removeImageAssignment(view);
        ImageLoader.setImage(view, A);
        waitForWidth(view, 40);

        ImageView other = new ImageView(context);
        ImageLoader.setImage(other, B);
        waitForWidth(other, 50);
        // Three quick reassignments on one view: only the last request, 60 wide, may win, though B
        // is already loaded by the other view and could arrive first.
        ImageLoader.setImage(view, "/content/dam/vision/test_c_60x20.png");
        ImageLoader.setImage(view, B);
        ImageLoader.setImage(view, "/content/dam/vision/test_c_60x20.png");
        waitForWidth(view, 60);
    }

    @Test
    public void cachedTriggerFilesAreListedAndAMissingOneGetsNoPath() {
        TriggerSet saved = JacksonMapper.object("{\"ARxml\":\"/content/dam/vision/triggers_covers.xml\","
                + "\"ARdat\":\"/content/dam/vision/triggers_covers.dat\"}", TriggerSet.class);
        TriggerSet missing = JacksonMapper.object("{\"ARxml\":\"/content/dam/vision/triggers_none.xml\","
                + "\"ARdat\":\"/content/dam/vision/triggers_none.dat\"}", TriggerSet.class);
        assertTrue(ImageLoader.saveFileToDisk(saved.getARxml(), context));
        assertTrue(ImageLoader.saveFileToDisk(saved.getARdat(), context));
        // missing was never saved, so caching both sets must skip it rather than fail.
        ImageLoader.cacheTriggerData(context, Arrays.asList(saved, missing));

        List<String> paths = ImageLoader.getXMLCachePaths(context);
        // Only the saved set is listed, its path points to an existing file, and the missing set's
        // destination path stays null.
        assertEquals(1, paths.size());
        assertTrue(new File(paths.get(0)).exists());
        assertNull(missing.getDstXmlPath());
    }
}
