/*
 * Hotspot content that draws the bundled hotspot icon at the feature's coordinates on the marker.
 * On tick, it asks the activity to show a popup for the feature and records the scan.
 */
package uk.co.evrirel.vision.contenttypes;

import android.content.res.AssetManager;
import android.text.TextUtils;

import uk.co.evrirel.vision.model.brochure.Brochure;
import uk.co.evrirel.vision.model.brochure.Feature;
import uk.co.evrirel.vision.tracker.AnalyticsHelper;
import uk.co.evrirel.vision.ui.MainArActivity;

/**
 * Hotspot feature
 */
public class ContentHotspot extends ContentImage {
    private static final String TAG = ContentHotspot.class.getSimpleName();

    public static final String TYPE = "hotspotFeature";
    private static final String HOTSPOT_ICON_PATH = "ic_hotspot.png";

    private Feature feature;


    public ContentHotspot(Brochure brochure, String markerName, AssetManager asset, Feature hotspotFeature) {
        // The icon loads through the asset path because asset is non-null. setupAR runs inside
        // this call, before feature is assigned.
        super(HOTSPOT_ICON_PATH, asset, markerName, hotspotFeature.getCoordinates().getX(), hotspotFeature.getCoordinates().getY(), true);
        feature = hotspotFeature;

        if (brochure != null) {
            setBrochure(brochure);
        }

        // The augmentation is null when setupAR could not get the trackable or texture. Otherwise
        // its scale of 1.0 from makeAugmentation is lowered to 0.6.
        if (getAugmentation() != null) {
            getAugmentation().setScale(0.6f);
        }
    }

    @Override
    public void tick() {
        MainArActivity activity = getActivity().get();
        activity.showPopup(getMarkerName(), feature);
        AnalyticsHelper.trackTriggerScan(getBrochure(), "Hotspot", getMarkerName());
    }

    @Override
    public String toString() {
        return super.toString() + "feature: " + feature + "\n";

    }

    public String getFeatureTitle() {
        // An empty or missing title gives "".
        if (feature != null && !TextUtils.isEmpty(feature.getTitle())) {
            return feature.getTitle();
        } else {
            return "";
        }
    }
}
