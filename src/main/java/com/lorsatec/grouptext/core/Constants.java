/*
 * Holds app-wide settings. These include fixed flags for production, UI, filtering and test ads,
 * menu item ids, activity request codes, job ids, MIME filters, message tokens and SMS length
 * limits. Several public static fields are not final (the phone type labels, CC, LENGTH_TO,
 * LENGTH_CC, TEMPLATE_LIMIT and the logging flag), so any code can reassign them at runtime.
 * getAdRequest builds a fresh ad request on each call.
 */
package com.lorsatec.grouptext.core;

import com.google.android.gms.ads.AdRequest;

public class Constants {


	public final static boolean isTesting = false;

	/**
	 * The phone type labels start empty and, being non-final, can be assigned later.
	 */
	public static String MOBILE = "";
	public static String CUSTOM = "";
	public static String PAGER = "";
	public static String HOME = "";
	public static String WORK = "";
	public static String WORK_MOBILE = "";
	public static String WORK_PAGER = "";
	public static String HOME_FAX = "";
	public static String WORK_FAX = "";
	public static String OTHER_FAX = "";
	public static String OTHER = "";
	public static String MAIN = "";
	public static String COMPANY_MAIN = "";
	public static String myPhoneId = "";

	public static String ADMOB_PUBLISHER_ID = "ADMOB_PUBLISHER_ID_PLACEHOLDER";

	public static final String PACKAGE = "com.lorsatec.grouptext";
	public static final String PACKAGE_NOVERSION = "com.lorsatec.grouptext";
	public static final String SHARE_ACTION = PACKAGE + ".GroupText";
	public static final String mMarketUrl ="http://market.android.com/search?q=pname:";

	public static final String FULL_NAME_TOKEN = "$fullname"; 
	public static final String FIRST_NAME_TOKEN = "$firstname";
	public static final String LAST_NAME_TOKEN = "$lastname";

	public static String SELECTED;
	public static String CC = "cc";
	public static final String CC_START = "(";
	public static final String CC_MIDDLE = ": ";
	public static final String CC_END = ") ";

	public static int LENGTH_TO = 2;
	public static int LENGTH_CC = 2;	// CC
	/**
	 * Computed once when the class is initialised: 2 + "(" 1 + ": " 2 + ") " 2 = 7. A later change
	 * to LENGTH_CC does not update it.
	 */
	public static int TOTAL_LENGTH_EXTRAS = LENGTH_CC +	CC_START.length() +	CC_MIDDLE.length() + CC_END.length();
	
	/**
	 * Menu ids use each value from 1 to 18 exactly once, so no two items can be mistaken for each
	 * other.
	 */
	public static final int COPY_MESSAGE_ID = 14;
	public static final int HISTORY_ID = 9;
	public static final int DELIVERIES_ID = 13;
	public static final int CLEAR_HISTORY_ID = 18;
	public static final int MANAGE_GROUPS_ID = 15;
	public static final int OPEN_GROUP_ID = 16;
	public static final int EDIT_GROUP_ID = 17;
	public static final int ATTACH_IMAGE_ID = 10;
	public static final int ATTACH_VIDEO_ID = 11;
	public static final int ATTACH_ANYTHING_ID = 12;
	public static final int FEEDBACK_ID = 7;
	public static final int CALL_CONTACTS_ID = 5;
	public static final int TEMPLATE_ID = 8;
	public static final int HELP_ID = 1;
	public static final int ABOUT_ID = 2;
	public static final int REPORT_ID = 4;
	public static final int SETTINGS_ID = 3;
	public static final int SHARE_ID = 6;

	/**
	 * Activity codes use each value from 1 to 19 exactly once, so a code compared against them
	 * matches only one constant.
	 */
	public static final int ACTIVITY_CHOOSE_TEMPLATE = 12;
	public static final int ACTIVITY_PREAMBLE = 11;
	public static final int ACTIVITY_FEEDBACK = 10;
	public static final int ACTIVITY_CALL_CONTACTS = 8;
	public static final int ACTIVITY_CALL_MESSAGING = 16;
	public static final int ACTIVITY_CHOOSE_GROUPS = 7;
	public static final int ACTIVITY_CHOOSE_NUMBERS_BY_GROUP = 6;
	public static final int ACTIVITY_CHOOSE_NUMBERS = 5;
	public static final int ACTIVITY_UPGRADE = 14;
	public static final int ACTIVITY_ATTACH = 15;
	public static final int ACTIVITY_DELIVERIES = 17;
	public static final int ACTIVITY_GETGROUPMANAGER = 18;
	public static final int ACTIVITY_LATER_MESSAGES = 19;

	public static final int ACTIVITY_HELP = 1;
	public static final int ACTIVITY_HISTORY = 13;
	public static final int ACTIVITY_SHARE = 9;
	public static final int ACTIVITY_REPORT = 4;
	public static final int ACTIVITY_ABOUT = 2;
	public static final int ACTIVITY_SETTINGS = 3;

	public static final String IMAGE_MIME_TYPE = "image/*";
	public static final String VIDEO_MIME_TYPE = "video/*";
	public static final String ALL_MIME_TYPES = "*/*";

	/**
	 * Two distinct job ids, so the two jobs can be told apart.
	 */
	public static final int LATER_ALARM_JOB_ID = 1001;
	public static final int BOOT_JOB_ID = 1000;

	/** If a user copies a message to be sent to multiple numbers, then we get the warning message alerting them to that fact, so need to substitute a colour to mark out a substitution. I'm using red (hex is AARRGGBB) */
	public static final int SUBSTITUTION_COLOUR = 0xffff0000;

	/** The limit on how many templates that can be saved */
	public static int TEMPLATE_LIMIT = 30;

	/** Once an SMS hits 140 characters, starts to get broken into 2 SMS. Need to know where SMS will get broken */
	public static final int MAX_SMS_LENGTH = 140;

	// sensible amount to leave for, say, name, could be $lastname or $fullname, or otherwise
	public static final int SENSIBLE_AMOUNT_TO_LEAVE_FOR_SMS = 20;
	
	public static final int MINUS_ONE_RETURN_CODE = -1;

	public static final String DELINEATOR = "`";
	
	public static final String GROUP_ID = "GROUP_ID";
	public static final String GROUP_NAME = "GROUP_NAME";

	public static final int NO_RESULT_YET = 999999;

	private static final boolean mIsInProduction = true;
	private static final boolean mIsNewUIImplemented = true;
	private static final boolean areDoingOnlyGoogle = false;
	public static final boolean DO_TEST_ADS = true;
	private static boolean LOGGING = true;
	
	public static boolean isNewUIImplemented() {
		return mIsNewUIImplemented;
	}

	/**
	 * Returns the same value as isInProduction, so with mIsInProduction fixed at true it always
	 * returns true.
	 */
	public static boolean isFiltering() {
		// If on production, always filtering.
		if ( isInProduction() ) {
			return true;
		} else {
			// Not on production, so not filtering.
			return false;
		}
	}

	public static boolean isInProduction() {
		return mIsInProduction;
	}

	public static AdRequest getAdRequest() {
		// DO_TEST_ADS is a compile-time true, so this branch is the one taken. It registers each
		// listed test device with the request.
		if (DO_TEST_ADS) {
			return new AdRequest.Builder()
			.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
			.addTestDevice("E07EF2CC1627E6F8C19D73AEF8A4577F")
			.addTestDevice("051393C82CA746497F394877F4BB5D11")
			.addTestDevice("096276C9D4C4BA1388EA8026094C3658")
			.addTestDevice("7D6620E4C07AC76FB8630E3D85FD13B12")
			.addTestDevice("8824FAFE1083693F881285A03288FF0D")
			.build();
		} else {
			return new AdRequest.Builder().build();
		}
	}

	public static boolean isLogging() {
		return LOGGING;
	}
	
	/**
	 * Changes the flag that isLogging reports for every caller, for example the MyLog call in
	 * Alerter.
	 */
	public static void setLogging(boolean logging) {
		LOGGING = logging;
	}
	
	public static boolean areDoingOnlyGoogle() {
		return areDoingOnlyGoogle;
	}
	
	public static int getTEMPLATELIMIT() {
		return TEMPLATE_LIMIT;
	}
	
	/**
	 * Replaces the template limit, which starts at 30.
	 */
	public static void setTEMPLATELIMIT(int tEMPLATELIMIT) {
		TEMPLATE_LIMIT = tEMPLATELIMIT;
	}
}
