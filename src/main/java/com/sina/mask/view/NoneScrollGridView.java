package com.sina.mask.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * NoneScrollGridView
 */
public class NoneScrollGridView extends GridView {


    /**
     * Constructor
     */
    public NoneScrollGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        
        // Measure at full content height so the grid does not scroll
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
                MeasureSpec.AT_MOST);
        // MAX_VALUE >> 2 is the largest size that fits beside the mode bits of a MeasureSpec. With
        // AT_MOST the grid reports the height of all its rows.
        super.onMeasure(widthMeasureSpec, expandSpec);

    }
    
}
