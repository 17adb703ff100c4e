/*
 * Dims the whole view with a fill color except for a centered square window, then outlines that
 * window with a stroke. The window's side is the view width minus twice the horizontal padding.
 * onSizeChanged turns that side into a vertical padding and builds an even-odd path, and onDraw
 * fills that path before stroking the window edge. Padding is only read when the size changes, so
 * it must be set before layout.
 */
package com.sina.mask.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class ClipImageBorderView extends View
{
	private int strokeWidth;
	private int strokeColor;
	private int fillColor;
	private int horizontalPadding;
	private int verticalPadding;
	private Paint strokePaint;
	private Paint fillPaint;
	private Path borderPath;

	public ClipImageBorderView(Context context)
	{
		this(context, null);
	}

	public ClipImageBorderView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public ClipImageBorderView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		strokeWidth = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, strokeWidth, getResources()
						.getDisplayMetrics());
		strokePaint = new Paint();
		strokePaint.setAntiAlias(true);
		strokePaint.setStyle(Paint.Style.STROKE);

		fillPaint = new Paint();
		fillPaint.setStyle(Paint.Style.FILL);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		// Example: w 1080, padding 40 and h 1600 give a side of 1000 and verticalPadding 300, so
		// the window spans (40,300) to (1040,1300).
		int width = w - 2 * horizontalPadding;
		verticalPadding = (h - width) / 2;
		
		borderPath = new Path();
		// Under even-odd fill the inner rectangle lies inside the outer one, so it stays unpainted
		// and the content beneath shows through.
		borderPath.setFillType(Path.FillType.EVEN_ODD);
		
		// A new path starts at (0,0), so these lines trace the full view outline.
		borderPath.lineTo(w, 0);
		borderPath.lineTo(w, h);
		borderPath.lineTo(0, h);
		borderPath.close();
		
		borderPath.moveTo(horizontalPadding, verticalPadding);
		borderPath.lineTo(w - horizontalPadding, verticalPadding);
		borderPath.lineTo(w - horizontalPadding, h - verticalPadding);
		borderPath.lineTo(horizontalPadding, h - verticalPadding);
		borderPath.close();

	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		fillPaint.setColor(fillColor);
		canvas.drawPath(borderPath, fillPaint);

		strokePaint.setColor(strokeColor);
		strokePaint.setStrokeWidth(strokeWidth);
		canvas.drawRect(horizontalPadding, verticalPadding,
				getWidth() - horizontalPadding, getHeight() - verticalPadding,
				strokePaint);
	}

	public final void setHorizontalPadding(int horizontalPadding)
	{
		this.horizontalPadding = horizontalPadding;
	}

	public final void setFillColor(int color)
	{
		fillColor = color;
	}

	public final void setStrokeColor(int color)
	{
		strokeColor = color;
	}

	public final void setStrokeWidth(int strokeWidth)
	{
		this.strokeWidth = strokeWidth;
	}
}
