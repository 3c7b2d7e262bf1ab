/*
 * After boot or an app update, reloads every pending scheduled message from the database and
 * either sets its alarm again or deletes it if its time has passed. loadNotificationsFromDB walks
 * the JSON array of pending entries and pulls the id, date-time, text, numbers and names from
 * each. It hands them to addscheduledMessage, which compares the stored time with now. mDbHelper
 * is created in onHandleWork and must exist before loading starts.
 */
package com.lorsatec.grouptext;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;

import com.lorsatec.grouptext.access.LaterDatabase;
import com.lorsatec.grouptext.access.LaterDatabaseImpl;
import com.lorsatec.grouptext.core.Constants;
import com.lorsatec.grouptext.core.Helper;
import com.lorsatec.grouptext.core.LaterMessageHelper;
import com.lorsatec.utils.CustomExceptionHandler;
import com.lorsatec.utils.MyDate;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class LaterBootJobIntentService extends JobIntentService
{

    private static final String TAG = "LaterBootJobIntentService";
    private LaterDatabase mDbHelper;
	
	/**
	 * Convenience method for enqueuing work in to this service.
	 */
	static void enqueueWork(Context context, Intent work) {
	    // The job id must stay fixed for this service and differ from the alarm service's.
	    enqueueWork(context, LaterBootJobIntentService.class, Constants.BOOT_JOB_ID, work);
	}

	@Override
	protected void onHandleWork(@NonNull Intent intent) {
		Helper.writeLog(TAG, "onHandleWork() entered");
		setDefaultUncaughtExceptionHandler();	

		mDbHelper = new LaterDatabaseImpl(this);
		loadNotificationsFromDB();
	}
	
	private void loadNotificationsFromDB(){
		JSONArray notifications = mDbHelper.getPendingNotifications();
		int i;
		for(i=0;i<notifications.length();i++){
			JSONObject jo = mDbHelper.getPendingNotification(notifications, i);
			
			String idString = mDbHelper.getId(jo);
			// Integer.parseInt throws on a non-numeric id, which ends the loop and leaves the
			// later entries without alarms.
			int id = Integer.parseInt(idString);
			String dateTime = mDbHelper.getDateTime(jo);
			String message = mDbHelper.getMessage(jo);
			ArrayList<String> numbers = mDbHelper.getNumbers(jo);
			ArrayList<String> names = mDbHelper.getNames(jo);
			addscheduledMessage(id, dateTime, message, numbers, names);
		}
		// After the loop, i equals the array length, so this logs how many entries were processed.
		Helper.writeLog(TAG, "loadNotificationsFromDB() loaded "+i+" notifications");
	}
	
	
	private void addscheduledMessage(int id, String dateTime, String message, ArrayList<String>numbers, ArrayList<String>names) {
		Calendar now = Calendar.getInstance();
		Calendar cal = LaterMessageHelper.getCalendar(dateTime);
		
		// Only times strictly before now are dropped: an entry for 09:00 checked at 09:05 is
		// deleted unsent, while one for 09:10 gets a new alarm.
		if(cal.before(now)){
			LaterDatabase db = new LaterDatabaseImpl(this);
			db.deleteNotification(id);
			Helper.writeLog(TAG, "addscheduledMessage() deleted pending notification with id="+id
					+" because it was for "
					+MyDate.getLongDateForLocale(cal, this));
		}else{
			LaterMessageHelper m = new LaterMessageHelper();
			// The alarm carries the same id, text, numbers and names, so when it fires
			// LaterAlarmJobIntentService can delete this row and send the message.
			m.scheduleMessageAlarm(id, message, cal, numbers, names, this);
			String info = " id="+id
					+", dateTime="+MyDate.getLongDateForLocale(cal, this)
					+", message="+message
					+", numbers="+numbers.toString()
					+", names="+names.toString();
			Helper.writeLog(TAG, "addscheduledMessage() added "+info); 
		}
	}

	@Override
	public void onDestroy(){
		Helper.writeLog(TAG, "onDestroy() entered");
		super.onDestroy();
	}

	private void setDefaultUncaughtExceptionHandler() {
		final String methodName = "setDefaultUncaughtExceptionHandler()";
		try{
			Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler());
		}catch(Throwable t){
			Helper.writeErrorLog(TAG, methodName+" caught "+t.toString(), t);
		}  		
	}
}
