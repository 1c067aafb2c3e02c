/*
 * Robolectric tests of how hotspot features become data for the detail screens. They cover type
 * names mapping to a HotspotActivityType, each type writing a Feature's fields into a Bundle, a
 * ContentHotspot built without an augmentation, MediaGallery filtering and ordering its media and
 * surviving a Parcel, and TableHotSpotActivity laying out a table whose rows differ in length.
 * Each test builds its model objects in-line from single-quoted JSON through the json helper.
 */
package uk.co.evrirel.vision.ui.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static uk.co.evrirel.vision.ui.hotspot.AbstractHotspotActivity.INTENT_EXTRA_IMAGE_PATH;
import static uk.co.evrirel.vision.ui.hotspot.AbstractHotspotActivity.INTENT_EXTRA_MEDIA_GALLERY;
import static uk.co.evrirel.vision.ui.hotspot.AbstractHotspotActivity.INTENT_EXTRA_TABLE;
import static uk.co.evrirel.vision.ui.hotspot.AbstractHotspotActivity.INTENT_EXTRA_VIDEO_PATH;
import static uk.co.evrirel.vision.ui.hotspot.HotspotActivityType.IMAGE;
import static uk.co.evrirel.vision.ui.hotspot.HotspotActivityType.MEDIA_GALLERY;
import static uk.co.evrirel.vision.ui.hotspot.HotspotActivityType.MULTI_IMAGE_GALLERY;
import static uk.co.evrirel.vision.ui.hotspot.HotspotActivityType.NOP;
import static uk.co.evrirel.vision.ui.hotspot.HotspotActivityType.TABLE;
import static uk.co.evrirel.vision.ui.hotspot.HotspotActivityType.VIDEO;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.util.Arrays;
import java.util.stream.IntStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uk.co.evrirel.vision.R;
import uk.co.evrirel.vision.contenttypes.ContentHotspot;
import uk.co.evrirel.vision.model.MediaGallery;
import uk.co.evrirel.vision.model.brochure.Feature;
import uk.co.evrirel.vision.model.brochure.Table;
import uk.co.evrirel.vision.ui.hotspot.HotspotActivityType;
import uk.co.evrirel.vision.ui.hotspot.TableHotSpotActivity;
import uk.co.evrirel.vision.ui.InvalidBundleDataException;
import uk.co.evrirel.vision.ws.volley.JacksonMapper;

/** What a hotspot's related features hand to the detail screens. */
@RunWith(RobolectricTestRunner.class)
public class HotspotDataTest {

    /**
     * Every single quote becomes a double quote before JacksonMapper parses, so fixtures need no
     * escaping; a fixture therefore cannot hold a literal apostrophe, because it would turn into a
     * quote and break the JSON.
     */
    private static <T> T json(String json, Class<T> type) throws IOException {
        return JacksonMapper.objectOrThrow(json.replace('\'', '"'), type);
    }

    private static Feature feature(String json) throws IOException {
        return json(json, Feature.class);
    }

    @Test
    public void featureTypesMapToTheirDataAndUnknownTypesFallBackToNop() throws Exception {
        // Each type's own name must come back to that type, so names and lookup stay in step.
        for (HotspotActivityType type : HotspotActivityType.values()) {
            assertEquals(type, HotspotActivityType.getFeature(type.getName()));
        }
        assertEquals(NOP, HotspotActivityType.getFeature("accessoryFeature"));

        // All types write into one shared bundle, so the assertions below also show which types
        // add keys and which add none.
        Bundle bundle = new Bundle();
        VIDEO.putDataForFeature(feature("{'fileReference':'/still.png','transcodes':{'somo_http':'http://h/v.mp4'}}"), bundle);
        TABLE.putDataForFeature(feature("{'tables':[{'table':{'subType':'Petrol'}}]}"), bundle);
        MEDIA_GALLERY.putDataForFeature(feature("{'media':[{'type':'singleImageFeature','fileReference':'/a.png'}]}"), bundle);
        // NOP and MULTI_IMAGE_GALLERY add nothing: the bundle still holds four entries and the
        // image path stays /still.png rather than /nop.png or /multi.png.
        NOP.putDataForFeature(feature("{'fileReference':'/nop.png'}"), bundle);
        MULTI_IMAGE_GALLERY.putDataForFeature(feature("{'fileReference':'/multi.png'}"), bundle);
        // Four entries: VIDEO gives two (the video path from the somo_http transcode and the image
        // path from fileReference), and TABLE and MEDIA_GALLERY give one each.
        assertEquals(4, bundle.size());
        assertEquals("http://h/v.mp4", bundle.getString(INTENT_EXTRA_VIDEO_PATH));
        assertEquals("/still.png", bundle.getString(INTENT_EXTRA_IMAGE_PATH));
        assertEquals("Petrol", ((Table) bundle.getParcelableArray(INTENT_EXTRA_TABLE)[0]).getTable().getSubType());
        assertEquals(1, ((MediaGallery) bundle.getParcelable(INTENT_EXTRA_MEDIA_GALLERY)).getSize());

        // An empty fileReference, table list and media list make each of these four types throw
        // InvalidBundleDataException instead of writing empty data; IMAGE is checked here though
        // not used above.
        Feature empty = feature("{'fileReference':'','tables':[],'media':[]}");
        for (HotspotActivityType type : new HotspotActivityType[] {VIDEO, IMAGE, TABLE, MEDIA_GALLERY}) {
            assertThrows(InvalidBundleDataException.class, () -> type.putDataForFeature(empty, new Bundle()));
        }
    }

    @Test
    public void aHotspotOffTheLoadedMarkersIsStillNamedByItsTitle() throws Exception {
        // With null as its first and third arguments the hotspot has no augmentation, yet
        // getFeatureTitle still returns the feature's title.
        ContentHotspot hotspot = new ContentHotspot(null, "nowhere", null, feature("{'title':'Economy','text':'','coordinates':{'x':130,'y':140}}"));
        assertNull(hotspot.getAugmentation());
        assertEquals("Economy", hotspot.getFeatureTitle());
    }

    @Test
    public void aMediaGalleryListsItsImagesThenItsVideosAndSurvivesAParcel() throws Exception {
        // Six inputs give three items. The image without fileReference, the video without
        // transcodes (v2) and the tableFeature are dropped. The image /i1.png comes first, then
        // the videos v1 and v3 in input order, so index 1 has keyframe /k1.png and index 2 has
        // video v3.mp4.
        MediaGallery gallery = new MediaGallery(Arrays.asList(
                feature("{'type':'videoFeature','fileReference':'/v1.png','keyframe':'/k1.png','transcodes':{'somo_http':'v1.mp4'}}"),
                feature("{'type':'singleImageFeature','fileReference':'/i1.png'}"),
                feature("{'type':'videoFeature','fileReference':'/v2.png'}"),
                feature("{'type':'singleImageFeature'}"),
                feature("{'type':'tableFeature','fileReference':'/t.png'}"),
                feature("{'type':'videoFeature','fileReference':'/v3.png','transcodes':{'somo_http':'v3.mp4'}}")));
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(gallery, 0);
        // Rewinding to position 0 is needed, or the read would start at the end of what was just
        // written.
        parcel.setDataPosition(0);
        MediaGallery copy = parcel.readParcelable(MediaGallery.class.getClassLoader());

        // The same checks run on the original and on the copy, so the parcel must keep the
        // filtering, the order and each field.
        for (MediaGallery media : new MediaGallery[] {gallery, copy}) {
            assertEquals(3, media.getSize());
            assertEquals(Arrays.asList(IMAGE, VIDEO, VIDEO), Arrays.asList(media.getType(0), media.getType(1), media.getType(2)));
            assertEquals(Arrays.asList("/i1.png", "/v1.png", "/v3.png"),
                    Arrays.asList(media.getMediaImageAt(0), media.getMediaImageAt(1), media.getMediaImageAt(2)));
            assertEquals("/k1.png", media.getKeyframeAt(1));
            assertEquals("v3.mp4", media.getVideoAt(2));
        }
    }

    @Test
    public void aShortRowLeavesItsCellsInItsOwnRow() throws Exception {
        // A three-cell header row, a row with one cell and a row with two cells.
        Bundle extras = new Bundle();
        extras.putParcelableArray(INTENT_EXTRA_TABLE, new Table[] {json("{'table':{'rows':["
                + "{'cells':[{'content':'Engine'},{'content':'Power'},{'content':'mpg'}]},"
                + "{'cells':[{'content':'1.8'}]},"
                + "{'cells':[{'content':'2.0'},{'content':'225'}]}]}}", Table.class)});
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TableHotSpotActivity.class).putExtras(extras);
        TableHotSpotActivity screen = Robolectric.buildActivity(TableHotSpotActivity.class, intent).setup().get();
        // The grid is the first child of table_container.
        ViewGroup grid = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.table_container)).getChildAt(0);
        // Only the first-column cells are kept, in child order, so cells[0], cells[1] and cells[2]
        // are Engine, 1.8 and 2.0.
        View[] cells = IntStream.range(0, grid.getChildCount()).mapToObj(grid::getChildAt).filter(cell -> Arrays.asList("Engine", "1.8", "2.0")
                .contains(((TextView) cell).getText().toString())).toArray(View[]::new);

        // 1.8 lies below the header, and 2.0 shares Engine's column rather than filling the short
        // row's empty places.
        assertTrue(cells[1].getTop() > cells[0].getTop());
        assertEquals(cells[0].getLeft(), cells[2].getLeft());
        // With equal row heights this holds only when the first row starts at zero: rows 40 high
        // put 1.8 at 40 and 2.0 at 80.
        assertEquals(2 * cells[1].getTop(), cells[2].getTop());
    }
}
