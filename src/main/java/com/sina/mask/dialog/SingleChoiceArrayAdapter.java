/*
 * Shows params.items as radio rows and keeps at most one position checked. checkedPositions holds
 * the picked position, checkedButton is the button checked most recently, and checkedButtons
 * collects the bound buttons of the picked position. getView installs a check listener before it
 * applies the stored state; that listener unchecks the earlier buttons and records the new
 * position.
 */
package com.sina.mask.dialog;

import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.sina.mask.R;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

final class SingleChoiceArrayAdapter extends BaseAdapter
{
	final int layout;
	CompoundButton checkedButton;
	Set<CompoundButton> checkedButtons;
	SparseBooleanArray checkedPositions;
	final CustomAlertDialog.AlertParams params;

	SingleChoiceArrayAdapter(CustomAlertDialog.AlertParams params, int layout)
	{
		this.params = params;
		this.layout = layout;

		this.checkedPositions = new SparseBooleanArray(this.params.items.length);
		// A checkedItem of -1 is stored under key -1, which no row has, so no row starts checked.
		this.checkedPositions.put(this.params.checkedItem, true);
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent)
	{
		View view = this.params.inflater.inflate(this.layout, parent, false);

		TextView textView = (TextView)view.findViewById(R.id.textview_item);

		RadioButton radioButton = (RadioButton)view.findViewById(R.id.radiobutton_item);

		// Unchecks the previously checked buttons when another one gets checked
		radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					// The collected set is unchecked only when checkedButton is also non-null;
					// otherwise only that last button is unchecked. Each unchecking fires this
					// listener with false, which does nothing.
					if ((SingleChoiceArrayAdapter.this.checkedButton != null) && (SingleChoiceArrayAdapter.this.checkedButtons != null) && (SingleChoiceArrayAdapter.this.checkedButtons.size() > 0)) {
						Iterator<CompoundButton> iterator = SingleChoiceArrayAdapter.this.checkedButtons.iterator();
						while (iterator.hasNext()) {
							CompoundButton button = iterator.next();
							button.setChecked(false);
						}
						SingleChoiceArrayAdapter.this.checkedButtons.clear();
						SingleChoiceArrayAdapter.this.checkedButtons = null;
					}
					else if (SingleChoiceArrayAdapter.this.checkedButton != null) {
						SingleChoiceArrayAdapter.this.checkedButton.setChecked(false);
					}

					SingleChoiceArrayAdapter.this.checkedButton = buttonView;
					// The pick is kept by position, so rows bound again show it.
					SingleChoiceArrayAdapter.this.checkedPositions.clear();
					SingleChoiceArrayAdapter.this.checkedPositions.put(position, true);
				}
			}
		});
		textView.setText(this.params.items[position]);
		// Every getView inflates a new row, so one position can produce several buttons. All
		// buttons for the checked position are collected, so the next pick unchecks them all.
		boolean checked = this.checkedPositions.get(position);
		if (checked) {
			if (this.checkedButtons == null) {
				this.checkedButtons = new HashSet<CompoundButton>();
			}

			this.checkedButtons.add(radioButton);
			this.checkedButton = null;
		}
		// The listener is already installed, so if this changes the button's state it fires:
		// checkedButton, nulled just above, becomes this button, which arms the set branch for the
		// next pick.
		radioButton.setChecked(checked);
		return view;
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	@Override
	public final Object getItem(int position)	{
		return this.params.items[position];
	}

	@Override
	public final int getCount() {
		return this.params.items.length;
	}
}
