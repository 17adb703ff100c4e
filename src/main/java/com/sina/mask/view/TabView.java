/*
 * Builds one tab from an inflated layout with an icon, a title and a notification badge, styled
 * from TabView attributes. It switches icon, title colour and background between a chosen and an
 * unchosen look. A click chooses the tab only when a listener is set, the listener allows it and
 * the tab is not yet chosen; setChosen changes the look without telling the listener. The chosen
 * flag is saved with the view state and replayed as a click on restore.
 */
package com.sina.mask.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sina.mask.R;

/**
 * 选择tab
 */
public class TabView extends RelativeLayout implements View.OnClickListener {
	private boolean selected;
	private OnTabSelectListener listener;
	private int selectedIcon;
	private int unselectedIcon;
	/**
	 * Background colours come from resources, not from attributes.
	 */
	private int selectedBgColor = getResources().getColor(R.color.c_e8e8e8);
	private int unselectedBgColor = getResources().getColor(R.color.c_f2f2f2);
	private int selectedTextColor = Color.GREEN;
	private int unselectedTextColor = Color.BLACK;
	private int notifTextColor = Color.WHITE;
	private String titleText;
	private int notifIconRes;
	private boolean notifFrameVisible;
	private boolean notifNumberVisible;
	private int titleTopMargin;
	private int iconTopMargin;
	private int notifTextSize;

	private ImageView icon;
	private TextView title;
	private RelativeLayout notifFrame;
	private ImageView notifIcon;
	private TextView notifNumber;

	public TabView(Context context) {
		this(context, null);
	}

	public TabView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.tab_layout, this);
		icon = (ImageView) findViewById(R.id.tab_image);
		title = (TextView) findViewById(R.id.tab_title);
		notifFrame = (RelativeLayout) findViewById(R.id.tab_notif_frame);
		notifIcon = (ImageView) findViewById(R.id.tab_notif_image);
		notifNumber = (TextView) findViewById(R.id.tab_notif_number);
		setOnClickListener(this);
		setGravity(Gravity.CENTER_HORIZONTAL);

		// Each attribute read below falls back to the default it is given; only the two icons are
		// required.
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.TabView);
		selectedIcon = ta.getResourceId(R.styleable.TabView_tab_chose_icon, 0);
		unselectedIcon = ta.getResourceId(R.styleable.TabView_tab_unchoose_icon, 0);
		if (selectedIcon == 0 || unselectedIcon == 0)
			throw new IllegalArgumentException("must be set chose_icon or unchoose_icon");
		icon.setImageResource(unselectedIcon);
		
		selectedTextColor = ta.getColor(R.styleable.TabView_tab_chose_text_color, Color.GREEN);
		unselectedTextColor = ta.getColor(R.styleable.TabView_tab_unchoose_text_color, Color.BLACK);
		title.setTextColor(unselectedTextColor);
		
		titleText = ta.getString(R.styleable.TabView_tab_title);
		title.setText(titleText);
		
		// A top margin of 0 means unset and leaves the layout margin alone.
		titleTopMargin = ta.getDimensionPixelSize(R.styleable.TabView_tab_title_top_margin, 0);
		if (titleTopMargin != 0)	{
			setTopMargin(title, titleTopMargin);
		}
		iconTopMargin = ta.getDimensionPixelSize(R.styleable.TabView_tab_icon_top_margin, 0);
		if (iconTopMargin != 0)
			setTopMargin(icon, iconTopMargin);
		
		// With no attribute the id is 0, which leaves the badge image empty.
		notifIconRes = ta.getResourceId(R.styleable.TabView_tab_notif_icon, 0);
		notifIcon.setImageResource(notifIconRes);
		
		notifFrameVisible = ta.getBoolean(R.styleable.TabView_tab_notif_frame_visible, false);
		if (notifFrameVisible)
			setNotifVisible(true);
		
		notifNumberVisible = ta.getBoolean(R.styleable.TabView_tab_notif_number_visible, false);
		if (notifNumberVisible)
			notifNumber.setVisibility(VISIBLE);
		
		// 5 sp in pixels, rounded. getDimension also returns pixels, so the size is applied with
		// COMPLEX_UNIT_PX and not scaled twice.
		int defaultSize = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 5,
				getResources().getDisplayMetrics()) + 0.5f);
		notifTextSize = (int) ta.getDimension(R.styleable.TabView_tab_notif_text_size, defaultSize);
		notifNumber.setTextSize(TypedValue.COMPLEX_UNIT_PX, notifTextSize);
		notifTextColor = ta.getColor(R.styleable.TabView_tab_notif_text_color, Color.WHITE);
		notifNumber.setTextColor(notifTextColor);
		ta.recycle();
	}
	
	/**
	 * Replaces all four margins with just the top one, and does nothing unless the view's params
	 * are RelativeLayout ones.
	 */
	private static void setTopMargin(View view, int topMargin) {
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		if (lp instanceof RelativeLayout.LayoutParams) {
			((RelativeLayout.LayoutParams) lp).setMargins(0, topMargin, 0, 0);
		}
	}

	/**
	 * Updates the look and the flag only; no listener is called.
	 */
	public final void setChosen(boolean select) {
		selected = select;
		title.setTextColor(select ? selectedTextColor : unselectedTextColor);
		icon.setImageResource(select ? selectedIcon : unselectedIcon);
		setBackgroundColor(select ? selectedBgColor : unselectedBgColor);
	}

	public void onClick(View v) {
		// A chosen tab ignores clicks, so a click never unselects; the tab shows as chosen before
		// onTabSelected runs.
		if (listener != null && listener.canSelect(this) && !selected) {
			setChosen(true);
			listener.onTabSelected(this);
		}
	}

	public final void setNotifVisible(boolean visible) {
		// INVISIBLE keeps the badge's space in the layout while it is hidden.
		notifFrame.setVisibility(visible ? VISIBLE : INVISIBLE);
	}

	public final void setOnTabSelectListener(OnTabSelectListener listener) {
		this.listener = listener;
	}

	protected void onRestoreInstanceState(Parcelable state) {
		if (state instanceof Bundle) {
			Bundle b = (Bundle) state;
			// Goes through performClick, so the restored choice takes effect only if a listener is
			// set and canSelect allows it at that point.
			if (b.getBoolean("key_is_chose")) {
				performClick();
			}
			super.onRestoreInstanceState(b.getParcelable("instance_state"));
		} else {
			super.onRestoreInstanceState(state);
		}
	}

	protected Parcelable onSaveInstanceState() {
		Bundle b = new Bundle();
		// Wraps the parent's state under a key so onRestoreInstanceState can unpack it.
		b.putParcelable("instance_state", super.onSaveInstanceState());
		b.putBoolean("key_is_chose", selected);
		return b;
	}

	/**
	 * canSelect may refuse a click; onTabSelected follows once the tab already shows as chosen.
	 */
	public interface OnTabSelectListener {
		boolean canSelect(TabView tab);

		void onTabSelected(TabView tab);
	}
}
