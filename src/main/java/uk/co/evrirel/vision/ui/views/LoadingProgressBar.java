package uk.co.evrirel.vision.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Circular progress bar that draws a ring outline, a progress arc over it and a text label in the
 * middle. Once marked completed it shows a filled circle instead.
 */
public class LoadingProgressBar extends ProgressBar{

	//STATIC FINAL'S
	private final static int STARTING_ANGLE = 270;
	private final static int SIZE_STROKE_BORDER = 2;

	//DISPLAY PARAMETERS AND PAINT'S
	private Paint mPaintProgressBorder;
	private Paint mPaintBackBorder;
	private Paint mTextPaint;
	private RectF mRect;

	private float backBorderSweepAngle;
	private int viewWidth, viewHeight, progress;

	private boolean isCompleted;

	private String mCompleteText = "Complete";
	private String mLoadingText = "Loading brochure \n content...";

	public LoadingProgressBar(Context context) {
		super(context);

		init();
	}

	public LoadingProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		init();
	}

	public LoadingProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init();
	}

	private void init() {

		isCompleted = false;

		mPaintBackBorder = new Paint();

		mPaintBackBorder.setColor(Color.WHITE);
		mPaintBackBorder.setStrokeWidth(SIZE_STROKE_BORDER);
		mPaintBackBorder.setStrokeCap(Paint.Cap.ROUND);
		mPaintBackBorder.setAntiAlias(true);
		mPaintBackBorder.setStyle( Paint.Style.STROKE);

		mPaintProgressBorder = new Paint();

		mPaintProgressBorder.setColor(Color.RED);
		mPaintProgressBorder.setStrokeWidth(SIZE_STROKE_BORDER);
		mPaintProgressBorder.setStrokeCap(Paint.Cap.ROUND);
		mPaintProgressBorder.setAntiAlias(true);
		mPaintProgressBorder.setStyle( Paint.Style.STROKE );

		//Text settings Paint
		mTextPaint = new Paint();
		mTextPaint.setColor(Color.WHITE);
		mTextPaint.setAntiAlias(true);
		float scale = this.getResources().getDisplayMetrics().density;
		// For example, a density of 2.0 gives a 28px text size.
		int pixels = (int) (14 * scale); // 14dp to pixels
		mTextPaint.setTextSize(pixels);
		mTextPaint.setTextAlign(Paint.Align.CENTER);

		AudiTextView.setTypeFace(mTextPaint, getContext(), "AudiType-ExtendedNormal.ttf");

		// This is worked out once, here, from the max at that time: 360 when max is above 0 and 0
		// otherwise. Later changes to the max do not change it.
		backBorderSweepAngle = getScale(getMax())*360;

	}

	@Override  
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The view size is kept, and the circle is drawn in this area less the padding.
		super.onSizeChanged(h, w, oldh, oldw);
		
		this.viewWidth = w;
		this.viewHeight = h;

		//Area to draw the circle
		mRect = new RectF( getPaddingLeft()   + 0, 
				getPaddingTop()  + 0, 
				this.viewWidth - getPaddingRight(), 
				this.viewHeight - getPaddingBottom() );

	}  

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	/**
	 * Gives progress as a fraction of max, e.g. 25 of 100 gives 0.25. A max of 0 or less gives 0
	 * rather than dividing by zero.
	 */
	private float getScale(int progress) {
		if(getMax() > 0) {
			return (float)progress / (float)getMax();
		} else {
			return 0.0f;
		}
	}

	/** Method to re-start the circle progress bar **/
	public void restartStatusProgressBar(){
		this.isCompleted = Boolean.FALSE;
	}

	/** Method to mark the circle progress bar as completed and reset its progress */
	public void setStatusProgressBarAsCompleted(){
		this.isCompleted = Boolean.TRUE;
		// In completed mode the drawn circle does not depend on progress, so the value is cleared
		// for the next run.
		this.setProgress(0);
	}

	@Override 
	protected synchronized void onDraw(Canvas canvas) {

		//Current progress value
		progress = getProgress();

		// useCenter is true here, so the arc is filled in to the centre as a full disc.
		if(isCompleted){

			//Draw the body of the progressBar in case ==> STATUS == PROCESSED!
			this.mPaintProgressBorder.setStyle( Paint.Style.FILL_AND_STROKE );
			canvas.drawArc( mRect, STARTING_ANGLE, backBorderSweepAngle, true, mPaintProgressBorder );

			//Draw the label text
			canvas.drawText(mCompleteText, viewWidth / 2, viewHeight / 2, mTextPaint);

		}else{

			//Sweep angle for the current progress
			float sweepAngle = getScale(progress) * 360;

			//Draw the back border of the circle progressBar
			canvas.drawArc( mRect, STARTING_ANGLE, backBorderSweepAngle, false, mPaintBackBorder );

			//Draw the corresponding progress circle progressBar, as a ring again after a completed run
			this.mPaintProgressBorder.setStyle( Paint.Style.STROKE );
			canvas.drawArc( mRect, STARTING_ANGLE, sweepAngle, false, mPaintProgressBorder );

			//Draw the loading text
			drawMultiline(mLoadingText, viewWidth / 2, viewHeight / 2, mTextPaint, canvas);

		}

	}

	/** Aux method to draw the text line by line **/
	public void drawMultiline(String str, int x, int y, Paint paint, Canvas canvas){
		// The first line sits on the centre baseline and each following line moves down by one
		// line height, ascent plus descent.
		for( String line : str.split( "\n" ) ){
			canvas.drawText(line, x, y, paint);
			y += -paint.ascent() + paint.descent();
		}
	}

	/** Public method to set a custom loading text into the progress circle bar **/
	public void setLoadingText(String text){

		// Null puts back the default text.
		if(text == null){
			mLoadingText = "Loading brochure \n content...";
		}else{
			mLoadingText = text;
		}
	}

	/** Public method to set a custom complete text into the progress circle bar */
	public void setCompleteText(String text){

		if(text == null){
			mCompleteText = "Complete";
		}else{
			mCompleteText = text;
		}
	}
}
