package com.sina.mask.view;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Full-screen picture page. With a listener set, a tap calls onClose and a long press calls
 * showSaveDialog.
 */
public class ZoomImageView extends ImageView {

    private ZoomListener zoomListener;

    private final GestureDetector gestureDetector;

    public ZoomImageView(Context context) {
        super(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (zoomListener != null) {
                    zoomListener.onClose();
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (zoomListener != null) {
                    zoomListener.showSaveDialog();
                }
            }
        });
    }

    public final void setZoomListener(ZoomListener listener) {
        zoomListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a listener the view handles touches as a plain ImageView.
        if (zoomListener == null) {
            return super.onTouchEvent(event);
        }
        return gestureDetector.onTouchEvent(event);
    }

    public interface ZoomListener {

        void onClose();

        void showSaveDialog();
    }
}
