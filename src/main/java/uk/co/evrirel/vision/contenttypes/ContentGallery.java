/*
 * Image content whose tick opens a picture gallery. The augmentation comes from ContentImage, with
 * the image read from disk. The picture list given at construction goes, with the marker name, to
 * an InitialArActivity, and the scan is recorded.
 */
package uk.co.evrirel.vision.contenttypes;

import java.util.List;

import uk.co.evrirel.vision.model.brochure.Brochure;
import uk.co.evrirel.vision.tracker.AnalyticsHelper;
import uk.co.evrirel.vision.ui.InitialArActivity;
import uk.co.evrirel.vision.ui.MainArActivity;
import uk.co.evrirel.vision.util.LogUtils;

public class ContentGallery extends ContentImage {

    private List<String> pictures;

    public ContentGallery(Brochure brochure, String imagePath, String markerName, float x, float y, List<String> pics) {
        super(imagePath, null, markerName, x, y);
        if (brochure != null) {
            setBrochure(brochure);
        }

        this.pictures = pics;

    }

    @Override
    public void tick() {
        MainArActivity mainArActivity = getActivity().get();
        // A cleared activity reference yields null and, like any other activity type, only logs.
        if (mainArActivity instanceof InitialArActivity) {
            ((InitialArActivity) mainArActivity).showGallery(getMarkerName(), pictures);
            AnalyticsHelper.trackTriggerScan(getBrochure(), "Gallery", getMarkerName());
        } else {
            LogUtils.LOGD("It is Gallery Print Advert", "To be implemented");
        }
    }

    public String toString() {

        StringBuilder stringBuilder = new StringBuilder(super.toString());

        // Each picture entry is appended on its own line after the image details.
        for (String s : pictures) {
            stringBuilder.append(s).append("\n");
        }

        return stringBuilder.toString();
    }

}
