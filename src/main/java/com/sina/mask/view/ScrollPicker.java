package com.sina.mask.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.sina.mask.R;
import com.sina.mask.adapter.PickerDataSource;
import com.sina.mask.utils.DensityUtils;

/**
 * A view widget to display data source in scroll
 * 
 */
public class ScrollPicker extends View {

	@SuppressWarnings("UnusedDeclaration")
	public static abstract class PositionChangeListenerAdapter
			implements
				OnPositionChangeListener {

	}

	/**
	 * A listener to monitor position changes triggered by scrolling action.
	 * The listener is notified when the touch is released.
	 * <p/>
	 * <b>Note</b>: The listener will not be notified the for changes of
	 * following two.
	 * <ol>
	 * <li>view initialization.</li>
	 * <li>data source switch</li>
	 * </ol>
	 */
	public static interface OnPositionChangeListener {

		public void onPositionChanged(int currentPosition);
	}

	/**
	 * A data change resets the selection to the first item and re-centers it, without notifying
	 * the listener.
	 */
	final class AdapterDataObserver extends DataSetObserver {

		@Override
		public final void onChanged() {
			selectedIndex = 0;
			// Puts the selected row in the middle slot. With visibleCount 5 and itemHeight 100,
			// index 0 gives an offset of 200, so its text lands at 250, the center of a 500-pixel
			// view.
			scrollOffset = (visibleCount / 2 - selectedIndex) * itemHeight;
			moveDelta = 0;
			invalidate();
		}

	}

	/**
	 * number of visible items in view.
	 */
	private int visibleCount;

	/**
	 * current selected position in data source
	 */
	private int selectedIndex;

	/**
	 * line color of top and bottom line
	 */
	private Paint linePaint;

	/**
	 * text paint
	 */
	private Paint textPaint;

	/**
	 * text color of selected item
	 */
	private static final int SELECTED_TEXT_COLOR = Color.parseColor("#323232");

	/**
	 * default text color of non-selected item
	 */
	private static final int NORMAL_TEXT_COLOR = Color.parseColor("#b7b7b7");

	/**
	 * default line color of top and bottom shadow line above and below the
	 * selected item.
	 */
	private static final int LINE_COLOR = Color.parseColor("#d6d6d6");

	/**
	 * item height, which is view height / visibleCount
	 */
	private int itemHeight;

	private int viewWidth;
	private int viewHeight;

	/**
	 * text size.
	 */
	private int textSize = 1;

	/**
	 * text bound.
	 */
	private Rect textBounds;

	/**
	 * text x start position;
	 */
	private int textX = getPaddingLeft();

	/**
	 * Y part of view coordinate for the item text being drawn
	 */
	private int itemY;

	/**
	 * Y part of view coordinate for last touch event.
	 */
	private int lastTouchY;

	/**
	 * change delta value along Y axis, which result from ACTION_MOVE event.
	 */
	private int moveDelta;

	/**
	 * scroll offset for view context, which is used for view scrolling
	 */
	private int scrollOffset;

	/**
	 * accumulated change along Y axis since the last index update. It is
	 * reset to zero on ACTION_UP.
	 */
	private int accumulatedMove;

	/**
	 * data source to provide text data to display.
	 */
	private PickerDataSource adapter;

	/**
	 * Y part of view coordinate for the view center
	 */
	private int centerY;

	/**
	 * position change listener
	 */
	private OnPositionChangeListener listener;
	/**
	 * selected position before the last index update
	 */
	private int lastSelectedIndex = selectedIndex;
	/**
	 * scale of highlight zone range
	 */
	private float centerScale = 0.75f;

	/**
	 * half height of the highlight zone around the view center
	 */
	private int highlightRange;

	public ScrollPicker(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		TypedArray typedArray =
				context.obtainStyledAttributes(attrs, R.styleable.ScrollPicker,
						defStyleAttr, 0);

		// Shows 5 rows by default; the text size defaults to 1px.
		visibleCount = typedArray.getInt(R.styleable.ScrollPicker_picker_visible_count, 5);
		textSize = typedArray.getDimensionPixelSize(R.styleable.ScrollPicker_picker_text_size, 1);
		typedArray.recycle();

		/* configure line paint */
		linePaint = new Paint();
		linePaint.setColor(LINE_COLOR);
		linePaint.setStrokeWidth(DensityUtils.dpToPx(getContext(), 1f));

		/* configure text paint */
		textPaint = new TextPaint();
		textPaint.setTextSize(textSize);
		textBounds = new Rect();
		textPaint.getTextBounds("", 0, 0, textBounds);
	}

	public final void setOnPositionChangeListener(OnPositionChangeListener listener) {
		this.listener = listener;
	}

	public ScrollPicker(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Row geometry comes from the measured height, and visibleCount must not
	 * be zero. highlightRange is 0.75 of half the gap between row and text. For example,
	 * itemHeight 100 and textSize 40 give 22.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		/* call super method */
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		/* calculate item height */
		itemHeight = getMeasuredHeight() / visibleCount;

		/* calculate scroll offset */
		centerY = getMeasuredHeight() / 2;
		scrollOffset = (visibleCount / 2 - selectedIndex) * itemHeight;
		/* calculate highlight zone */
		highlightRange = (int) (((((float)(itemHeight - textSize))) / 2) * centerScale);

	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		/* call super method */
		super.onSizeChanged(w, h, oldw, oldh);

		/* record view width and height, they are used for redrawing */
		viewWidth = w;
		viewHeight = h;

	}

	@Override
	protected void onDraw(Canvas canvas) {
		/* draw top shadow line */
		canvas.drawLine(0, (viewHeight / 2 - itemHeight / 2), viewWidth,
				(viewHeight / 2 - itemHeight / 2), linePaint);
		/* draw bottom shadow line */
		canvas.drawLine(0, (viewHeight / 2 + itemHeight / 2), viewWidth,
				(viewHeight / 2 + itemHeight / 2), linePaint);

		if (adapter == null) {
			return;
		}

		/* update scroll offset */
		scrollOffset += moveDelta;

		/* configure first and last visible Text's index */
		int maxIndex =
				((adapter.getCount() - 1 - selectedIndex) >= visibleCount / 2) ? selectedIndex
						+ visibleCount / 2 + 1 : adapter.getCount();
		// Only rows within visibleCount/2 of the selection are drawn, and maxIndex is exclusive.
		// With 10 items, selection 8 and visibleCount 5, rows 6 to 9 are drawn.
		int minIndex =
				selectedIndex <= visibleCount / 2 ? 0 : selectedIndex - visibleCount / 2;



		/* draw text */
		for (int i = minIndex; i < maxIndex; i++) {
			/* configure item text y */
			if (visibleCount % 2 != 0) {
				// With an odd row count the center falls mid-row, so half a row is added. With an
				// even count the center sits on a row boundary.
				itemY = scrollOffset + i * itemHeight + itemHeight / 2;
			} else {
				itemY = scrollOffset + i * itemHeight;
			}

			/* if is selected item */
			/* configure text color regarding to item text */
			if((itemY-centerY)>-highlightRange &&(itemY-centerY)<highlightRange){
				textPaint.setColor(SELECTED_TEXT_COLOR);
			}else{
				textPaint.setColor(NORMAL_TEXT_COLOR);
			}

			/* draw text */
			String text = adapter.getItem(i);
			textPaint.getTextBounds(text, 0, text.length(), textBounds);
			// The baseline is lowered by half the text height so the glyphs are centered on itemY.
			canvas.drawText(text, 0, text.length(), textX, itemY + textBounds.height() / 2, textPaint);

		}
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {

		// Touches are consumed even without a data source, so parents never get this gesture.
		if (adapter == null) {
			return true;
		}

		int dataSize = adapter.getCount();

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				lastTouchY = (int) event.getY();
				lastSelectedIndex = selectedIndex;
				break;
			}

			case MotionEvent.ACTION_MOVE: {
				/*
				 * obtain current Y part of coordinate, which is used to calculate y part of
				 * offset distance
				 */
				int currentY = (int) event.getY();
				/* calculate y part of offset distance */
				moveDelta = currentY - lastTouchY;

				/*
				 * accumulate move distance, all move result from ACTION_MOVE event will be added up in
				 * this value
				 */
				accumulatedMove += moveDelta;

				/*
				 * indicates first item is selected, scroll up stop.
				 */
				boolean firstReach =
						(accumulatedMove > 0) && (selectedIndex == 0);
				/*
				 * indicate last item is selected. scroll down stop.
				 */
				boolean lastReach =
						(accumulatedMove < 0) && (selectedIndex == dataSize - 1);

				// The index moves only by whole rows. The division truncates toward zero and %
				// keeps the sign. For example, itemHeight 100 and accumulatedMove -250 give
				// selection +2 with -50 left over.
				if (!firstReach
						&& !lastReach
						&& Math.abs(accumulatedMove / itemHeight) > 0) {
					/* fetch last selected index */
					lastSelectedIndex = selectedIndex;
					/* update selected index */
					selectedIndex -= accumulatedMove / itemHeight;
					/* configure accumulated move after index updating */
					accumulatedMove %= itemHeight;
					// Clamps to the valid range after a fast drag overshoots either end.
					if (selectedIndex < 0) {
						selectedIndex = 0;
					} else if (selectedIndex >= dataSize - 1) {
						selectedIndex = dataSize - 1;
					}
					/* listener is notified only on ACTION_UP */
				}
				/* configure last touch y */
				lastTouchY = currentY;
				break;
			}

			// On release, a leftover of at least half a row snaps one more row in the drag
			// direction. For example, with itemHeight 100, a leftover of -60 moves to the next
			// item.
			case MotionEvent.ACTION_UP: {
				if (selectedIndex == 0) {
					// At the first item, only an upward leftover of half a row or more moves
					// forward; anything else stays at 0.
					if (accumulatedMove / (itemHeight / 2) == -1) {
						moveSelection(1);
					} else {
						selectedIndex = 0;
					}
				} else if (selectedIndex == dataSize - 1) {
					if (accumulatedMove / (itemHeight / 2) == 1) {
						moveSelection(-1);
					} else {
						selectedIndex = dataSize - 1;
					}
				} else {
					if (Math.abs(accumulatedMove) / (itemHeight / 2) > 0) {
						if (accumulatedMove < 0) {
							if (selectedIndex <= dataSize - 1) {
								moveSelection(1);
							}
						} else {
							if (selectedIndex != 0) {
								moveSelection(-1);
							}
						}
					}
				}
				// Re-centers on the final index and clears the gesture state for the next touch.
				scrollOffset = (visibleCount / 2 - selectedIndex) * itemHeight;
				moveDelta = 0;
				accumulatedMove = 0;
				// The listener fires once per gesture, on release, and only when the index differs
				// from lastSelectedIndex.
				if (listener != null && lastSelectedIndex != selectedIndex) {
					listener.onPositionChanged(selectedIndex);
				}
				break;
			}
		}

		invalidate();

		return true;
	}

	/**
	 * move selection by the given offset.
	 *
	 * @param value the offset
	 */
	private void moveSelection(int value) {
		selectedIndex += value;
		/* listener is notified only on ACTION_UP */

	}

	/**
	 * select the given position of the data source.
	 *
	 * @param position position of data source
	 */
	public final void setCurrentPosition(int position) {
		if (adapter != null && position <= adapter.getCount() - 1) {
			this.selectedIndex = position;
			scrollOffset = (visibleCount / 2 - selectedIndex) * itemHeight;
			invalidate();
		}
	}

	/**
	 * Set new data source
	 *
	 * @param source data source
	 */
	public final void setDataSource(PickerDataSource source) {
		// One observer instance is created once and reused for every data source set later.
		adapter = source;

		if (adapter != null) {
			if (dataObserver == null) {
				dataObserver = new AdapterDataObserver();
			}
			adapter.registerDataSetObserver(dataObserver);
		}
		invalidate();
	}

	/**
	 * data set observer.
	 */
	private AdapterDataObserver dataObserver;

}
