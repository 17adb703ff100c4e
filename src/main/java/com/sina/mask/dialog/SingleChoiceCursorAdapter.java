/*
 * Does the same job as SingleChoiceArrayAdapter, but for a cursor. The same listener and the same
 * checkedPositions, checkedButton and checkedButtons state keep one position picked. Labels come
 * from params.labelColumn, and bindView can receive a row reused from newView, so each bind
 * replaces that row's listener.
 */
package com.sina.mask.dialog;

import android.content.Context;
import android.database.Cursor;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.sina.mask.R;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

final class SingleChoiceCursorAdapter extends CursorAdapter
{
	final int layout;
	int labelColumnIndex;
	CompoundButton checkedButton;
	Set<CompoundButton> checkedButtons;
	SparseBooleanArray checkedPositions;
	final CustomAlertDialog.AlertParams params;

	SingleChoiceCursorAdapter(CustomAlertDialog.AlertParams params, Context context, Cursor cursor, boolean autoRequery, int layout)
	{
		super(context, cursor, autoRequery);

		this.checkedPositions = new SparseBooleanArray(getCursor().getCount());
		this.params = params;
		this.layout = layout;

		// A checkedItem of -1 again matches no row, so no row starts checked.
		this.checkedPositions.put(this.params.checkedItem, true);
		// Throws IllegalArgumentException here if labelColumn is not a column of the cursor.
		this.labelColumnIndex = getCursor().getColumnIndexOrThrow(this.params.labelColumn);
	}

	@Override
	public final View newView(Context context, Cursor cursor, ViewGroup parent)
	{
		return this.params.inflater.inflate(this.layout, parent, false);
	}

	@Override
	public final void bindView(View view, Context context, Cursor cursor)
	{
		TextView text = (TextView)view.findViewById(R.id.textview_item);
		RadioButton radioButton = (RadioButton)view.findViewById(R.id.radiobutton_item);
		SingleChoiceCursorAdapter adapter =  this;
		// Captured for the listener, which can run later, after the cursor has moved to another
		// row.
		final int position = cursor.getPosition();

		// Unchecks the previously checked buttons when another one gets checked
		radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				if ((adapter.checkedButton != null) && (adapter.checkedButtons != null) && (adapter.checkedButtons.size() > 0)) {
					Iterator<CompoundButton> iterator = adapter.checkedButtons.iterator();
					while (iterator.hasNext()) {
						CompoundButton button = iterator.next();
						button.setChecked(false);
					}
					adapter.checkedButtons.clear();
					adapter.checkedButtons = null;
				}
				else if (adapter.checkedButton != null) {
					adapter.checkedButton.setChecked(false);
				}

				adapter.checkedButton = buttonView;
				// The pick is kept by position, so rows bound again show it.
				adapter.checkedPositions.clear();
				adapter.checkedPositions.put(position, true);
			}
		}
		});
		text.setText(cursor.getString(labelColumnIndex));
		boolean checked = this.checkedPositions.get(cursor.getPosition());
		if (checked) {
			if (this.checkedButtons == null) {
				this.checkedButtons = new HashSet<CompoundButton>();
			}

			this.checkedButtons.add(radioButton);
			this.checkedButton = null;
		}
		// If this changes the button's state, the listener fires and makes this button
		// checkedButton. A reused row that is already in the wanted state does not fire it.
		radioButton.setChecked(checked);
	}
}
