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

/**
 * Cursor-backed counterpart of SingleChoiceArrayAdapter, with labels taken from
 * params.labelColumn.
 */
final class SingleChoiceCursorAdapter extends CursorAdapter
{
	final int layout;
	int labelColumnIndex;
	CompoundButton checkedButton;
	Set<CompoundButton> checkedButtons;
	SparseBooleanArray checkedPositions;
	final DialogHelper.AlertParams params;

	SingleChoiceCursorAdapter(DialogHelper.AlertParams paramAlertParams, Context paramContext, Cursor paramCursor, boolean paramBoolean, int paramInt)
	{
		super(paramContext, paramCursor, paramBoolean);

		// The cursor must be non-null here. With checkedItem at -1, no row starts checked.
		this.checkedPositions = new SparseBooleanArray(getCursor().getCount());
		this.params = paramAlertParams;
		this.layout = paramInt;

		this.checkedPositions.put(this.params.checkedItem, true);
		// Throws IllegalArgumentException if labelColumn is not a column of the cursor.
		this.labelColumnIndex = getCursor().getColumnIndexOrThrow(this.params.labelColumn);
	}

	@Override
	public final View newView(Context paramContext, Cursor paramCursor, ViewGroup paramViewGroup)
	{
		return this.params.inflater.inflate(this.layout, paramViewGroup, false);
	}

	@Override
	public final void bindView(View paramView, Context paramContext, Cursor paramCursor)
	{
		TextView text = (TextView)paramView.findViewById(R.id.textview_item);
		RadioButton radioButton = (RadioButton)paramView.findViewById(R.id.radiobutton_item);
		SingleChoiceCursorAdapter adapter =  this;
		final int position = paramCursor.getPosition();

		// Unchecks the previously checked buttons when another one gets checked
		radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		public final void onCheckedChanged(CompoundButton paramAnonymousCompoundButton, boolean paramAnonymousBoolean) {
			if (paramAnonymousBoolean) {
				if ((adapter.checkedButton != null) && (adapter.checkedButtons != null) && (adapter.checkedButtons.size() > 0)) {
					Iterator<CompoundButton> localIterator = adapter.checkedButtons.iterator();
					while (localIterator.hasNext()) {
						CompoundButton localCompoundButton = localIterator.next();
						localCompoundButton.setChecked(false);
					}
					adapter.checkedButtons.clear();
					adapter.checkedButtons = null;
				}
				else if (adapter.checkedButton != null) {
					adapter.checkedButton.setChecked(false);
				}

				adapter.checkedButton = paramAnonymousCompoundButton;
				// The pick is kept by position, so rows bound again show it.
				adapter.checkedPositions.clear();
				adapter.checkedPositions.put(position, true);
			}
		}
		});
		text.setText(paramCursor.getString(labelColumnIndex));
		// The checked state is keyed by the cursor position of the row being bound, which matches
		// the list position.
		boolean bool = this.checkedPositions.get(paramCursor.getPosition());
		if (bool) {
			if (this.checkedButtons == null) {
				this.checkedButtons = new HashSet<CompoundButton>();
			}

			this.checkedButtons.add(radioButton);
			// This is cleared so the setChecked(true) below keeps the other buttons already
			// collected for this position checked. The listener then records this button.
			this.checkedButton = null;
		}
		radioButton.setChecked(bool);
	}
}
