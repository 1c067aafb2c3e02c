/*
 * Builds content for features in two ways and counts the results per key: createContentForFeatures
 * for an advert's list, and a Brochure's setUpModeAugmentations for its pages. The features are
 * read from JSON through JacksonMapper, and an empty image file is placed where ImageLoader looks
 * for the shared fileReference.
 */
package uk.co.evrirel.vision.model;

import static org.junit.Assert.assertEquals;

import android.os.Environment;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import uk.co.evrirel.vision.model.brochure.Brochure;
import uk.co.evrirel.vision.model.brochure.Feature;
import uk.co.evrirel.vision.ui.InitialArActivity;
import uk.co.evrirel.vision.ui.MainArActivity;
import uk.co.evrirel.vision.ws.imageloader.ImageLoader;
import uk.co.evrirel.vision.ws.volley.JacksonMapper;

/** The content made for the features of a page or an advert, one per feature the app can show. */
@RunWith(RobolectricTestRunner.class)
public class AugmentationsTest {

    private static <T> T json(String json, Class<T> type) {
        // Swapping single quotes for double ones lets the JSON sit in Java strings without
        // escapes; an apostrophe inside a value would be turned into a quote as well.
        return JacksonMapper.object(json.replace('\'', '"'), type);
    }

    @Test
    public void eachFeatureOfAMarkerGetsItsContent() throws Exception {
        // Clears ImageLoader's cached context, as Host.start does, so it is taken afresh in this
        // test's application.
        ReflectionHelpers.setStaticField(ImageLoader.class, "sContext", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Mounted storage lets getFileFromUrl give a path on external storage; creating the empty
        // file there means the image is found when the content is built.
        ImageLoader.getFileFromUrl("/content/dam/vision/still.png").createNewFile();
        // get() without setup() constructs the activity but does not create it; it only serves as
        // the context here.
        MainArActivity activity = Robolectric.buildActivity(InitialArActivity.class).get();

        // Three features go in and two entries come out under "advert", so one of the three makes
        // no content.
        assertEquals(2, ContentData.createContentForFeatures(activity, Arrays.asList(
                json("{'title':'No type','fileReference':'/content/dam/vision/still.png'}", Feature.class),
                json("{'type':'videoFeature','fileReference':'/content/dam/vision/still.png','transcodes':{'somo_http':'http://h/v.mp4'}}", Feature.class),
                json("{'type':'singleImageFeature','fileReference':'/content/dam/vision/still.png'}", Feature.class)), "advert").get("advert").size());

        // Page a4_p2 holds a singleImageFeature and an untyped feature that has coordinates; both
        // give content here, for 2 entries under the page's marker name.
        Brochure brochure = json("{'pages':[{'markerName':'a4_p2','features':[{'type':'singleImageFeature','fileReference':'/content/dam/vision/still.png'},"
                + "{'fileReference':'/content/dam/vision/still.png','coordinates':{'x':20,'y':20}}]}]}", Brochure.class);
        assertEquals(2, brochure.setUpModeAugmentations(activity).get("a4_p2").size());
    }
}
