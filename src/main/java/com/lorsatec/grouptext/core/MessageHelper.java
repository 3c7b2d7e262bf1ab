/*
 * Sends one SMS to each chosen recipient through the platform SmsManager, tracks the sent result
 * reported for every message part, counts failures in Preferences and archives the send. sendMyWay
 * picks one of two paths from a preference. sendEachMessageMyWay sends every message without
 * waiting, and registers one receiver per part whose callback logs the result, counts an error
 * once per message and may copy the first part into the device's sent or failed SMS folder.
 * sendMessagesWithChecking sends to one recipient at a time, counts down the part reports in an
 * SmsMessageInfo and polls until all arrive or a timeout passes, then schedules an archive write
 * on an AsyncTask. Every static method reads the static mContext, so a MessageHelper must be
 * constructed before any send.
 */
package com.lorsatec.grouptext.core;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.AsyncTask;
import android.telephony.SmsManager;
import android.util.Log;

import com.lorsatec.grouptext.GroupText;
import com.lorsatec.grouptext.Preferences;
import com.lorsatec.grouptext.R;
import com.lorsatec.grouptext.db.Archive;
import com.lorsatec.grouptext.db.ArchiveDAO;
import com.lorsatec.grouptext.db.ArchiveEntry;
import com.lorsatec.utils.CustomExceptionHandler;
import com.lorsatec.utils.Initials;
import com.lorsatec.utils.MyDate;
import com.lorsatec.utils.MyLog;

import java.util.ArrayList;
import java.util.Calendar;

public class MessageHelper
  {

  private static final String TAG = "MessageHelper";

  /**
   * Shared by all static methods and by the receivers and the background task; each constructor
   * call replaces it, and only recordSMSInContentProvider checks it for null.
   */
  private static Context mContext;

  /**
   * Used as a pause in milliseconds between recipients in sendEachMessageMyWay, and as the timeout
   * in seconds passed to waitForMessagePartsToComplete by sendMessagesWithChecking.
   */
  static final int mMaxNumberOfSecondsToWait = 5;
  /**
   * Pause in milliseconds after each send in sendMessagesWithChecking, taken before polling for
   * the part reports.
   */
  static final int mGenericMessageSendingDelay = 10;

  /**
   * Intent extra keys written by getPendingIntent and read back by the receiver from
   * getSentBroadcastReceiver; a key renamed on one side only makes the receiver read null or the
   * default.
   */
  private static final String NUMBER_INTENT_KEY               = "NUMBER_INTENT_KEY";
  private static final String NAME_INTENT_KEY               = "NAME_INTENT_KEY";
  private static final String PART_INTENT_KEY               = "PART_INTENT_KEY";
  /**
   * Holds the 1-based part index, which the receiver uses to count errors and record the
   * conversation only for part 1.
   */
  private static final String MESSAGE_PART_KEY              = "MESSAGE_PART_KEY";
  private static final String FULL_MESSAGE_KEY              = "FULL_MESSAGE_KEY";
  private static final String TIMESTAMP_INTENT_KEY          = "TIMESTAMP_INTENT_KEY";
  private static final String LAST_PART_KEY                 = "LAST_PART_KEY";
  /**
   * Authority looked up by haveSMSContentProvider, followed by the column names used for the row
   * inserted by recordSMSInContentProvider.
   */
  private static final String SMS                           = "sms";
  private static final String ADDRESS_KEY                   = "address";
  private static final String DATE_KEY                      = "date";
  private static final String BODY_KEY                      = "body";

  /**
   * Action prefix: the fire-and-forget path appends a bracketed number/name/message/date/part
   * suffix, and the checking path appends the message id, so each receiver only hears its own
   * sends.
   */
  private static String SMS_SENT = "com.lorsatec.grouptext.SMS_SENT";

  // content provider location for sent SMSs
  private static final Uri SMS_Sent = Uri.parse("content://sms/sent");

  // content provider location for failed SMSs
  private static final Uri SMS_Failed = Uri.parse("content://sms/failed");

  /**
   * Every instance overwrites the shared static context, so the most recently constructed helper's
   * context is the one used by all sends and receivers.
   */
  public MessageHelper( Context context )
    {
    mContext = context;
    }

  public void addToArchive( boolean sentGoogleWay,
                            String attachment,
                            ArrayList<Number> recipients,
                            String messageText,
                            String firstErrorReason )
    {
    String methodName = "addToArchive()";
    Context myContext = mContext;
    ArchiveDAO archiveDAO = null;
    try
      {
      Calendar calendar = Calendar.getInstance();
      int errors = Preferences.getErrors( myContext );
      // The entry captures the current time, the recipients, the text with any signature appended,
      // the error count accumulated in Preferences by the send callbacks, and the reason recorded
      // for the first error.
      ArchiveEntry entry = Helper.getArchiveEntry( myContext, calendar, recipients, getActualMessage(messageText, myContext), errors, firstErrorReason, sentGoogleWay, attachment );
      Helper.writeLogIfReporting(TAG, methodName + " will add:" + entry.toString(), myContext);
      Helper.writeLog(TAG, methodName + " getting DAO");
      // create archiveDAO, if not already there
      archiveDAO = Archive.getDAO( myContext );
      // write entry to DB
      archiveDAO.addLimited( Archive.DATABASE_TABLE, entry, Preferences.getArchiveDBVersion(myContext) );
      }
    catch( SQLiteException s )
      {
      Helper.writeErrorLog(TAG, methodName + " creating archive entry", s);
      }
    catch( Exception e )
      {
      Helper.writeErrorLog(TAG, methodName + " creating archive entry", e);
      }
    finally
      {
      // The DAO is closed in every case, including after a failed insert. It stays null if
      // Archive.getDAO was never reached or threw, which the check covers.
      if( null != archiveDAO )
        {
        archiveDAO.close();
        }
      }
    }

  /**
   * Appends a newline and the signature only when the signature preference is non-null and
   * non-empty. Example: "Hi" with signature "Sig" gives "Hi\nSig", while an empty signature
   * returns "Hi" unchanged.
   */
  private static String getActualMessage( String messageText,
                                          Context context )
    {
    String message = messageText;
    String signature = Preferences.getSignature( context );
    if( null != signature )
      {
      if( signature.length()>0 )
        {
        message += "\n";
        message += signature;
        }
      }
    return message;
    }

  public void sendMyWay( final String messageToSend,
                         final ArrayList<Number> chosenNumbers )
    {
    // work on a copy of the numbers
    ArrayList<Number> workingChosenNumbers = (ArrayList<Number>) chosenNumbers.clone();

    // The default SmsManager is obtained once and reused for every recipient on the
    // fire-and-forget path.
    SmsManager sm = SmsManager.getDefault();
    sendEachMessageMyWay(workingChosenNumbers, messageToSend, sm);
    }

  /**
   * Wraps the real send, so a thrown exception counts as one error instead of stopping the loop
   * over recipients. The internal-error reason is written only when the count was 0, which keeps
   * the first recorded reason.
   */
  private static void sendSMS( String destinationAddress, SmsManager sm, String message, String name, int messageIndex, Context context )
    {
    String methodName = "sendSMS()";
    try
      {
      sendSMS( destinationAddress, message, name, sm, mContext, messageIndex );
      }
    catch( Exception e )
      {
      e.printStackTrace();
      Helper.writeLogIfReporting(TAG, methodName + " caught " + e.toString() + " " + e.toString() , context);
      int currentErrors = Preferences.getErrors( mContext );
      if( currentErrors == 0 )
        {
        // set error message
        Preferences.setErrorReason( mContext, mContext.getString( R.string.sms_internal_error ) );
        }
      Preferences.setErrors( mContext, currentErrors + 1 );
      }
    }

  /**
   * Splits the text into segments and builds one sent PendingIntent per segment, with a matching
   * receiver for each. The SmsManager then reports each segment's result to its own receiver. No
   * delivery intents are passed, so only sent results are reported.
   */
  private static void sendSMS( String phoneNumber, String message, final String name, SmsManager sm, final Context context, final int messageIndex  )
    {
    String methodName = "sendSMS()";
    Helper.writeLog(TAG, methodName + " entered");
    Calendar calendar = Calendar.getInstance();
    // The same timestamp goes into every part's action string and extras, so all parts of one
    // message share it.
    String longDate = MyDate.getLongDateForLocale( calendar, context );
    // divideMessage returns the segments that each fit in one SMS, so a long text yields several
    // parts and a short one yields a single part.
    ArrayList<String> messageSegments = sm.divideMessage( message );
    int numberOfMessageSegments = messageSegments.size();
    ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>();
    ArrayList<PendingIntent> deliveredIntents = new ArrayList<PendingIntent>();

    BroadcastReceiver sentBroadcastReceiver;


    int messagePartIndex = 1; // start at index 1 so when received, that number is readable.
    boolean isLastPart = false;
    for( String messagePart : messageSegments )
      {
      // Example: number 5551234, name A, message hi, part 1 gives
      // "com.lorsatec.grouptext.SMS_SENT[5551234/A/hi/<longDate>/1]". The part index keeps each
      // part's action distinct.
      String actionSent = SMS_SENT + "[" + phoneNumber + "/" + name + "/" + message + "/" + longDate + "/" + messagePartIndex + "]";
      // For 3 segments, parts 1 and 2 carry isLastPart false and part 3 carries true; the flag is
      // only set on the final loop pass.
      if( messagePartIndex == messageSegments.size() )
        {
        isLastPart = true;
        }
      PendingIntent sentPI = getPendingIntent( actionSent, phoneNumber, name, messagePart, longDate, messagePartIndex, message, messageIndex, isLastPart );
      sentIntents.add( sentPI );

      // A new receiver is registered per part for that part's own action, and each one unregisters
      // itself after handling its single report.
      sentBroadcastReceiver = getSentBroadcastReceiver();
      // register the Broadcast Receiver
      mContext.registerReceiver( sentBroadcastReceiver, new IntentFilter( actionSent ) );
      messagePartIndex++;
      }

    PendingIntent firstDeliveryIntent = null;

    ArrayList<PendingIntent> deliveryIntents = null;
    // Several segments go out as one multipart send with one sent intent per segment. A single
    // segment sends the whole message with the first intent.
    if( messageSegments.size() > 1 )
      {
      sm.sendMultipartTextMessage( phoneNumber, null, messageSegments, sentIntents, deliveryIntents );
      Helper.writeLog(TAG, methodName + " sent message in " + numberOfMessageSegments + " parts ", Log.DEBUG );
      }
    else
      {
      sm.sendTextMessage(phoneNumber, null, message, sentIntents.get( 0 ), firstDeliveryIntent );
      Helper.writeLog(TAG, methodName + " sent message in one part ", Log.DEBUG );
      }
    }

  /**
   * FLAG_ONE_SHOT lets each PendingIntent fire only once. The extra keys must match those read in
   * getSentBroadcastReceiver().
   */
  private static PendingIntent getPendingIntent( String action, String phoneNumber, String name, String part, String longDate, int messagePartIndex, String message, int messageIndex, boolean isLastPart )
    {
    // The request code is the part index and the action string is unique per part, so the parts'
    // PendingIntents stay separate. FLAG_ONE_SHOT lets each fire once.
    PendingIntent pi = PendingIntent.getBroadcast(mContext, messagePartIndex, new Intent(action). putExtra(NUMBER_INTENT_KEY, phoneNumber).
                                                                                               putExtra(NAME_INTENT_KEY, name).
                                                                                               putExtra( PART_INTENT_KEY, part ).
                                                                                               putExtra(MESSAGE_PART_KEY, messagePartIndex).
                                                                                               putExtra(FULL_MESSAGE_KEY, message).
                                                                                               putExtra(TIMESTAMP_INTENT_KEY, longDate).
                                                                                               putExtra(LAST_PART_KEY, isLastPart ), PendingIntent.FLAG_ONE_SHOT);
    return pi;
    }


  private static BroadcastReceiver getSentBroadcastReceiver()
    {
    BroadcastReceiver mSentSMSReceiver =  new BroadcastReceiver()
      {
      @Override
      public void onReceive( Context context, Intent intent )
        {
        String methodName = "mSentSMSReceiver.onReceive(SENT*)";
        String reason="";
        try
          {
          // The extras come from getPendingIntent. The messageIndex variable below holds the part
          // index from MESSAGE_PART_KEY, not the recipient index passed to sendSMS, and a missing
          // extra defaults to part 1.
          String phoneNumber = intent.getStringExtra(NUMBER_INTENT_KEY);
          String name = intent.getStringExtra(NAME_INTENT_KEY);
          String body = intent.getStringExtra(FULL_MESSAGE_KEY);
          int messageIndex = intent.getIntExtra(MESSAGE_PART_KEY, 1);
          String logMessage = " for phoneNumber=" + phoneNumber + ", name=" + name;
          Helper.writeLogIfReporting(TAG, methodName + " entered for " + logMessage + ", part=" + messageIndex, context );
          // Snapshot taken before this report is handled, so the later comparison can tell whether
          // this report added an error.
          int numberOfErrorsAtStart = Preferences.getErrors( context );
          // This sentinel stays in place if getResultCode() throws, which routes the result to the
          // NO_RESULT_YET case below.
          int resultCode = Constants.NO_RESULT_YET;

          try
            {
            resultCode = getResultCode();
            }
          catch( Throwable t )
            {
            MyLog.writeErrorLog( TAG, t.getMessage(), t, Constants.isLogging() );
            }

          // Only the three SmsManager error codes can add an error, and only for part 1.
          // RESULT_OK, the sentinel and unknown codes just log, and the latter two set a reason
          // string that is only stored if the count rose.
          switch( resultCode )
            {
            case Activity.RESULT_OK:
              logMessage = mContext.getString( R.string.sms_sent_message ) + logMessage;
              Helper.writeLogIfReporting( TAG, methodName + " " + logMessage, context );

              break;
            case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
              logMessage = mContext.getString( R.string.sms_generic_failure_message ) + logMessage;
              // The failure intent may carry an "errorCode" string extra, which is only appended
              // to the log line and may be null.
              String errorCode = intent.getStringExtra( "errorCode" );
              logMessage += ",eC=" + errorCode;
              Helper.writeLogIfReporting( TAG, methodName + " " + logMessage, context );
              incrementErrorCountAsAppropriate( context, messageIndex, numberOfErrorsAtStart );

              reason = mContext.getString( R.string.sms_generic_failure_message );
              break;
            case SmsManager.RESULT_ERROR_RADIO_OFF:
              logMessage = mContext.getString( R.string.sms_radio_off_message ) + logMessage;
              Helper.writeLogIfReporting( TAG, methodName + " " + logMessage, context );
              incrementErrorCountAsAppropriate( context, messageIndex, numberOfErrorsAtStart );

              reason = mContext.getString( R.string.sms_radio_off_message );
              break;
            case SmsManager.RESULT_ERROR_NULL_PDU:
              logMessage = mContext.getString( R.string.sms_null_pdu_message ) + logMessage;
              Helper.writeLogIfReporting( TAG, methodName + " " + logMessage, context );
              incrementErrorCountAsAppropriate( context, messageIndex, numberOfErrorsAtStart );

              reason = mContext.getString( R.string.sms_null_pdu_message );
              break;
            case Constants.NO_RESULT_YET:
              reason = "Error calling getResultCode()";
              Helper.writeLogIfReporting( TAG, methodName + " " + reason, context );

              break;
            default:
              reason = " Unknown result code (" + resultCode + ")";
              Helper.writeLogIfReporting( TAG, methodName + " " + reason, context );
            }
          // Runs for every result code. isAnOkResult decides whether part 1 goes to the sent or
          // the failed folder.
          recordMessageConversation( phoneNumber, body, messageIndex, resultCode );

          // Example: with 2 errors at start, a failed part 1 raises the count to 3 and stores this
          // reason. A failed part 2 adds nothing, so the reason is left alone.
          if( Preferences.getErrors(context) > numberOfErrorsAtStart )
            {
            Preferences.setErrorReason( context, reason );
            }
          // unregister this since we are done with it
          try
            {
            // Unregistering can throw. That failure is only logged when the send itself was not
            // RESULT_OK.
            context.unregisterReceiver(this);
            }
          catch( Throwable t )
            {
            if( resultCode != Activity.RESULT_OK )
              {
              String preMessage = "rc=" + resultCode + "/rn=" + reason + "/e=" + Preferences.getErrors(context);
              preMessage += "/";
              MyLog.writeErrorLog( TAG, "[" + preMessage + "]" + t.getMessage(), t, Constants.isLogging());

              }
            }
          }
        catch( Throwable t )
          {
          MyLog.writeErrorLog( TAG, t.getMessage(), t, Constants.isLogging() );
          }
        }
      };
    return mSentSMSReceiver;
    }

  /**
   * Used by the checking path with true once per failed message, so each failed recipient adds
   * exactly one error however many parts failed.
   */
  private static void incrementErrorCountAsAppropriate( Context context, boolean isLastPart, int numberOfErrorsAtStart )
    {
    if( isLastPart )
      {
      Preferences.setErrors( context, numberOfErrorsAtStart + 1);
      }
    }

  /**
   * Only part 1 counts. Example: a 3-part message whose parts all fail sets errors to the count
   * held at that report plus one, for part 1 only.
   */
  private static void incrementErrorCountAsAppropriate( Context context, int messageIndex, int numberOfErrorsAtStart )
    {
    if( messageIndex == 1 )
      {
      Preferences.setErrors( context, numberOfErrorsAtStart + 1);
      }
    }

  private static void recordMessageConversation( final String phoneNumber,
                                                 final String body,
                                                 final int messageIndex,
                                                 final int resultCode )
    {
    // only record the first part of a multi-part message
    if( messageIndex == 1 )
      {
      // Any code other than the two accepted by isAnOkResult, including NO_RESULT_YET and the
      // SmsManager errors, files the body under the failed folder.
      if( isAnOkResult(resultCode) )
        {
        recordSMSInContentProvider( SMS_Sent, body, phoneNumber );
        }
      else
        {
        recordSMSInContentProvider( SMS_Failed, body, phoneNumber );
        }
      }
    }

  private static boolean isAnOkResult( int resultCode )
    {
    boolean isAnOkResult = false;
    // Activity.RESULT_OK and the code 5 are the only values treated as success.
    if( (resultCode == Activity.RESULT_OK) || (resultCode == 5) )
      {
      isAnOkResult = true;
      }
    return isAnOkResult;
    }

  private static void recordSMSInContentProvider( final Uri uri, final String body, final String phoneNumber )
    {
    try
      {
      // Inserts only when the context is set, the add-to-threads preference is on, an "sms"
      // provider resolves, and Constants.myPhoneId equals the fixed literal. Failing any check
      // skips the insert silently.
      if( null != mContext )
        {
        boolean areAddingMessagesToThreads = Preferences.areAddingMessagesToThreads( mContext );
        if( areAddingMessagesToThreads )
          {
          boolean haveSMSContentProvider = haveSMSContentProvider( mContext );
          if( haveSMSContentProvider )
            {
            boolean myPhone = "DEVICE_ID_PLACEHOLDER".equals( Constants.myPhoneId );
            if( myPhone )
              {
              // The row holds the address, the current time in milliseconds and the full body, and
              // is inserted into the sent or failed URI chosen by the caller.
              ContentValues values = new ContentValues();
              values.put( ADDRESS_KEY, phoneNumber );
              values.put( DATE_KEY, System.currentTimeMillis() );
              values.put( BODY_KEY, body );
              mContext.getContentResolver().insert( uri, values );
              }
            }
          }
        }
      }
    catch(Exception e)
      {
      // Any exception from the preference reads, provider lookup or insert is logged here instead
      // of reaching the sent receiver.
      Helper.writeErrorLog( TAG, "recordSMSIncontentProvider()."+"Thread caught " + e.toString(), e, Log.ERROR);
      }
    }

  private static boolean haveSMSContentProvider( final Context context )
    {
    boolean haveSMSContentProvider = false;
    // resolveContentProvider returns null when no provider is registered under the "sms"
    // authority, which makes this method return false.
    ProviderInfo info = context.getPackageManager().resolveContentProvider(SMS, 0);
    if( info != null )
      {
      haveSMSContentProvider = true;
      }
    return haveSMSContentProvider;
    }

  /**
   * Packs the arguments for WriteArchiveTask in a fixed order, which doInBackground unpacks by
   * index, and runs the archive write off the calling thread.
   */
  public void writeArchiveInABit( boolean sentGoogleWay,
                                  ArrayList<Number> chosenNumbers,
                                  String smsTextToSend,
                                  String attachment )
    {
    WriteArchiveTask task = new WriteArchiveTask();
    ArrayList<Object> params = new ArrayList<Object>();
    params.add(sentGoogleWay);
    params.add(attachment);
    params.add(chosenNumbers);
    params.add(smsTextToSend);
    // The first error reason is read now, on the calling thread, so the archive keeps the reason
    // that was current when the write was scheduled.
    String firstErrorReason = Preferences.getErrorReason( mContext );
    params.add(firstErrorReason);
    // The list arrives in doInBackground as params[0]; the two extra nulls become params[1] and
    // params[2] and are ignored.
    task.execute(params, null, null);
    }

  private static class WriteArchiveTask extends AsyncTask<Object, Void, Void>
    {
    private static final String TAG = "WriteArchiveTask";

    @Override
    protected Void doInBackground(Object... params)
      {
      // set the default UncaughtExceptionHandler
      try
        {
        // Failure to install the handler is only logged, and the archive write still proceeds.
        Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler());
        }
      catch( Throwable t )
        {
        Helper.writeErrorLog( TAG, "writeArchiveInABit()."+"Thread caught " + t.toString(), t );
        }
      try
        {
        // Indices 0 to 4 must match the order of the add calls in writeArchiveInABit; a mismatch
        // throws ClassCastException, which the catch below logs.
        ArrayList<Object> paramObjects = (ArrayList<Object>)params[0];
        boolean sentGoogleWay = (Boolean)paramObjects.get(0);
        String attachment = (String)paramObjects.get(1);
        ArrayList<Number> numbers = (ArrayList<Number>)paramObjects.get(2);
        String smsTextToSend = (String)paramObjects.get(3);
        String firstErrorReason = (String)paramObjects.get(4);

        // Constructing a helper here sets the static context to the value it already holds.
        final MessageHelper mH = new MessageHelper( mContext );
        Helper.writeLogIfReporting(TAG, "doInBackground() firstErrorReason=" + firstErrorReason, mContext);
        mH.addToArchive( sentGoogleWay, attachment, numbers, smsTextToSend, firstErrorReason );
        }
      catch( Throwable t )
        {
        MyLog.writeErrorLog( TAG, t.getMessage(), t, Constants.isLogging() );
        }
      return null;
      }
    }

  /**
   * Maps the flag to the Archive.TRUE or Archive.FALSE string stored with archive entries.
   */
  public static String getAttachment( boolean haveAnAttachmentToSend )
    {
    String attachment = Archive.FALSE;
    if (haveAnAttachmentToSend)
      {
      attachment = Archive.TRUE;
      }
    return attachment;
    }

  private static boolean mWaitForMessage = false;

  private static void sendEachMessageMyWay( ArrayList<Number> workingChosenNumbers, String messageString, SmsManager sm )
    {
    Helper.writeLog(TAG, "sendEachMessageMyWay() entered");
    Context myContext = mContext;
    mWaitForMessage=false;

    String signature = Preferences.getSignature( myContext );
    int index = 0;

    // The generic-failure workaround preference selects the checking path. Otherwise every
    // recipient is sent to without waiting for results.
    boolean isUsingGenericFix = Preferences.isUsingGenericFailureWorkaround(mContext);

    if (!isUsingGenericFix) {
        for (Number number : workingChosenNumbers) {

            String phoneNo = number.getNumber();

            // Pauses before every recipient except the first. An interrupted sleep is ignored, and
            // sending goes on.
            if (index > 0) {
                try {
                    // wait a few milliseconds before sending next message
                    Thread.sleep(mMaxNumberOfSecondsToWait);
                } catch (InterruptedException e) {
                } // nothing
            }

            // Each recipient gets an individually built text, with CC list, initials and signature
            // options applied, followed by per-recipient substitution.
            String message = Helper.getMessageForSend(myContext, messageString, number, workingChosenNumbers, Preferences.isCCList(myContext), Preferences.isInitials(myContext), signature);
            message = Helper.getSubstitutedString(message, number, myContext);


            Helper.writeLogIfReporting(TAG, "sendEachMessageMyWay() message for send=" + message, myContext);


            // use the initials instead of the name when so configured
            String name;
            // The name only feeds the action string and the intent extras, so choosing initials
            // changes what the logs show, not the text sent.
            if (Preferences.isInitials(myContext)) {
                name = Initials.getInitials(number.getName());
            } else {
                name = number.getName();
            }

            // send the message
            sendSMS(phoneNo, sm, message, name, index, myContext);
            index++;
        }
    }
    else
    {
        // The index is still 0 here, so message ids start from 0 on this path.
        sendMessagesWithChecking(workingChosenNumbers, messageString, index, signature);
    }
  }

  /**
     * Sends a separate message to each phone number in the list passed in, waiting for the parts of each
     * message to be reported before continuing with the next one, then writes the archive.
     */
  private static void sendMessagesWithChecking(ArrayList<Number> workingChosenNumbers, String messageString, int index,
                                                String signature) {
      Context myContext = mContext;


    for (Number number : workingChosenNumbers) {

        String phoneNo = number.getNumber();
        String name = number.getName();
        String message = Helper.getMessageForSend(myContext, messageString, number, workingChosenNumbers,
                Preferences.isCCList(myContext), Preferences.isInitials(myContext), signature);
        message = Helper.getSubstitutedString(message, number, myContext);

        // A fresh SmsMessageInfo per recipient carries the wait flag, part count and failure state
        // that the receiver updates.
        SmsMessageInfo messageInfo = new SmsMessageInfo(index, phoneNo, message);

        try {
            // The flag is raised before sending so the wait loop blocks until the receiver or the
            // timeout clears it. The catch clears it so a send that threw does not wait the full
            // timeout.
            messageInfo.setWaitForMessage(true);
            sendSmsMessageWithChecking(mContext, messageInfo);
        } catch (Exception e) {
            e.printStackTrace();
            Helper.writeLogIfReporting(TAG, "sendMessagesWithChecking() caught " + e.toString() + " " + e.toString(), myContext);
            int currentErrors = Preferences.getErrors(mContext);
            if (currentErrors == 0) {
                // set error message
                Preferences.setErrorReason(mContext, mContext.getString(R.string.sms_internal_error));
            }
            Preferences.setErrors(mContext, currentErrors + 1);
            messageInfo.setWaitForMessage(false);
        }

        try {
            Thread.sleep(mGenericMessageSendingDelay);
        } catch (InterruptedException e) {
        } // nothing

        // Blocks this loop for up to mMaxNumberOfSecondsToWait seconds per recipient, so the next
        // recipient is only sent to after this one's parts report or time runs out.
        waitForMessagePartsToComplete("sendMessagesWithChecking()", mMaxNumberOfSecondsToWait, messageInfo);
        index++;
    }

      // write the archive
      MessageHelper mH = new MessageHelper(mContext);
      String attachment = getAttachment(GroupText.mHaveAnAttachmentToSend);
      mH.writeArchiveInABit(false, workingChosenNumbers, messageString, attachment);
    }

  /**
     * Waits for message sending to be complete on all parts of the message. If all parts are not reported within
     * maxNumberOfSecondsToWait seconds, then give up and continue.
     */
  private static void waitForMessagePartsToComplete( String methodName, int maxNumberOfSecondsToWait, SmsMessageInfo messageInfo ){

      // Example: with 5 seconds the deadline is now plus 5 s, and the loop below checks it about
      // every 5 ms.
      Calendar timeToWaitUntil = Calendar.getInstance();
      timeToWaitUntil.add( Calendar.SECOND, maxNumberOfSecondsToWait);

      while( messageInfo.waitForMessage() )
      {
          Calendar now = Calendar.getInstance();
          // Past the deadline the flag is cleared so the loop exits on its next check. A late
          // report can still reach the receiver and decrement the part count.
          if( now.after(timeToWaitUntil) )
          {
              Helper.writeLog(TAG, methodName + " waited for " + maxNumberOfSecondsToWait + " seconds for messageId=" + messageInfo.getMessageId() + ".  Quitting loop", Log.DEBUG );
              messageInfo.setWaitForMessage( false );
          }

          // wait a bit
          try{
              Thread.sleep(5);
          }
          catch(InterruptedException ie){
          }
      }
  }

  // Sends a message and tracks the sent result reported for each of its parts
  private static void sendSmsMessageWithChecking( final Context context, final SmsMessageInfo messageInfo ){

      BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
      {
          @Override
          public void onReceive(Context context, Intent intent)
          {
              // Any failing part marks the message failed. RESULT_OK and codes not listed here
              // leave its state unchanged.
              switch (getResultCode())
              {
                  case Activity.RESULT_OK:
                      break;
                  case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                      messageInfo.fail( mContext.getString( R.string.sms_generic_failure_message) );
                      String errorCode = intent.getStringExtra( "errorCode" );
                      String logMessage = "sendSmsMessageWithChecking() Generic failure for phoneNumber=" + messageInfo.getPhoneNumber();
                      logMessage += ",eC=" + errorCode;
                      Helper.writeLogIfReporting( TAG, "sendSmsMessageWithChecking() " + logMessage, context );
                      break;
                  case SmsManager.RESULT_ERROR_RADIO_OFF:
                      messageInfo.fail(mContext.getString(R.string.sms_radio_off_message));
                      break;
                  case SmsManager.RESULT_ERROR_NULL_PDU:
                      messageInfo.fail( mContext.getString( R.string.sms_null_pdu_message) );
                      break;
              }

              // the message part sent or failed.  Either way, we're done with a response.
              int messageParts = messageInfo.getMessageParts();
              messageParts--;
              messageInfo.setMessageParts( messageParts );
              // wait for responses from all parts
              if (messageParts <= 0)
              {
                  Helper.writeLog( TAG, "sendSmsMessageWithChecking() All message part responses received, unregistering message Id: " + messageInfo.getMessageId() + ", number=" + messageInfo.getPhoneNumber() );
                  if (this != null)
                  {
                      context.unregisterReceiver(this);
                  }

                  if( messageInfo.isFailed() )
                  {
                      Helper.writeLog( TAG, "sendSmsMessageWithChecking() SMS Failure for message id: " + messageInfo.getMessageId() + ", reason=" + messageInfo.getFailureMessage(), Log.DEBUG);
                      // set preferences to the reason message
                      int numberOfErrorsAtStart = Preferences.getErrors( mContext );
                      // Passing true adds exactly one error for the failed message, and its stored
                      // reason is the one from the last failing part.
                      incrementErrorCountAsAppropriate( context, true, numberOfErrorsAtStart );
                      Preferences.setErrorReason( context, messageInfo.getFailureMessage() );
                  }
                  else
                  {
                      Helper.writeLog( TAG, "sendSmsMessageWithChecking() SMS Success for message id: " + messageInfo.getMessageId(), Log.DEBUG );
                      messageInfo.setSent( true );
                  }
                  // Clearing the flag ends the wait loop in sendMessagesWithChecking for this
                  // recipient.
                  messageInfo.setWaitForMessage( false );
                  Helper.writeLog( TAG, "sendSmsMessageWithChecking() setting mWaitForMessage = false for message id: " + messageInfo.getMessageId() + ", number=" + messageInfo.getPhoneNumber(), Log.DEBUG);
              }
              else
              {
                  Helper.writeLogIfReporting( TAG, "sendSmsMessageWithChecking() Message part " + messageParts + " received for MessageId: " + messageInfo.getMessageId() + ", number=" + messageInfo.getPhoneNumber(), context );
              }
          }
      };

      // register for a response from the send
      context.registerReceiver(broadcastReceiver, new IntentFilter(SMS_SENT+ messageInfo.getMessageId()));

      SmsManager smsManager = SmsManager.getDefault();
      ArrayList<String> messageParts = smsManager.divideMessage(messageInfo.getMessage());
      ArrayList<PendingIntent> pendingIntents = new ArrayList<PendingIntent>(messageParts.size());
      // The expected count is stored before the send so the receiver's countdown starts from the
      // full number of parts.
      messageInfo.setMessageParts( messageParts.size() );

      // One sent PendingIntent is made per part, all built from the same action, so every part's
      // report goes to this message's receiver.
      for (int i = 0; i < messageParts.size(); i++)
      {
          Intent sentIntent = new Intent(SMS_SENT + messageInfo.getMessageId());
          pendingIntents.add(PendingIntent.getBroadcast(context, 0, sentIntent, 0));
      }

      Helper.writeLogIfReporting( TAG, "sendSmsMessageWithChecking() About to send message Id: " + messageInfo.getMessageId() + " in " + messageInfo.getMessageParts() + " parts to " + messageInfo.getPhoneNumber(), context );
      try {
          // The multipart call is used even for a single part, and no delivery intents are passed.
          smsManager.sendMultipartTextMessage( messageInfo.getPhoneNumber(), null, messageParts, pendingIntents, null );
      } catch (RuntimeException e) {
          // No result will come for a message that was not sent, so its receiver goes now.
          context.unregisterReceiver(broadcastReceiver);
          throw e;
      }
  }
  }
