/*
 * Draws a two-state slider from five drawable bitmaps and keeps its own checked flag instead of
 * the CheckBox one. The thumb moves by dragging, by a tap, or by a timed slide. While the finger
 * moves, touch events set position and drawX directly. On release, a tap goes through performClick
 * and a drag goes straight to startAnimation; both start an AnimationRunner that steps the thumb
 * every 16 ms through MainThreadPoster. When a slide reaches an end, setChecked runs 10 ms later;
 * it snaps the position and notifies listeners. onDraw composites mask, track, frame and thumb in
 * one layer whose alpha follows setEnabled.
 */
package com.sina.mask.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.CheckBox;

import com.sina.mask.R;

public class SwitchButton extends CheckBox{
	private Bitmap bottomBitmap;
	private Bitmap pressedBitmap;
	private Bitmap unpressedBitmap;
	private Bitmap frameBitmap;
	private Bitmap maskBitmap;
	private Bitmap currentBitmap;

	/**
	 * Horizontal values in pixels: position is the thumb's centre, kept between leftPosition and
	 * rightPosition, and drawX is its left edge; with a 100 px mask and a 40 px thumb, position
	 * runs 20..80 and drawX runs 0..60.
	 */
	private float thumbWidth;
	private float maskWidth;
	private float maskHeight;
	private float leftPosition;
	private float rightPosition;
	private float position;
	private float drawX;
	private RectF clipRect;
	private PorterDuffXfermode xfermode;
	private Paint paint;
	/**
	 * Gap above the bitmaps, 15 dp rounded to whole pixels; onMeasure adds it both above and
	 * below.
	 */
	private float topOffset;
	
	/**
	 * maxAnimSpeed is in pixels per second; animPosition and animVelocity hold the running slide,
	 * and animating gates every AnimationRunner step.
	 */
	private float maxAnimSpeed;
	private float animVelocity;
	private float animPosition;
	private boolean animating;
	
	/**
	 * Layer alpha used by onDraw: 255 when enabled, 127 when disabled.
	 */
	private int alpha = 255;
	// No initializer: it would undo the layout's checked state, which the CheckBox constructor sets first.
	private boolean checked;
	/**
	 * Set while listeners run, so a setChecked made from inside a listener changes the state
	 * without notifying a second time.
	 */
	private boolean notifying;
	/**
	 * True when the last ACTION_MOVE left the thumb right of the midpoint; it picks the end that a
	 * drag slides to on release.
	 */
	private boolean dragPastMiddle;
	private float startPosition;
	private float downX,downY;
	/**
	 * A release counts as a tap only within touchSlop on both axes and before pressed-state
	 * duration plus tap timeout has passed since the down event.
	 */
	private int longPressTimeout;
	private int touchSlop;
	private ClickRunnable clickRunnable;
	private OnCheckedChangeListener extraCheckedListener,checkedListener;
	private ViewParent parent;
	
    public SwitchButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.checkboxStyle);
    }
    public SwitchButton(Context context) {
        this(context, null, android.R.attr.checkboxStyle);
    }
    
    
    public SwitchButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        paint = new Paint();
        paint.setColor(0xFFFFFFFF);
        
        Resources resource = context.getResources();
        longPressTimeout = ViewConfiguration.getPressedStateDuration() +
                ViewConfiguration.getTapTimeout();
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        
        bottomBitmap = BitmapFactory.decodeResource(resource,R.drawable.switchbutton_bottom);
        pressedBitmap = BitmapFactory.decodeResource(resource,R.drawable.switchbutton_pressed);
        unpressedBitmap = BitmapFactory.decodeResource(resource,R.drawable.switchbutton_unpressed);
        frameBitmap = BitmapFactory.decodeResource(resource,R.drawable.switchbutton_frame);
        maskBitmap = BitmapFactory.decodeResource(resource,R.drawable.switchbutton_mask);
        
        currentBitmap = unpressedBitmap;
        // All later geometry derives from the pixel sizes of the pressed thumb and the mask
        // bitmap.
        thumbWidth = pressedBitmap.getWidth();
        maskWidth = maskBitmap.getWidth();
        maskHeight = maskBitmap.getHeight();
        leftPosition = thumbWidth /2;
        rightPosition = maskWidth - thumbWidth /2;
        // Derived again here because the super constructor may already have set checked before
        // these sizes were known.
        position = checked ? rightPosition : leftPosition;
        drawX = toDrawOffset(position);
        
        final float density = getResources().getDisplayMetrics().density;
        // Rounded to whole pixels; for example, density 2 gives 700 px/s, which AnimationRunner
        // turns into 11.2 px per 16 ms step.
        maxAnimSpeed = (int) (density *350 + 0.5f);
        topOffset = (int) (density * 15 + 0.5f);
        // Layer bounds for onDraw: exactly the mask area, shifted down by topOffset.
        clipRect =  new RectF(0,topOffset,maskBitmap.getWidth(),maskBitmap.getHeight() + topOffset);
        // SRC_IN keeps the track bitmap only where the mask has already drawn opaque pixels.
        xfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
    }
    
    public void setEnabled(boolean enabled) {
		alpha = enabled ? 255 : 127;
		super.setEnabled(enabled);
	}
    
    /**
     * Answers from this class's own flag rather than the CheckBox state.
     */
    public boolean isChecked() {
        return checked;
    }
    public void toggle() {
        setChecked(!checked);
    }
    private float toDrawOffset(float pos){
        return pos - thumbWidth / 2;
    }
    
    /**
     * Applies the final state 10 ms after a slide ends; setChecked then snaps position to the
     * exact end and notifies listeners, or does nothing if the state is unchanged.
     */
    private void setCheckedDelayed(final boolean value){
        postDelayed(new Runnable() {//设置动画最后状态
            public final void run() {
                setChecked(value);
            }
        }, 10);
    }
    
    /**
     * Stored here rather than passed to CheckBox, so changes are reported only by setChecked
     * below.
     */
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        checkedListener = listener;
    }
    
    /**
     * Only a real change moves the thumb, redraws and notifies; checkedListener runs before
     * extraCheckedListener.
     */
    public void setChecked(boolean checked) {
        if (this.checked != checked) {
            this.checked = checked;
            position = checked ?  rightPosition : leftPosition;
            drawX = toDrawOffset(position);
            invalidate();

            if (!notifying) {
                notifying = true;
                if (checkedListener != null) {
                	checkedListener.onCheckedChanged(this, this.checked);
                }
                if (extraCheckedListener != null) {
                	extraCheckedListener.onCheckedChanged(this, this.checked);
                }
                notifying = false;

            }
        }
    }
    
    
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        final float currentX = event.getX();
        final float currentY = event.getY();
        // Offsets from the last down point; only ACTION_UP reads them.
        float diffX = Math.abs(currentX-downX);
        float diffY = Math.abs(currentY-downY);
        
        switch(action){
            case MotionEvent.ACTION_DOWN: {
            	parent = getParent();
				if(parent != null){
					// Stops scrolling parents from taking over the gesture while the thumb is
					// dragged.
					parent.requestDisallowInterceptTouchEvent(true);
				}
            	
            	downX = currentX;
            	downY = currentY;
            	
                currentBitmap = pressedBitmap;
                // A drag starts from the resting end for the current state, not from wherever a
                // running slide has the thumb.
                startPosition =  checked ? rightPosition : leftPosition;            
                break;
            }
            
            case MotionEvent.ACTION_MOVE: {
                // The thumb follows the finger. For example, start 20, down at x 50 and now at 75
                // gives 45, which is then clamped to the slide range.
                position = startPosition + event.getX() - downX;

                if(position <= leftPosition){
                    position = leftPosition;
                }
                if(position >= rightPosition){                    
                   position = rightPosition;
                }
                
                // (left - right) / 2 + right is the midpoint; with 20 and 80 that gives 50.
                dragPastMiddle =  position >(leftPosition-rightPosition)/2 + rightPosition;
                drawX = toDrawOffset(position);
                break;
            }
            
            case MotionEvent.ACTION_UP:{
                currentBitmap = unpressedBitmap;
                final long diff = event.getEventTime() - event.getDownTime();
                // Small, quick gestures count as taps and toggle through performClick; any other
                // gesture slides the thumb to the side it was dragged toward.
                if (diffY < touchSlop && diffX <touchSlop && diff < longPressTimeout) {
                    if (clickRunnable == null) {
                        clickRunnable = new ClickRunnable();
                    }
                    // post returns false when the runnable cannot be queued, so the click then
                    // runs at once.
                    if (!post(clickRunnable)) {
                        performClick();
                    }
                } else {
                    startAnimation(dragPastMiddle);
                }
                break;
            }
            
        }
        invalidate();
        // Events count as consumed only while the view is enabled.
        return isEnabled();
    }
    
    
    public boolean performClick() {
        // Slides toward the opposite state; checked changes only once AnimationRunner reaches that
        // end.
        startAnimation(!checked);
        return true;
    }
    
    
    protected void onDraw(Canvas canvas) {
        // Everything is drawn into an offscreen layer bounded by clipRect, so the SRC_IN blend
        // sees only the mask; restore() then composites the layer with alpha.
        canvas.saveLayerAlpha(clipRect, alpha, Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG	
						| Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
						| Canvas.FULL_COLOR_LAYER_SAVE_FLAG
						| Canvas.CLIP_TO_LAYER_SAVE_FLAG);
        
        canvas.drawBitmap(maskBitmap,0,topOffset,paint);
        paint.setXfermode(xfermode);
        // The track is offset by drawX, so the part that lines up with the thumb shows, cut to the
        // mask shape.
        canvas.drawBitmap(bottomBitmap,drawX,topOffset,paint);
        // Reset so that frame and thumb draw normally over the result.
        paint.setXfermode(null);
        canvas.drawBitmap(frameBitmap,0,topOffset,paint);
        canvas.drawBitmap(currentBitmap,drawX,topOffset,paint);
        canvas.restore();
    }
    
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Size is fixed by the mask bitmap plus topOffset above and below; the measure specs are
        // not consulted.
        setMeasuredDimension((int)maskWidth, (int)(maskHeight + topOffset * 2));
    }
    
    
    private final class AnimationRunner implements Runnable{
        public final void run(){
            // Each step adds velocity × 16 ms to animPosition. At an end it clamps, clears
            // animating and schedules the final setChecked. It re-posts itself every step; a run
            // after animating is cleared does nothing.
            if(animating == true){
                animPosition += (animVelocity * 16 / 1000);
                
                if(animPosition >= rightPosition){
                    animating = false;
                    animPosition = rightPosition;                
                    setCheckedDelayed(true);
                } else if (animPosition <= leftPosition){
                	animating = false;
                    animPosition = leftPosition;
                    setCheckedDelayed(false);
                }
                position = animPosition;
                drawX = toDrawOffset(position);
                invalidate();
                MainThreadPoster.postNextFrame(this);
            }
        }
    }
    
    /**
     * Seeds the slide from the thumb's current position and runs the first step at once; later
     * steps arrive through MainThreadPoster.
     */
    private void startAnimation(boolean checked){
        animating = true;
        animVelocity = checked ?  maxAnimSpeed : -maxAnimSpeed;
        animPosition = position;
        new AnimationRunner().run();
    }
    
    private final class ClickRunnable implements Runnable {
        public final void run() {
            performClick();
        }
    }
    
    /**
     * Delays a Runnable by about one 16 ms frame through one static Handler, which is bound to the
     * Looper of the thread that first loads this class.
     */
    public static final class MainThreadPoster {
		private static final Handler handler = new CallbackHandler();
		private static final class CallbackHandler extends Handler {
			public final void handleMessage(Message msg) {
				switch (msg.what) {
					// Code 1000 marks messages from postNextFrame, whose obj is run; other codes
					// are ignored.
					case 1000:
						if (msg.obj != null) {
							((Runnable) msg.obj).run();
						}
						break;

					default:
						break;
				}
			}
		}
		public static void postNextFrame(Runnable message) {
			Message msg = new Message();
			msg.what = 1000;
			msg.obj = message;
			handler.sendMessageDelayed(msg, 16);
		}
	}
}
