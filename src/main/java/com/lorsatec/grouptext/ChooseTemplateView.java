/*
 * Lists the stored message templates and lets the user pick one as the message text, tick
 * templates for deletion, or open SetTemplateView to add one. EfficientAdapter reads from
 * Templates on every getCount and getItem call, so putting the same adapter back (after add, after
 * delete and in onResume) shows the current store. Tick state lives in the static mCheckedBoxes,
 * one Boolean per position, sized to Constants.TEMPLATE_LIMIT. Checkbox clicks pass it to
 * Templates.toggleBoolean, and the delete button passes it to Templates.removeCheckedTemplates and
 * then resets it to all false. Tapping a template's text saves it through GroupText, selects the
 * chosen tab and finishes.
 */
package com.lorsatec.grouptext;

import android.app.ActionBar;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toolbar;

import com.lorsatec.grouptext.core.Constants;
import com.lorsatec.grouptext.core.Helper;
import com.lorsatec.grouptext.core.Templates;

import java.util.ArrayList;

public class ChooseTemplateView extends ListActivity {
	// File specific logging tag
	private static final String TAG = "ChooseTemplateView";

	private Context mContext;
	private static Context mApplicationContext;

	private EfficientAdapter mEfficientAdapter;
	/**
	 * Index i holds the tick for the template at list position i. It is static, so every instance
	 * of this activity shares it.
	 */
	protected static ArrayList<Boolean> mCheckedBoxes;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		String methodName = "onCreate()";

		try {
			Helper.writeLog(TAG, methodName + " entered");

			mContext = this;
			mApplicationContext = getApplicationContext();

			setContentView(R.layout.templates);

			Toolbar myToolbar = (Toolbar) findViewById(R.id.choosetemplatesview_toolbar);
			if (myToolbar != null) {
				setActionBar(myToolbar);
			}

			ActionBar myActionBar = getActionBar();
			myActionBar.setDisplayShowTitleEnabled(true);
			myActionBar.setDisplayShowHomeEnabled(true);
			myActionBar.setDisplayHomeAsUpEnabled(true);

			setButtons();

			Helper.writeLog(TAG, methodName + " there are " + Templates.getTemplates(this).size() + " templates");

			EfficientAdapter adapter = new EfficientAdapter(mContext);
			setListAdapter(adapter);

			mEfficientAdapter = adapter;

			getListView().setFastScrollEnabled(true);

			// Set mCheckedBoxes so we know [which boxes are checked]
			mCheckedBoxes = getInitialisedCheckBoxes(Constants.TEMPLATE_LIMIT);

		} catch (Throwable t) {
			Helper.writeLog(TAG, methodName + " caught error " + t.getMessage());
		}
	}

	/**
	 * Returns size entries, all Boolean.FALSE. A size of 0 gives an empty list, and a negative
	 * size makes the ArrayList constructor throw IllegalArgumentException.
	 */
	public static ArrayList<Boolean> getInitialisedCheckBoxes(int size) {
		String methodName = "getInitialisedCheckBoxes()";

		ArrayList<Boolean> result = new ArrayList<Boolean>(size);
		int i = 0;
		while (i < size) {
			result.add(Boolean.FALSE);
			i++;
		}
		Helper.writeLog(TAG, methodName + " initialised  checkedBoxes to size=" + result.size());
		return result;
	}

	private void setButtons() {

		FloatingActionButton addButton = (FloatingActionButton) findViewById(R.id.templates_add);
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String methodName = "addButton.onclickView()";

				Helper.writeLog(TAG, methodName + " calling SetTemplateView");

				Intent myIntent = new Intent(mContext, SetTemplateView.class);
				// startActivityForResult returns at once, so the reinstall below runs while
				// SetTemplateView is still opening. onResume reinstalls the adapter again when
				// this activity comes back.
				startActivityForResult(myIntent, 0);

				Helper.writeLog(TAG, methodName + " refreshing the adapter");
				setListAdapter(mEfficientAdapter);

			}
		});

		FloatingActionButton deleteButton = (FloatingActionButton) findViewById(R.id.templates_delete);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String methodName = "delete.onclickView()";

				Helper.writeLog(TAG, methodName + " delete button pressed");

				try {
					// Removes the templates whose positions are ticked in mCheckedBoxes.
					Templates.removeCheckedTemplates(mApplicationContext, mCheckedBoxes);

					// Re-initialise the checked boxes array - see the next few
					// lines to understand why
					mCheckedBoxes = getInitialisedCheckBoxes(Constants.TEMPLATE_LIMIT);

					// Refresh the list
					Helper.writeLog(TAG, methodName + " refreshing the adapter");
					setListAdapter(mEfficientAdapter);

				} catch (Throwable t) {
					Helper.writeLog(TAG, methodName + " caught error " + t.getMessage());
				}

			}
		});
	}

	private class EfficientAdapter extends BaseAdapter {
		private static final String TAG = "EfficientAdapter";

		private LayoutInflater mInflater;

		public EfficientAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// Asks Templates for the count on every call, so this follows additions and deletions
			// without a new adapter.
			return Templates.getTemplates(mApplicationContext).size();
		}

		@Override
		public String getItem(int position) {
			return Templates.getTemplate(mApplicationContext, position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			String methodName = "getView()";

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
					myConvertView = mInflater.inflate(R.layout.template, null);

					// Creates a ViewHolder and store references to the two
					// children views
					holder = new ViewHolder();
					holder.template = (TextView) myConvertView.findViewById(R.id.template);
					holder.checkbox = (CheckBox) myConvertView.findViewById(R.id.template_checkbox);

					myConvertView.setTag(holder);
				} else {
					// Get the ViewHolder back to get fast access to the
					// children views
					holder = (ViewHolder) myConvertView.getTag();
				}

				// Get the data Object, in this case String, located at position
				String template = getItem(position);

				// Take the data in the String Object and bind it to the
				// children views
				holder = bindHolderToTemplate(template, holder);

				// A recycled row shows the tick of the template it now holds, not of its last one.
				holder.checkbox.setChecked(mCheckedBoxes != null && Boolean.TRUE.equals(mCheckedBoxes.get(position)));
				// Tagging the checkbox with its holder lets the click handler find the row's
				// current template text.
				holder.checkbox.setTag(holder);

				holder.checkbox.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String methodName = "holder.checkbox.onclick()";

						Helper.writeLog(TAG, methodName + " entered");

						ViewHolder viewHolder = (ViewHolder) v.getTag();

						String originalTemplate = viewHolder.template.getText().toString();

						// If no tick list exists yet, a fresh all-false list is used for this call
						// only; it is not stored in mCheckedBoxes.
						ArrayList<Boolean> myList = mCheckedBoxes;
						if (myList == null || myList.size() < 1) {
							myList = getInitialisedCheckBoxes(Constants.TEMPLATE_LIMIT);
						}
						// The template is identified by its displayed text, not by the row
						// position.
						Templates.toggleBoolean(mApplicationContext, originalTemplate, myList);

					}
				});

				// A final copy, so the anonymous click listener can use it.
				final ViewHolder holderForClick = holder;

				TextView templateTextView = holder.template;
				templateTextView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						String methodName = "templateTextView.onClick()";
						Helper.writeLog(TAG, methodName + " entered");
						String template = null;

						try {
							template = holderForClick.template.getText().toString();
							// Saves the tapped text as the message, selects the chosen tab, then
							// finish returns to the previous activity.
							GroupText.saveMMessageText(mContext, template);
							GroupText.setCurrenTab(GroupText.CHOSEN_TAB_ID);
							finish();
						} catch (Throwable t) {
							String nullables = "";
							if (Preferences.getMMesageText(mContext) == null) {
								nullables = "mMessageText=null";
							}
							if (template == null) {
								nullables += ",templateText=null";
							}
							Helper.writeLog(TAG, methodName + " caught " + t.getMessage());
						}

					}

				});

			} catch (Throwable t) {
				Helper.writeLog(TAG, methodName + " caught error " + t.getMessage());
			}

			return myConvertView;

		}

		private ViewHolder bindHolderToTemplate(String template, ViewHolder holder) {
			String methodName = "bindHolderToTemplate()";

			try {
				holder.template.setText(template);

			} catch (Throwable t) {
				Helper.writeLog(TAG, methodName + " caught error " + t.getMessage());
			}

			return holder;

		}

		// Caches the child views of a row
		class ViewHolder {
			TextView template;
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

	@Override
	protected void onRestart() {

		super.onRestart();

		Helper.writeLog(TAG, "onRestart() entered");

	}

	@Override
	protected void onResume() {

		String methodName = "onResume()";

		super.onResume();

		Helper.writeLog(TAG, methodName + " entered");

		// mEfficientAdapter is null if onCreate failed before assigning it. Otherwise putting it
		// back makes the list query Templates again, for instance after returning from
		// SetTemplateView.
		if (mEfficientAdapter != null) {
			Helper.writeLog(TAG, methodName + " refreshing the adapter");
			setListAdapter(mEfficientAdapter);

		}

	}
}
