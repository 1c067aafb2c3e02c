/*
 * Turns a list of brochure features into displayable content objects grouped under a marker name.
 * Each feature is checked against a fixed order of cases to pick one content type. The new object
 * is appended through putToMapList, and most types are then given the activity. Features with no
 * type are logged and skipped.
 */
package uk.co.evrirel.vision.model;

import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import uk.co.evrirel.vision.R;
import uk.co.evrirel.vision.contenttypes.Content;
import uk.co.evrirel.vision.contenttypes.ContentAccessoryContainer;
import uk.co.evrirel.vision.contenttypes.ContentGallery;
import uk.co.evrirel.vision.contenttypes.ContentHotspot;
import uk.co.evrirel.vision.contenttypes.ContentImage;
import uk.co.evrirel.vision.contenttypes.ContentLinearParallaxImage;
import uk.co.evrirel.vision.contenttypes.ContentVideo;
import uk.co.evrirel.vision.model.brochure.Coordinates;
import uk.co.evrirel.vision.model.brochure.Feature;
import uk.co.evrirel.vision.model.brochure.MultiImageFeature;
import uk.co.evrirel.vision.model.brochure.Transcodes;
import uk.co.evrirel.vision.ui.MainArActivity;
import uk.co.evrirel.vision.util.LogUtils;
import uk.co.evrirel.vision.ws.imageloader.ImageLoader;

public class ContentData {

    private static final String TAG = ContentData.class.getSimpleName();

    public static HashMap<String, List<Content>> createContentForFeatures(MainArActivity activity, List<Feature> features, String markerName) {
        HashMap<String, List<Content>> contentMap = new HashMap<String, List<Content>>();
        for (Feature feature : features) {
            LogUtils.LOGD(TAG, "Feature: " + feature.toString());
            // A feature without a type is logged and skipped, and the loop moves on to the next
            // feature.
            if(feature.getType()==null) {
                LogUtils.LOGE(TAG, "invalid feature "+ feature.getTitle()+" with markerName:  "+markerName+" type "+feature.getType());
                continue; //an invalid action
            }
            // Missing coordinates are replaced with a default Coordinates, so the getX() and
            // getY() calls below can run for every feature.
            if (feature.getCoordinates() == null) {
                feature.setCoordinates(new Coordinates());
            }

            // Hotspot features are built straight from the feature and skip the file and transcode
            // lookup in the else branch.
            if (feature.getType().equals("hotspotFeature")) {

                ContentHotspot chs = new ContentHotspot(activity.getBrochure(), markerName, activity.getAssets(), feature);
                putToMapList(contentMap, markerName, chs);
                chs.setActivity(activity);

            } else {
                LogUtils.LOGD(TAG, "other. marker = " + markerName);
                String fileReferenceUrl = null;
                // fileReferenceUrl stays null unless the file reference resolves to a local file
                // that exists, in which case it holds that file's absolute path.
                if (feature.getFileReference() != null) {

                    try {
                        File featureImageFile = ImageLoader.getFileFromUrl(feature.getFileReference());
                        if (featureImageFile.exists()) {
                            fileReferenceUrl = featureImageFile.getAbsolutePath();
                        }
                    } catch (IOException e) {
                        // On an I/O failure a network error toast is shown and the map built so
                        // far is returned, so this feature and every later one are dropped.
                        Toast.makeText(activity, R.string.err_network_title, Toast.LENGTH_LONG).show();
                        return contentMap;
                    }

                }
                Transcodes transcodes = feature.getTranscodes();
                String videoUrl = null;
                if (transcodes != null) {
                    videoUrl = transcodes.getSomo_http();
                }
                MultiImageFeature mif = feature.getMultiImageFeature();
                // Cases are tried in this order: a video transcode beats a multi-image gallery,
                // which beats the 360 and accessory types. So a feature typed accessoryFeature
                // that also carries a video transcode becomes a video.
                if (videoUrl != null) {
                    ContentVideo cv = new ContentVideo(activity.getBrochure(), fileReferenceUrl, markerName, feature.getCoordinates().getX(), feature.getCoordinates().getY(), videoUrl, feature.getPlayInline());
                    putToMapList(contentMap, markerName, cv);
                    cv.setActivity(activity);
                } else if (mif != null) {
                    ContentGallery cg = new ContentGallery(activity.getBrochure(), fileReferenceUrl, markerName, feature.getCoordinates().getX(), feature.getCoordinates().getY(), mif.getImages());
                    putToMapList(contentMap, markerName, cg);
                    cg.setActivity(activity);
                } else if (feature.getType().equals("360ImageFeature")) {

                    ContentLinearParallaxImage parallaxImage = new ContentLinearParallaxImage(activity.getBrochure(), fileReferenceUrl, null, markerName, feature.getCoordinates().getX(), feature.getCoordinates().getY(), feature.getFileReference());
                    putToMapList(contentMap, markerName, parallaxImage);
                    parallaxImage.setActivity(activity);

                } else if (feature.getType().equals("accessoryFeature")) {
                    ContentAccessoryContainer container = new ContentAccessoryContainer(activity.getBrochure(), markerName, feature);
                    putToMapList(contentMap, markerName, container);
                    container.setActivity(activity);

                } else if (!TextUtils.isEmpty(fileReferenceUrl)) {
                    ContentImage ci = new ContentImage(fileReferenceUrl, null, markerName, feature.getCoordinates().getX(), feature.getCoordinates().getY());
                    putToMapList(contentMap, markerName, ci);
                } else {
                    LogUtils.LOGE("Audi", "CONTENT TYPE UNKNOWN FOR FEATURE" + feature);
                    LogUtils.LOGE("ImageContent", "CONTENT TYPE UNKNOWN FOR FEATURE" + feature);

                }

            }
        }
        return contentMap;
    }

    /**
     * Appends contentItem to the list stored under markerName, first creating and storing an empty
     * list if that key is absent. Every call in this class passes the same markerName, so the
     * returned map holds at most one key.
     */
    protected static void putToMapList(HashMap<String, List<Content>> contentMap, String markerName, Content contentItem) {
        List<Content> content;
        if (contentMap.containsKey(markerName)) {
            content = contentMap.get(markerName);
        } else {
            content = new ArrayList<>();
            contentMap.put(markerName, content);
        }
        content.add(contentItem);
    }


}
