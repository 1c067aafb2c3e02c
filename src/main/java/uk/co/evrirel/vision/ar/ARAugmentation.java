package uk.co.evrirel.vision.ar;

import android.graphics.Rect;

import uk.co.evrirel.vision.ar.texture.Texture;

/**
 * One image drawn on a target: its texture (held strongly, the texture manager keeps only weak
 * references), its Content.AUG_* type, the position of its top-left corner in target coordinates
 * and its scale. The x given to setX is what getXShift returns.
 */
public class ARAugmentation
{
    private final Texture mTexture;
    private final int mType;
    private float mXShift;
    private float mYShift;
    private float mScale = 1f;

    public ARAugmentation(Texture texture, int type)
    {
        mTexture = texture;
        mType = type;
    }

    public void setX(float x)
    {
        mXShift = x;
    }

    public void setY(float y)
    {
        mYShift = y;
    }

    public void setScale(float scale)
    {
        mScale = scale;
    }

    public float getXShift()
    {
        return mXShift;
    }

    public int getType()
    {
        return mType;
    }

    /**
     * Area covered in target coordinates: the texture's size times the scale, from (x, y). Empty
     * until the texture has been decoded.
     */
    public Rect getBounds()
    {
        return new Rect((int) mXShift, (int) mYShift, (int) (mXShift + mTexture.getTextureWidth() * mScale),
                (int) (mYShift + mTexture.getTextureHeight() * mScale));
    }

    /**
     * True when the point, in target coordinates, lies inside getBounds.
     */
    public boolean getByCoords(float x, float y)
    {
        return getBounds().contains((int) x, (int) y);
    }
}
