/*
 * Final holder exposing one mutable ArrayList of strings by reference; it stays null until
 * setItems.
 */
package com.sina.mask.data.models;

import java.util.ArrayList;

public final class StringListHolder {

	protected ArrayList<String> items;

	public final ArrayList<String> getItems() {
		return items;
	}

	public final void setItems(ArrayList<String> items) {
		this.items = items;
	}

}
