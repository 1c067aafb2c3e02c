package uk.co.evrirel.vision.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

/**
 * Shows the bitmap as an endless horizontal strip. The offset x picks the visible slice, and when
 * that slice runs past a bitmap edge the gap is filled from the opposite edge, so at most two
 * pieces are drawn.
 */
public class AccelerometerImageView extends ImageView{

    Paint paint;

    private Bitmap bitmap;
    private float lastRotation = 0;
    private float x = 0;
    /**
     * Set to bitmap width / 180, so 180 degrees of rotation scroll one full width. A 1800 px
     * bitmap moves 10 px per degree.
     */
    private float movePerDegree; // how many pixels to move the bitmap for each degree

    private int viewWidth; // view width
    private int viewHeight; //view height

    Rect srcLeft, srcRight;         // Used for drawing the current view
    RectF dstRight, dstLeft;


    public AccelerometerImageView(Context context) {
        super(context);

        init();
    }

    public AccelerometerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public AccelerometerImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void init()
    {
        srcLeft = new Rect();
        srcRight = new Rect();

        dstRight = new RectF();
        dstLeft = new RectF();


        // Create the paint we will use
        paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setAntiAlias(false);
        paint.setFilterBitmap(true);
        paint.setDither(true);

    }

    /**
     * Source rects reuse the view height, so bitmap rows map one to one from the top. Only the
     * left and right edges change later.
     */
    protected void onSizeChanged (int w, int h, int oldw, int oldh){
        super.onSizeChanged(w, h, oldw, oldh);

        viewWidth = w;
        viewHeight = h;

        // these don't change
        srcLeft.top = 0;
        srcRight.top = 0;

        srcLeft.bottom = viewHeight;
        srcRight.bottom = viewHeight;


        dstLeft.bottom = viewHeight;
        dstRight.bottom = viewHeight;

        dstLeft.top = 0;
        dstRight.top = 0;

    }


    /**
     * Moves the image according to a new rotation reading.
     * @param rotationX
     *      rotation in degrees
     */
    public void update (float rotationX, float rotationY) {

        if (bitmap != null) {
            // Only the change since the previous reading moves the image. Example at 10 px per
            // degree: last 10, new 12 gives rotateBy -2 and a shift of +20 px.
            float rotateBy = lastRotation - rotationX;

            lastRotation = rotationX;

            float rotationAmount = rotateBy * -movePerDegree;

            x += rotationAmount;
            // Java % keeps the sign of x, so x stays between -width and +width, and calculateRects
            // handles both signs.
            x = x % bitmap.getWidth(); // wrap the value within the bitmap width

            calculateRects(x);

            postInvalidate();
        }
    }

    /**
     * Moves the image by the given offset.
     * @param offsetX
     *      offset in pixels
     */
    public void update (float offsetX) {

        if (bitmap != null)
        {
            x -= offsetX;
            x = x % bitmap.getWidth(); // wrap the value within the bitmap width

            Log.d("rotation", "manual  x " + x);

            calculateRects(x);

            postInvalidate();
        }
    }

    /**
     * Calculates the source and destination rects of the two visible parts of the bitmap.
     */
    private void calculateRects(float x) {

        // visible portion (no black) in the dest view starting at 0
        float visiblePortion = Math.max(0, Math.min(bitmap.getWidth() + x, viewWidth) - Math.max(x, 0)); //this is determined by how much of the piece we see.
        // Example with bitmap 1000 and view 400: x = -800 gives visiblePortion 200 and leftGap
        // 200, x = 100 gives 300 and 100, and x = -300 fills the view with leftGap 0.
        float leftGap = viewWidth - visiblePortion; //this is how much gap we have to fill.

        // Bitmap starts left of the view. Its slice from -x goes at the left, and the right gap is
        // filled from the bitmap's start.
        if (x < 0)
        {

            srcLeft.left = (int) x * -1;
            srcLeft.right = (int) ((-1 * x) + visiblePortion);

            dstLeft.left = 0;
            dstLeft.right = visiblePortion;

            srcRight.left = 0;
            srcRight.right = (int) leftGap;

            dstRight.left = viewWidth - leftGap;
            dstRight.right = viewWidth;

        }
        else
        {

            // Bitmap starts x px into the view. Its start goes at the right, and the left gap is
            // filled from its last x px.
            srcLeft.left = 0;
            srcLeft.right = (int) visiblePortion;

            dstLeft.left = viewWidth - visiblePortion;
            dstLeft.right = viewWidth;

            srcRight.left = (int) Math.max((bitmap.getWidth() - x), 0);
            srcRight.right = (int) (srcRight.left + leftGap);

            dstRight.left = 0;
            dstRight.right = leftGap;

        }
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Black stays wherever neither piece covers.
        canvas.drawColor(Color.BLACK);

        // Do the left
        if (srcLeft.width() > 0 || dstLeft.width() > 0) // will be equal to 0 are the edges
        {
            canvas.drawBitmap(bitmap, srcLeft, dstLeft, paint);

        }

        // Do the right
        if (srcRight.width() > 0 || dstLeft.width() > 0) // will be equal to 0 are the edges
        {
            canvas.drawBitmap(bitmap, srcRight, dstRight, paint);
        }
    }

    @Override
    public void setImageBitmap(Bitmap bm) {

        if (bm != null) {
            this.bitmap = bm;
            // Super is not called, so ImageView holds no image and drawing happens only in onDraw.
            movePerDegree = bitmap.getWidth() / 180.0f;
            x = bitmap.getWidth() * .5f;
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable)
    {
        if (drawable != null)
        {
            if (drawable instanceof BitmapDrawable)
            {
                this.bitmap = ((BitmapDrawable) drawable).getBitmap();
            }
            else
            {
                // Other drawables are rasterised at their intrinsic size, which createBitmap needs
                // to be positive.
                Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.draw(canvas);

                this.bitmap = bitmap;
            }
            // Sets movePerDegree and x for it; null keeps the image as it is.
            setImageBitmap(this.bitmap);
        }
    }


}
