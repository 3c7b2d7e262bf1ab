/*
 * Receives the alarm broadcast for a scheduled message and hands its work to
 * LaterAlarmJobIntentService.
 */
package com.lorsatec.grouptext;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorsatec.grouptext.core.Helper;
import com.lorsatec.utils.CustomExceptionHandler;

public class LaterAlarmReceiver extends BroadcastReceiver
{
    private static final String TAG = "LaterAlarmReceiver";
	private static Context mContext;
	
	private void setDefaultUncaughtExceptionHandler() {
		final String methodName = "setDefaultUncaughtExceptionHandler()";
		try{
			Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler());
		}catch(Throwable t){
			Helper.writeErrorLog(TAG, methodName+" caught "+t.toString(), t);
		}  		
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Helper.writeLog(TAG, "onReceive() entered");

		mContext = context;
		setDefaultUncaughtExceptionHandler();

		// Hand the scheduled message over to the job service
		Intent workIntent = new Intent(context, LaterAlarmJobIntentService.class);
		// All extras are copied unchanged, so the text, numbers, names and id keys that the
		// service reads arrive exactly as they were stored when the alarm was set.
		workIntent.putExtras(intent.getExtras());
		LaterAlarmJobIntentService.enqueueWork(context, workIntent);
		Helper.writeLog(TAG, "onReceive() enqueued LaterAlarmJobIntentService");
	}


}
