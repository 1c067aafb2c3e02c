/*
 * Image content drawn as a linear-parallax augmentation. On tick, it asks the activity to prompt
 * for the 360 view at the stored URL and records the scan.
 */
package uk.co.evrirel.vision.contenttypes;

import android.content.res.AssetManager;

import uk.co.evrirel.vision.ar.texture.Texture;
import uk.co.evrirel.vision.model.brochure.Brochure;
import uk.co.evrirel.vision.tracker.AnalyticsHelper;
import uk.co.evrirel.vision.ui.MainArActivity;

public class ContentLinearParallaxImage extends ContentImage {

    public static final String TYPE = "360ImageFeature";
    private String threeSixtyUrl;

    public ContentLinearParallaxImage(Brochure brochure, String imagePath, AssetManager asset, String markerName, float x, float y, String threeSixtyUrl) {
        super(imagePath, asset, markerName, x, y);
        this.threeSixtyUrl = threeSixtyUrl;
        if (brochure != null) {
            setBrochure(brochure);
        }
    }

    /**
     * This constructor leaves threeSixtyUrl and the brochure null. tick then passes a null URL and
     * records the scan with no brochure.
     */
    public ContentLinearParallaxImage(String imagepath, AssetManager asset, String markerName, float x, float y, Boolean bundled) {
        super(imagepath, asset, markerName, x, y,bundled);
    }

    @Override
    protected void makeAugmentation(Texture tex) {
        // Called from ContentImage.setupAR during the super constructor. It uses only the type
        // constant, so threeSixtyUrl not yet being set does not affect it.
        super.makeAugmentation(tex, AUG_LINEAR_PARALLAX);
    }

    @Override
    public void tick() {
            MainArActivity activity = getActivity().get();
            activity.show360prompt(threeSixtyUrl);
            AnalyticsHelper.trackTriggerScan(getBrochure(), "ParallaxImage", getMarkerName());
    }

    public String getThreeSixtyUrl() {
        return threeSixtyUrl;
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(super.toString());
        sb.append("threesixtyurl: ").append(threeSixtyUrl).append("\n");

        return sb.toString();
    }
}
