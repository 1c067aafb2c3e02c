/*
 * Content for a marker that opens an accessory gallery instead of drawing an augmentation. The
 * constructor walks the container feature's related features and keeps the image and sub-gallery
 * media found under gallery-type entries. On tick, that list, the title and the terms text go to
 * the activity, and the scan is recorded. Each static check compares a feature's type string with
 * one of these constants and returns false for null.
 */
package uk.co.evrirel.vision.contenttypes;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import uk.co.evrirel.vision.ar.ARTrackableManager;
import uk.co.evrirel.vision.model.brochure.Brochure;
import uk.co.evrirel.vision.model.brochure.Feature;
import uk.co.evrirel.vision.tracker.AnalyticsHelper;
import uk.co.evrirel.vision.ui.InitialArActivity;
import uk.co.evrirel.vision.ui.MainArActivity;
import uk.co.evrirel.vision.util.LogUtils;

public class ContentAccessoryContainer extends Content {

    /**
     * Type strings are matched exactly against Feature.getType(). The constructor uses only
     * TYPE_GALLERY, TYPE_IMAGE and TYPE_SUB_GALLERY.
     */
    public static final String TYPE = "accessoryFeature";
    public static final String TYPE_GALLERY = "accessoryGalleryFeature";
    public static final String TYPE_IMAGE = "accessoryImageFeature";
    public static final String TYPE_SUB_GALLERY = "accessorySubGalleryFeature";
    public static final String TYPE_SUB_GALLERY_IMAGE = "accessorySubGalleryImageFeature";
    public static final String TYPE_SUB_GALLERY_VIDEO = "accessorySubGalleryVideoFeature";

    private List<Feature> mAccessoryImageFeatures;
    private String mTitle;
    private String mTermsAndConditions;

    public ContentAccessoryContainer(Brochure brochure, String markerName, Feature accessoryContainerFeature) {
        mAccessoryImageFeatures = new ArrayList<>();

        setMarkerName(markerName);
        mTitle = accessoryContainerFeature.getTitle();

        if (brochure != null) {
            setBrochure(brochure);
        }

        mTermsAndConditions = accessoryContainerFeature.getTermsAndConditionsCopy();

        // The search goes only one level deep: gallery features among the related ones, then their
        // media. For related [gallery{image, subGallery, subGalleryVideo}, image] the list ends as
        // [image, subGallery], because the top-level image and the video are dropped. Order
        // follows the source lists.
        for (Feature feature : accessoryContainerFeature.getRelatedFeatures()) {
            if (TextUtils.equals(TYPE_GALLERY, feature.getType())) {
                for (Feature mediaFeature : feature.getMedia()) {
                    if (TextUtils.equals(TYPE_IMAGE, mediaFeature.getType()) || TextUtils.equals(TYPE_SUB_GALLERY, mediaFeature.getType())) {
                        mAccessoryImageFeatures.add(mediaFeature);
                    }
                }
            }
        }

        // Runs after the fields are set, since Content itself never calls setupAR.
        setupAR();
    }

    public static boolean isValidAccessoryType(Feature child) {
        return child != null && (TextUtils.equals(TYPE_IMAGE, child.getType()) || TextUtils.equals(TYPE_SUB_GALLERY, child.getType()));
    }

    public static boolean isAccessorySubGallery(Feature child) {
        return child != null && TextUtils.equals(TYPE_SUB_GALLERY, child.getType());
    }

    public static boolean isAccessoryImage(Feature child) {
        return child != null && TextUtils.equals(TYPE_IMAGE, child.getType());
    }

    public static boolean isAccessorySubGalleryImage(Feature child) {
        return child != null && TextUtils.equals(TYPE_SUB_GALLERY_IMAGE, child.getType());
    }

    public static boolean isAccessorySubGalleryVideo(Feature child) {
        return child != null && TextUtils.equals(TYPE_SUB_GALLERY_VIDEO, child.getType());
    }

    @Override
    public void setupAR() {

        // no augmentations needed at the moment
        ARTrackableManager.getInstance().getTrackable(getMarkerName());

    }

    @Override
    public void tick() {
        MainArActivity mainArActivity = getActivity().get();
        // A cleared weak reference gives null, which fails instanceof. Like any activity that is
        // not an InitialArActivity, it lands in the log branch, so no gallery is shown and no scan
        // is recorded.
        if (mainArActivity instanceof InitialArActivity) {
            ((InitialArActivity) mainArActivity).showAccessoryGallery(getMarkerName(), mAccessoryImageFeatures, mTitle,
                    mTermsAndConditions);
            AnalyticsHelper.trackTriggerScan(getBrochure(), "Accessory", getMarkerName());
        } else {
            LogUtils.LOGD("SUMPNCLAUS", "Everybody's getting sump'n.");
        }
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder(super.toString());

        for (Feature s : mAccessoryImageFeatures) {
            stringBuilder.append(s).append("\n");
        }

        return stringBuilder.toString();
    }

}
