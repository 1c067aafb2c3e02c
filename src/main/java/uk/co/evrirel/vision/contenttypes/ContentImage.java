/*
 * Content that draws one textured image augmentation on a marker. The constructors store the
 * marker, position and path. setupAR then fetches the trackable, loads the texture from disk or
 * assets, and attaches an ARAugmentation built by makeAugmentation. Subclasses change only the
 * augmentation type, by overriding makeAugmentation(Texture). After that, the position setters
 * also update the live augmentation.
 */
package uk.co.evrirel.vision.contenttypes;

import android.content.res.AssetManager;

import uk.co.evrirel.vision.ar.ARAugmentation;
import uk.co.evrirel.vision.ar.ARTrackable;
import uk.co.evrirel.vision.ar.ARTrackableManager;
import uk.co.evrirel.vision.ar.texture.Texture;
import uk.co.evrirel.vision.util.LogUtils;

public class ContentImage extends Content {

    public static final String TAG = ContentImage.class.getSimpleName();

    /**
     * Stays null when setupAR caught an IllegalArgumentException, so callers of getAugmentation
     * must check it.
     */
    protected ARAugmentation imageAug;
    private float x;
    private float y;
    private float scale;
    private String imagePath;
    private AssetManager asset;
    private Boolean bundledAsset = false;


    public ContentImage(String imagepath, AssetManager asset, String markerName, float x, float y) {
        setMarkerName(markerName);
        this.asset = asset;
        this.bundledAsset = false;
        // These run before setupAR, while imageAug is still null, so they only store the values
        // that makeAugmentation later copies.
        setX(x);
        setY(y);
        setImagePath(imagepath);
        // Called from the constructor, so subclass overrides of makeAugmentation run before the
        // subclass's own fields are assigned and must not read them.
        setupAR();
    }

    public ContentImage(String imagepath, AssetManager asset, String markerName, float x, float y, Boolean bundled) {
        setMarkerName(markerName);
        this.asset = asset;
        this.bundledAsset = true;
        setX(x);
        setY(y);
        setImagePath(imagepath);
        setupAR();
    }

    public void setX(float x) {
        this.x = x;
        if (imageAug != null) {
            this.imageAug.setX(x);
        }
    }

    public float getX() {
        return x;
    }

    public void setY(float y) {
        this.y = y;
        if (imageAug != null) {
            this.imageAug.setY(y);
        }
    }

    public float getY() {
        return y;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getImagePath() {
        return imagePath;
    }

    @Override
    public void setupAR() {
        LogUtils.LOGI(TAG, "ba: " + this.bundledAsset + " " + this.getImagePath());

        ARTrackable trackable;
        Texture tex = null;
        ARTrackableManager tm = ARTrackableManager.getInstance();

        try {
            trackable = tm.getTrackable(getMarkerName());
            tex = getTexture(tm);

        } catch (IllegalArgumentException ex) {
            LogUtils.LOGI(TAG, "invalid image: " + this.getImagePath() + " marker: " + getMarkerName() + " " + ex.getMessage());
            LogUtils.LOGI("ContentImage", "invalid image: " + this.getImagePath() + " marker: " + getMarkerName() + " " + ex.getMessage());
            // Returning here leaves no augmentation attached to the trackable.
            return;
        }

        makeAugmentation(tex);
        trackable.addAugmentation(imageAug);
    }

    private Texture getTexture(ARTrackableManager tm) {
        // Only the nullness of asset picks the source; the AssetManager itself is not passed on.
        // ContentGallery and ContentVideo pass null and so read from disk.
        if (asset == null) {
            return tm.makeTextureFromDisk(getImagePath());
        } else {
            return tm.makeTextureFromAsset(getImagePath());
        }
    }

    protected void makeAugmentation(Texture tex) {
        makeAugmentation(tex, AUG_IMAGE);
    }

    protected void makeAugmentation(Texture tex, int augmentationType) {
        imageAug = new ARAugmentation(tex, augmentationType);
        imageAug.setX(x);
        imageAug.setY(y);
        // Scale starts at 1.0, which ContentHotspot lowers afterwards.
        imageAug.setScale(1.0f);
    }

    @Override
    public void tick() {
    }

    public ARAugmentation getAugmentation() {
        return imageAug;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder(super.toString());
        sb.append("imagepath: ").append(imagePath).append("\n");
        sb.append("x: ").append(x).append(",").append("y: ").append(y).append("\n");

        return sb.toString();
    }
}
