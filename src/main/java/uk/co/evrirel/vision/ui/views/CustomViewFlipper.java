/*
 * Listens to ViewFlipper child switches and calls the one registered listener, which can be
 * replaced or cleared at any time, only when the shown child really changes.
 */
package uk.co.evrirel.vision.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

/**
 * ViewFlipper that tells its listener whenever another child is shown.
 */
public class CustomViewFlipper extends ViewFlipper {

    private OnChildChangeListener mOnChildChangeListener;

    public CustomViewFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnChildChangeListener(OnChildChangeListener onChildChangeListener) {
        mOnChildChangeListener = onChildChangeListener;
    }

    /**
     * showNext and showPrevious come through here as well.
     */
    @Override
    public void setDisplayedChild(int whichChild) {
        // Read before the switch so it can be compared afterwards; ViewFlipper wraps an
        // out-of-range index, so with 3 children showing child 2, setDisplayedChild(3) moves to
        // child 0 and counts as a change.
        int previousChild = getDisplayedChild();
        super.setDisplayedChild(whichChild);
        // With no listener the switch still happens, just silently.
        if (getDisplayedChild() != previousChild && mOnChildChangeListener != null) {
            mOnChildChangeListener.onViewFlipperChildChange();
        }
    }

    public interface OnChildChangeListener {
        void onViewFlipperChildChange();
    }
}
