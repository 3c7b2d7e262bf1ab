/*
 * Lets the user pick a date and a time for the stored message and schedule it to be sent later.
 * The picker fragments pass their values to static setters, which keep them in static Calendars.
 * Once both values are present, in either order, the setters combine them into mSelectedDateTime
 * and show the Set button. Pressing Set checks that the time is still in the future and shows a
 * confirmation dialog whose Yes path schedules an alarm through LaterMessageHelper, records it in
 * LaterDatabase under the same id, shows a toast and finishes. The activity and its static nested
 * fragments share this static state, which is cleared on create, back and finish, while the picked
 * values survive recreation through the saved-state bundle.
 */
package com.lorsatec.grouptext;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.telephony.SmsManager;
import android.text.format.DateFormat;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.lorsatec.grouptext.access.LaterDatabase;
import com.lorsatec.grouptext.access.LaterDatabaseImpl;
import com.lorsatec.grouptext.core.Helper;
import com.lorsatec.grouptext.core.LaterMessageHelper;
import com.lorsatec.grouptext.core.MessageHelper;
import com.lorsatec.grouptext.core.Number;
import com.lorsatec.utils.MyDate;

import java.util.ArrayList;
import java.util.Calendar;

public class LaterScheduleView extends FragmentActivity {

	/**
	 * Set in onCreate and used by the static helpers and fragments, which hold no activity
	 * reference of their own.
	 */
	private static Context mContext;
	/**
	 * Only HOUR_OF_DAY and MINUTE are read from it later; its date part is the day the time was
	 * picked.
	 */
	private static Calendar mSelectedTime;
	/**
	 * Only YEAR, MONTH and DATE are read from it later.
	 */
	private static Calendar mSelectedDate;
	/**
	 * Stays null until both date and time are chosen; this is the value that is validated,
	 * scheduled, stored and shown in the final toast.
	 */
	private static Calendar mSelectedDateTime;
	/**
	 * These views are set from onCreate and updated by the static setters, so they always belong
	 * to the most recently created instance.
	 */
	private static TextView mScheduledTimeTextView;
	private static TextView mScheduledDateTextView;
	private static Button mSetButton;
	private static final String TAG = "LaterScheduleView";
	
	// Extra identifiers for sending intent extras
	public final static String LATER_SMS_TEXT = "extraSmsText";
	public final static String LATER_SMS_NUMBERS = "extraSmsNumbers";
	public final static String LATER_SMS_NAMES = "extraSmsNames";
	public final static String LATER_SMS_DATETIME = "extraSmsDateTime";
	public final static String LATER_SMS_ID = "extraSmsId";
	/**
	 * Intent extra key for the message text, which onCreate shows read-only.
	 */
	protected final static String MESSAGE = "MESSAGE";
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Clears static picks left from an earlier visit first; saved picks come back afterwards
		// through onRestoreInstanceState.
		reset();
		
		mContext = this;
		setContentView(R.layout.later);
		
		// Get intent vars
		Intent intent = getIntent();
		String message = intent.getStringExtra(MESSAGE);
		
		// Set message text to field and prepare for scrolling
		TextView messageTextView = (TextView)findViewById(R.id.later_message);
		messageTextView.setText(message);
		messageTextView.setMovementMethod(new ScrollingMovementMethod());
		
		// Setup views for user time and date
		mScheduledTimeTextView = (TextView)findViewById(R.id.later_selected_time);
		mScheduledDateTextView = (TextView)findViewById(R.id.later_selected_date);
		mSetButton = (Button)findViewById(R.id.later_set_button);

	}
	
	/**
	 * Opens a date picker that defaults to today and hands the chosen date to
	 * setScheduledCalendarFromDate. DatePickerDialog reports the month counted from 0, the same
	 * base Calendar.set expects.
	 */
	public static class DatePickerFragment extends DialogFragment
    								implements DatePickerDialog.OnDateSetListener {

		private static final String TAG = "LaterScheduleView.DatePickerFragment";

		@Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        public void onDateSet(DatePicker view, int year, int month, int day) {
        	// Set calendar with date selected
        	setScheduledCalendarFromDate(year, month, day);
        }
    }
	
	/**
	 * Opens a time picker that defaults to now, in 24-hour form when the device uses it, and hands
	 * hour and minute to setScheduledCalendarFromTime.
	 */
	public static class TimePickerFragment extends DialogFragment
	                            implements TimePickerDialog.OnTimeSetListener {

		private static final String TAG = "LaterScheduleView.TimePickerFragment";

		@Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	        // Use the current time as the default values for the picker
	        final Calendar c = Calendar.getInstance();
	        int hour = c.get(Calendar.HOUR_OF_DAY);
	        int minute = c.get(Calendar.MINUTE);

	        // Create a new instance of TimePickerDialog and return it
	        return new TimePickerDialog(getActivity(), this, hour, minute,
	                DateFormat.is24HourFormat(getActivity()));
	    }

	    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
	        // Set calendar with time selected
	    	setScheduledCalendarFromTime(hourOfDay, minute);
	    }
	}
	
	/**
	 * Has the single View parameter that a layout onClick handler needs; the tag names the
	 * fragment in the fragment manager.
	 */
	public void showDatePickerDialog(View v) {
	    DialogFragment newFragment = new DatePickerFragment();
	    newFragment.show(getSupportFragmentManager(), "datePicker");
	}

	public void showTimePickerDialog(View v) {
	    DialogFragment newFragment = new TimePickerFragment();
	    newFragment.show(getSupportFragmentManager(), "timePicker");
	}
	
	/**
	 * Stores the time on a Calendar for today and shows it in the locale time format. If a date
	 * was already picked, it rebuilds mSelectedDateTime. Picking a time again overwrites the
	 * earlier choice.
	 */
	private static void setScheduledCalendarFromTime(int hour, int minute) {
		Helper.writeLog(TAG,"setScheduledCalendarFromTime() entered");
		
		// Set time and display
		mSelectedTime = Calendar.getInstance();
		mSelectedTime.set(Calendar.HOUR_OF_DAY, hour);
		mSelectedTime.set(Calendar.MINUTE, minute);
		String setText = MyDate.getTimeForLocale(mSelectedTime, mContext);
		mScheduledTimeTextView.setText(setText);
		mScheduledTimeTextView.setVisibility(View.VISIBLE);
		
		// If date already exists, set date time
		if (mSelectedDate != null) {
			setScheduledDateTime();
		}
	}
	
	/**
	 * Stores the picked date and shows it in the locale date format. If a time was already picked,
	 * it rebuilds mSelectedDateTime.
	 */
	private static void setScheduledCalendarFromDate(int year, int month, int day) {
		Helper.writeLog(TAG,"setScheduledCalendarFromDate() entered");
		
		// Set date and display
		mSelectedDate = Calendar.getInstance();
		// The three-argument set keeps the current hour and minute, which do no harm because only
		// the date fields are read later.
		mSelectedDate.set(year, month, day);
		String setText = MyDate.getDateForLocale(mSelectedDate, mContext);
		mScheduledDateTextView.setText(setText);
		mScheduledDateTextView.setVisibility(View.VISIBLE);
		
		// If time already exists, set date time
		if (mSelectedTime != null) {
			setScheduledDateTime();
		}
	}
	
	/**
	 * Runs only once both date and time are set, in either order. SECOND and MILLISECOND are
	 * cleared, so picking 14:30 schedules 14:30:00.000.
	 */
	private static void setScheduledDateTime() {
		Helper.writeLog(TAG,"setScheduledDateTime() entered");
		
		// Set date/time
		mSelectedDateTime = Calendar.getInstance();
		// getInstance starts from now and this call leaves the current seconds and milliseconds in
		// place. For example, picking 14:30 at 09:12:45.300 gives 14:30:45.300 here and
		// 14:30:00.000 after the next two lines.
		mSelectedDateTime.set(		mSelectedDate.get(Calendar.YEAR),
									mSelectedDate.get(Calendar.MONTH),
									mSelectedDate.get(Calendar.DATE),
									mSelectedTime.get(Calendar.HOUR_OF_DAY),
									mSelectedTime.get(Calendar.MINUTE));
		mSelectedDateTime.set(Calendar.SECOND, 0);
		mSelectedDateTime.set(Calendar.MILLISECOND, 0);
		
		// Let user proceed to set message
		mSetButton.setVisibility(View.VISIBLE);
		
	}
	
	/**
	 * Button handler with three outcomes: with no combined date-time it shows one toast, with a
	 * time not strictly after now it shows another, and otherwise it asks for confirmation.
	 */
	public void setScheduledMessage(View v) {
		// If selected date and time exist, continue
		if (mSelectedDateTime != null) {
			
			// Validate time to ensure it is in the future
			Calendar now = Calendar.getInstance();
			// The check is strict: a pick of 14:30 tested at 14:30:20 counts as past, because the
			// picked time has 0 seconds.
			if (now.before(mSelectedDateTime)) {
				
				// Initialize variables
				FragmentManager fm = getSupportFragmentManager();
				SmsManager smsManager = SmsManager.getDefault();
				Activity activity = getParent();
				String message = Preferences.getMMesageText(mContext);
				ArrayList<Number> recipients = GroupText.getChosenNumbers(mContext);
				@SuppressWarnings("unused")
				MessageHelper helper = new MessageHelper(mContext);
				
				// Ask user to confirm scheduling
				showScheduleMessageDialog(activity, fm);
				
			} else {
				CharSequence msg = getString(R.string.later_please_set_a_later_date_and_a_time);
				Toast toast = Toast.makeText(mContext, msg, Toast.LENGTH_SHORT);
				toast.show();
			}
		} else {
			CharSequence msg = getString(R.string.later_please_set_a_date_and_a_time);
			Toast toast = Toast.makeText(mContext, msg, Toast.LENGTH_SHORT);
			toast.show();
		}
		
	}
	
	/**
	 * The keys are Calendar field numbers turned into strings, which are all different, so the
	 * five ints never collide; SAVED_DATE and SAVED_TIME record which half was chosen.
	 */
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Save date and time
		if (mSelectedDate != null) {
			outState.putBoolean("SAVED_DATE", true);
			outState.putInt(String.valueOf(Calendar.YEAR), mSelectedDate.get(Calendar.YEAR));
			outState.putInt(String.valueOf(Calendar.MONTH), mSelectedDate.get(Calendar.MONTH));
			outState.putInt(String.valueOf(Calendar.DATE),  mSelectedDate.get(Calendar.DATE));
		}
		
		if (mSelectedTime != null) {
			outState.putBoolean("SAVED_TIME", true);
			outState.putInt(String.valueOf(Calendar.HOUR_OF_DAY), mSelectedTime.get(Calendar.HOUR_OF_DAY));
			outState.putInt(String.valueOf(Calendar.MINUTE), mSelectedTime.get(Calendar.MINUTE));
		}
		
	}
	
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        
        // Get saved state booleans
        boolean savedDate = savedInstanceState.getBoolean("SAVED_DATE", false);
        boolean savedTime = savedInstanceState.getBoolean("SAVED_TIME", false);
        
        // Restore date
        if (savedDate) {
        	int savedYear = savedInstanceState.getInt(String.valueOf(Calendar.YEAR));
        	int savedMonth = savedInstanceState.getInt(String.valueOf(Calendar.MONTH));
        	int savedDay = savedInstanceState.getInt(String.valueOf(Calendar.DATE));
        	// Replays the saved values through the same setters, so the text views are refilled
        	// and, when both halves were saved, the second setter call rebuilds mSelectedDateTime.
        	setScheduledCalendarFromDate(savedYear, savedMonth, savedDay);
        } 
        
        // Restore time
        if (savedTime) {
        	int savedHour = savedInstanceState.getInt(String.valueOf(Calendar.HOUR_OF_DAY));
        	int savedMinute = savedInstanceState.getInt(String.valueOf(Calendar.MINUTE));
        	setScheduledCalendarFromTime(savedHour, savedMinute);
        }
        
    }
    
	/**
	 * Clears the picks before leaving so the next visit starts empty.
	 */
	public void onBackPressed() {
		reset();
		super.onBackPressed();
	}
	
	/**
	 * The dialog's Yes path also calls finish after scheduling, so anything that reads
	 * mSelectedDateTime must run before this reset.
	 */
	public void finish() {
		reset();
		super.finish();
	}
	
	private void reset() {
		// Reset static variables
		mSelectedDate = null;
		mSelectedTime = null;
		mSelectedDateTime = null;
	}
	
	private static void showScheduleMessageDialog(Activity activity, FragmentManager fm) {
		MySendLaterDialogFragment myRetrieveTextDialog =
				MySendLaterDialogFragment.newInstance(R.string.later_title);
		myRetrieveTextDialog.show(fm, "laterDialog");
	}
	
	/**
	 * Confirmation dialog for scheduling. The title resource id travels in the fragment arguments,
	 * which are kept when the framework recreates the fragment.
	 */
	public static class MySendLaterDialogFragment extends DialogFragment {
		private static final String TAG = "LaterScheduleView.MySendLaterDialogFragment";
		public static MySendLaterDialogFragment newInstance(int title) {
			MySendLaterDialogFragment frag = new MySendLaterDialogFragment();
			Bundle args = new Bundle();
			args.putInt("title", title);
			frag.setArguments(args);
			return frag;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			int title = getArguments().getInt("title");
			String startMessage = getString(R.string.later_alert_1);
			String middleMessage = getString(R.string.later_alert_2);
			String endMessage = getString(R.string.later_alert_3);
			// The text is built from three resources placed around the stored message text and the
			// number of chosen recipients; a group of 12 puts 12 between the second and third
			// parts.
			String message = startMessage
							+ Preferences.getMMesageText(mContext)
							+ middleMessage
							+ GroupText.getChosenNumbers(mContext).size()
							+ endMessage;
			return new AlertDialog.Builder(getActivity())
			.setIcon(android.R.drawable.ic_dialog_info)
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton(android.R.string.yes,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					doPositiveClick(getActivity());
				}
			})
			.setNegativeButton(android.R.string.no,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					doNegativeClick(getActivity());
				}
			})
			.create();
		}

		/**
		 * Re-reads recipients and message at click time, schedules the message and finishes the
		 * host activity. The finish call comes after setMessageAsAlarm because the host's finish
		 * override resets mSelectedDateTime, which scheduling and its toast read.
		 */
		public void doPositiveClick(Activity activity) {
        	Helper.writeLog(TAG,"doPositiveClick() entered");
        	ArrayList<Number> recipients = GroupText.getChosenNumbers(mContext);
        	String message = Preferences.getMMesageText(mContext);
    		
        	// Set alarm and start receiver
        	setMessageAsAlarm(getActivity(), recipients, message);
        	
        	// Finish activity accordingly
        	activity.finish();
        }
		
        /**
         * The dialog closes and the schedule screen stays open, so a different date or time can be
         * picked.
         */
        public void doNegativeClick(Activity activity) {
        	// Do nothing, do not send.
        }
		
}
	
	/**
	 * Schedules the message, then shows a toast with the chosen time in the locale long format
	 * between two resource strings. It relies on the activity having already set mSelectedDateTime
	 * and mContext.
	 */
	public static void setMessageAsAlarm(FragmentActivity fragmentActivity, ArrayList<Number> recipients, String message) {
		Helper.writeLog(TAG,"setMessageAsAlarm() entered with message=[" + message + "] and "
					+ recipients.size() + " recipients");
		String messageStart = fragmentActivity.getString(R.string.later_message_1);
		scheduleMessage(recipients, message);
		String messageEnd = fragmentActivity.getString(R.string.later_message_2);
		String messageMiddle = MyDate.getLongDateForLocale(mSelectedDateTime, mContext);
		String toastMessage = messageStart + messageMiddle + messageEnd;
		Helper.writeLog(TAG, "scheduleMessage() " + toastMessage);
		Toast.makeText(mContext, toastMessage, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * The id from getUniqueId ties the alarm to the database record. The list screen later parses
	 * that stored id to cancel the alarm by request code and to delete the record.
	 */
	private static void scheduleMessage(ArrayList<Number> recipients, String smsText) {
		// Initialize the database
		LaterDatabase db = new LaterDatabaseImpl(mContext);
		
		// Get a unique ID
		int uniqueId = db.getUniqueId(mContext);
		
		// Build number and name string
		ArrayList<String> numbers = new ArrayList<String>();
		ArrayList<String> names = new ArrayList<String>();
		// numbers and names are parallel lists: index i in each comes from the same recipient.
		for (Number number : recipients) {
			numbers.add(number.getNumber());
			names.add(number.getName());
		}
		
		// Set intents
        LaterMessageHelper laterMessageHelper = new LaterMessageHelper();
        // The alarm is set before the record is stored, and both use the same uniqueId and
        // mSelectedDateTime.
        laterMessageHelper.scheduleMessageAlarm(uniqueId, smsText, mSelectedDateTime,
        								  numbers, names, mContext);

		// Store in database
		Helper.writeLog(TAG, "scheduleMessage() adding database item with id=" + uniqueId);
		// The stored time is the epoch milliseconds of the selected date and time, to the
		// minute.
		db.addNotification(uniqueId, mSelectedDateTime.getTimeInMillis(), smsText, numbers, names);
	
	}
	
}
