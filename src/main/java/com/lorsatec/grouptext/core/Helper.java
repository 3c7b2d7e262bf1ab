/*
 * Static helpers for a group-text sender. They build the CC prefix of names placed before a
 * message and assemble the full outgoing text with its signature. They also substitute and
 * highlight name tokens, save and restore the chosen recipients through Preferences, and build
 * archive records of a send. getMessageForSend calls getPrepend, and setCharCount calls
 * getMessageForSend, so the on-screen count measures the same text that would be sent.
 * saveNumbersChosenForSend writes numbers joined by Constants.DELINEATOR, which
 * getChosenNumbersFromSaved splits and matches against contacts. Logging goes through MyLog, gated
 * by Constants.isLogging() and, for some calls, by the reporting preference.
 */
package com.lorsatec.grouptext.core;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.widget.EditText;
import android.widget.TextView;

import com.lorsatec.grouptext.GroupText;
import com.lorsatec.grouptext.Preferences;
import com.lorsatec.grouptext.R;
import com.lorsatec.grouptext.access.ContactAccessorHelper;
import com.lorsatec.grouptext.db.Archive;
import com.lorsatec.grouptext.db.ArchiveEntry;
import com.lorsatec.utils.Initials;
import com.lorsatec.utils.MyDate;
import com.lorsatec.utils.MyLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.StringTokenizer;

public class Helper {
	
	/**
	 * Flag to indicate we are running from JUnit  
	 */
	public static boolean isJUnit=false;
    
    /**
     * Builds a name list of every chosen recipient, with nobody excluded, for display or for a
     * send. When not display-only, a single recipient gives an empty string. The space budget is
     * what an SMS has left after the fixed extras and the message. For display, the budget
     * threshold and truncation are bypassed, so every name is listed. CC markers wrap the list
     * only when wantCC is true. Any failure is logged and the text built so far is returned.
     */
    public static String getPrependForAll(ArrayList<Number> chosenNumbers, 
			int messageLength, boolean isInitials, boolean isForDisplayOnly,
			boolean wantCC, Context context)
	{
		String methodName="getPrependForAll()";
		StringBuffer prepend=new StringBuffer("");
		int numberOfNumbers=0;
		// Taken before the try so the error log can still report the recipient count.
		if (chosenNumbers!=null) numberOfNumbers=chosenNumbers.size();
		
			try {
				
					if (chosenNumbers.size()>1 || isForDisplayOnly) {
						int amountWeHaveForPrepend
								=Constants.MAX_SMS_LENGTH
								-Constants.TOTAL_LENGTH_EXTRAS
								-messageLength;
						
						// A send reserves an extra margin so the message itself keeps room;
						// display uses the whole budget.
						if (isForDisplayOnly==false) {
							//this is for the narrower groups in landscape
							amountWeHaveForPrepend-=Constants.SENSIBLE_AMOUNT_TO_LEAVE_FOR_SMS;
						}
						// When sending, a budget of three characters or fewer yields no list at
						// all.
						if (amountWeHaveForPrepend>3 || isForDisplayOnly) {
							StringBuffer namesNotBeingSentto=new StringBuffer("");
							if (wantCC) {
								namesNotBeingSentto.append(Constants.CC_START+Constants.CC+Constants.CC_MIDDLE);
							}
							int index=0;
							for (Number number:chosenNumbers) {
									StringBuffer stringToAppend=new StringBuffer();
									// index counts only names actually appended, so a comma goes
									// before every name except the first.
									if (index>0) stringToAppend.append(",");
									if (isInitials) {
										stringToAppend.append(Initials.getInitials(number.getName()));
									} else {
										stringToAppend.append(number.getName());
									}
									// Each piece, comma included, is charged against the budget.
									// When a piece no longer fits, "..." is added instead and the
									// loop stops. Example: with a budget of 10 and names Ann, Bob,
									// Carl, "Ann" leaves 7 and ",Bob" leaves 3. ",Carl" needs 5,
									// which is more than 3, so the list ends "Ann,Bob...". The CC
									// markers and the "..." are not charged.
									if (isForDisplayOnly==false 
											&& amountWeHaveForPrepend<stringToAppend.length()) {
										stringToAppend=new StringBuffer("...");
										namesNotBeingSentto.append(stringToAppend);
										break;
									}
									namesNotBeingSentto.append(stringToAppend);
									amountWeHaveForPrepend-=stringToAppend.length();
									index++;
							}
							prepend.append(namesNotBeingSentto);
							if (wantCC) {
								prepend.append(Constants.CC_END);
							}
						} else {
							writeLog("GroupText",
								methodName+" no CC list returned since not enough room"
								);
						}
					} else {
						writeLog("GroupText",
								methodName+" no need for a prepend CC list as only 1 recipient " 
								);		
					}
			
		} catch (Throwable e) {
			String preMessage=messageLength+"/"+numberOfNumbers;
			writeErrorLog(TAG,methodName
				+" caught error:", e);
			writeErrorLog(TAG,methodName+" caught error, preMessage:"+preMessage, e);
		}
		return prepend.toString();
	}
	
	/**
	 * Builds the CC prefix for one recipient's copy: the names of every other chosen number,
	 * comma-separated and always framed by the CC markers. Returns an empty string when only one
	 * number is chosen, or when the budget left after the message and the send margin is three or
	 * less. Names become initials when isInitials is set. The same budget and "..." truncation as
	 * in getPrependForAll applies.
	 */
	public static String getPrepend(Number numberToSendTo, 
			ArrayList<Number> chosenNumbers, 
			int messageLength, boolean isInitials, 
			boolean isForDisplayOnly,
			Context context)
	{
		String methodName="getPrepend()";
		StringBuffer prepend=new StringBuffer("");
		int numberOfNumbers=0;
		if (chosenNumbers!=null) numberOfNumbers=chosenNumbers.size();
		
			try {
				
					if (chosenNumbers.size()>1) {
						int amountWeHaveForPrepend
								=Constants.MAX_SMS_LENGTH
								-Constants.TOTAL_LENGTH_EXTRAS
								-messageLength;
						
						if (isForDisplayOnly==false) {
							//this is for the narrower groups in landscape
							amountWeHaveForPrepend-=Constants.SENSIBLE_AMOUNT_TO_LEAVE_FOR_SMS;
						}
						if (amountWeHaveForPrepend>3) {
							StringBuffer namesNotBeingSentto=new StringBuffer(
									Constants.CC_START+Constants.CC+Constants.CC_MIDDLE);
							int index=0;
							for (Number number:chosenNumbers) {
								// The recipient is skipped by Number.equals, and index only
								// advances for names actually appended, so no leading comma
								// appears when the recipient comes first in the list.
								if (number.equals(numberToSendTo)==false) {
									StringBuffer stringToAppend=new StringBuffer();
									if (index>0) stringToAppend.append(",");
									if (isInitials) {
										stringToAppend.append(Initials.getInitials(number.getName()));
									} else {
										stringToAppend.append(number.getName());
									}
									if (amountWeHaveForPrepend<stringToAppend.length()) {
										stringToAppend=new StringBuffer("...");
										namesNotBeingSentto.append(stringToAppend);
										break;
									}
									namesNotBeingSentto.append(stringToAppend);
									amountWeHaveForPrepend-=stringToAppend.length();
									index++;
								}
							}
							prepend.append(namesNotBeingSentto+Constants.CC_END);
						} else {
							writeLog("GroupText",
								methodName+" no CC list returned since not enough room"
								);
						}
					} else {
						writeLog("GroupText",
								methodName+" no need for a prepend CC list as only 1 recipient " 
								);		
					}
			
		} catch (Throwable e) {
			// The error detail joins the recipient's name, the message length and the recipient
			// count.
			String preMessage=numberToSendTo.getName()+"/"+messageLength+"/"+numberOfNumbers;
			writeErrorLog(TAG,methodName
				+" caught error ["+preMessage+"]:", e);
		}
		return prepend.toString();
	}
	
	private final static String TAG="Helper";

	
	public static void writeLog(String tag, String logMessage) {		
		writeLog(tag,logMessage,Log.INFO);		
	}
	
	public static void writeLog(String tag, String logMessage, int level) {		
		MyLog.writeLog(tag,logMessage,Constants.isLogging());		
	}
	
	/**
	 * Writes only when the reporting preference is on, so message details logged through this
	 * method stay out of the log otherwise.
	 */
	public static void writeLogIfReporting(String tag, String logMessage, 
			Context context) {
		if (Preferences.isReporting(context)) {
			MyLog
			.writeLog(tag,logMessage,Constants.isLogging());	
		}
	}
	
	public static void writeErrorLog(String tag, String logMessage, Throwable e) {		
		writeErrorLog(tag,logMessage,e,Log.ERROR); 		
	}
	
	/**
	 * DEBUG and ERROR levels reach MyLog even when logging is off; the isLogging flag is still
	 * passed on to MyLog.
	 */
	public static void writeErrorLog(String tag, String logMessage, Throwable e, int level) {
		if (Constants.isLogging() || 
			level==Log.DEBUG ||
			level==Log.ERROR) {
			MyLog
			.writeErrorLog(tag,logMessage,e,Constants.isLogging());
		}
	}
	
	/**
	 * Sort of deals with getting a list of numbers based on preferences.
	 * 
	 * @param groupName
	 * @param mContentResolver
	 * @param mContext
	 * @return ArrayList<Number>
	 */
	public static ArrayList<Number> getNumbers(String groupName, ContentResolver mContentResolver,
			Context mContext) {
		String methodName="getNumbers()";
		writeLog(TAG, methodName+" entered");
		boolean areMobilesToBeSelected=Preferences.areMobilesToBeSelected(mContext);
		
		// Restricts the lookup to mobile numbers when that preference is on.
		return GroupText.getMcontactaccessor().getNumbers(areMobilesToBeSelected,
				mContentResolver, groupName,"", mContext);
	}
	
	public static String getHighLevelReport(Context mContext) {
	 	StringBuffer report=new StringBuffer();
	 	// On any failure the report built up to that point is returned.
	 	try {
	 	 	
		 	//Here we record a high level report on what has been sent
		 	report.append(mContext.getString(R.string.high_level_1_sent));
		 	report.append(" "+GroupText.getmMessages()+" ");
		 	report.append(" "+mContext.getString(R.string.high_level_5)+"  ");
	 	} catch (Throwable e) {
	 		MyLog.writeErrorLog(TAG,e.getMessage(),e,Constants.isLogging());
	 	}
	 	return report.toString();
	}
	
	/**
	 * This gets a list of numbers selected from last time.
	 * 
	 * @return ArrayList<Number>
	 */
	public static ArrayList<Number> getChosenNumbersFromSaved(Context mContext,ContactAccessorHelper cah,
			ContentResolver mContentResolver) {
		String methodName="getChosenNumbersFromSaved()";
		writeLog(TAG, methodName+" entered");
		ArrayList<Number> chosenNumbers=new ArrayList<Number>();
		try {
			String savedNumbers=Preferences.getSavedChosenNumbersForSend(mContext);
			// All contacts are loaded once, and each saved number is matched against them by exact
			// string equality. Numbers no longer in contacts are dropped, and the saved order is
			// kept.
			ArrayList<Number> allContacts=cah.getNumbers(mContext, "", "", mContentResolver);
			
			if (savedNumbers!=null && savedNumbers.length()>0) {
				
				// StringTokenizer skips empty tokens, so the trailing delimiter written by
				// saveNumbersChosenForSend produces no empty entry. Example: 111, delimiter, 222,
				// delimiter gives exactly two tokens.
				StringTokenizer st = new StringTokenizer(savedNumbers,Constants.DELINEATOR);
				
				while (st.hasMoreTokens()) {
					String numberFromSaved=st.nextToken();

					Number numberFromContacts=getNumber(numberFromSaved,allContacts);
					if (numberFromContacts!=null) {
						chosenNumbers.add(numberFromContacts);
					}
				}
			}
		} catch (Throwable e) {
			writeErrorLog(TAG,methodName+" caught error:", e);
		}
		writeLog(TAG, methodName+" returning "+chosenNumbers.size()+" numbers");
		return chosenNumbers;
	}
	
	/**
	 * Linear search that returns the first contact whose number equals the string exactly, or
	 * null; differently formatted numbers do not match.
	 */
	private static Number getNumber(String number, ArrayList<Number> contacts) {
		Number numberFromContacts=null;
		for (Number contact:contacts) {
			if (contact.getNumber().equals(number)) {
				numberFromContacts=contact;
				break;
			}
		}
		return numberFromContacts;
	}
	
	public static void saveNumbersChosenForSend(Context mContext,
			ArrayList<Number> chosenNumbers) {
		String methodName="saveChosenNumbers()";
		
		StringBuffer numbers=new StringBuffer("");
		try {
			// Every number is followed by the delimiter, the last one included. An empty list
			// saves an empty string, which getChosenNumbersFromSaved treats as no selection.
			for (Number number:chosenNumbers) {
				numbers.append(number.getNumber()+Constants.DELINEATOR);
			}
			Preferences.setSavedChosenNumbersForSend(mContext, numbers.toString());
			writeLogIfReporting(TAG, methodName+" saved ["+numbers.toString()+"]",mContext);
		} catch (Throwable e) {
			writeErrorLog(TAG,methodName+" caught error:", e);
		}
	}
	
	/**
	 * Gets an archive entry when you pass it all the ingredients to put in it.
	 * 
	 * @param mContext
	 * @param recipientsList
	 * @param errors
	 * @param sentGoogleWay
	 * @return ArchiveEntry
	 */
	public static ArchiveEntry getArchiveEntry(Context mContext,
			Calendar sendTime,
			ArrayList<Number> recipientsList, 
			String message,
			int mErrors,
			String mFirstErrorReason,
			boolean sentGoogleWay,
			String mAttachmentFilename) {		
		
		String date="";
		String time="";
		
		// Date and time stay empty under JUnit, where the locale formatters are not called.
		if (isJUnit==false) {
			date=MyDate.getDateForLocale(sendTime,mContext);
			time=MyDate.getLongTimeForLocale(sendTime,mContext);
		}
		
		StringBuffer recipients=new StringBuffer("");
		boolean isInitials=Preferences.isInitials(mContext);
		// Recipients are joined with ", " here, unlike the bare comma of the CC prefix, and shown
		// as initials when that preference is set.
		if (recipientsList.size()>0) {
			int i=0;
			for (Number number:recipientsList) {
				if (i>0) {
					recipients.append(", ");
				}
				if (isInitials==true) {
					recipients.append(Initials.getInitials(number.getName()));
				} else {
					recipients.append(number.getName());
				}
				i++;
			}
		}
		
		String errorReason="";
		// The first error reason is kept only when at least one error occurred.
		if (mErrors>0 && mFirstErrorReason!=null) {
			errorReason=mFirstErrorReason;						
		}
		
		String sentGoogleWayString=Archive.getStringBoolean(sentGoogleWay);
		// Both the ninth constructor argument and wasMMS are Archive.FALSE for every entry built
		// here.
		String wasMMS=Archive.FALSE;
		ArchiveEntry archiveEntry=
			new ArchiveEntry(date,
			    time,
			    recipients.toString(),
			    recipientsList.size(),
			    message,
			    mErrors,
			    errorReason,
			    sentGoogleWayString,
			    Archive.FALSE,
			    wasMMS,
			    mAttachmentFilename);
		
		return archiveEntry;
	}
	
	/**
	 * Gets message we're about to use for send including cc and signature
	 * @param mContext
	 * @return
	 */
	public static String getMessageForSend(Context mContext,
			String messageString, 
			Number numberToSendTo,
			ArrayList<Number> chosenNumbers, 
			boolean isCCList,
			boolean isInitials,
			String signature) {
		StringBuffer message=new StringBuffer();
		if (messageString!=null) {
			// The prefix budget is based on the message length alone; the signature added below is
			// not counted against it.
			if (isCCList) {
				message.append(
						getPrepend(numberToSendTo, 
						chosenNumbers,
						messageString.length(),
						isInitials,
						false, mContext));
			}
			
			message.append(messageString);
		}
		
		// The signature goes on its own line after the message; with a null message only the
		// newline and the signature remain. Example: message "Hi", signature "Bye" and CC off give
		// "Hi\nBye".
		if (signature !=null && signature.length()>0) {
			message.append("\n"+signature);
		}
		
		return message.toString();
	}
	
	/**
	 * Replaces every occurrence of the first-name, last-name and full-name tokens, in that order,
	 * with the recipient's values. A token whose value is null stays in the text. Any exception,
	 * such as one from a null input, returns the input unchanged.
	 */
	public static String getSubstitutedString(String inputString, Number numberToSendTo, Context mContext) {
		String methodName="getSubstitutedString()";
		String outputString=inputString;
		try {
			if (outputString.indexOf(Constants.FIRST_NAME_TOKEN)>=0) {
				String firstName=numberToSendTo.getFirstName(mContext);
				if (firstName!=null) {
					outputString=outputString.replace(Constants.FIRST_NAME_TOKEN,firstName);
				
					writeLogIfReporting(TAG, methodName+" outPutString="+outputString,mContext);
				}
			}
			
			if (outputString.indexOf(Constants.LAST_NAME_TOKEN)>=0) {				
				String lastName=numberToSendTo.getLastName(mContext);
				if (lastName!=null) {
					outputString=outputString.replace(Constants.LAST_NAME_TOKEN,lastName);				
					writeLogIfReporting(TAG, methodName+" outPutString="+outputString, mContext);
				}
			}
			
			if (outputString.indexOf(Constants.FULL_NAME_TOKEN)>=0) {
				String fullName=numberToSendTo.getName();
				if (fullName!=null) {
					outputString=outputString.replace(Constants.FULL_NAME_TOKEN,fullName);				
					writeLogIfReporting(TAG, methodName+" outPutString="+outputString, mContext);
				}
			}
		} catch (Exception e) {
			MyLog.writeErrorLog(TAG,methodName+" on ["+inputString+"] caught ", e);
			outputString=inputString;
		}
		
		return outputString;
	}
	
	/**
	 * Reports whether any of the three name tokens appears; inputString must not be null.
	 */
	public static boolean containsSubstitutionString(String inputString) {
		boolean containsSubstitutionString=false;
		if (inputString.indexOf(Constants.FIRST_NAME_TOKEN)>=0) {
			containsSubstitutionString=true;				
		} else if (inputString.indexOf(Constants.FULL_NAME_TOKEN)>=0) {
			containsSubstitutionString=true;			
		} else if (inputString.indexOf(Constants.LAST_NAME_TOKEN)>=0) {
			containsSubstitutionString=true;			
		}
		return containsSubstitutionString;
	}
	
	/**
	 * Colours each name token red directly in the field's text and returns how many tokens were
	 * marked. Returns 0 when no token is present; on an exception, the count reached so far is
	 * returned.
	 */
	public static int highlightSubstitutions(EditText editText) {
		String methodName="highlightSubstitutions()";
		int numberOfSubstitutionStrings=0;
		String text=null;
		try {
			text=editText.getText().toString();
			if (text!=null) {
				
				if (containsSubstitutionString(text)) {
					Spannable str=editText.getText();
					// The loop stops as soon as the rest of the text holds no token. At each
					// position the full-name token is tried first, then last name, then first
					// name, so at most one span starts at a given index.
					for (int i=0;i<text.length() && containsSubstitutionString(text.substring(i));i++) {
				        if(text.substring(i,Constants.FULL_NAME_TOKEN.length()+i).equals(Constants.FULL_NAME_TOKEN)) {
				            str.setSpan(new ForegroundColorSpan(Color.RED), 
				                    i, Constants.FULL_NAME_TOKEN.length()+i, 
				                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				            numberOfSubstitutionStrings++;
				        } else if(text.substring(i,Constants.LAST_NAME_TOKEN.length()+i).equals(Constants.LAST_NAME_TOKEN)) {
				            str.setSpan(new ForegroundColorSpan(Color.RED), 
				                    i, Constants.LAST_NAME_TOKEN.length()+i, 
				                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				            numberOfSubstitutionStrings++;
				        } else if(text.substring(i,Constants.FIRST_NAME_TOKEN.length()+i).equals(Constants.FIRST_NAME_TOKEN)) {
				            str.setSpan(new ForegroundColorSpan(Color.RED), 
				                    i, Constants.FIRST_NAME_TOKEN.length()+i, 
				                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				            numberOfSubstitutionStrings++;
				        }
					}
					
				}
			}
		} catch (Exception e) {
			MyLog.writeErrorLog(TAG,methodName+" caught ", e);
			MyLog.writeErrorLog(TAG,methodName+ e.getMessage()+" on ["+text+"]", e);
		}
		
		return numberOfSubstitutionStrings;
	}
	
	/**
	 *  Checks whether the number being sent is already in the list.
	 *  
	 * @param numberToCheck
	 * @param numbers
	 * @return
	 */
	public static boolean containsNumber(String numberToCheck, ArrayList<String> numbers) { 
		boolean alreadyContainsNumber=false; 
		if (numberToCheck!=null && numbers!=null) { 
			for (String number : numbers) { 
				//compare loosely so differently formatted numbers still match
				if (PhoneNumberUtils.compare(numberToCheck,number)) {
					alreadyContainsNumber=true;
					break;
				}
			}
	    }
	     
	    return alreadyContainsNumber;
	}
	
	/**
	 * This displays a contact screen for the contact whose id you pass in.
	 * 
	 * @param contactId
	 * @param context
	 */
	public static void viewContact(String contactId, Context context) {
					
		// The contact id is appended as a path segment of the contacts URI. FLAG_ACTIVITY_NEW_TASK
		// lets a non-activity context start the viewer, and the chooser is titled with
		// view_contact.
		Uri contactUri=ContactsContract.Contacts.CONTENT_URI;
		Uri numberUri=Uri.withAppendedPath(contactUri,contactId);
		Intent contactsIntent=new Intent(Intent.ACTION_VIEW,numberUri);
		contactsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		context.startActivity(Intent
				.createChooser(contactsIntent,
						context.getString(R.string.view_contact)));		
		
	}
	
	/**
	 * Represent null strings as empty strings, otherwise trim and escape single quotes
	 * @param inString
	 * @return
	 */
	public static String getSafeSQLString(String inString) {
		
		String outString;
		
		if (inString==null) {
			
			outString="";
		} else {
			// Example: "  it's " becomes "it''s", and null becomes "".
			outString=inString.trim().replace("'", "''");
		}
		
		return outString;
		
	}

	
	public static void setCharCount(EditText message, ArrayList<Number> chosenNumbers,TextView mCharCountTextView,Context mContext) {
		String methodName="setCharCount()";
		
		if (message != null) {
			try {			
					String messageString=message.getText().toString();
					ArrayList<Number> myChosenNumbers=chosenNumbers;
					Context myContext=mContext;
					// With recipients, the count covers the full outgoing text, prefix and
					// signature included. It is built for the first chosen number, since the
					// prefix leaves out the recipient's own name. Without recipients, only the
					// typed text is counted.
					if (myChosenNumbers!=null && myChosenNumbers.size()>0) {
						String signature=Preferences.getSignature(myContext);
						messageString=getMessageForSend(myContext,
								messageString,
							    myChosenNumbers.get(0), 
							    myChosenNumbers, 
							    Preferences.isCCList(myContext),
							    Preferences.isInitials(myContext),
							    signature);
					}
					
					SmsManager sm = SmsManager.getDefault();		
					int messageLength=messageString.length();
					// divideMessage splits the text into SMS-sized parts, and the label reads
					// length/parts; text of 170 characters split into two parts shows "170/2 ".
					ArrayList<String> parts = sm.divideMessage(messageString);
					int numberOfParts=parts.size();
					
					String charCount=messageLength
							+"/"+numberOfParts
							+" ";
					
					mCharCountTextView.setText(charCount);
							
			} catch (Throwable e) {
				MyLog.writeErrorLog(TAG,methodName+" trying to set char count caught ", e);
			}
		}
	}

}
