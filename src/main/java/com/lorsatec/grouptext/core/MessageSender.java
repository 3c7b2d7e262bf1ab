package com.lorsatec.grouptext.core;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.telephony.SmsManager;
import android.util.Log;
import android.widget.Toast;

import com.lorsatec.grouptext.GroupText;
import com.lorsatec.grouptext.Preferences;
import com.lorsatec.grouptext.R;

import java.util.ArrayList;

/**
 * Routes a group message either to the device's messaging app through an intent or to a background
 * task that sends each text directly, then records it for the archive. The context is static, so
 * all instances and the nested task share whichever context the most recent constructor received.
 */
public class MessageSender {

    private static final String TAG = "MessageSender";
    private static Context mContext;
    public static ProgressDialog mSendSMSMyWayTaskDialog;

    public MessageSender(Context context) {
        mContext = context;
    }

    /**
     * Checks run in order: a blank or whitespace-only body is rejected before an empty number
     * list, and only one toast is shown. On the intent path, recipients is emptied with the
     * stored list, then filled with the chosen numbers.
     */
    public void createAndSendText(FragmentManager fragmentManager, String messageText, ArrayList<Number> chosenNumbers, ArrayList<Number> recipients) {

        String methodName = "createAndSendText()";
        Helper.writeLog(TAG, methodName+" entered");

        Context context = mContext;
        GroupText.initialiseCountsAndBooleans(mContext);
        recipients.clear();

        // check for no text in the message body
        if (messageText.trim().length() < 1) {
            Toast.makeText(context, context.getString(R.string.enter_a_message), Toast.LENGTH_SHORT).show();
        }
        // Check at least one number to send to:
        else if (chosenNumbers.size() < 1) {
            Toast.makeText(context, context.getString(R.string.chose_at_least_one_number), Toast.LENGTH_SHORT).show();
        } else {
            Helper.writeLog(TAG, methodName+" mHaveAnAttachmentToSend="+GroupText.mHaveAnAttachmentToSend);
            // Can't use substitution to send via Google
            if (Preferences.isGoogleSend(context) && Helper.containsSubstitutionString(messageText)) {
                Toast.makeText(context, context.getString(R.string.no_substitutions_with_google), Toast.LENGTH_LONG).show();
            } // Send via Google's messaging app (always when there is an attachment)
            else if (Preferences.isGoogleSend(context) || GroupText.mHaveAnAttachmentToSend) {
                if (!sendGoogleWay(messageText, chosenNumbers, recipients)) {
                    return;
                }
                toastAboutMessageAndSendFlurryReport(true); // true= google way

                // Look up the attachment's file name
                if (GroupText.mHaveAnAttachmentToSend) {
                    if (GroupText.mAttachmentUri != null) {
                        // Called for its side effect; the result is not kept. The cast needs the
                        // shared context to be an Activity.
                        FileHandling.getFileNameFromURI(GroupText.mAttachmentUri, GroupText.mAttachmentMimeType, (Activity)mContext);
                    }
                }
                MessageHelper mH = new MessageHelper(mContext);
                String attachment = MessageHelper.getAttachment(GroupText.mHaveAnAttachmentToSend);
                String firstErrorReason = Preferences.getErrorReason(context);
                // The archive entry is written straight away, with true marking this path, since
                // no delivery result comes back here.
                mH.addToArchive(true, attachment, recipients, messageText, firstErrorReason);
            	GroupText.mHaveAnAttachmentToSend = false;
                GroupText.clearMessageIfAppropriate(Preferences.areClearingMessage(context));
            } else {
                // Send a text my way
                SmsManager manager = SmsManager.getDefault();
                MessageHelper mH = new MessageHelper(mContext);
                sendInSeparateThread(context, fragmentManager, chosenNumbers, messageText);
            }
            // Reset on every path that passes validation, so a later message does not reuse a
            // stale attachment. A message that fails validation, or whose messaging app cannot be
            // started, leaves the flag as it was. This
            // runs before the task's onPostExecute, which therefore reads it as false.
            GroupText.mHaveAnAttachmentToSend = false;
        }
    }

    /**
     * This method sets up an intent with the message and addresses and calls Google's default SMS service.
     * Returns false when the messaging app could not be started.
     */
    private boolean sendGoogleWay(String messageToSend, ArrayList<Number> chosenNumbers, ArrayList<Number> recipients) {

        String methodName = "sendGoogleWay()";
        Context context = mContext;

        try {
            ArrayList<Number> myChosenNumbers = chosenNumbers;

            StringBuffer message = new StringBuffer();
            // When the CC-list preference is on, the body starts with a list of all chosen
            // numbers, sized against the original body length.
            if (Preferences.isCCList(context)) {
                message.append(Helper.getPrependForAll(myChosenNumbers, messageToSend.length(),
                        Preferences.isInitials(context), false, true, context));
            }
            message.append(messageToSend);

            String signature = Preferences.getSignature(context);
            // The signature goes on its own line after the body; a null or empty signature adds
            // nothing.
            if (signature != null && signature.length() > 0) {
                message.append("\n" + signature);
            }

            // Side effect: every chosen number is appended to recipients, so a second call would
            // record them twice.
            String numbers = getNumbersInSmsFormatAndSaveRecipients(myChosenNumbers, recipients);

            Helper.writeLogIfReporting(TAG, methodName+" sending to " + numbers, context);

            GroupText.setmMessages(myChosenNumbers.size());
            // Send MMS through a chooser
            if (GroupText.mHaveAnAttachmentToSend && GroupText.mAttachmentUri != null) {
                Intent sendIntent = getMMSIntent(message.toString(), numbers);
                Toast.makeText(context, mContext.getString(R.string.select_messaging), Toast.LENGTH_SHORT).show();

                Helper.writeLog(TAG, methodName+" SMS with attachment (MMS) activity starting", Log.DEBUG);
                ((Activity) context).startActivityForResult(Intent.createChooser(sendIntent, mContext.getString(R.string.select_messaging)), Constants.ACTIVITY_CALL_MESSAGING);
            } else {
                Helper.writeLog(TAG, methodName+" SMS activity starting", Log.DEBUG);
                Intent sendIntent = getSMSIntent(message.toString(), numbers);
                mContext.startActivity(sendIntent);
            }
            Helper.writeLog(TAG, methodName+" activity started");
            return true;
        } catch (Throwable t) {
            Helper.writeErrorLog(TAG, methodName+" trying to call Google SMS service", t);
        }
        return false;
    }

    private Intent getSMSIntent(String message, String numbers) {
        String SMS_URI = "smsto";
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        // setType alone would clear the data, and with it the numbers.
        sendIntent.setDataAndType(Uri.parse(SMS_URI + ":" + numbers), "text/plain");
        return getSMSIntentBody(sendIntent, message);
    }

    /**
     * Builds up the body of the SMS message
     */
    private Intent getSMSIntentBody(Intent sendIntent, String message) {
        sendIntent.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        // The body goes under both "sms_body" and EXTRA_TEXT, so apps reading either key get the
        // text.
        sendIntent.putExtra("sms_body", message);
        sendIntent.putExtra(Intent.EXTRA_TEXT, message);
        return sendIntent;
    }

    /**
     * Get all the numbers in a text format ready for including in the SMS intent to be sent;
     * at the same time put them in the list of recipients
     */
    private String getNumbersInSmsFormatAndSaveRecipients(ArrayList<Number> myChosenNumbers, ArrayList<Number> placeToSaveRecipients) {
        // Joins numbers with ";" and no trailing separator, e.g. A, B, C become "A;B;C"; an empty
        // list gives "".
        int index = 0;
        StringBuffer numbers = new StringBuffer();
        String phoneNo;
        for (Number number : myChosenNumbers) {
            phoneNo = number.getNumber();
            if (index > 0) {
                numbers.append(";");
            }
            numbers.append(phoneNo);
            // Save the number to increment statistics
            placeToSaveRecipients.add(number);
            index++;
        }
        return numbers.toString();
    }

    private Intent getMMSIntent(String message, String numbers) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        Uri contentUri = GroupText.mAttachmentUri;
        sendIntent.putExtra(Intent.EXTRA_STREAM, GroupText.mAttachmentUri);
        if (GroupText.mAttachmentMimeType != null) {
            sendIntent.setType(GroupText.mAttachmentMimeType);
        } else {
            sendIntent.setType(Constants.IMAGE_MIME_TYPE);
        }
        sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(contentUri.toString()));
        return getMMSIntentBodyWithNumbers(sendIntent, message, numbers);
    }

    /**
     * Adds the addressee details to the remainder of the MMS message
     */
    private Intent getMMSIntentBodyWithNumbers(Intent sendIntent, String message, String numbers) {
        Intent smsIntentBody = getSMSIntentBody(sendIntent, message);
        // The numbers travel in the "address" extra, as this intent carries no data URI.
        smsIntentBody.putExtra("address", numbers);
        return smsIntentBody;
    }

    /**
     * Appends the chosen numbers to the stored recipient list before sending; onPostExecute
     * archives against that stored list.
     */
    public static void sendInSeparateThread(Context context, FragmentManager fragmentManager, ArrayList<Number> chosenNumbers, String messageText) {

        ArrayList<Number> myRecipients = GroupText.getRecipients(context);
        // Add all recipients for use later
        myRecipients.addAll(chosenNumbers);
        GroupText.setRecipients(myRecipients, context);

        GroupText.setmMessages(chosenNumbers.size());

        SendSMSMyWayTask task = new SendSMSMyWayTask();
        ArrayList<Object> params = new ArrayList<Object>();
        params.add(chosenNumbers);
        params.add(messageText);
        // doInBackground reads only the first argument; the two nulls are ignored.
        task.execute(params, null, null);
    }

    /**
     * Progress indicator shown while the texts are being sent
     */
    public static void showSendSMSMyWayTaskDialog(Context context) {
        // Kept static so the task's onPostExecute can dismiss it; a second task started before the
        // first ends replaces the reference.
        mSendSMSMyWayTaskDialog = new ProgressDialog(context);
        String progressText = context.getString(R.string.sending_texts);
        mSendSMSMyWayTaskDialog.setMessage(progressText);
        mSendSMSMyWayTaskDialog.show();
    }

    private static void  toastAboutMessageAndSendFlurryReport(boolean googleWay) {
        String methodName = "toastAboutMessage()";
        Context context = mContext;
        try {
            if (googleWay) {
                String report = mContext.getString(R.string.high_level_1_sent);
                Toast.makeText(context, report, Toast.LENGTH_LONG).show();
            } else {
                String report = Helper.getHighLevelReport(context);
                Toast.makeText(context, report, Toast.LENGTH_LONG).show();

                generateErrorAlertIfAppropriate();
            }
        } catch (Exception e) {
            Helper.writeErrorLog(TAG, methodName+" toasting about the message:", e);
        }

    }

    // Alert dialog notifying that sending failed, with the error reason
    private static void generateErrorAlertIfAppropriate() {

        String methodName = "generateErrorToastIfAppropriate()";

        int errors = Preferences.getErrors(mContext);
        // The alert shows only with a positive error count and a non-empty reason; the reason is
        // added to the text only when non-blank after trimming.
        if (errors > 0) {
            String errorReason = Preferences.getErrorReason(mContext);
            if (errorReason != null && !errorReason.equals("")) {

                Context context = mContext;
                String msg = context.getString(R.string.error_toast_preamble1) + " " + context.getString(R.string.error_toast_preamble2);

                String firstErrorReason = Preferences.getErrorReason(context);
                if (firstErrorReason != null && firstErrorReason.trim().length() > 0) {
                    msg += " " + context.getString(R.string.error_toast_preamble3) + " " + firstErrorReason+ ".";
                }
                Helper.writeLogIfReporting(TAG, methodName+msg, context);
                Alerter.alertUsingDialog(msg, context);
            }
        }
    }

    // Sends the texts in the background while a progress dialog is shown
    private static class SendSMSMyWayTask extends AsyncTask<Object, Void, Void> {
        private static final String TAG = "SendSMSMyWayTask";

        protected void onPreExecute() {
            showSendSMSMyWayTaskDialog(mContext);
            // Cleared in onPostExecute's finally block, so the flag drops even if the post-send
            // steps throw.
            Preferences.setMsgAsyncTaskRunning(mContext , true);
        }

        protected Void doInBackground(Object... params) {
            try {
                // params[0] is the list built by sendInSeparateThread: index 0 holds the numbers,
                // index 1 the message text.
                ArrayList<Object> paramObjects = (ArrayList<Object>) params[0];
                ArrayList<Number> numbers = (ArrayList<Number>) paramObjects.get(0);
                String message = (String) paramObjects.get(1);
                Helper.writeLogIfReporting(TAG," doInBackground() sending ["+message+"] to "+numbers.size()+" numbers", mContext);

                MessageHelper messageHelper = new MessageHelper(mContext);
                messageHelper.sendMyWay(message, numbers);
                // Stored so onPostExecute can read the text back for the archive.
                Preferences.setMMessageText(mContext , message);

            } catch (Throwable t) {
                // Failures are only printed; onPostExecute still runs, toasts and archives.
                t.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            try {
                toastAboutMessageAndSendFlurryReport(false); // false == not google way
                MessageHelper mH = new MessageHelper(mContext);
            	String attachment = MessageHelper.getAttachment(GroupText.mHaveAnAttachmentToSend);
                boolean isUsingGenericFix = Preferences.isUsingGenericFailureWorkaround(mContext);
                // With the generic-failure workaround on, no archive entry is written here.
                if (!isUsingGenericFix) {
                    String messageText = Preferences.getMMesageText(mContext );
                    mH.writeArchiveInABit( false, GroupText.getRecipients(mContext ), messageText, attachment);
                }
                GroupText.clearMessageIfAppropriate(Preferences.areClearingMessage(mContext));
                // Attachment state is cleared after archiving so the next message starts empty.
                GroupText.mAttachmentMimeType = null;
                GroupText.mAttachmentUri = null;
            } catch (Throwable t) {
                Helper.writeErrorLog(TAG, "onPostExecute() got " + t.getMessage() + " toasting about the message:" , t);
            } finally {
                // Turn off dialog
                if (mSendSMSMyWayTaskDialog != null) {
                    if (mSendSMSMyWayTaskDialog.isShowing()) {
                        mSendSMSMyWayTaskDialog.dismiss();
                    }
                }
                mSendSMSMyWayTaskDialog = null;
                Preferences.setMsgAsyncTaskRunning(mContext , false);
            }
        }
    }
}
