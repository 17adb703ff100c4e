/*
 * Forces the height to equal the width its parent offers, so the image always occupies a square
 * area.
 */
package com.sina.mask.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * SquareImageView
 */
public class SquareImageView extends ImageView {

    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // For image drawed on screen, its width equal to height
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The width spec's size becomes an EXACTLY spec for both axes, so a 300 px wide slot
        // measures 300 x 300 whatever the height spec or the drawable's proportions.
        int newMeasureSpec = MeasureSpec.makeMeasureSpec(width,
                MeasureSpec.EXACTLY);
        super.onMeasure(newMeasureSpec, newMeasureSpec);
    }
}
