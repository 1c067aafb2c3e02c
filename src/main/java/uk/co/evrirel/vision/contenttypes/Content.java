/*
 * Base type for AR content tied to a marker. It holds the marker name, the brochure and its title,
 * and a weak link to the activity that shows the content. Subclasses build their augmentations in
 * setupAR and react to a scan in tick, which does nothing here.
 */
package uk.co.evrirel.vision.contenttypes;

import java.lang.ref.WeakReference;

import uk.co.evrirel.vision.model.brochure.Brochure;
import uk.co.evrirel.vision.ui.MainArActivity;

public abstract class Content {
    public static final int AUG_VIDEO = 0x00000000;
    public static final int AUG_IMAGE = 0x00000001;
    public static final int AUG_3D_OBJECT = 0x00000002;
    public static final int AUG_LINEAR_PARALLAX = 0x00000003;
    public static final int AUG_ARCTAN_PARALLAX = 0x00000004;

    private String markerName = null;
    private String brochureName = null;
    /**
     * Null until setActivity runs. Once the activity is collected, get() returns null.
     */
    private WeakReference<MainArActivity> activity;

    private Brochure brochure;

    public abstract void setupAR();

    public void setActivity(MainArActivity ac) {
        activity = new WeakReference<MainArActivity>(ac);
    }

    public WeakReference<MainArActivity> getActivity() {
        return activity;
    }

    public void setMarkerName(String markerName) {
        this.markerName = markerName;
    }

    public String getMarkerName() {
        return markerName;
    }

    public String getBrochureName() {
        return brochureName;
    }

    public void setBrochureName(String brochureName) {
        this.brochureName = brochureName;
    }

    public void tick() {
    }


    public String toString() {
        return "markername: " + markerName + "\n";
    }

    public Brochure getBrochure() {
        return brochure;
    }

    /**
     * The brochure must be non-null because its title is read at once, so subclass constructors
     * check for null before calling this.
     */
    public void setBrochure(Brochure brochure) {
        this.brochure = brochure;
        setBrochureName(brochure.getTitle());
    }
}
