/*
 * Lists the pending scheduled messages read from LaterDatabase and lets the user cancel one by
 * tapping it. onCreate loads rows through getData into the static mData list and binds them with
 * LaterSimpleAdapter. Tapping a row stores its id in mCancelId and shows a confirm dialog.
 * Confirming cancels the matching alarm, deletes the database record and removes the local row,
 * then either finishes when nothing is left or has the adapter reload from the database. The
 * static fields are shared by the activity, the dialog listeners and the inner adapter, so
 * onCreate must run before any of them is used.
 */
package com.lorsatec.grouptext;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.lorsatec.grouptext.access.LaterDatabase;
import com.lorsatec.grouptext.access.LaterDatabaseImpl;
import com.lorsatec.grouptext.core.Helper;
import com.lorsatec.grouptext.core.LaterMessageHelper;
import com.lorsatec.utils.MyDate;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LaterMessagesView extends ListActivity {

	private static Context mContext;
	private static LaterDatabase mDB;
	/**
	 * Rows for the list, one map per pending message with the *_KEY entries set in getData. The
	 * adapter is built on this very list instance, so reloads in notifyDataSetChanged refill it in
	 * place.
	 */
	private static List<Map<String, Object>> mData = new ArrayList<Map<String, Object>>();
	private static LaterSimpleAdapter mAdapter;
	/**
	 * Id of the row the user tapped; it is set before the delete dialog is shown and read when
	 * that dialog's Yes button is pressed.
	 */
	private static String mCancelId;
	private static final int DIALOG_DELETE_MESSAGE_ID = 0;
	private static final String TAG = "LaterMessagesView";

	// Map keys
	public final static String MESSAGE_KEY = "message";
	public final static String NUMBERS_KEY = "numbers";
	public final static String TIME_KEY = "time";
	/**
	 * Holds epoch milliseconds as a String; getAdapter binds no view to it.
	 */
	public final static String MILLIS_KEY = "millis";
	/**
	 * Database id kept as a String; it is parsed to int both for the alarm request code and for
	 * the database delete.
	 */
	public final static String ID_KEY = "id";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		mDB = new LaterDatabaseImpl(mContext);
		setContentView(R.layout.later_messages);
		mData = getData();
		mAdapter = getAdapter(mData);
		setListAdapter(mAdapter);

		getListView().setFastScrollEnabled(true);
	}

	/**
	 * The from and to arrays pair TIME_KEY, MESSAGE_KEY and NUMBERS_KEY with the three row
	 * TextViews by index.
	 */
	private LaterSimpleAdapter getAdapter(List<Map<String, Object>> data) {
		LaterSimpleAdapter adapter = new LaterSimpleAdapter(this, data,
				R.layout.later_message_row, 
				new String[] { TIME_KEY, MESSAGE_KEY, NUMBERS_KEY }, 
				new int[] { R.id.later_time, R.id.later_message, R.id.later_numbers });

		return adapter;
	}

	/**
	 * The framework calls this once per dialog id and reuses the dialog afterwards. That works
	 * here because the delete dialog's text is fixed and the id to delete is read from mCancelId
	 * at click time.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_DELETE_MESSAGE_ID:
			dialog = createDeleteDialog();
			break;
		default:
			dialog = null;
		}
		return dialog;
	}

	private AlertDialog createDeleteDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String message = getString(R.string.later_delete_message_question);
		builder.setTitle(getString(R.string.later_delete_message_title))
				.setMessage(message)
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								deleteScheduledMessage(mCancelId);
								// An empty list after the delete means nothing is left to show, so
								// the screen closes; otherwise the adapter reloads from the
								// database.
								if (mData.size() < 1) {
									Helper.writeLog(TAG, "cancelDialog.onPositiveClick() since mData.size()="
												+ mData.size() + " finishing");
									finish();
								} else {
									mAdapter.notifyDataSetChanged();
								}
							}
						})
				.setNegativeButton(android.R.string.no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});

		AlertDialog alert = builder.create();
		return alert;
	}

	/**
	 * The alarm is cancelled first, then the stored record, then the in-memory row. Each step
	 * parses the same id, so a non-numeric id throws NumberFormatException at the first step,
	 * before anything is deleted.
	 */
	private void deleteScheduledMessage(String cancelId) {
		deleteScheduledMessagePendingIntent(cancelId);
		deleteScheduledMessageFromDB(cancelId);
		removeMessageFromLocalData(cancelId);
	}

	private void deleteScheduledMessagePendingIntent(String cancelId) {
		Helper.writeLog(TAG, "deleteScheduledMessagePendingIntent() entered with cancelId=" + cancelId);
		Intent myIntent = new Intent(mContext, LaterAlarmReceiver.class);

		int uniqueId = Integer.parseInt(cancelId);

		// AlarmManager.cancel only matches an alarm whose PendingIntent has the same request code
		// and an equal Intent, so the request code must be the id the message was scheduled with.
		// FLAG_UPDATE_CURRENT returns that existing PendingIntent when there is one.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext,
				uniqueId, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(
				Context.ALARM_SERVICE);

		alarmManager.cancel(pendingIntent);

	}

	/**
	 * Removes the first row whose ID_KEY equals cancelId and breaks right after the removal, so
	 * the loop never steps over the changed list. When no row matches, mData is left unchanged.
	 */
	private void removeMessageFromLocalData(String cancelId) {
		Helper.writeLog(TAG, "removeMessage() entered mData.size()=" + mData.size());
		for (Map<String, Object> row : mData) {
			String id = (String) row.get(ID_KEY);
			if (id.equals(cancelId)) {
				mData.remove(row);
				Helper.writeLog(TAG, "removeMessage() removed row=" + row.toString());
				break;
			}
		}

	}
	

	protected void deleteScheduledMessageFromDB(String id) {
		Helper.writeLog(TAG, "deleteScheduledMessage() entered with id=" + id);
		// delete from database
		int idToCancel = Integer.parseInt(id);
		mDB.deleteNotification(idToCancel);
	}

	/**
	 * Builds a new list with one map per pending notification, formatting the stored date string
	 * for display and the recipients through getNumbersInSmsFormat. An empty database yields an
	 * empty list. The result is ordered by LaterMessageHelper.getSortedNotifications and is not
	 * written to mData here.
	 */
	protected List<Map<String, Object>> getData() {

		List<Map<String, Object>> myData = new ArrayList<Map<String, Object>>();

		// Get all notifications from DB
		JSONArray pendingNotifications = mDB.getPendingNotifications();

		if (pendingNotifications.length() > 0) {
			for (int i = 0; i < pendingNotifications.length(); i++) {
				JSONObject jsonNotification = mDB.getPendingNotification(
						pendingNotifications, i);

				// Get date/time
				String dateTimeString = mDB.getDateTime(jsonNotification);
				Calendar calendar = LaterMessageHelper
						.getCalendar(dateTimeString);

				// Get message
				String message = mDB.getMessage(jsonNotification);

				// Get recipient List
				ArrayList<String> numbers = mDB.getNumbers(jsonNotification);
				String numbersString = LaterMessageHelper
						.getNumbersInSmsFormat(numbers);

				// Get id
				String id = mDB.getId(jsonNotification);

				// Load data
				Map<String, Object> temp = new HashMap<String, Object>();
				temp.put(TIME_KEY, MyDate.getLongDateForLocale(calendar, mContext));
				temp.put(MILLIS_KEY, "" + calendar.getTimeInMillis());
				temp.put(MESSAGE_KEY, message);
				temp.put(NUMBERS_KEY, numbersString);
				temp.put(ID_KEY, id);
				myData.add(temp);
			}
		}

		myData = LaterMessageHelper.getSortedNotifications(myData);

		Helper.writeLog(TAG, "getData() returning mData.size()=" + myData.size());

		return myData;

	}


	/**
	 * Binds rows from mData itself rather than from the list handed to SimpleAdapter, and gives
	 * each row a click listener that starts the delete flow. As an inner class it calls getData
	 * and showDialog on the enclosing activity.
	 */
	public class LaterSimpleAdapter extends SimpleAdapter {

		private static final String TAG = "LaterSimpleAdapter";

		public LaterSimpleAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to);
		}

		@Override
		public void notifyDataSetChanged() {
			Helper.writeLog(TAG, "notifyDataSetChanged() entered");
			// Reloads from the database into the list the adapter was built with, so its count
			// follows. getView reads mData directly.
			mData.clear();
			mData.addAll(getData());
			super.notifyDataSetChanged();
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// Reuses the recycled row view when the list supplies one and inflates
			// later_message_row only when it does not.
			View view = convertView;
			if (view == null) {
				LayoutInflater vi = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = vi.inflate(R.layout.later_message_row, null);
			}

			// When mData is null or too short for this position, it is replaced with a freshly
			// loaded list before indexing.
			if (mData == null || mData.size() <= position) {
				mData = getData();
			}

			List<Map<String, Object>> myData = mData;
			Map<String, Object> row = myData.get(position);

			TextView messageTextView = (TextView) view
					.findViewById(R.id.later_message);
			String message = (String) row.get(MESSAGE_KEY);
			messageTextView.setText(message);

			TextView numbersTextView = (TextView) view
					.findViewById(R.id.later_numbers);
			String numbersString = (String) row.get(NUMBERS_KEY);
			numbersTextView.setText(numbersString);

			TextView timeTextView = (TextView) view
					.findViewById(R.id.later_time);
			String time = (String) row.get(TIME_KEY);
			timeTextView.setText(time);

			// The listener captures position and looks the row up again when tapped, so the id
			// comes from mData as it is at click time.
			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Helper.writeLog(TAG,"view.setOnClickListener() opened for position=" + position);

					// Get ID
					List<Map<String, Object>> myData = mData;
					Map<String, Object> row = myData.get(position);
					String cancelId = (String) row.get(ID_KEY);

					// Set id to cancel and show dialog
					mCancelId = cancelId;
					// The dialog's Yes handler reads mCancelId, so mCancelId must be set before
					// this call.
					showDialog(DIALOG_DELETE_MESSAGE_ID);
				}
			});

			return view;
		}

	}

}
