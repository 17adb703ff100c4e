/*
 * Forces the layout to be a square whose side is the width its parent offers.
 */
package com.sina.mask.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * 固定长宽一样的relativelayout
 *
 */
public class SquareRelativeLayout extends RelativeLayout {

    public SquareRelativeLayout(Context context) {
        super(context);
    }

    public SquareRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width's size is reused as an EXACTLY spec for both axes, so the parent's height spec
        // is ignored. For example, a width of 300px measures as 300x300.
        int squareSize = View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.getSize(widthMeasureSpec),
                View.MeasureSpec.EXACTLY);
        super.onMeasure(squareSize, squareSize);
    }
}
