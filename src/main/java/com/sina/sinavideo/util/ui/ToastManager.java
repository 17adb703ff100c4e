/*
 * Process-wide singleton that shows text through one Toast. The Toast is made on the first show
 * and reused later, with only its text and duration changed. getInstance keeps the first context
 * it receives, and reset drops it so the next getInstance builds a new manager.
 */
package com.sina.sinavideo.util.ui;

import android.content.Context;
import android.widget.Toast;

import com.sina.mask.R;

/**
 * Manages a single reusable Toast.
 */
public final class ToastManager {
	private static ToastManager instance;
	private Context context;

	private Toast toast;
	private AutoDismisser autoDismisser;
	private int textSizeRes;
	private int gravity;

	private int xOffset;

	private ToastManager(Context context) {
		this.context = context;
		gravity = -1;
		textSizeRes = R.dimen.sp_20;
        xOffset = -1;
	}

	public static synchronized ToastManager getInstance(Context context) {
		// Contexts passed on later calls are ignored while an instance exists.
		if (instance == null) {
			instance = new ToastManager(context);
		}
		return instance;
	}

	/**
	 * Returns null before the first getInstance or after reset; never creates one.
	 */
	public static ToastManager peekInstance() {
		return instance;
	}

	public final void dismiss() {
		if (autoDismisser != null) {
			autoDismisser.dismiss();
			autoDismisser.clearAnchor();
		}
	}

	public final void show(String text, int duration) {
		try {
			if (toast == null) {
				toast = Toast.makeText(context, text, duration);
			} else {
				toast.setDuration(duration);
				toast.setText(text);
			}

			// Any exception from making or showing the toast is printed and swallowed.
			toast.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void reset() {
		if (instance != null) {
			// The context is cleared on the old instance too, so code still holding it cannot show
			// through a stale context.
			instance.context = null;
		}
		instance = null;
	}

	public final void showResource(int resId, int duration) {
		show(context.getString(resId), duration);
	}

	public final void showFormatted(Object... args) {
		// args fill the placeholders of the resource string.
		show(context.getString(R.string.photo_save_success, args), Toast.LENGTH_LONG);
	}
}
