package com.sina.mask.utils;

import android.view.View;
import android.widget.EditText;

public final class ViewUtils {

	/** VISIBLE when visible, GONE otherwise. */
	public static void setVisible(View view, boolean visible) {
		view.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/** Whether the text can be typed into. */
	public static void setEditable(EditText editText, boolean editable) {
		editText.setFocusable(editable);
		editText.setFocusableInTouchMode(editable);
	}
}
