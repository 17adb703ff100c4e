/*
 * Runnable that closes a popup when posted on its anchor view; dismiss also removes any queued
 * post of itself from that view.
 */
package com.sina.sinavideo.util.ui;

import android.view.View;
import android.widget.PopupWindow;

/**
 * AutoDismisser , dismiss the popupwindow automatically
 * 
 */
public final class AutoDismisser implements Runnable {
	private PopupWindow popupWindow;

	private View anchorView;

	private boolean pending;

	public AutoDismisser(PopupWindow popupWindow, View anchorView) {
		this.popupWindow = popupWindow;
		this.anchorView = anchorView;
	}

	public final void dismiss() {
		pending = false;
		if (anchorView != null) {
			anchorView.removeCallbacks(this);
		}
		popupWindow.dismiss();
	}

	@Override
	public final void run() {
		dismiss();
	}

	/**
	 * After this, dismiss closes the popup without touching any view.
	 */
	public final void clearAnchor() {
		anchorView = null;
	}
}
