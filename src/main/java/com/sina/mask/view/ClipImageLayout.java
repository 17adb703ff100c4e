/*
 * Stacks a zoomable image view under a border view that dims everything but a centered square.
 * Both get the same horizontal padding, so the visible window and the image's clip region line up.
 * Styling comes from layout attributes, with defaults of 20dp padding, a white 1dp border and a
 * translucent black mask. getClipBitmap returns the zoom view's clip result.
 */
package com.sina.mask.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.RelativeLayout;

import com.sina.mask.R;

public class ClipImageLayout extends RelativeLayout
{
	private ClipZoomImageView zoomImageView;
	private ClipImageBorderView borderView;
	private int padding;
	private int borderColor;
	private int maskColor;
	private int borderWidth;

	public ClipImageLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		TypedArray typedArray = context.obtainStyledAttributes(attrs,  R.styleable.ClipImageLayout);
		padding = typedArray.getDimensionPixelSize(R.styleable.ClipImageLayout_clip_padding, (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 20, getResources()
						.getDisplayMetrics()));
		borderColor = typedArray.getColor(R.styleable.ClipImageLayout_clip_border_color,
				0xFFFFFFFF);
		maskColor = typedArray.getColor(R.styleable.ClipImageLayout_clip_mask_color, 0xAA000000);
		borderWidth = typedArray.getDimensionPixelSize(R.styleable.ClipImageLayout_clip_border_width, (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 1, getResources()
						.getDisplayMetrics()));

		// Every attribute is read before the array is recycled, because it must not be used after
		// that.
		typedArray.recycle();
		zoomImageView = new ClipZoomImageView(context);
		borderView = new ClipImageBorderView(context);

		android.widget.RelativeLayout.LayoutParams lp = new android.widget.RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		this.addView(zoomImageView, lp);
		// Added second, the border view is drawn on top of the image.
		this.addView(borderView, lp);

		// Padding is set here, before the first layout, because the border view derives its window
		// from it only on a size change.
		zoomImageView.setHorizontalPadding(padding);
		borderView.setHorizontalPadding(padding);
		borderView.setFillColor(maskColor);
		borderView.setStrokeColor(borderColor);
		borderView.setStrokeWidth(borderWidth);

	}

	public final Bitmap getClipBitmap()
	{
		return zoomImageView.clip();
	}

	public final ClipZoomImageView getZoomImageView()
	{
		return zoomImageView;
	}

}
