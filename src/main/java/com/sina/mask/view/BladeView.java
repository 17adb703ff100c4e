/*
 * Draws a vertical index strip of 27 labels, A to Z and then #, each centred in an equal
 * horizontal band. A touch or drag maps the finger's y position to a band, highlights that label
 * and passes it to the OnLetterChangedListener. Lifting the finger clears the highlight and, after
 * 800 ms, dismisses the popup if one is set.
 */
package com.sina.mask.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.sina.mask.R;

public class BladeView extends View {
    String[] LETTERS = {
            "A", "B", "C", "D",
            "E", "F", "G", "H",
            "I", "J", "K", "L", 
            "M", "N", "O", "P", 
            "Q", "R", "S", "T",
            "U", "V", "W", "X", 
            "Y", "Z", "#"
            };
     
    int selectedIndex = -1;
    Paint paint = new Paint();
     
    private OnLetterChangedListener listener;
    private PopupWindow popup;
     
    boolean pressed = false;

    public BladeView(Context context) {
        super(context);
    }

    public BladeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BladeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
         
        if (pressed) canvas.drawColor(Color.parseColor("#AAAAAA"));
        int height = getHeight();
        int width = getWidth();
        // Integer division: a 550 px tall view gives 550 / 27 = 20 px per band, leaving 10 px
        // unused below the #.
        int singleHeight = height / LETTERS.length;
         
        for (int i = 0; i < LETTERS.length; i++) {
            paint.setColor(Color.parseColor("#939393"));
            paint.setTextSize(getResources().getDimensionPixelSize(R.dimen.bladeview_fontsize));
            paint.setFakeBoldText(true);
            paint.setAntiAlias(true);
            if (i == selectedIndex) paint.setColor(Color.parseColor("#14112e"));
            // Centres each label horizontally using its measured text width.
            float xPos = width / 2 - paint.measureText(LETTERS[i]) / 2;
            // The text baseline sits at the bottom of band i, so with 20 px bands A is drawn at y
            // 20 and B at y 40.
            float yPos = singleHeight * i + singleHeight;
            canvas.drawText(LETTERS[i], xPos, yPos, paint);
            // reset wipes every paint setting, which is why colour, size, bold and anti-aliasing
            // are set again on each pass of the loop.
            paint.reset();
        }
         
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getAction();
        float y = event.getY(); int oldIndex = selectedIndex;
        // With a height of 540, y = 250 gives 250 / 540 * 27 = 12.5, truncated to 12, which is M;
        // a small negative y such as -10 truncates toward zero to 0, while y at or past the height
        // yields 27 or more and is rejected by the bounds check below.
        int index = (int) (y / getHeight() * LETTERS.length);

        switch (action) {
        case MotionEvent.ACTION_DOWN:
            pressed = true;
            // The listener fires only when the band changes, so dragging within one band reports
            // it once.
            if (oldIndex != index && index >= 0 && index < LETTERS.length) {
                notifyLetterSelected(index); selectedIndex = index; invalidate();
            }
            break;

        case MotionEvent.ACTION_MOVE:
            if (oldIndex != index && index >= 0 && index < LETTERS.length) {
                notifyLetterSelected(index); selectedIndex = index; invalidate();
            }
            break;

        case MotionEvent.ACTION_UP:
            pressed = false; selectedIndex = -1;
            // The highlight is cleared at once, but the popup dismissal is delayed by 800 ms.
            handler.postDelayed(dismissRunnable, 800); invalidate();
            break;
        }
        // Every event is consumed here and super.dispatchTouchEvent is never called, so
        // onTouchEvent and any attached touch listener are bypassed.
        return true;
    }
     
    /**
     * Created when the view is constructed, so it posts to the looper of the constructing thread.
     */
    private Handler handler = new Handler();
    Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            if (popup != null) popup.dismiss();
        }
    };
     

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }
     
    public void setOnLetterChangedListener(OnLetterChangedListener listener) {
        this.listener = listener;
    }
     
    public interface OnLetterChangedListener {
        public void onLetterChanged(String letter);
    }
     
    private void notifyLetterSelected(int index) {
        if (listener != null) listener.onLetterChanged(LETTERS[index]);
    }
}
