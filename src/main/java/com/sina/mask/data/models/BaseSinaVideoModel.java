/*
 * Abstract RequestMarker base whose subclasses report whether their data is complete, and its
 * error.
 */
package com.sina.mask.data.models;

import com.sina.sinavideo.extra.RequestMarker;

public abstract class BaseSinaVideoModel implements RequestMarker {
	public abstract boolean checkDataComplete();
	public abstract String getDataError();
}
