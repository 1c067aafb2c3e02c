/*
 * Measures an image view so that its width divided by its height follows the ratio passed to
 * setRatio. With no ratio set, the usual image view measuring is used.
 */
package uk.co.evrirel.vision.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class FixedAspectImageView extends ImageView{
	private Float mRatio;

	public FixedAspectImageView(Context context){
		this(context, null, 0);
	}
	public FixedAspectImageView(Context context, AttributeSet attrs){
		this(context, attrs, 0);
	}
	public FixedAspectImageView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
	}

	public void setRatio(Float ratio) {
		this.mRatio = ratio;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if(mRatio == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else {
			int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
			float width = View.MeasureSpec.getSize(widthMeasureSpec);

			int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
			float height = View.MeasureSpec.getSize(heightMeasureSpec);

			// A free width is derived from the height. For example, a height of 200 with ratio 1.5
			// gives a width of 300.
			if(widthMode == View.MeasureSpec.UNSPECIFIED) {
				width = height * mRatio;
			} else if(heightMode == View.MeasureSpec.UNSPECIFIED) {
				height = width / mRatio;
			} else {
				float desiredRatio = mRatio;
				float actualRatio = width / height;

				// When both sides are bounded, only an AT_MOST side shrinks to meet the ratio. For
				// example, width 400, height 200 and ratio 1.5 give 2.0 > 1.5, so an AT_MOST width
				// becomes 200 × 1.5 = 300.
				if(actualRatio > desiredRatio) {
					if(widthMode == View.MeasureSpec.AT_MOST) {
						width = width - (width - (height * desiredRatio));
					}
				} else if(actualRatio < desiredRatio) {
					if(heightMode == View.MeasureSpec.AT_MOST) {
						height = height - (height - (width / desiredRatio));
					}
				}
			}
			setMeasuredDimension((int)width, (int)height);
		}
	}
}
