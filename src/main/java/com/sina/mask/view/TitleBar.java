/*
 * Inflates a title bar layout and exposes its views as public fields that callers may change
 * directly. Click setters show a view when given a listener and hide it when given null. Image
 * setters only ever show a view. clearListeners detaches listeners and images and drops two layout
 * references.
 */
package com.sina.mask.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.sina.mask.R;
import com.sina.mask.utils.DensityUtils;

/**
 * 标题
 * 
 */
public class TitleBar extends FrameLayout {
	/**
	 * Filled by initViews; clearListeners later sets rightLayout and middleLayout to null.
	 */
	public ViewGroup middleLayout;
	public TextView titleView;
	public View rightLayout;
	public ImageView leftImage;
	public ImageView rightImage;
	public TextView leftText;
	public TextView rightText;

	public TitleBar(Context context) {
		super(context);
		initViews(context);
	}

	public TitleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public TitleBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}

	/**
	 * Every constructor calls this, so the fields are set before any setter runs.
	 */
	private void initViews(Context context) {
		LayoutInflater.from(context).inflate(R.layout.common_title_bar_layout, this);
		rightLayout = this.findViewById(R.id.linearlayout_right);
		middleLayout = (ViewGroup) this.findViewById(R.id.linearlayout_middle);
		titleView = (TextView) this.findViewById(R.id.textview_title);
		leftImage = (ImageView) this.findViewById(R.id.imageview_left);
		rightImage = (ImageView) this.findViewById(R.id.imageview_right);
		leftText = (TextView) this.findViewById(R.id.textview_left);
		rightText = (TextView) this.findViewById(R.id.textview_right);
	}
	
	/**
	 * A null listener hides the view with GONE, which frees its space; the listener is assigned in
	 * both cases.
	 */
	private static void bindClick(View view, OnClickListener l) {
		if (l == null) {
			view.setVisibility(View.GONE);
		} else {
			view.setVisibility(View.VISIBLE);
		}
		view.setOnClickListener(l);
	}

	public final void setLeftClickListener(OnClickListener l) {
		bindClick(leftImage, l);
	}

	public final void setRightClickListener(OnClickListener l) {
		bindClick(rightImage, l);
	}

	public final void setRightTextClickListener(OnClickListener l) {
		bindClick(rightText, l);
	}

	public final void setTitle(int title) {
		titleView.setText(title);
	}

	public final void setTitle(String title) {
		titleView.setText(title);
	}

	/**
	 * Ids of 0 or below leave the view untouched, so this never hides an image that is already
	 * shown.
	 */
	private static void showImage(ImageView iv, int iconRes) {
		if (iconRes > 0) {
			iv.setVisibility(View.VISIBLE);
			iv.setImageResource(iconRes);
		}
	}

	public final void showBackButton() {
		showImage(leftImage, R.drawable.photo_album_back);
	}

	public final void setRightImage(int iconRes) {
		showImage(rightImage, iconRes);
	}

	/**
	 * Null checks cover views that findViewById did not find. rightLayout and middleLayout are
	 * dropped afterwards, so setRightPadding must not be called after this.
	 */
	public final void clearListeners() {
		if (leftImage != null) {
			leftImage.setOnClickListener(null);
			leftImage.setImageDrawable(null);
		}
		if (rightImage != null) {
			rightImage.setOnClickListener(null);
			rightImage.setImageDrawable(null);
		}
		if (leftText != null) {
			leftText.setOnClickListener(null);
		}
		if (rightText != null) {
			rightText.setOnClickListener(null);
		}

		rightLayout = null;
		middleLayout = null;
	}
	
	public final void setRightText(int nameRes) {
		rightText.setText(nameRes);
	}
	
	/**
	 * The bar's root is looked up by id on each call; both colour setters apply fixed resource
	 * colours.
	 */
	public final void setBarBackground() {
		findViewById(R.id.title_bar_layout).setBackgroundColor(getColor(R.color.c_1b1b1b));
	}
	
	public final void setTitleColor() {
		titleView.setTextColor(getColor(R.color.c_e5e5e5));
	}
	
	@SuppressWarnings("deprecation")
	private int getColor(int colorRes) {
		return getResources().getColor(colorRes);
	}
	
	/**
	 * 10 dp of right padding converted to pixels; the other three paddings are reset to 0.
	 */
	public final void setRightPadding() {
		rightLayout.setPadding(0, 0, DensityUtils.dpToPx(getContext(), 10.0f), 0);
	}
}
