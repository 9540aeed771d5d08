/*
 * Fresco drawee view that, after the normal measure, replaces its height with its width divided by
 * a stored ratio; a ratio of 0 or less, or the keep-measured flag, leaves the measured size as it
 * is.
 */
package com.sollavo.v2.view;

import android.content.Context;
import android.util.AttributeSet;

import com.facebook.drawee.view.SimpleDraweeView;

/**
 * Drawee view whose height follows its width by a width / height ratio, unless told to keep the
 * measured size.
 */
public class RatioImageView extends SimpleDraweeView {

    private float mImageRatio;
    private boolean mUseMeasuredDimention;

    public RatioImageView(Context context) {
        super(context);
    }

    public RatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageRatio(float imageRatio) {
        mImageRatio = imageRatio;
        // Requests layout so the new ratio takes effect on the next measure pass.
        requestLayout();
    }

    public void useMeasuredDimention(boolean use) {
        mUseMeasuredDimention = use;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mUseMeasuredDimention || mImageRatio <= 0) {
            return;
        }
        int width = getMeasuredWidth();
        // Example: width 300 with ratio 1.5 gives height 200, and ratio 0.5 gives 600; the height
        // spec is not consulted here.
        setMeasuredDimension(width, Math.round(width / mImageRatio));
    }
}
