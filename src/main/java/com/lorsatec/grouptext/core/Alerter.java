/*
 * Builds the app's dialogs. A plain information dialog is shown at once. A confirmation that
 * clears the chosen numbers is returned as a builder for the caller to show. A message-threshold
 * dialog is returned created but not shown, and its OK button starts sending. Click handlers catch
 * their own errors so that failures are logged rather than thrown.
 */
package com.lorsatec.grouptext.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentManager;
import android.widget.EditText;
import android.widget.TextView;

import com.lorsatec.grouptext.GroupText;
import com.lorsatec.grouptext.R;
import com.lorsatec.utils.MyLog;

import java.util.ArrayList;

public class Alerter {
	private static final String TAG = "Alerter";
	
	public static void alertUsingDialog(String msg, Context context) {
        // Any exception while building or showing the dialog is logged through MyLog, gated by
        // Constants.isLogging, and not rethrown.
        try {
	    	AlertDialog.Builder alert = new AlertDialog.Builder(context)
		    	.setTitle(context.getString(R.string.app_name))
				.setMessage(msg)
			    .setNeutralButton(context.getString(R.string.error_alert_close), new DialogInterface.OnClickListener() {
			    	public void onClick(DialogInterface dialog, int whichButton) {}
			    }
			    );
		    alert.show();
        } catch (Exception e) {
        	MyLog.writeErrorLog(TAG, e.getMessage(), e, Constants.isLogging());
        }
    }
	
	public static AlertDialog.Builder getChosenNumbersDeleteRequestAlert(final Context myContext, String message,
			   final ArrayList<Number> chosenNumbers, final EditText editMessage, final TextView charCountTextView ) {

		AlertDialog.Builder builder = new AlertDialog.Builder(myContext);
		// Because the dialog is not cancelable, back cannot dismiss it, so the user must answer
		// yes or no.
		builder.setMessage(message)
		.setCancelable(false)
		.setPositiveButton(myContext.getString(android.R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				try {
					ArrayList<Number> myChosenNumbers = chosenNumbers;
					// The caller's list is cleared in place before the calls below, so GroupText,
					// the saved numbers, the prepend view and the character count all see the same
					// empty list.
					myChosenNumbers.clear();
					GroupText.setChosenNumbers(myChosenNumbers, myContext);
					Helper.saveNumbersChosenForSend(myContext, myChosenNumbers);
					GroupText.setPrependView(myChosenNumbers, myContext);
					Helper.setCharCount(editMessage, chosenNumbers, charCountTextView, myContext);
					dialog.cancel();
					Helper.writeLog(TAG, "handleChosenNumbersDeleteRequest()."
							+ "onClick(positive) chosen numbers cleared");
				} catch (Throwable t) {
					Helper.writeErrorLog(TAG, "handleChosenNumbersDeleteRequest()."
							+ "onClick(positive) handling clear numbers got ", t);
				}
			}

		}).setNegativeButton(myContext.getString(android.R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Helper.writeLog(TAG, "handleChosenNumbersDeleteRequest()."
						+ "onClick(negative) chosen not to clear chosen numbers");
				try {
					dialog.cancel();
				} catch (Throwable t) {
					Helper.writeErrorLog(TAG, "handleChosenNumbersDeleteRequest()."
							+ "onClick(negative) cancelling dialog ", t);
				}
			}
		});
		return builder;
	}
	
	public static AlertDialog getMessageThresholdDialog(int title, String warningMessage, final Activity anActivity, final FragmentManager fm, final ArrayList<Number> chosenNumbers, final String message ) {
			
             // create() is used instead of show(), so the caller must show the dialog itself.
             AlertDialog messageThresholdDialog = new AlertDialog.Builder(anActivity)
            		.setIcon(android.R.drawable.ic_dialog_info)
            		.setTitle(title)
            		.setMessage(warningMessage)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int whichButton) {
                    Helper.writeLog(TAG, "doPositiveClick() entered");
                    Context context = anActivity;
                    // Sends the numbers and message captured when the dialog was built, not values
                    // read at click time. Cancel only logs, so nothing is sent.
                    MessageSender.sendInSeparateThread(context, fm, chosenNumbers, message);
                }
            }
            )
            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int whichButton) {
                    Helper.writeLog(TAG, "doNegativeClick() entered");
                }
            })
            .create();
             return messageThresholdDialog;
	}
}
