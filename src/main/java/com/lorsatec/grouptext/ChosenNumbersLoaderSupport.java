/*
 * Shows the numbers GroupText currently holds as chosen, in a list fragment where every row is
 * ticked. Unticking a row, or calling unTickAll, writes a new chosen list back through GroupText
 * and then refreshes the list and GroupText's count. The adapter sits in a static field so the
 * static unTickAll can reach the live list. Its notifyDataSetChanged reloads the rows from
 * GroupText's store rather than keeping a copy of its own.
 */
package com.lorsatec.grouptext;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsatec.grouptext.core.Helper;
import com.lorsatec.grouptext.core.Number;
import com.lorsatec.grouptext.core.TabHelper;
import com.lorsatec.utils.CustomExceptionHandler;

import java.util.ArrayList;

/**
 * Shows the chosen numbers. Ticking a row off removes it from the chosen numbers.
 */
public class ChosenNumbersLoaderSupport extends FragmentActivity {
	private static final String TAG = "ChosenNumbersLoaderSupport";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// This runs on each create; the handler's constructor keeps the handler it replaces,
			// unless that one is a CustomExceptionHandler, so repeating this does not chain the
			// handler to itself.
			Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler());
		} catch (Throwable t) {
			Helper.writeErrorLog(TAG, "onCreate() caught " + t.toString(), t);
		}
		FragmentManager fm = getSupportFragmentManager();
		// After a recreation the fragment manager restores the existing fragment, so adding
		// another here would stack a second list over it.
		if (fm.findFragmentById(android.R.id.content) == null) {
			fm.beginTransaction().add(android.R.id.content, new ChosenNumbersArrayListFragment()).commit();
		}
	}

	public static class ChosenNumbersArrayListFragment extends ListFragment {
		private static final String TAG = "ChosenNumbersArrayListFragment";

		/**
		 * This is replaced each time a fragment's activity is created and is null before that,
		 * which is why unTickAll checks it before refreshing.
		 */
		private static ChosenNumbersAdapter mAdapter;

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			Helper.writeLog(TAG, "onActivityCreated() entered");
			setHasOptionsMenu(true);
			setEmptyText(getString(R.string.no_chosen_numbers));
			mAdapter = new ChosenNumbersAdapter(getActivity());
			setListAdapter(mAdapter);
			getListView().setFastScrollEnabled(true);
		}

		@Override
		public void onPrepareOptionsMenu(Menu menu) {
			super.onPrepareOptionsMenu(menu);
			// This tab hides the shared filter menu item; a null item from TabHelper is skipped.
			MenuItem filterItem = TabHelper.getFilterMenuItem();
			if (filterItem != null) {
				filterItem.setVisible(false);
			}
		}

		/**
		 * Clears all the chosen numbers; with none chosen it only says so.
		 */
		public static void unTickAll(Context context) {
			// With nothing chosen, a short toast is the only effect: nothing is stored and nothing
			// is refreshed.
			if (GroupText.getChosenNumbers(context).size() < 1) {
				Toast.makeText(context, context.getString(R.string.no_chosen_numbers_to_untick), Toast.LENGTH_SHORT).show();
				return;
			}
			// The stored list is emptied first, because the adapter's refresh below reloads its
			// rows from it.
			GroupText.setChosenNumbers(new ArrayList<Number>(), context);
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
			GroupText.updateCount();
		}

		/**
		 * Lists the chosen numbers as they are stored now each time the list changes.
		 */
		private static class ChosenNumbersAdapter extends ArrayAdapter<Number> {

			ChosenNumbersAdapter(Context context) {
				super(context, R.layout.new_number_row, R.id.number_row_name, GroupText.getChosenNumbers(context));
			}

			@Override
			public void notifyDataSetChanged() {
				// With auto-notify off, clear() and addAll() do not each trigger a redraw;
				// ArrayAdapter's own notifyDataSetChanged switches auto-notify back on afterwards.
				setNotifyOnChange(false);
				clear();
				// Reloading from GroupText lets numbers ticked on other tabs show up here.
				addAll(GroupText.getChosenNumbers(getContext()));
				super.notifyDataSetChanged();
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// The base ArrayAdapter fills the name view with the item's toString(); the next
				// line overwrites it with the name.
				View view = super.getView(position, convertView, parent);
				final Number number = getItem(position);
				((TextView) view.findViewById(R.id.number_row_name)).setText(number.getName());
				number.setDisplayableNumberOnList((TextView) view.findViewById(R.id.number_row_number));
				((ImageView) view.findViewById(R.id.number_row_image)).setImageResource(android.R.drawable.stat_sys_phone_call);
				CheckBox checkBox = (CheckBox) view.findViewById(R.id.number_row_checkbox);
				// Every row here is chosen, so the box is set ticked on each bind, including on
				// recycled views.
				checkBox.setChecked(true);
				checkBox.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The stored list is fetched, the row's number is removed from it (first
						// element equal to it), the list is stored back, and then rows and count
						// refresh. The listener is set again on each bind, so a recycled row
						// removes the number it shows now.
						ArrayList<Number> chosenNumbers = GroupText.getChosenNumbers(getContext());
						chosenNumbers.remove(number);
						GroupText.setChosenNumbers(chosenNumbers, getContext());
						notifyDataSetChanged();
						GroupText.updateCount();
					}
				});
				return view;
			}
		}
	}
}
