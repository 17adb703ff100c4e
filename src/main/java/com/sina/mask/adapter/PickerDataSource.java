package com.sina.mask.adapter;

import android.database.DataSetObservable;
import android.database.DataSetObserver;

/**
 * The texts a ScrollPicker shows; notifyDataSetChanged makes the picker start again at the first.
 */
public abstract class PickerDataSource {
	private final DataSetObservable observable = new DataSetObservable();

	public abstract int getCount();

	public abstract String getItem(int position);

	public void registerDataSetObserver(DataSetObserver observer) {
		observable.registerObserver(observer);
	}

	public void notifyDataSetChanged() {
		observable.notifyChanged();
	}
}
