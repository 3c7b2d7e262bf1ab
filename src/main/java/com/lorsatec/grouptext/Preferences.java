/*
 * Stores and reads the app's settings and saved state in the default SharedPreferences. As an
 * activity, it also shows the settings screen inflated from R.xml.new_preferences. Each setting is
 * a private key string paired with a default, and each getter passes that pair to getBoolean,
 * getInt or getString, so a key that was never written returns its default. Each setter edits one
 * key and writes it with commit(). Every method here works on the same default preference file, so
 * a value the settings screen changes is returned by the next getter call. The static getters and
 * setters need no instance of this activity, only a Context.
 */
package com.lorsatec.grouptext;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.lorsatec.grouptext.core.Helper;

import org.json.JSONArray;

/**
 * All the preferences and the getters and setters for the preferences are in this class.
 * <p/>
 * Anything changing the user preferences for subtle settings should be in this class.
 * <p/>
 * DEFAULT settings are all at the top here.
 */
public class Preferences extends PreferenceActivity {
    private static final String TAG = "Preferences";

    /**
     * Key for a saved message text, read by getMMesageText and written by setMMessageText; the
     * empty string comes back when nothing has been saved.
     */
    private static final String OPT_MMESSAGE = "mMessage";
    private static final String OPT_MMESSAGE_DEF = "";
    // preferences for all settings
    public static final String TEMPLATE_DEF = "";
    private static final String CHOSEN_NUMBERS_DEF = "";
    private static final String RECIPIENT_NUMBERS_DEF = "";
    // preferences for everything else
    public static final String LATER_NOTIFICATIONS_DEF = new JSONArray().toString();
    /**
     * The later-notifications default above is the text of an empty JSON array, so a caller
     * parsing it as a JSONArray gets zero entries on first use instead of a parse error. The
     * notification id starts at 0 when no id has been saved.
     */
    public static final int LATER_ID_DEF = 0;


    /**
     * The start tab is kept as a String rather than an int because getPreferredStartTab reads it
     * with getString and parses it; the default "0" gives tab 0.
     */
    private static final String OPT_START_TAB = "pref_startTab_key"; //String
    private static final String OPT_START_TAB_DEF = "0"; //String

    private static final String OPT_FIRST = "firstTime";
    private static final boolean OPT_FIRST_DEF = true;

    private static final String OPT_REMEMBER_CHOSEN = "rememberChosen";
    private static final boolean OPT_REMEMBER_CHOSEN_DEF = false;

    private static final String OPT_GOOGLESEND = "googleSend";
    private static final boolean OPT_GOOGLESEND_DEF = false;

    private static final String OPT_SYSTEM_GROUPS = "systemGroups";
    private static final boolean OPT_SYSTEM_GROUPS_DEF = true;

    private static final String OPT_DELIVERY_TABLE_VERSION = "deliveryTableVersion";
    private static final int OPT_DELIVERY_TABLE_VERSION_DEF = 0;

    /**
     * The archive table version lives under the key "dbVersion". Changing this string would make
     * getArchiveDBVersion return 0 for a value saved under the old key.
     */
    private static final String OPT_ARCHIVE_TABLE_VERSION = "dbVersion";
    private static final int OPT_ARCHIVE_TABLE_VERSION_DEF = 0;

    private static final String OPT_PREPEND = "prepend";
    private static final boolean OPT_PREPEND_DEF = false;

    private static final String OPT_MOBILES = "mobiles";
    private static final boolean OPT_MOBILES_DEF = false;

    private static final String OPT_INITIALS = "initials";
    private static final boolean OPT_INITIALS_DEF = true;

    private static final String OPT_CLEAR_MESSAGE = "clearMessage";
    private static final boolean OPT_CLEAR_MESSAGE_DEF = true;

    private static final String OPT_DISPLAY_INVISIBLE = "displayInvisibleGroups";
    private static final boolean OPT_DISPLAY_INVISIBLE_DEF = true;

    private static final String OPT_CAPITALISE = "capitalise";
    private static final boolean OPT_CAPITALISE_DEF = true;

    private static final String OPT_SIGNATURE = "signature";
    private static final String OPT_SIGNATURE_DEF = "";

    private static final String OPT_ERROR_REASON = "errorReason";
    private static final String OPT_ERROR_REASON_DEF = "";

    private static final String OPT_ERRORS = "errors";
    private static final int OPT_ERRORS_DEF = 0;

    private static final String OPT_ADD_MSGS_TO_THREADS = "addMsgsToThreads";
    private static final boolean OPT_ADD_MSGS_TO_THREADS_DEF = false;

    private static final String OPT_MSG_ASYNCTASK_RUNNING = "msgAsyncTaskRunning";
    private static final boolean OPT_MSG_ASYNCTASK_RUNNING_DEF = false;

    private static final String OPT_REPORTING = "reportingKey";
    private static final boolean OPT_REPORTING_DEF = true;

    private static final String OPT_GENERIC_FAILURE_FIX = "genericFailureFix";
    private static final boolean OPT_GENERIC_FAILURE_FIX_DEF = false;

    /**
     * There are two separate chosen-number stores. "chosenNumbers" backs
     * getSavedChosenNumbersForSend and setSavedChosenNumbersForSend, and "chosenNumbersNew" backs
     * getChosenNumbers and setChosenNumbers; writing one never changes the other.
     */
    private static final String CHOSEN_NUMBERS_KEY = "chosenNumbers";
    private static final String RECIPIENT_NUMBERS_KEY = "recipientNumbers";

    private static final String CHOSEN_NUMBERS_NEW_KEY = "chosenNumbersNew";
    private static final String CHOSEN_NUMBERS_NEW_DEF = "";

    private static final String LATER_NOTIFICATIONS_KEY = "laterSavedNotifications";
    private static final String LATER_ID_KEY = "laterId";


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        try {
            Helper.writeLog(TAG, " onCreate() entered");

            // Settings changed on this screen reach the static getters only through preference
            // keys equal to the strings above. Any exception here is printed and the activity
            // stays open with whatever was loaded.
            addPreferencesFromResource(R.xml.new_preferences);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    //BEGIN preferences sharedList functions


    // helper method to grab the generic failure workaround preference
    public static boolean isUsingGenericFailureWorkaround(Context context) {

        boolean sharedPreferenceChoice = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(OPT_GENERIC_FAILURE_FIX, OPT_GENERIC_FAILURE_FIX_DEF);
        return sharedPreferenceChoice;
    }

    // helper method to save the value to the shared preferences
    public static void setUsingGenericFailureWorkaround(Context context, boolean isUsingGenericFailureWorkaround) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(OPT_GENERIC_FAILURE_FIX, isUsingGenericFailureWorkaround);
        // commit() writes synchronously before returning, so a getter called right after sees the
        // new value; its boolean result is not checked. Every setter in this class follows this
        // same edit, put, commit pattern.
        editor.commit();
    }


    public static boolean isReporting(Context context) {

        boolean sharedPreferenceChoice = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(OPT_REPORTING, OPT_REPORTING_DEF);
        return sharedPreferenceChoice;
    }


    /**
     * The running flag is kept in preferences, so it persists after the process ends. It reads
     * false only once setMsgAsyncTaskRunning(context, false) has been called or the key was never
     * written.
     */
    public static boolean isMsgAsyncTaskRunning(Context context) {

        boolean sharedPreferenceChoice = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(OPT_MSG_ASYNCTASK_RUNNING, OPT_MSG_ASYNCTASK_RUNNING_DEF);
        return sharedPreferenceChoice;
    }

    // helper method to save the value to the shared preferences
    public static void setMsgAsyncTaskRunning(Context context, boolean isMsgAsyncTaskRunning) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(OPT_MSG_ASYNCTASK_RUNNING, isMsgAsyncTaskRunning);
        editor.commit();
    }

    /**
     * If user is adding messages to threads or not.
     */
    public static boolean areAddingMessagesToThreads(Context context) {
        boolean sharedPreferenceChoice = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(OPT_ADD_MSGS_TO_THREADS, OPT_ADD_MSGS_TO_THREADS_DEF);
        return sharedPreferenceChoice;
    }

    /**
     * The error count defaults to 0. setErrors overwrites the value rather than adding to it, so
     * counting up means reading, adding and writing back, for example reading 2 and saving 3.
     */
    public static int getErrors(Context context) {
        int sharedPreferenceChoice = PreferenceManager.getDefaultSharedPreferences(context).getInt(OPT_ERRORS, OPT_ERRORS_DEF);
        return sharedPreferenceChoice;
    }

    public static void setErrors(Context context, int numErrors) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(OPT_ERRORS, numErrors);
        editor.commit();
    }

    public static String getErrorReason(Context context) {
        String sharedPreferenceChoice = PreferenceManager.getDefaultSharedPreferences(context).getString(OPT_ERROR_REASON, OPT_ERROR_REASON_DEF);
        return sharedPreferenceChoice;
    }

    public static void setErrorReason(Context context, String errorReason) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(OPT_ERROR_REASON, errorReason);
        editor.commit();
    }

    public static String getSignature(Context context) {
        String sharedPreferenceChoice = PreferenceManager.getDefaultSharedPreferences(context).getString(OPT_SIGNATURE, OPT_SIGNATURE_DEF);
        return sharedPreferenceChoice;
    }

    /**
     * If we are capitalising text input or not.
     */
    protected static boolean areCapitalising(Context context) {
        boolean sharedPreferenceChoice = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(OPT_CAPITALISE, OPT_CAPITALISE_DEF);
        return sharedPreferenceChoice;
    }

    /**
     * Whether the app should display the invisible groups.
     */
    protected static boolean displayInvisibleGroups(Context context) {
        boolean sharedPreferenceChoice = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(OPT_DISPLAY_INVISIBLE, OPT_DISPLAY_INVISIBLE_DEF);
        return sharedPreferenceChoice;
    }

    /**
     * If user is clearing the message or not.
     */
    public static boolean areClearingMessage(Context context) {
        boolean sharedPreferenceChoice = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(OPT_CLEAR_MESSAGE, OPT_CLEAR_MESSAGE_DEF);
        return sharedPreferenceChoice;
    }

    /**
     * If user is using initials or not.
     */
    public static boolean isInitials(Context context) {
        boolean sharedPreferenceChoice = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(OPT_INITIALS, OPT_INITIALS_DEF);
        return sharedPreferenceChoice;
    }

    /**
     * Whether mobile numbers are to be selected or not.
     */
    public static boolean areMobilesToBeSelected(Context context) {
        boolean sharedPreferenceChoice = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(OPT_MOBILES, OPT_MOBILES_DEF);
        return sharedPreferenceChoice;
    }

    /**
     * Whether the CC list (prepend) option is on or not
     */
    public static boolean isCCList(Context context) {
        // The CC list setting is stored under the key "prepend" and reads false until it is set to
        // true.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(OPT_PREPEND, OPT_PREPEND_DEF);
    }

    public static int getArchiveDBVersion(Context context) {
        final int dbVersion = PreferenceManager.getDefaultSharedPreferences(context).getInt(OPT_ARCHIVE_TABLE_VERSION, OPT_ARCHIVE_TABLE_VERSION_DEF);

        return dbVersion;
    }

    public static void setArchiveDBVersion(Context context, int version) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(OPT_ARCHIVE_TABLE_VERSION, version);
        editor.commit();
    }

    public static int getDeliveriesTableVersion(Context context) {
        final int dbVersion = PreferenceManager.getDefaultSharedPreferences(context).getInt(OPT_DELIVERY_TABLE_VERSION, OPT_DELIVERY_TABLE_VERSION_DEF);

        return dbVersion;
    }

    public static void setDeliveriesTableVersion(Context context, int version) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(OPT_DELIVERY_TABLE_VERSION, version);
        editor.commit();
    }

    public static boolean isGoogleSend(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(OPT_GOOGLESEND, OPT_GOOGLESEND_DEF);
    }

    public static boolean isSystemGroups(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(OPT_SYSTEM_GROUPS, OPT_SYSTEM_GROUPS_DEF);
    }

    public static boolean areRememberingChosenNumbers(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(OPT_REMEMBER_CHOSEN, OPT_REMEMBER_CHOSEN_DEF);
    }


    /**
     * This is true by default.
     */
    public static boolean getFirstTime(Context context) {
        boolean sharedPreferenceChoice = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(OPT_FIRST, OPT_FIRST_DEF);
        return sharedPreferenceChoice;
    }

    // helper method to save the value to the shared preferences
    public static void setFirstTime(Context context, boolean firstTime) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(OPT_FIRST, firstTime);
        editor.commit();
    }


    /**
     * The template argument is the preference key itself, not the template text, and an unknown
     * key yields the empty TEMPLATE_DEF. The key shares one file with every fixed key above, so it
     * must differ from them or it would return that setting instead.
     */
    public static String getTemplate(Context context, String template) {
        String sharedPreferenceChoice = PreferenceManager.getDefaultSharedPreferences(context).getString(template, TEMPLATE_DEF);
        return sharedPreferenceChoice;
    }

    public static void setTemplate(Context context, String template, String ourTemplate) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // Stores ourTemplate under the caller's key, replacing any earlier value. Passing null
        // removes the key, so getTemplate then returns the empty default.
        editor.putString(template, ourTemplate);
        editor.commit();
    }

    // helper method to grab the numbers
    public static String getSavedChosenNumbersForSend(Context context) {

        // Returns whatever string was last saved under "chosenNumbers", or the empty string when
        // none was saved; this class does not parse it.
        String sharedPreferenceChoice = PreferenceManager.getDefaultSharedPreferences(context).getString(CHOSEN_NUMBERS_KEY, CHOSEN_NUMBERS_DEF);
        return sharedPreferenceChoice;
    }

    // helper method to save the numbers chosen
    public static void setSavedChosenNumbersForSend(Context context, String numbersChosen) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(CHOSEN_NUMBERS_KEY, numbersChosen);
        editor.commit();
    }

    // helper method to get the saved notifications
    public static String getSavedNotifications(Context context) {

        // Returns the saved notifications as JSON array text, or "[]" if none have been saved.
        String sharedPreferenceChoice = PreferenceManager.getDefaultSharedPreferences(context).getString(LATER_NOTIFICATIONS_KEY, LATER_NOTIFICATIONS_DEF);
        return sharedPreferenceChoice;
    }

    // helper method to set the saved notifications
    public static void setSavedNotifications(Context context, String notificationsWithThisNewOne) {
        // The given string replaces the stored one as a whole, so the caller must pass the
        // complete updated array, not just the new entry.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(LATER_NOTIFICATIONS_KEY, notificationsWithThisNewOne);
        editor.commit();
    }

    // helper method to grab the last Notification id
    public static int getLastNotificationId(Context context) {

        // The last notification id, 0 before any id is stored. setLastNotificationId replaces it,
        // so producing the next id is left to the caller, for example reading 4 and saving 5.
        int sharedPreferenceChoice = PreferenceManager.getDefaultSharedPreferences(context).getInt(LATER_ID_KEY, LATER_ID_DEF);
        return sharedPreferenceChoice;
    }

    // helper method to save the value to the shared preferences
    public static void setLastNotificationId(Context context, int idWithNewOne) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(LATER_ID_KEY, idWithNewOne);
        editor.commit();
    }


    public static String getMMesageText(Context context) {
        String sharedPreferenceChoice = PreferenceManager.getDefaultSharedPreferences(context).getString(OPT_MMESSAGE, OPT_MMESSAGE_DEF);
        return sharedPreferenceChoice;
    }

    public static void setMMessageText(Context context, String mMessageText) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(OPT_MMESSAGE, mMessageText);
        editor.commit();
    }


    public static int getPreferredStartTab(Context context) {
        //NOTE this is stored as a String whereas the others are boolean, so all entryValues have to be numerical
        String sharedPreferenceChoice = PreferenceManager.getDefaultSharedPreferences(context).getString(OPT_START_TAB, OPT_START_TAB_DEF);
        // Integer.parseInt throws NumberFormatException for any stored value that is not a plain
        // integer, such as an empty string, so this method throws rather than falling back to tab
        // 0; "2" returns 2.
        int firstTab = Integer.parseInt(sharedPreferenceChoice);
        return firstTab;
    }


    /**
     * Stores the chosen numbers as one string under "chosenNumbersNew" in whatever format the
     * caller serialises. getChosenNumbers returns it unchanged, or the empty string if it was
     * never set.
     */
    public static void setChosenNumbers(Context context, String chosenNumbers) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(CHOSEN_NUMBERS_NEW_KEY, chosenNumbers);
        editor.commit();
    }

    public static String getChosenNumbers(Context context) {
        String sharedPreferenceChoice = PreferenceManager.getDefaultSharedPreferences(context).getString(CHOSEN_NUMBERS_NEW_KEY, CHOSEN_NUMBERS_NEW_DEF);
        return sharedPreferenceChoice;
    }


    /**
     * Recipients are stored as a separate string under "recipientNumbers", default empty,
     * independent of both chosen-number stores.
     */
    public static void setRecipients(Context context, String numbers) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(RECIPIENT_NUMBERS_KEY, numbers);
        editor.commit();
    }

    public static String getRecipients(Context context) {
        String sharedPreferenceChoice = PreferenceManager.getDefaultSharedPreferences(context).getString(RECIPIENT_NUMBERS_KEY, RECIPIENT_NUMBERS_DEF);
        return sharedPreferenceChoice;
    }


    //END preferences sharedList functions


    @Override
    protected void onStart() {
        // Activity requires super.onStart() and super.onStop() to be called and throws otherwise;
        // these hooks add only a log line.
        super.onStart();
        Helper.writeLog(TAG, "onStart() entered");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Helper.writeLog(TAG, "onStop() entered");
    }
}
