/*
 * Listens for boot completion and package-replaced broadcasts. For those three actions only, it
 * enqueues LaterBootJobIntentService to reschedule pending messages from the database; any other
 * action is logged and ignored.
 */
package com.lorsatec.grouptext;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorsatec.grouptext.core.Helper;
import com.lorsatec.utils.CustomExceptionHandler;

public class LaterBootReceiver extends BroadcastReceiver
{

    private static final String TAG = "LaterBootReceiver";
	private static Context mContext;
	
    @Override
	public void onReceive(Context context, Intent intent) {
		Helper.writeLog(TAG, "onReceive() entered, action="+intent.getAction());
		mContext = context;
		setDefaultUncaughtExceptionHandler();
        // ACTION_PACKAGE_REPLACED is broadcast when any installed package is updated, so
        // rescheduling can also run after updates to other apps. Each run reloads from the
        // database again.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
        		|| Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())
        		|| Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction())
        		) {
            // Reschedule the pending messages from the database
            Intent workIntent = new Intent(context, LaterBootJobIntentService.class);
            LaterBootJobIntentService.enqueueWork(context, workIntent);
            Helper.writeLog(TAG, "onReceive() enqueued LaterBootJobIntentService");

        }
        
    }

    
   	/**
   	 * Installed on every broadcast, so crashes on this process's threads go to
   	 * CustomExceptionHandler.
   	 */
   	private void setDefaultUncaughtExceptionHandler() {
   		final String methodName = "setDefaultUncaughtExceptionHandler()";
   		try{
   			Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler());
   		}catch(Throwable t){
   			Helper.writeErrorLog(TAG, methodName+" caught "+t.toString(), t);
   		}  		
   	}
}
