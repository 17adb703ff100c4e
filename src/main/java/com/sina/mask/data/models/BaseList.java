/*
 * An ArrayList of RequestMarker elements that is itself a RequestMarker, so a whole list can pass
 * where one is expected.
 */
package com.sina.mask.data.models;

import com.sina.sinavideo.extra.RequestMarker;

import java.util.ArrayList;
import java.util.Collection;

public class BaseList<E extends RequestMarker> extends ArrayList<E> implements RequestMarker {

	private static final long serialVersionUID = 1L;

	public BaseList(Collection<? extends E> c) {
		super(c);
	}

	public BaseList() {
		super();
	}

}
