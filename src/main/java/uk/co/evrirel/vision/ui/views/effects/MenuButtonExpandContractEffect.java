package uk.co.evrirel.vision.ui.views.effects;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;

import uk.co.evrirel.vision.R;
import uk.co.evrirel.vision.util.Util;

/**
 * Grows an image from a base view to beyond the screen width and then shrinks it back. The base
 * view is hidden while the image is expanded.
 */
public class MenuButtonExpandContractEffect {

	public OnEffectFinishListener mListener;
	
	private ImageView mViewToExpandByEffect;
	private View mViewBaseCentre;

	private Context mContext;
	
	private static final int ANIMATION_DURATION = 600;
	private Animator mCurrentAnimator;
	
	
	public MenuButtonExpandContractEffect(Context context){
		this.mContext =context;
	}
	public MenuButtonExpandContractEffect(Context context, OnEffectFinishListener listener){
		this.mContext =context;
		this.mListener = listener;
	}

	/**
	 * Method to set the listener for the transition actions
	 * 
	 * @param listener
	 */
	public void setOnEffectFinishListener(OnEffectFinishListener listener){
		this.mListener = listener;
	}

	/**
	 * Method to set the Views to use it
	 * 
	 * @param baseView which serve as centre for the expansion effect
	 * @param viewToExpand which contains the effect transition
	 */
	public void setViewsEffect(View baseView, ImageView viewToExpand){
		this.mViewBaseCentre = baseView;
		this.mViewToExpandByEffect = viewToExpand;
	}
	
	/**
	 * Method used to calculate the screen width in PX
	 * 
	 * @return Integer which represents the display width in PX
	 */
	private int getScreenWidth(){
		Point size = Util.getScreenSizesPoint(mContext);
		return size.x;
	}
	
	public void invalidate(){
		if(mViewBaseCentre != null){
			this.mViewBaseCentre.invalidate();
		}
		if(mViewToExpandByEffect != null){
			this.mViewToExpandByEffect.invalidate();
		}
	}

	/**
	 * Method used to apply the expand or zoom-in effect for the menu
	 */
	public void applyExpandEffectFromView(){

		// Nothing happens until setViewsEffect has supplied both views.
		if(mViewBaseCentre == null) return;
		if(mViewToExpandByEffect == null) return;

        // Cancel any current animation
        if(mCurrentAnimator != null)
            mCurrentAnimator.cancel();
		
        mViewToExpandByEffect.setImageResource(R.drawable.menu_effect_circle_background);
        // Scales the image to 2.1 screen widths so that it covers the whole display. For example,
        // a 1080px screen and a 100px image give a scale of 22.68. The view must already be laid
        // out, because a width of 0 gives an infinite scale.
        final float expandedScale = (float) ((getScreenWidth()*2.1))/ mViewToExpandByEffect.getWidth();

		// The base view is hidden here and shown again only when the contraction ends or is
		// cancelled.
		mViewBaseCentre.setAlpha(0f);
        mViewToExpandByEffect.setVisibility(View.VISIBLE);
        invalidate();
        
        // With only a target value given, each animator starts from the current scale, so a
        // cancelled animation carries on from where it stopped.
        AnimatorSet set = new AnimatorSet();
        // Animate scale
        ObjectAnimator scaleUpX = ObjectAnimator.ofFloat(mViewToExpandByEffect, View.SCALE_X, expandedScale);
        ObjectAnimator scaleUpY = ObjectAnimator.ofFloat(mViewToExpandByEffect, View.SCALE_Y, expandedScale);
        set.playTogether(scaleUpX, scaleUpY);
        set.setDuration(ANIMATION_DURATION);
        set.setInterpolator(new AccelerateInterpolator());
        // Once the animation is done call the listener callback, unless it was cancelled
        set.addListener(new AnimatorListenerAdapter() {
            private boolean mCancelled;
            @Override
            public void onAnimationEnd(Animator animation) {
                mCurrentAnimator = null;
                if(mListener != null && !mCancelled)
                	mListener.onEffectExpandFinish();
            }
            @Override
            public void onAnimationCancel(Animator animation) {
                mCancelled = true;
                mCurrentAnimator = null;
            }
        });
        set.start();
        mCurrentAnimator = set;
	}

	/**
	 * Method used to apply the contraction or zoom-out effect for the menu
	 * 
	 * @param listener notified once the contraction has finished
	 */
	public void applyContractEffectFromView(final OnEffectContractFinishListener listener){
		// Nothing happens until setViewsEffect has supplied both views.
		if(mViewBaseCentre == null) return;
		if(mViewToExpandByEffect == null) return;
		
        // Cancel any current animation
        if(mCurrentAnimator != null)
            mCurrentAnimator.cancel();
		
		mViewToExpandByEffect.setImageResource(R.drawable.menu_effect_circle_background);
        AnimatorSet set = new AnimatorSet();
        // Animate scale
        ObjectAnimator scaleDownX = ObjectAnimator.ofFloat(mViewToExpandByEffect, View.SCALE_X, 1f);
        ObjectAnimator scaleDownY = ObjectAnimator.ofFloat(mViewToExpandByEffect, View.SCALE_Y, 1f);
        set.playTogether(scaleDownX, scaleDownY);
        set.setDuration(ANIMATION_DURATION);
        set.setInterpolator(new AccelerateDecelerateInterpolator());
        // Once the animation is done call the listener callback
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
            	if(listener != null)
            		listener.onEffectContractFinish();
                // The listener is called before the image is hidden and the base view is shown
                // again.
                mViewToExpandByEffect.setVisibility(View.INVISIBLE);
        		mViewBaseCentre.setAlpha(1f);
                mCurrentAnimator = null;
            }
            @Override
            public void onAnimationCancel(Animator animation) {
                // A cancelled contraction still hides the image and shows the base view again, so
                // neither view is left halfway.
                mViewToExpandByEffect.setVisibility(View.INVISIBLE);
        		mViewBaseCentre.setAlpha(1f);
                mCurrentAnimator = null;
            }
        });
        set.start();
	}
	
	/**
	 * Callback notified when the expand effect has finished
	 */
	public interface OnEffectFinishListener{
		public void onEffectExpandFinish();
	}
	
	public interface OnEffectContractFinishListener{
		public void onEffectContractFinish();
	}

}
