/*
 * Builds a styled alert dialog from settings collected up front. AlertDialogBuilder writes title,
 * message, list, custom view and button settings into one AlertParams. create() builds the dialog,
 * shows each panel only when its params are present, and wires click handlers that keep reading
 * that same AlertParams after the dialog is on screen. List rows come from a multi-choice adapter,
 * one of the two single-choice adapters, a caller adapter or a plain ArrayAdapter, chosen from the
 * cursor, listAdapter and choice flags. Buttons and list clicks report back through
 * DialogInterface listeners, with this dialog as the first argument.
 */
package com.sina.mask.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.sina.mask.R;

public final class CustomAlertDialog extends Dialog
{
	private final LinearLayout topPanel;
	private final ImageView iconView;
	private final TextView titleView;
	private final LinearLayout customPanel;
	private final TextView messageView;
	private final ListView listView;
	private final LinearLayout bottomPanel;
	private final Button negativeButton;
	private final Button neutralButton;
	private final Button positiveButton;
	private final View dividerView;

	public CustomAlertDialog(Context context)
	{
		// setContentView must run before the findViewById calls below; without it these ids would
		// not be found.
		super(context, R.style.SinaVideoTheme_Dialog_Alert);
		setContentView(R.layout.dialog_alert);
		topPanel = (LinearLayout)findViewById(R.id.linearlayout_top);
		iconView = (ImageView)findViewById(R.id.imageview_title_icon);
		titleView = (TextView)findViewById(R.id.textview_title);
		customPanel = (LinearLayout)findViewById(R.id.linearlayout_middle);
		messageView = (TextView)findViewById(R.id.textview_middle);
		listView = (ListView)findViewById(R.id.listview_middle);
		bottomPanel = (LinearLayout)findViewById(R.id.linearlayout_bottom);
		negativeButton = (Button)findViewById(R.id.button_left);
		neutralButton = (Button)findViewById(R.id.button_middle);
		positiveButton = (Button)findViewById(R.id.button_right);
		dividerView = findViewById(R.id.view_divider);
	}

	/**
	 * Mutable holder for everything the builder collects. A field left at its default means the
	 * matching part is not shown. The handlers installed by create() read fields such as the
	 * button listeners only at click time, so later changes here reach a dialog that is already
	 * built.
	 */
	static final class AlertParams
	{
		/**
		 * The four padding values are applied to customView only when this flag is true; otherwise
		 * the view keeps its own padding.
		 */
		public boolean customViewPaddingSet;
		public int customViewPaddingLeft;
		public int customViewPaddingTop;
		public int customViewPaddingRight;
		public int customViewPaddingBottom;

		public final Context context;
		public final LayoutInflater inflater;

		public Drawable icon;
		public int iconResId;

		public CharSequence title;
		public CharSequence message;
		public CharSequence positiveButtonText;
		public DialogInterface.OnClickListener positiveButtonListener;
		public CharSequence negativeButtonText;
		public DialogInterface.OnClickListener negativeButtonListener;
		public CharSequence neutralButtonText;
		public DialogInterface.OnClickListener neutralButtonListener;
		public boolean cancelable;
		public DialogInterface.OnCancelListener onCancelListener;
		public DialogInterface.OnKeyListener onKeyListener;
		public CharSequence[] items;
		public ListAdapter listAdapter;
		public DialogInterface.OnClickListener itemClickListener;
		public View customView;
		public boolean[] checkedItems;
		public boolean multiChoice;
		public boolean singleChoice;
		public int checkedItem;
		public DialogInterface.OnMultiChoiceClickListener multiChoiceClickListener;
		public Cursor cursor;
		public String labelColumn;
		public String checkedColumn;
		public AdapterView.OnItemSelectedListener itemSelectedListener;
		public CustomAlertDialog.AlertParams.OnPrepareListViewListener prepareListViewListener;
		public View customTitleView;

		public AlertParams(Context context)
		{
			// -1 means unset for both fields. create() treats an iconResId below 0 as no icon, and
			// a checkedItem of -1 matches no row in the single-choice adapters, so nothing starts
			// checked.
			this.iconResId = -1;
			this.customViewPaddingSet = false;
			this.checkedItem = -1;

			this.context = context;
			this.cancelable = true;

			// Used by the row adapters built in create() to inflate their rows.
			this.inflater = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		}

		public static abstract interface OnPrepareListViewListener
		{
		}
	}

	/**
	 * Each setter writes into a single AlertParams and returns this for chaining. Every create()
	 * call builds a new dialog from that same object, so two dialogs from one builder share it,
	 * including the checkedItems array that multi-choice clicks write into.
	 */
	public static final class AlertDialogBuilder
	{
		private final AlertParams params;

		public AlertDialogBuilder(Context context)
		{
			params = new AlertParams(context);
		}

		public final AlertDialogBuilder setTitle(CharSequence title)
		{
			params.title = title;

			return this;
		}

		public final AlertDialogBuilder setResendFailedMessage()
		{
			params.message = params.context.getText(R.string.resend_failured_mimi);
			return this;
		}

		public final AlertDialogBuilder setMessage(CharSequence message)
		{
			params.message = message;
			return this;
		}

		/**
		 * The button text is fixed to a string resource; only the listener varies. With a null
		 * listener the button still shows and simply dismisses.
		 */
		public final AlertDialogBuilder setPositiveButton(DialogInterface.OnClickListener listener)
		{
			params.positiveButtonText = params.context.getText(R.string.resend_mimi);


			params.positiveButtonListener = listener;
			return this;
		}

		/**
		 * A null text leaves the positive button hidden, because create() shows only buttons whose
		 * text is non-null.
		 */
		public final AlertDialogBuilder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener)
		{
			params.positiveButtonText = text;

			params.positiveButtonListener = listener;

			return this;
		}

		/**
		 * Single choice of R.array.person_info_sex_choices (0 female, 1 male); checked -1 checks
		 * none. The listener gets the index and dismisses the dialog itself.
		 */
		public final AlertDialogBuilder setSexChoices(int checked, DialogInterface.OnClickListener listener)
		{
			params.items = params.context.getResources().getTextArray(R.array.person_info_sex_choices);
			params.singleChoice = true;
			params.checkedItem = checked;
			params.itemClickListener = listener;
			return this;
		}

		/**
		 * textId is a string resource id, resolved right away. An unknown id throws
		 * Resources.NotFoundException here, not at show time.
		 */
		public final AlertDialogBuilder setNegativeButton(int textId, DialogInterface.OnClickListener listener)
		{
			params.negativeButtonText = params.context.getText(textId);

			params.negativeButtonListener = listener;
			return this;
		}

		public final Dialog create()
		{
			 final CustomAlertDialog dialog = new CustomAlertDialog(params.context);
			 final  AlertParams params = this.params;
			 // A custom title view replaces every child of the top panel, so the title and icon
			 // settings are then ignored.
			 if (params.customTitleView != null) {
					dialog.topPanel.removeAllViews();
					dialog.topPanel.addView(params.customTitleView);
			 }
			 else if ((params.title != null) || ((params.icon != null) || (params.iconResId >= 0))) {
				if (params.title != null) {
					dialog.titleView.setText(params.title);
					dialog.titleView.setVisibility(View.VISIBLE);
					dialog.dividerView.setVisibility(View.VISIBLE);
				}
				if (params.icon != null) {
					dialog.iconView.setImageDrawable(params.icon);
					dialog.iconView.setVisibility(View.VISIBLE);
				}
				// Only ids above 0 are loaded. An iconResId of 0 with no title and no drawable
				// still passes the check above, which gives a visible top panel with neither icon
				// nor title.
				if ((params.iconResId >= 0) &&
					(params.iconResId > 0)) {
					dialog.iconView.setImageResource(params.iconResId);
					dialog.iconView.setVisibility(View.VISIBLE);
				}

				dialog.topPanel.setVisibility(View.VISIBLE);
			 }

			// The message is set here but hidden again below when any list source is given, so a
			// list takes the place of a message.
			if (params.message != null) {
				dialog.messageView.setText(params.message);
				dialog.messageView.setVisibility(View.VISIBLE);
			}

			if ((params.items != null) || (params.cursor != null) || (params.listAdapter != null)) {
				dialog.messageView.setVisibility(View.GONE);
				ListView listView = dialog.listView;

				ListAdapter adapterObject;

				if (params.multiChoice)
				{
					if (params.cursor == null)
					{
						// Reads items and checkedItems at the same position, so checkedItems must
						// be non-null and at least as long as items, or getView throws.
						adapterObject = new BaseAdapter()
						{
							@Override
							public final View getView(int position, View convertView, ViewGroup parent)
							{
								// Inflates a new row on every call and ignores convertView, so
								// each row's check state is read fresh from checkedItems.
								View view = params.inflater.inflate(R.layout.dialog_alert_select_dialog_multichoice, parent, false);

								TextView textView = (TextView)view.findViewById(R.id.textview_item);

								CheckBox checkBox = (CheckBox)view.findViewById(R.id.checkbox_item);

								textView.setText(params.items[position]);

								checkBox.setChecked(params.checkedItems[position]);
								return view;

							}

							public final long getItemId(int position)
							{
								return position;
							}

							public final Object getItem(int position)
							{
								return params.items[position];
							}

							public final int getCount()
							{
								return params.items.length;
							}
						};
					}
					else {
						adapterObject = new CursorAdapter(params.context, params.cursor, false)
						{
							 private final int checkedColumnIndex;
							 private final int labelColumnIndex;

							 {
								 // The instance initializer runs after the CursorAdapter
								 // constructor, so getCursor() returns params.cursor. If either
								 // column name is missing, getColumnIndexOrThrow throws
								 // IllegalArgumentException while create() is running.
								 Cursor cursor = getCursor();
								 labelColumnIndex = cursor.getColumnIndexOrThrow(params.labelColumn);

								 checkedColumnIndex = cursor.getColumnIndexOrThrow(params.checkedColumn);
							 }

							@Override
							public final View newView(Context context, Cursor cursor, ViewGroup parent)
							{
								return params.inflater.inflate(R.layout.dialog_alert_select_dialog_multichoice, parent, false);
							}

							@Override
							public final void bindView(View view, Context context, Cursor cursor)
							{
								TextView textView = (TextView)view.findViewById(R.id.textview_item);

								CheckBox checkBox = (CheckBox)view.findViewById(R.id.checkbox_item);

								textView.setText(cursor.getString(labelColumnIndex));

								// A row is checked only when the column holds exactly 1; a value
								// of 0 or 2 shows unchecked.
								checkBox.setChecked(cursor.getInt(checkedColumnIndex) == 1);
							}
						};
					}
				}
				else
				{
					int layout;
					if (params.singleChoice)
						layout = R.layout.dialog_alert_select_dialog_singlechoice;
					else {
						layout = R.layout.dialog_alert_select_dialog_item;
					}

					// Precedence: a cursor beats listAdapter, which beats items. A cursor always
					// goes through SingleChoiceCursorAdapter, with the layout picked above.
					if (params.cursor != null)
						adapterObject = new SingleChoiceCursorAdapter(params, params.context, params.cursor, params.cancelable, layout);
					else if (params.listAdapter != null)
						adapterObject = params.listAdapter;
					else if (params.singleChoice)
						adapterObject = new SingleChoiceArrayAdapter(params, layout);
					else {
						// The layout must contain textview_item, which ArrayAdapter fills with
						// each item's text.
						adapterObject = new ArrayAdapter<CharSequence>(params.context, layout, R.id.textview_item, params.items);
					}

				}

				listView.setAdapter(adapterObject);
				// itemClickListener takes precedence; multiChoiceClickListener is wired only when
				// no itemClickListener is set.
				if (params.itemClickListener != null)
				{
					listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
					{
						public final void onItemClick(AdapterView<?> parent, View view, int position, long id)
						{
							// For single choice the dialog stays open: checking the row's
							// RadioButton fires the adapter's check listener, which unchecks the
							// previous pick and records this position. Every other list calls
							// dismiss before the listener runs.
							if (params.singleChoice)
							{
								((RadioButton)view.findViewById(R.id.radiobutton_item)).setChecked(true);

							}
							else
							{
								dialog.dismiss();
							}

							params.itemClickListener.onClick(dialog, position);
						}
					});
				}
				else if (params.multiChoiceClickListener != null) {
					listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
					{
						public final void onItemClick(AdapterView<?> parent, View view, int position, long id)
						{
							CheckBox checkBox = (CheckBox)view.findViewById(R.id.checkbox_item);
							// The checkbox is toggled and stored only when checkedItems exists;
							// without it the box is left as it is and the listener gets its
							// current state. Example: item 2 is unchecked and gets a click, so it
							// toggles to true, checkedItems[2] becomes true and the listener gets
							// (dialog, 2, true).
							if (params.checkedItems != null)
							{
								checkBox.toggle();

								params.checkedItems[position] = checkBox.isChecked();

							}

							params.multiChoiceClickListener.onClick(dialog, position, checkBox.isChecked());
						}
					});
				}

				if (params.itemSelectedListener != null) {
					listView.setOnItemSelectedListener(params.itemSelectedListener);
				}
				dialog.listView.setVisibility(View.VISIBLE);
			}

			// removeAllViews empties the middle panel first, so the custom view becomes its only
			// child.
			if (params.customView != null) {
				dialog.customPanel.removeAllViews();
				dialog.customPanel.addView(params.customView);
				if (params.customViewPaddingSet) {
					params.customView.setPadding(params.customViewPaddingLeft, params.customViewPaddingTop, params.customViewPaddingRight, params.customViewPaddingBottom);
				}
			}

			 // The bottom panel appears when at least one of the three texts is set; each button
			 // is shown only for its own text.
			 if ((params.positiveButtonText != null) || (params.negativeButtonText != null) || (params.neutralButtonText != null)) {
				if (params.positiveButtonText != null) {
					dialog.positiveButton.setText(params.positiveButtonText);
					dialog.positiveButton.setVisibility(View.VISIBLE);

					dialog.positiveButton.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public final void onClick(View view)
						{
							 // The listener is optional; the dialog is dismissed after it returns
							 // either way.
							 if (params.positiveButtonListener != null) {
								 params.positiveButtonListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
							 }
							 dialog.dismiss();
						}
					});
				}
				if (params.negativeButtonText != null) {
					dialog.negativeButton.setText(params.negativeButtonText);
					dialog.negativeButton.setVisibility(View.VISIBLE);
					dialog.negativeButton.setOnClickListener(new View.OnClickListener() {
							public final void onClick(View view) {
								if (params.negativeButtonListener != null) {
									 params.negativeButtonListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
								}
								
								dialog.dismiss();
							}
					});
				}
				if (params.neutralButtonText != null) {
					dialog.neutralButton.setText(params.neutralButtonText);
					dialog.neutralButton.setVisibility(View.VISIBLE);
					dialog.neutralButton.setOnClickListener(new View.OnClickListener() {
							public final void onClick(View view) {
								// Unlike the positive and negative buttons, this one dismisses
								// before calling its listener.
								dialog.dismiss();
								if (params.neutralButtonListener != null) {
									params.neutralButtonListener.onClick(dialog, DialogInterface.BUTTON_NEUTRAL);
								}
							}
					});
				}
				dialog.bottomPanel.setVisibility(View.VISIBLE);
			}
			// onCancelListener is set even when it is null, while the key listener is set only
			// when one is given.
			dialog.setCancelable(params.cancelable);
			dialog.setOnCancelListener(params.onCancelListener);
			if (params.onKeyListener != null) {
				dialog.setOnKeyListener(params.onKeyListener);
			}

			return dialog;
		}
	}
}
