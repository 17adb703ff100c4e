package com.sina.mask;

/**
 * The styleable arrays the custom views read their attributes from. The indexes the views use
 * follow the attr order in res/values/attrs.xml.
 */
public final class ResourceIds {

	public static final class StyleableIds {
		public static final int[] TabView = R.styleable.TabView;
		public static final int[] ScrollPicker = R.styleable.ScrollPicker;
		public static final int[] ClipImageLayout = R.styleable.ClipImageLayout;
		public static final int[] ViewGroupForShine = R.styleable.ViewGroupForShine;
	}
}
