/*
 * Draws progress as a filled red pie slice, with a centred white label that shows either a fixed
 * loading message or the progress value followed by "%". Size changes store the view size and
 * rebuild the padded drawing rectangle, and onDraw reads these on every redraw. setProgressBarStat
 * chooses the label.
 */
package uk.co.evrirel.vision.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ProgressBar;

public class PieProgressBar extends ProgressBar{

	private int viewWidth, viewHeight, progress;
	private int oldViewWidth, oldViewHeight;
	private Paint mPaint;
	private RectF mRect;
	private Paint mText;
	private Paint mTitleText;
	private Paint mBackground;
	private boolean mShowLoadingText;
	private Context mContext;

	public PieProgressBar(Context context) {
		super(context);
		mContext = context;
		mShowLoadingText = false;
		init();
	}

	public PieProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mShowLoadingText = false;
		init();
	}

	public PieProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		mShowLoadingText = false;
		init();
	}

	/**
	 * Paints are built once here, not per draw. Text size converts 14dp with the screen density,
	 * so 14 × 2.0 gives 28px.
	 */
	private void init() {
		mPaint = new Paint();
		mPaint.setColor(Color.RED);
		mPaint.setAntiAlias(true);

		mBackground = new Paint();
		mBackground.setColor(Color.BLACK);
		mBackground.setAlpha(128);
		mBackground.setAntiAlias(true);
		mBackground.setStrokeWidth(0);

		//Text settings Paint
		mText = new Paint();
		mText.setColor(Color.WHITE);
		mText.setAntiAlias(true);
		float scale = this.getResources().getDisplayMetrics().density;
		int pixels = (int) (14 * scale); // 14dp to pixels
		mText.setTextSize(pixels);
		mText.setTextAlign(Paint.Align.CENTER);

		AudiTextView.setTypeFace(mText, getContext(), "AudiType-ExtendedBold.ttf");
	}  

	@Override  
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(h, w, oldh, oldw);
		viewWidth = w;
		viewHeight = h;
		oldViewWidth=oldw;
		oldViewHeight=oldh;
		// onDraw draws into this rectangle, which is the view size less padding.
		mRect = new RectF( getPaddingLeft()   + 0,
				getPaddingTop()  + 0,
				viewWidth - getPaddingRight(),
				viewHeight - getPaddingBottom() );
	}  

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	/**
	 * Returns the fraction of max reached. For example, 25 of 100 gives 0.25, which is a 90 degree
	 * slice. A max of zero or less yields 0, so no slice is drawn.
	 */
	private float getScale(int progress) {
		if(getMax() > 0) {
			return (float)progress / (float)getMax();
		} else {
			return 0.0f;
		}
	}

	public void setProgressBarStat(boolean stat){
		this.mShowLoadingText = stat;
	}

	@Override 
	protected synchronized void onDraw(Canvas canvas) {
		progress = getProgress();
		// The slice starts at -90 degrees (twelve o'clock), and useCenter true closes it into a
		// wedge.
		canvas.drawArc( mRect, -90, 360 * getScale(progress), true, mPaint );
		if(mShowLoadingText){
			Log.d("PROGRESS", "==> TRUE");
			canvas.drawText("Loading Brochure content...", viewWidth / 2, viewHeight / 2, mText);
		}else{
			Log.d("PROGRESS", "==> FALSE");
			// The raw progress value reads as a percentage only when max is 100.
			canvas.drawText(progress+"%", viewWidth / 2, viewHeight / 2, mText);
		}
		
		
	}

}
