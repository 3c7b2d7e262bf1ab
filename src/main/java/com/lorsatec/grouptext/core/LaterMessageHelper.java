/*
 * Schedules a message to be sent later and supports listing the scheduled messages.
 * scheduleMessageAlarm packs the id, text, time, numbers and names into a Bundle on an explicit
 * broadcast intent to LaterAlarmReceiver, then sets a wake-up alarm for the chosen time. Times
 * travel as millisecond strings, which getCalendar turns back into Calendars.
 * getSortedNotifications uses getCalendar to order scheduled entries by time.
 */
package com.lorsatec.grouptext.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.lorsatec.grouptext.LaterAlarmReceiver;
import com.lorsatec.grouptext.LaterMessagesView;
import com.lorsatec.grouptext.LaterScheduleView;
import com.lorsatec.utils.MyDate;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class LaterMessageHelper {
	private static final String TAG ="LaterMessageHelper";
	
	/**
	 * The time and the id are stored as strings, so the receiving side must parse them back, for
	 * example with getCalendar for the time.
	 */
	private Bundle getBundle(int uniqueId, 
			String smsText, 
			Calendar dateTime,
			ArrayList<String> numbers, ArrayList<String> names) {
		
		Bundle bundle = new Bundle();
		bundle.putStringArrayList(LaterScheduleView.LATER_SMS_NUMBERS, numbers);
		bundle.putStringArrayList(LaterScheduleView.LATER_SMS_NAMES, names);
		bundle.putString(LaterScheduleView.LATER_SMS_DATETIME, dateTime.getTimeInMillis() +"");
		bundle.putCharSequence(LaterScheduleView.LATER_SMS_TEXT, smsText);
		bundle.putString(LaterScheduleView.LATER_SMS_ID, uniqueId +"");
		return bundle;
	}
	

	public void scheduleMessageAlarm(int uniqueId, String smsText, 
			Calendar sdt, ArrayList<String> smsNumbers, ArrayList<String> smsNames, Context context) {
		String methodName="scheduleMessageAlarm()";
		
		Helper.writeLogIfReporting(TAG, methodName+" entered with id="+uniqueId
				+" to run at "+MyDate.getLongDateForLocale(sdt, context)
				+", or millis="+sdt.getTimeInMillis()
				+", numbers.size()="+smsNumbers.size()
				+", names.size()="+smsNames.size()
				+", smsText="+smsText,context);

        Context myContext=context;
        Bundle bundle = getBundle(uniqueId, smsText, sdt, smsNumbers, smsNames);

        // explicit intent
        Intent myIntent = new Intent(myContext, LaterAlarmReceiver.class);
        myIntent.putExtras(bundle);

        // uniqueId is the request code, so each id gets its own PendingIntent. Scheduling the same
        // id again updates its extras, and because set() then receives an equal PendingIntent, the
        // earlier alarm is replaced.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                myContext, uniqueId, myIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) myContext
                .getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP fires at the wall-clock time and wakes the device.
        alarmManager.set(AlarmManager.RTC_WAKEUP, 
        		sdt.getTimeInMillis(),
                pendingIntent);

        Helper.writeLog(TAG, 
        		methodName+" scheduled message with id="
        		+uniqueId, Log.DEBUG);
	}
	
	/**
	 * Sorts the list in place by each map's MILLIS_KEY value, earliest first, and returns the same
	 * list; equal times compare as 0. Every value must be a string parseable as a long.
	 */
	public static List<Map<String, Object>> getSortedNotifications(List<Map<String, Object>> list) {
		Collections.sort(list,
				new Comparator<Map<String, Object>>() {
		 
		    @Override
		    public int compare(Map<String, Object> first, Map<String, Object> second) {
		        // compare two maps by time value.
		    	String dateTime1String = (String)first.get(LaterMessagesView.MILLIS_KEY);
		    	String dateTime2String = (String)second.get(LaterMessagesView.MILLIS_KEY);
		    	
		    	int result=0;
		    	
		    	Calendar dateTime1=getCalendar(dateTime1String);
		    	Calendar dateTime2=getCalendar(dateTime2String);
		    	if (dateTime1.after(dateTime2)) {
		    		result=1;
		    	} else if (dateTime2.after(dateTime1)) {
		    		result=-1;
		    	}
		        return result;
		    }
		});
		return list;
	}	

	
	public static Calendar getCalendar(String dateTimeString) {
		// Long.parseLong throws NumberFormatException for null or non-numeric input, which
		// propagates to the caller or comparator.
		long dateTimeLong=Long.parseLong(dateTimeString);
		Calendar dateTime = Calendar.getInstance();
		dateTime.setTimeInMillis(dateTimeLong);
		return dateTime;
	}
	
	/**
	 * Joins the numbers with semicolons, so [111, 222] becomes "111;222"; an empty list gives an
	 * empty string.
	 */
	public static String getNumbersInSmsFormat(ArrayList<String> numbers) {
		int i=0;
		StringBuffer numbersBuffer = new StringBuffer(); 
		for (String number:numbers) {
			if (i>0) {
				numbersBuffer.append(";");
			}
			numbersBuffer.append(number);
			i++;
		}
		return numbersBuffer.toString();
		
	}
	
}
