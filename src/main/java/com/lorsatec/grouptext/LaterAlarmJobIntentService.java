/*
 * Sends a scheduled group text when its alarm fires. The intent's extras carry the message text,
 * parallel lists of numbers and names, and the stored id of the scheduled entry. That entry is
 * deleted from the later-messages database before anything is sent, so it is gone even if sending
 * then fails. Each number is paired with the name at the same index into a Number list for
 * MessageHelper.sendMyWay. The send is archived unless the generic-failure workaround preference
 * is on, and any exception on this path is logged and ends the work.
 */
package com.lorsatec.grouptext;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;

import com.lorsatec.grouptext.access.LaterDatabase;
import com.lorsatec.grouptext.access.LaterDatabaseImpl;
import com.lorsatec.grouptext.core.Constants;
import com.lorsatec.grouptext.core.Helper;
import com.lorsatec.grouptext.core.MessageHelper;
import com.lorsatec.grouptext.core.Number;
import com.lorsatec.utils.CustomExceptionHandler;

import java.util.ArrayList;

public class LaterAlarmJobIntentService extends JobIntentService
{
    private static final String TAG = "LaterAlarmJobIntentService";
	
	private static Context mContext;
	private static String mSmsTextToSend;
	/**
	 * Read by index in step with mSMSNames, so entry i of each list describes the same recipient.
	 */
	private static ArrayList<String> mSMSNumbers;
	// Names are actually strings at the moment
	private static ArrayList<String> mSMSNames;
	
	/**
	 * Convenience method for enqueuing work in to this service.
	 */
	static void enqueueWork(Context context, Intent work) {
	    // The job id must stay fixed for this service and differ from the one used by
	    // LaterBootJobIntentService.
	    enqueueWork(context, LaterAlarmJobIntentService.class, Constants.LATER_ALARM_JOB_ID, work);
	}

	/**
	 * JobIntentService runs this on a background thread, one enqueued intent at a time.
	 */
	@Override
	protected void onHandleWork(@NonNull Intent intent) {

		Helper.writeLog(TAG, "onHandleWork() entered");
		
		setDefaultUncaughtExceptionHandler();
		// Must be set before processNotifications, which passes mContext to GroupText and
		// Preferences.
		mContext = this;
		
		Helper.writeLog(TAG, "onHandleWork() savedNotifications="+Preferences.getSavedNotifications(getApplicationContext()).toString());
		processNotifications(intent);
	}
	

	private void processNotifications(Intent intent){
		
		try {
			if(intent==null){
				Helper.writeLog(TAG, "onStartCommand() intent=null");
			}else{
				// Safety check, these should already have been set up
				GroupText.areContactsAllowed(mContext);
				GroupText.areSMSAndPhoneAllowed(mContext);
				GroupText.initialiseCountsAndBooleans(mContext);

				Bundle bundle = intent.getExtras();
				mSmsTextToSend = (String) bundle.getCharSequence(LaterScheduleView.LATER_SMS_TEXT);
				mSMSNumbers = bundle.getStringArrayList(LaterScheduleView.LATER_SMS_NUMBERS);
				mSMSNames = bundle.getStringArrayList(LaterScheduleView.LATER_SMS_NAMES);
				String idString = bundle.getString(LaterScheduleView.LATER_SMS_ID);
				// A missing or non-numeric id throws into the catch below, so the entry is neither
				// deleted nor sent.
				long id = Long.valueOf(idString);
						
				LaterDatabase db = new LaterDatabaseImpl(this.getApplicationContext());

				Helper.writeLog(TAG, "onStartCommand() deleting pending notification with id="+id);
				// Now that fired we delete it
				db.deleteNotification(id);			
				Helper.writeLog(TAG, "onStartCommand() now savedNotifications="+Preferences.getSavedNotifications(getApplicationContext()).toString());
				
				if(mSMSNumbers==null){
					Helper.writeLog(TAG, "onStartCommand() mSMSNumbers=null");
				}else if(mSMSNumbers.size()==0){
					Helper.writeLog(TAG, "onStartCommand() mSMSNumbers.size()=0");
				}else{
					ArrayList<Number> chosenNumbers = new ArrayList<Number>();		
					int i=0;
					for(String number : mSMSNumbers){
						// Names are matched to numbers by position; if names is shorter than
						// numbers this throws, and because sending happens after the loop, nobody
						// gets the message.
						String name = mSMSNames.get(i);  
						String message = "MyAlarmService.onStartCommand() with "
								+"\nnumber = "+number
								+"\nname = "+name
								+"\ni = "+i
								+"\ntext = "+mSmsTextToSend
								;
						Helper.writeLog(TAG, "onStartCommand() "+message);
						// Only the name and number are known from the stored schedule, so the
						// other two Number fields are null.
						Number numberToSet = new Number(name, number, null, null);

						chosenNumbers.add(numberToSet);
						i++;
					}
					MessageHelper mH = new MessageHelper(this);
					mH.sendMyWay(mSmsTextToSend,chosenNumbers);					
					String attachment = MessageHelper.getAttachment(false);
					// With the generic-failure workaround on, this path writes no archive entry.
					if(!Preferences.isUsingGenericFailureWorkaround(mContext)){
						mH.writeArchiveInABit(false,chosenNumbers,mSmsTextToSend,attachment);
					}
				}
			}
		} catch (Exception e) {
			Helper.writeErrorLog(TAG, "onStartCommand() threw ", e);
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
