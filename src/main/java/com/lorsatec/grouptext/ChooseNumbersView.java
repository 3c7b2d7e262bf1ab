/*
 * Lets the user choose which phone numbers of one contact group go into the chosen-numbers list
 * that GroupText keeps. onCreate reads the group name and id from the launching intent and loads
 * that group's numbers through ContactAccessorHelper. It shows them with EfficientAdapter, which
 * reads mSelectionLines on every call. Typing in the filter box replaces mSelectionLines with a
 * filtered subset of mSavedSelectionLines and installs a new adapter. Row checkboxes and the
 * select all and deselect all buttons each read the chosen list from GroupText, change it and
 * write it back. Each bound row also attaches its CheckBox to its Number, so the buttons can tick
 * rows on screen directly.
 */
package com.lorsatec.grouptext;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.lorsatec.grouptext.access.ContactAccessor;
import com.lorsatec.grouptext.access.ContactAccessorHelper;
import com.lorsatec.grouptext.core.Constants;
import com.lorsatec.grouptext.core.Helper;
import com.lorsatec.grouptext.core.Number;
import com.lorsatec.utils.Phone;

import java.util.ArrayList;

public class ChooseNumbersView extends ListActivity {
	// File specific logging tag
	private static final String TAG = "ChooseNumbersView";

	/**
	 * Set in onCreate; getContext falls back to the application context while this is still null.
	 */
	private Context mContext;
	private static Context mApplicationContext;

	public EditText mFilterEditText;
	/**
	 * The numbers the adapter shows. Before the first filter change this is the same list object
	 * as mSavedSelectionLines; after it, it is whatever Number.filterNumbers returned.
	 */
	public ArrayList<Number> mSelectionLines;
	/**
	 * The group's full list as loaded in onCreate. Every filter pass starts from this list, not
	 * from the last filtered result.
	 */
	public ArrayList<Number> mSavedSelectionLines;

	/**
	 * Linear scan using Number.equals that stops at the first match. An empty list gives false,
	 * and so does a null list or any error during the scan, which is only logged.
	 */
	public static boolean doesListContainNumber(Number number, ArrayList<Number> list, Context context) {

		boolean result = false;
		try {
			for (Number numberInList : list) {
				if (numberInList.equals(number)) {

					result = true;
					break;
				}
			}
		} catch (Throwable t) {
			Helper.writeLog(TAG, "doesListContainNumber() caught error " + t.getMessage());
		}
		return result;
	}

	/**
	 * Removes only the first element equal to number and returns the same list object, or null if
	 * list was null. The break after remove matters: going on through a for-each over an ArrayList
	 * just changed would throw ConcurrentModificationException.
	 */
	static public ArrayList<Number> removeNumber(Number number, ArrayList<Number> list, Context context) {

		String methodName = "removeNumber()";
		if (list != null) {
			for (Number numberInList : list) {
				if (numberInList.equals(number)) {
					list.remove(numberInList);
					Helper.writeLogIfReporting(TAG, methodName + " removing " + numberInList.toString(), context);
					break;
				}
			}
		}
		return list;
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		String methodName = "onCreate()";

		try {
			Helper.writeLog(TAG, methodName + " entered");

			mContext = this;
			mApplicationContext = getApplicationContext();

			setContentView(R.layout.numbers);

			// Get the groupName that was passed to us by reading from the
			// extras
			String groupName = getIntent().getStringExtra(Constants.GROUP_NAME);
			String groupId = getIntent().getStringExtra(Constants.GROUP_ID);

			Helper.writeLog(TAG, methodName + " groupName=" + groupName + ", groupId=" + groupId);

			ContactAccessorHelper myContactAccessorHelper = new ContactAccessorHelper();

			mSavedSelectionLines = myContactAccessorHelper.getNumbers(this, groupName, groupId, getContentResolver());

			// Both fields refer to one list until the filter text first changes.
			mSelectionLines = mSavedSelectionLines;

			// setButtons and setupFiltering look views up by id, so they must run after
			// setContentView.
			setButtons();

			setupFiltering();

			EfficientAdapter adapter = new EfficientAdapter(mContext);
			setListAdapter(adapter);

			getListView().setFastScrollEnabled(true);

		} catch (Throwable t) {
			// Any failure during setup is only logged, and the activity stays open with whatever
			// was set up before it.
			Helper.writeErrorLog(TAG, methodName, t);
		}
	}

	/**
	 * Falls back to the application context when mContext has not been set.
	 */
	private Context getContext() {
		Context result = mContext;
		if (mContext == null) {
			result = getApplicationContext();
		}
		return result;
	}

	private void setupFiltering() {

		mFilterEditText = (EditText) findViewById(R.id.filter_edit_text);
		mFilterEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String methodName = "mFilterEditText.onTextChanged()";
				Helper.writeLogIfReporting(TAG, methodName + " entered is now " + s.toString(), getContext());

				// Filters from the saved full list on every keystroke.
				mSelectionLines = Number.filterNumbers(mSavedSelectionLines, s.toString());

				// A new adapter is installed instead of notifying the old one. Because getCount
				// and getItem read mSelectionLines when called, the list shows the new subset.
				EfficientAdapter adapter = new EfficientAdapter(getContext());
				setListAdapter(adapter);

			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

	}

	private void setButtons() {

		Button selectAll = (Button) findViewById(R.id.select_all);
		selectAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String methodName = "selectAllButton.onclickView()";

				// Only the currently filtered lines that are not chosen yet are added. The chosen
				// list is read and written once per number.
				for (Number number : mSelectionLines) {
					ArrayList<Number> myChosenNumbers = GroupText.getChosenNumbers(getContext());
					// The containment check stops a number that is already chosen from being added
					// a second time.
					if (!doesListContainNumber(number, myChosenNumbers, getContext())) {
						myChosenNumbers.add(number);
					}
					GroupText.setChosenNumbers(myChosenNumbers, getContext());

					// Only a number whose row has been bound by getView has a checkbox. Other
					// numbers still change in the chosen list, and bindHolderToNumber ticks them
					// once they are shown.
					if (number.getCheckBox() != null) {
						number.getCheckBox().setChecked(true);
					}
				}
				Helper.writeLog(TAG, methodName + " selected all numbers on this group");

			}
		});

		Button deselectAll = (Button) findViewById(R.id.deselectall);
		deselectAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String methodName = "deselectAllButton.onclickView()";
				ArrayList<Number> myChosenNumbersList = GroupText.getChosenNumbers(getContext());
				// removeAll uses Number.equals, so every chosen entry equal to a currently shown
				// number is removed, including repeats. Chosen numbers that the filter hides or
				// that belong to other groups stay.
				myChosenNumbersList.removeAll(mSelectionLines);
				GroupText.setChosenNumbers(myChosenNumbersList, getContext());

				for (Number number : mSelectionLines) {
					if (number.getCheckBox() != null) {
						number.getCheckBox().setChecked(false);
					}
				}
				Helper.writeLog(TAG, methodName + " deselected all numbers on this group");
			}
		});

		Button done = (Button) findViewById(R.id.done);
		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent myIntent = new Intent(getContext(), GroupText.class);
				// With FLAG_ACTIVITY_CLEAR_TOP, if GroupText is already in the task, the
				// activities above it, this one included, are finished and that instance comes
				// back instead of a new one being stacked.
				myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(myIntent, 0);
			}
		});

	}

	private class EfficientAdapter extends BaseAdapter {
		private static final String TAG = "EfficientAdapter";

		public final ContactAccessor mContactAccessor;
		private LayoutInflater mInflater;

		public EfficientAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			mContactAccessor = ContactAccessor.getInstance();

		}

		@Override
		public int getCount() {
			// Reads the field on each call, so a filter swap shows up as soon as the adapter is
			// reinstalled.
			return mSelectionLines.size();
		}

		@Override
		public Number getItem(int position) {
			return mSelectionLines.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are just positions, so they change whenever the filter changes the list.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			// A ViewHolder keeps references to children views to avoid
			// unneccessary calls
			// to findViewById() on each row.
			View myConvertView = convertView;
			ViewHolder holder = null;
			try {

				// When convertView is not null, we can reuse it directly, there
				// is no need
				// to re-inflate it. We only inflate a new View when the
				// convertView supplied
				// by ListView is null.
				if (myConvertView == null) {
					myConvertView = mInflater.inflate(R.layout.number, null);

					// Creates a ViewHolder and store references to the
					// children views
					holder = new ViewHolder();
					holder.name = (TextView) myConvertView.findViewById(R.id.name);
					holder.displayeableNumber = (TextView) myConvertView.findViewById(R.id.number);
					holder.checkbox = (CheckBox) myConvertView.findViewById(R.id.checkbox);

					myConvertView.setTag(holder);
				} else {
					// Get the ViewHolder back to get fast access to the
					// children views
					holder = (ViewHolder) myConvertView.getTag();
				}

				// Get the data Object, in this case Number, located at
				// position
				final Number number = getItem(position);

				// Take the data in the Number Object and bind it to the
				// children views
				holder = bindHolderToNumber(number, holder);

				// Links the Number to this row's checkbox so the select all and deselect all
				// handlers can tick it.
				number.setCheckbox(holder.checkbox);

				// The row's tag is its ViewHolder, so the click opens the contact whose personId
				// was stored by the latest bind.
				myConvertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String methodName = "convertView.onListItemClick()";
						Helper.writeLog(TAG, methodName + " doing convertView short click stuff (i.e. opening contact)");

						ViewHolder viewHolder = (ViewHolder) v.getTag();

						String contactId = viewHolder.personId;
						Helper.viewContact(contactId, getContext());
					}
				});

				// The checkbox's tag is also the holder, so the click handler reads the row's
				// current data rather than what it held when the listener was created.
				holder.checkbox.setTag(holder);
				holder.checkbox.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						ViewHolder viewHolder = (ViewHolder) v.getTag();

						// A new Number is built from the holder fields, and handleViewSelected
						// finds it in the chosen list through Number.equals.
						Number number = getNumber(viewHolder);

						handleViewSelected(number);
					}

				});

			} catch (Throwable t) {
				Helper.writeErrorLog(TAG, "getView() error clearing numbers ", t);
			}
			return myConvertView;

		}

		/**
		 * Takes the name from the displayed TextView and the rest from the strings
		 * bindHolderToNumber saved. A null field would throw here.
		 */
		private Number getNumber(ViewHolder viewHolder) {
			CharSequence nameCS = viewHolder.name.getText();
			CharSequence phoneNumberCS = viewHolder.phoneNumber;
			CharSequence personIdCS = viewHolder.personId;
			CharSequence typeCS = viewHolder.type;

			Number number = new Number(nameCS.toString(), phoneNumberCS.toString(), personIdCS
					.toString(), typeCS.toString());
			return number;
		}

		/**
		 * Fills a row from a Number and ticks the checkbox from the chosen list. An error is
		 * logged and leaves the row partly filled.
		 */
		private ViewHolder bindHolderToNumber(Number number, ViewHolder holder) {
			String methodName = "bindHolderToNumber()";

			try {
				holder.name.setText(number.getName());

				// displayeableNumber

				boolean isValidNumber = Phone.isValidSMSNumber(number.getNumber());
				if (!isValidNumber) {

					// Build the string from the number type + the actual
					// number
					// (e.g.
					// mobile 011 11111)
					String tvNumberType = number.getTypeAsString() + " ";
					String tvNumber = number.getNumber();

					SpannableStringBuilder sb = new SpannableStringBuilder(tvNumberType + tvNumber);
					// Colour it red if it is invalid
					ForegroundColorSpan fcs = new ForegroundColorSpan(Color.RED);

					// Set the text color for the number part only
					int startOfNumber = tvNumberType.length();
					// For example, type "mobile" and number "0111" give the text "mobile 0111",
					// with red on characters 7 to 11.
					int endOfNumber = startOfNumber + tvNumber.length();
					sb.setSpan(fcs, startOfNumber, endOfNumber, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

					holder.displayeableNumber.setText(sb);

				} else {
					holder.displayeableNumber.setText(number.getTypeAsString() + " " + number.getNumber());
				}
				// end of displayeableNumber

				holder.phoneNumber = number.getNumber();
				holder.personId = number.getPersonId();
				holder.type = number.getType();

				// The tick is recomputed from the chosen list on every bind, so a recycled row
				// shows the state of the number it now holds.
				boolean isSelected = doesListContainNumber(number, GroupText.getChosenNumbers(getContext()),
						getContext());

				holder.checkbox.setChecked(isSelected);

			} catch (Throwable t) {
				Helper.writeErrorLog(TAG, methodName + " error binding holder to number ", t);
			}

			return holder;
		}

		/**
		 * Toggles number in the chosen list: removes it if present, otherwise adds it, then writes
		 * the list back to GroupText. Errors are only logged.
		 */
		private void handleViewSelected(Number number) {

			String methodName = "handleNumberSelected()";

			ArrayList<Number> myChosenNumbers = GroupText.getChosenNumbers(getContext());

			try {
				// Check if it is already in the chosen list:
				// if it is there, remove it otherwise add it
				boolean isInList = doesListContainNumber(number, myChosenNumbers, getContext());
				if (isInList) {
					// removeNumber returns the same list object, so this only keeps the reference.
					myChosenNumbers = removeNumber(number, myChosenNumbers, getApplicationContext());

					Helper.writeLogIfReporting(TAG, methodName + " removed " + number.toString(), getContext());
				} else {
					myChosenNumbers.add(number);

					Helper.writeLogIfReporting(TAG, methodName + " added " + number.toString(), getContext());
				}

				GroupText.setChosenNumbers(myChosenNumbers, mContext);

			} catch (Throwable t) {
				Helper.writeLog(TAG, "handleViewSelected() caught error " + t.getMessage());
			}

		}

		// Caches the child views of a row
		class ViewHolder {
			TextView name;
			TextView displayeableNumber;
			/**
			 * Raw number string, without the type prefix or colour used in displayeableNumber.
			 */
			String phoneNumber;
			String personId;
			String type;

			CheckBox checkbox;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		Helper.writeLog(TAG, "onStart() entered");
	}

	@Override
	protected void onStop() {
		super.onStop();

		Helper.writeLog(TAG, "onStop() entered");
	}

}
