/*
 * Lays out an optional head view group at the start of the first line and draws a text string
 * after it. The text wraps character by character, and later lines start at the left padding.
 * onMeasure and onLayout run the same wrapping loop: the first sizes the view, the second fills
 * lines with each line's text, x and baseline. onDraw then paints those lines with textPaint. Only
 * the first child is measured and placed here, and only when it is a ViewGroup that is not GONE.
 * setContent puts a name into the head, replaces the text and requests a new layout and draw.
 */
package com.sina.mask.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sina.mask.R;

import java.util.ArrayList;
import java.util.List;

public class ViewGroupForShine extends ViewGroup {
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * The 9 and 12 here are dp defaults; the constructor replaces both spacings with pixel values.
	 */
	private int defaultSpacing = 9;
	private int verticalSpacing = defaultSpacing, horizontalSpacing = 12;
	private int textSize;
	private String text = "";
	private final Rect textBounds = new Rect();
	/**
	 * Filled by onLayout and read by onDraw, so drawing shows the text as of the last layout.
	 */
	List<TextLine> lines = new ArrayList<TextLine>();

	public ViewGroupForShine(Context context) {
		this(context, null);
	}

	public ViewGroupForShine(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ViewGroupForShine(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// A ViewGroup skips onDraw unless this flag is cleared, and the text is drawn only there.
		setWillNotDraw(false);
		textPaint.setColor(Color.parseColor("#323232"));
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ViewGroupForShine, defStyle, 0);
		verticalSpacing = ta.getDimensionPixelSize(R.styleable.ViewGroupForShine_shine_vertical_spacing, dpToPx(defaultSpacing));
		horizontalSpacing = ta.getDimensionPixelSize(R.styleable.ViewGroupForShine_shine_horizontal_spacing, dpToPx(horizontalSpacing));
		int defaultSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
				getResources().getDisplayMetrics());
		textSize = ta.getDimensionPixelSize(R.styleable.ViewGroupForShine_shine_text_size, defaultSize);
		textPaint.setTextSize(textSize);
		ta.recycle();
	}

	private int dpToPx(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
	}
	
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Sets a provisional size first, so getMeasuredWidth() below has a value for the head's
		// exact width spec.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int height = 0, width = 0, lineW = 0, lineH = 0;

		View firstChild = getChildAt(0);// head

		if (firstChild instanceof ViewGroup && firstChild.getVisibility() != View.GONE) {
			measureChild(firstChild, MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
					heightMeasureSpec);
			lineW += firstChild.getMeasuredWidth();
		}

		// The first line starts after the head plus horizontalSpacing, with no left padding; for
		// example, a 100 px head and 24 px spacing leave 176 px for text in a 300 px view with no
		// right padding.
		lineW += horizontalSpacing;
		height += verticalSpacing;// start height

		int paddingLeft = getPaddingLeft();
		int paddingRight = getPaddingRight();
		int paddingBottom = getPaddingBottom();
		if (!TextUtils.isEmpty(text)) {
			int lastIndex = 0, strLength = text.length(), lineIndex;
			for (lineIndex = 0; lineIndex < strLength; lineIndex++) {
				// Bounds cover the current line from lastIndex through this character, so each
				// step measures the whole line so far.
				textPaint.getTextBounds(text, lastIndex, lineIndex + 1, textBounds);
				int tw = textBounds.width();
				int th = textBounds.height();

				// Overflow starts a new line at this character: the finished line's height is
				// added and the new line begins at paddingLeft.
				if (lineW + tw + paddingRight > widthSize) {
					width = Math.max(width, lineW + tw + paddingRight);
					height += lineH;
					lineW = paddingLeft;// new line
					lineH = th + verticalSpacing;

					lastIndex = lineIndex;
				} else {
					lineH = Math.max(lineH, th + verticalSpacing);
				}

				// The last character closes the final line's width and height.
				if (lineIndex == strLength - 1) {
					width = Math.max(width, lineW + tw + paddingRight);
					height += lineH;
				}
			}
		} else {
			// With no text, the box of one sample glyph still reserves a single line.
			textPaint.getTextBounds("测", 0, 1, textBounds);
			int tw = textBounds.width();
			int th = textBounds.height();

			width = lineW + tw + paddingRight;
			height += th + verticalSpacing;
		}

		height += getPaddingTop() + paddingBottom;
		// resolveSize lets EXACTLY and AT_MOST specs override or cap the computed size.
		width = resolveSize(width, widthMeasureSpec);
		height = resolveSize(height, heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		lines.clear();
		int lastLineW = 0;
		int lineW = 0;
		int lineH;
		int lineY;
		int paddingTop = getPaddingTop();

		View firstChild = getChildAt(0);// head
		if (firstChild instanceof ViewGroup && firstChild.getVisibility() != View.GONE) {
			int cw = firstChild.getMeasuredWidth();
			int ch = firstChild.getMeasuredHeight();

			textPaint.getTextBounds("测", 0, 1, textBounds);
			int sth = 2 * verticalSpacing + textBounds.height();// single text line height
			// around single line text midline
			int ct = paddingTop + sth / 2 - ch / 2;
			int cb = paddingTop + sth / 2 + ch / 2;

			// For example, a band of 64 (spacing 18, glyph 28) and a 40 px head place the head
			// from paddingTop + 12 to paddingTop + 52, flush with the left edge.
			firstChild.layout(0, ct, cw, cb);

			lineW += cw;
		}

		lineW += horizontalSpacing;
		lineH = verticalSpacing + paddingTop;// start height

		int paddingLeft = getPaddingLeft();
		int paddingRight = getPaddingRight();
		if (!TextUtils.isEmpty(text)) {
			int lastIndex = 0, strLength = text.length(), lineIndex;

			textPaint.getTextBounds("测", 0, 1, textBounds);
			TextLine line = new TextLine();
			line.left = lineW;
			line.top = lineH + textBounds.height();// stringHeight as text bottom
			// lineY tracks the current baseline; each wrap adds the previous line's height to it.
			lineY = lineH + textBounds.height();

			for (lineIndex = 0; lineIndex < strLength; lineIndex++) {
				textPaint.getTextBounds(text, lastIndex, lineIndex + 1, textBounds);
				int tw = textBounds.width();
				int th = textBounds.height();

				// Wraps against the measured width, as onMeasure does; the overflowing character
				// opens the next line.
				if (lineW + tw + paddingRight > getMeasuredWidth()) {
					line.text = text.substring(lastIndex, lineIndex);
					lines.add(line);

					line = new TextLine();
					line.left = paddingLeft;
					lastLineW = Math.max(lastLineW, lineW + paddingRight);
					lineY += lineH;
					lineW = paddingLeft;// new line
					lineH = th + verticalSpacing;
					line.top = lineY;

					lastIndex = lineIndex;
				} else {
					lineH = Math.max(lineH, th + verticalSpacing);
				}

				if (lineIndex == strLength - 1) {
					// Appends the rest, from lastIndex through the last character, to the line
					// still open, then stores that line.
					line.text += text.substring(lastIndex, lineIndex + 1);
					lastLineW = Math.max(lastLineW, lineW + paddingRight);
					lineY += lineH;
					lines.add(line);
				}
			}
		}
	}

	protected void onDraw(Canvas canvas) {
		View firstChild = getChildAt(0);// head
		if (firstChild instanceof ViewGroup && firstChild.getVisibility() != View.GONE) {
			drawChild(canvas, firstChild, 0);
		}

		for (int i = 0; i < lines.size(); i++) {
			TextLine line = lines.get(i);
			// line.top is the baseline passed to drawText.
			canvas.drawText(line.text, line.left, line.top, textPaint);
		}
	}

	private final class TextLine {
		String text = "";
		int left;
		int top;
	}

	public final void setContent(String name, String content) {
		View firstChild = getChildAt(0);// head
		// The name goes to the head's first child only when that child is a TextView; otherwise
		// only the content changes.
		if (firstChild instanceof ViewGroup) {
			View nameView = ((ViewGroup) firstChild).getChildAt(0);
			if (nameView instanceof TextView) {
				((TextView) nameView).setText(name);
			}
		}
		text = content;
		requestLayout();// this invoke onMeasurement and onLayout
		invalidate();// this invoke onDraw
	}
}
