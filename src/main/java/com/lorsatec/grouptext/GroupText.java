/*
 * Runs the main group-texting screen: a four-tab pager (chosen numbers, groups, group detail, all
 * numbers) under a shared message box, character counter, chosen-number count and toolbar menu.
 * onCreate stores localised strings in Constants, may reload saved chosen numbers, builds the tabs
 * and views, then copies text shared in by an ACTION_SEND intent into the message box. Most state
 * lives in static fields (views, the chosen-numbers and recipients stores, attachment flags), so
 * the tab fragments and helper classes reach it through static methods without holding an
 * instance. The message text is written to preferences in onPause and read back in onResume.
 * Sending or scheduling goes ahead only once SMS and phone-state permissions are granted, and a
 * missing contacts permission is requested from onResume on Android 6.0 and later.
 */
package com.lorsatec.grouptext;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.TextKeyListener;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.Toolbar;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.lorsatec.grouptext.access.ChosenNumbersDatabaseImpl;
import com.lorsatec.grouptext.access.ContactAccessor;
import com.lorsatec.grouptext.access.ContactAccessorHelper;
import com.lorsatec.grouptext.access.NumbersDatabase;
import com.lorsatec.grouptext.access.RecipientsDatabaseImpl;
import com.lorsatec.grouptext.core.Alerter;
import com.lorsatec.grouptext.core.Constants;
import com.lorsatec.grouptext.core.FileHandling;
import com.lorsatec.grouptext.core.Helper;
import com.lorsatec.grouptext.core.MessageSender;
import com.lorsatec.grouptext.core.Number;
import com.lorsatec.grouptext.core.TabsAdapter;
import com.lorsatec.grouptext.db.Archive;
import com.lorsatec.utils.CustomExceptionHandler;
import com.lorsatec.utils.MyLog;
import com.lorsatec.utils.SimpleEula;
import com.lorsatec.utils.ads.GooglePlayServicesAds;

import java.util.ArrayList;

/**
 * Nearly every field is static, so each new instance overwrites the context, activity and view
 * references that earlier fragments and helpers read; whichever instance ran onCreate last is the
 * one they all see.
 */
public class GroupText extends FragmentActivity {

	public static final String TAG = "GroupText";

	/**
	 * Positions passed to TabHost.setCurrentTab. They match the order the tabs are added in
	 * setupNewUIAndTabs, so adding or reordering a tab means changing these constants and getTab
	 * together.
	 */
	public static final int CHOSEN_TAB = 0;
	public static final int GROUPS_TAB = 1;
	public static final int GROUP_DETAIL_TAB = 2;
	public static final int ALL_TAB = 3;

	/**
	 * Tags given to newTabSpec. A tag is saved in the instance state under "tab" and compared with
	 * getCurrentTabTag, so renaming one stops a saved tab from being found again.
	 */
	public static final String CHOSEN_TAB_ID = "chosen";
	public static final String GROUPS_TAB_ID = "groups";
	public static final String GROUP_DETAILS_TAB_ID = "groupDetail";
	public static final String ALL_TAB_ID = "all";

	/**
	 * Set to the current instance in onCreate and used as the Activity argument by the static
	 * permission helpers.
	 */
	protected static GroupText mActivity;
	/**
	 * Holds the activity itself once onCreate runs; getmContext falls back to the application
	 * context only while this is still null.
	 */
	private static Context mContext;
	/**
	 * Assigned in setupNewUIAndTabs. The static tab-selection methods check it for null before
	 * using the saved tag.
	 */
	protected static TabHost mTabHost;

	private ContentResolver mContentResolver;

	/**
	 * Filled when the class loads; getMcontactaccessor fetches the instance again if the field has
	 * become null.
	 */
	private static ContactAccessor mContactAccessor = ContactAccessor.getInstance();

	/**
	 * The two request codes tell the permission requests apart in onRequestPermissionsResult. The
	 * contacts request asks for one permission and the phone/SMS request for two, and the result
	 * handler expects exactly those counts of grant results.
	 */
	protected static final int CONTACTS_PERMISSIONS_REQUEST_CODE = 0;
	protected static String[] CONTACT_PERMISSIONS = {Manifest.permission.READ_CONTACTS};
	protected static final int PHONE_AND_SMS_PERMISSIONS_REQUEST_CODE = 1;
	protected static String[] PHONE_AND_SMS_PERMISSIONS = {Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE};
	/**
	 * Kept so finish() can dismiss the rationale dialog that checkContactPermissions shows.
	 */
	private static AlertDialog mAlertContactPermsDialog;

	public static EditText mMessage;
	public static LinearLayout mMessageNewUILayout;
	public static View mHorizintalLineBelowMainCount;
	protected static LinearLayout mCountLayout;

	public static TextView mCountTextView;

	public static LinearLayout mGroupDetailNameLayout;
	protected static TextView mGroupDetailName;

	public static FloatingActionButton mAllSelectAllFAB;
	public static FloatingActionButton mChosenSelectAllFAB;
	public static FloatingActionButton mGroupDetailsSelectAllFAB;

	private static TextView mPrependText;
    private static TextView mTabAttachmentName;

	// the number of messages
	private static int mMessages = 0;

	/**
	 * Static, so once the first onCreate in a process clears it, later recreations of the activity
	 * skip reloading saved chosen numbers in setupData.
	 */
	private static boolean mIsFirstCall = true;
	/**
	 * Each store is created lazily by its getter with the context of whichever caller comes first,
	 * then reused for the rest of the process.
	 */
	private static NumbersDatabase mChosenNumbersDB;
	private static NumbersDatabase mRecipientsDB;

	public static Menu mMenu;

	private static Button mSendButton;
	public static Button mChooseGroupButton;
	private static Button mClearButton;
	private static Button mTemplatesButton;
	private static Button mChooseNumbersButton;

	protected static TabsAdapter mTabsAdapter;

	protected static final int CHOSEN_LOADER_ID = 1;
	protected static final int GROUPS_LOADER_ID = 2;
	protected static final int GROUP_DETAILS_LOADER_ID = 3;
	protected static final int ALL_NUMBERS_LOADER_ID = 4;

	protected static ViewPager mViewPager;

	public static TextView mCharCountTextView;

	/**
	 * Holds the delete-confirmation dialog so onPause can dismiss it if it is still showing.
	 */
	private static AlertDialog mAlertDialog;

	/**
	 * The attachment fields are set by the attach-image menu item and by onActivityResult.
	 * setPrependView shows the attachment label only when mHaveAnAttachmentToSend is true and
	 * mAttachmentUri is non-null.
	 */
	public static String mAttachmentMimeType;
	public static Uri mAttachmentUri;

	public static ContactAccessor getMcontactaccessor() {
		if (mContactAccessor == null) {
			mContactAccessor = ContactAccessor.getInstance();
		}
		return mContactAccessor;
	}

	/**
	 * Reads through the lazily built chosen-numbers store, so the first caller's context decides
	 * which context that store is built with.
	 */
	public static ArrayList<Number> getChosenNumbers(Context context) {
		return getChosenNumbersDB(context).getNumbers();
	}

	public static void setChosenNumbers(ArrayList<Number> chosenNumbers, Context context) {
		getChosenNumbersDB(context).setNumbers(chosenNumbers);
	}

	/**
	 * Recipients are kept in a separate store from chosen numbers. pressSendButton passes both
	 * lists to MessageSender, and initialiseCountsAndBooleans empties this one.
	 */
	public static ArrayList<Number> getRecipients(Context context) {
		return getRecipientsDB(context).getNumbers();
	}

	public static void setRecipients(ArrayList<Number> recipients, Context context) {
		getRecipientsDB(context).setNumbers(recipients);
	}

	/**
	 * onCreate sets mContext to the activity before anything else, so the application context is
	 * returned only if this runs before onCreate.
	 */
	public Context getmContext() {
		if (mContext == null) {
			mContext = getApplicationContext();
		}
		return mContext;
	}

	public ContentResolver getmContentResolver() {
		return mContentResolver;
	}

	/**
	 * The counter is reset to 0 by initialiseCountsAndBooleans and otherwise changes only through
	 * setmMessages.
	 */
	public static int getmMessages() {
		return mMessages;
	}

	public static void setmMessages(int mMessages) {
		GroupText.mMessages = mMessages;
	}

	private static TextWatcher mTextWatcher;

	/**
	 * The group chosen for the detail tab. It is saved with the tab tag in onSaveInstanceState and
	 * restored in setupNewUIAndTabs only when both name and id were saved.
	 */
	protected static String mPassedGroupId = null;
	protected static String mPassedGroupName = null;

	public static boolean mHaveAnAttachmentToSend = false;

    /**
     * Instance field, unlike most others here, because onPause, onResume and onDestroy pass this
     * particular AdView's lifecycle on to the ads helper.
     */
    private AdView adView;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String methodName = "onCreate()";
		Helper.writeLog(TAG, methodName + " entered");

		setDefaultUncaughtExceptionHandler();

		try {
			// Both statics must be set before areContactsAllowed and setConstants run, because
			// those read mContext.
			mContext = this;
			mActivity = this;

			// On Android versions before 6.0 contacts always count as allowed, so the licence
			// dialog always shows there. On later versions it waits until the contacts permission
			// has been granted.
			if (areContactsAllowed(mContext))
			{
				new SimpleEula(this, getString(R.string.updates), getString(R.string.eula)).show();
			}

			// set the constants
			setConstants();

			// Takes the value of mIsFirstCall before it is cleared below, so only the first
			// creation in a process restores saved chosen numbers. It runs before the views are
			// built so that updateCount and the character counter already see those numbers.
			setupData(mIsFirstCall);
			setupNewUIAndTabs(savedInstanceState);

			mIsFirstCall = false;

			// is this coming direct from the intent?
			handleIncomingTextIntent(getIntent(), mMessage);

			// make sure the archive table exists
			Archive.getDAO(this);

		} catch (Throwable t) {
			Helper.writeErrorLog(TAG, methodName + " caught " + t.toString(), t);
		}

	}

	/**
	 * Inflates the tab layout, registers the four fragments with the TabsAdapter, restores the
	 * passed group and the current tab, and then binds the shared views.
	 */
	private void setupNewUIAndTabs(Bundle savedInstanceState) {

		Helper.writeLog(TAG, "setupNewUIAndTabs() entered");

		setContentView(R.layout.tabmain);

		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup();
		// Once the TabHost is attached, it is taken off its view tree's touch-mode listeners, so
		// touch-mode changes no longer reach TabHost's own handler.
		mTabHost.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override
			public void onViewDetachedFromWindow(View v) {
			}

			@Override
			public void onViewAttachedToWindow(View v) {
				mTabHost.getViewTreeObserver().removeOnTouchModeChangeListener(mTabHost);
			}
		});

		// The passed group name and id are restored only as a pair. If either one is missing, the
		// static values from before are kept.
		if (savedInstanceState != null)
		{
			String savedPassedGroupName = (String) savedInstanceState.get("passedGroupName");
			String savedPassedGroupId = (String) savedInstanceState.get("passedGroupId");
			if (savedPassedGroupName != null && savedPassedGroupId != null)
			{
				mPassedGroupName = savedPassedGroupName;
				mPassedGroupId = savedPassedGroupId;
			}
		}

		mViewPager = (ViewPager) findViewById(R.id.pager);
		// Tabs are added in the same order as the CHOSEN_TAB to ALL_TAB constants, so index 0 is
		// chosen numbers and index 3 is all numbers.
		mTabsAdapter = new TabsAdapter(this, mTabHost, mViewPager);
		mTabsAdapter.addTab(mTabHost.newTabSpec(CHOSEN_TAB_ID).setIndicator(getString(R.string.tab_name_chosen)),
				ChosenNumbersLoaderSupport.ChosenNumbersArrayListFragment.class, null);
		mTabsAdapter.addTab(mTabHost.newTabSpec(GROUPS_TAB_ID).setIndicator(getString(R.string.tab_name_groups)),
				GroupsLoaderCursorSupport.GroupsLoaderCursorListFragment.class, null);
		mTabsAdapter.addTab(mTabHost.newTabSpec(GROUP_DETAILS_TAB_ID).setIndicator(getString(R.string.tab_name_group_detail)),
				GroupDetailsLoaderCursorSupport.GroupDetailsCursorLoaderListFragment.class, null);
		mTabsAdapter.addTab(mTabHost.newTabSpec(ALL_TAB_ID).setIndicator(getString(R.string.tab_name_all)),
				AllNumbersLoaderCursorSupport.AllNumbersCursorLoaderListFragment.class, null);

		mContext = this;
		setCurrenTab(savedInstanceState);
		setupNewUIView();

	}

	// restore the saved tab index value
	private static void setCurrenTab(Bundle savedInstanceState) {
		final String methodName = "setCurrenTab(Bundle)";
		Helper.writeLog(TAG, methodName + " entered");

		// Only a saved bundle together with a bound TabHost supplies a tag. Otherwise null is
		// passed on, and the other overload falls back to the preferred start tab.
		String tabToSet = null;
		if (savedInstanceState != null && mTabHost != null) {
			tabToSet = savedInstanceState.getString("tab");
		}
		setCurrenTab(tabToSet);
	}

	/**
	 * With a tag, selects that tab directly. With null, selects the preferred start tab by index
	 * and turns it into its tag through getTab, so the message-area check below works in both
	 * branches. For example, a preferred tab of 1 gives "groups" and hides the message area; only
	 * the "chosen" tag makes it visible.
	 */
	protected static void setCurrenTab(String tabToSet) {
		final String methodName = "setCurrenTab(String)";
		Helper.writeLog(TAG, methodName + " entered with tabToSet=" + tabToSet);

		if (tabToSet != null && mTabHost != null) {
			mTabHost.setCurrentTabByTag(tabToSet);
		} else {
			int preferredTab = Preferences.getPreferredStartTab(mContext);
			mTabHost.setCurrentTab(preferredTab);
			tabToSet = getTab(preferredTab);
		}
		boolean isMessageTab = CHOSEN_TAB_ID.equals(tabToSet);

		TabsAdapter.setMessageVisibility(isMessageTab);
	}

	/**
	 * Any index other than 1, 2 or 3 maps to the chosen tab, so getTab(0) and getTab(7) both
	 * return CHOSEN_TAB_ID, and getTab(2) returns "groupDetail".
	 */
	private static String getTab(int tab) {

		String tabString = CHOSEN_TAB_ID;
		if (tab == ALL_TAB) {
			tabString = ALL_TAB_ID;
		} else if (tab == GROUPS_TAB) {
			tabString = GROUPS_TAB_ID;
		} else if (tab == GROUP_DETAIL_TAB) {
			tabString = GROUP_DETAILS_TAB_ID;
		}

		return tabString;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Helper.writeLog(TAG, "onSaveInstanceState() entered");

		// remember which tab we were on
		if (mTabHost != null) {
			// The group name and id are written even when null. The restore side in
			// setupNewUIAndTabs ignores them unless both are present.
			outState.putString("tab", mTabHost.getCurrentTabTag());
			outState.putString("passedGroupName", mPassedGroupName);
			outState.putString("passedGroupId", mPassedGroupId);
		}

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Runs after onStart, so the saved tab is applied a second time after onCreate has already
		// selected it.
		Helper.writeLog(TAG, " onRestoreInstanceState() entered");
		super.onRestoreInstanceState(savedInstanceState);

		// restore the saved tab index value
		if (mTabHost != null) {
			setCurrenTab(savedInstanceState);
		}

	}

	/**
	 * Binds the shared views in dependency order. The message box is bound before its key listener
	 * is set, the count view before updateCount writes to it, and the counter view inside
	 * setupCharCounting before the text watcher uses it.
	 */
	public void setupNewUIView() {

		mMessage = (EditText) findViewById(R.id.message);
		mMessageNewUILayout = (LinearLayout) findViewById(R.id.main_message_layout);
		mHorizintalLineBelowMainCount = findViewById(R.id.horizontal_line_below_main_count);

		resetPreferencesSensitiveStuff(mMessage);

		// set up the count view
		mCountLayout = (LinearLayout) findViewById(R.id.main_count_layout);
		// Must be bound before updateCount, which writes directly into this view.
		mCountTextView = (TextView) findViewById(R.id.main_count);

		// set the count
		updateCount();

		// set up the group detail name view
		mGroupDetailNameLayout = (LinearLayout) findViewById(R.id.main_group_detail_layout);
		mGroupDetailName = (TextView) findViewById(R.id.main_group__name);
        mTabAttachmentName = (TextView) findViewById(R.id.main_attachment_name);

		setupFABs();

		setupCharCounting();

        setUpAds();

        setUpActionBarDisplayOptions();

    }

    /**
     * Each floating button calls the static select-all method of its own tab fragment. The
     * chosen-numbers button only unticks, while the other two clear or tick depending on the
     * fragment's state.
     */
    private void setupFABs() {
		mAllSelectAllFAB = (FloatingActionButton) findViewById(R.id.select_all_fab_all);
		mAllSelectAllFAB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AllNumbersLoaderCursorSupport.AllNumbersCursorLoaderListFragment.clearOrTickAll(mContext);
			}
		});

		mGroupDetailsSelectAllFAB = (FloatingActionButton) findViewById(R.id.select_all_fab_group_details);
		mGroupDetailsSelectAllFAB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				GroupDetailsLoaderCursorSupport.GroupDetailsCursorLoaderListFragment.clearOrTickAll(mContext);
			}
		});

		mChosenSelectAllFAB = (FloatingActionButton) findViewById(R.id.select_all_fab_chosen);
		mChosenSelectAllFAB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ChosenNumbersLoaderSupport.ChosenNumbersArrayListFragment.unTickAll(mContext);
			}
		});
	}

	/**
	 * The toolbar becomes the action bar only if the layout contains one. The title is then turned
	 * on for whichever action bar getActionBar returns.
	 */
	private void setUpActionBarDisplayOptions() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) setActionBar(toolbar);

		getActionBar().setDisplayShowTitleEnabled(true);
	}

	private void setUpAds() {

		// Look up the AdView as a resource and load a request.
		adView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = Constants.getAdRequest();
		GooglePlayServicesAds.setUpAds(adView, adRequest);

	}

	/**
	 * Only ACTION_SEND with a non-null EXTRA_TEXT changes anything. The text is also saved to
	 * preferences at once, because onResume replaces the message box with the saved preference
	 * text and would otherwise overwrite what was shared in.
	 */
	protected static void handleIncomingTextIntent(Intent intent, EditText message) {
		final String methodName = "handleIncomingTextIntent()";

		String action = intent.getAction();

		Helper.writeLog(TAG, methodName + " action=" + action);

		// coming from another activity
		if (action != null && action.equals(Intent.ACTION_SEND)) {
			String extraText = intent.getStringExtra(Intent.EXTRA_TEXT);
			if (extraText == null) {
				Helper.writeLog(TAG, methodName + " extraText=null");
			} else {
				Helper.writeLog(TAG, methodName + " extraText=" + extraText);
				message.setText(extraText);
				saveMMessageText(mContext, extraText);
			}
		}
	}

	/**
	 * On every edit the watcher re-highlights substitution markers and recounts characters against
	 * the current chosen numbers. Each call adds another watcher, so it is meant to run once per
	 * bound message box.
	 */
	private void setListeners() {

		// character counting as you write text
		mTextWatcher = new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				Helper.highlightSubstitutions(mMessage);
				Helper.setCharCount(mMessage, getChosenNumbers(mContext), mCharCountTextView, mContext);
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		};
		mMessage.addTextChangedListener(mTextWatcher);

	}

	/**
	 * Replaces the message box's key listener outright. onResume calls it again, so a
	 * capitalisation setting changed on the settings screen takes effect on return; auto-text is
	 * off in both cases.
	 */
	protected void resetPreferencesSensitiveStuff(EditText message) {

		// cap?
		if (Preferences.areCapitalising(mContext))
			message.setKeyListener(new TextKeyListener(TextKeyListener.Capitalize.SENTENCES, false));
		else
			message.setKeyListener(new TextKeyListener(TextKeyListener.Capitalize.NONE, false));

	}

	public void setupData(boolean isFirstCallForThisApp) {
		String methodName = "setupData()";

		// get the content resolver
		mContentResolver = getContentResolver();

		// Saved numbers are restored only on the first creation in the process and only when the
		// remember preference is on; otherwise the chosen-numbers store keeps whatever it already
		// holds.
		if (isFirstCallForThisApp && Preferences.areRememberingChosenNumbers(mContext)) {

			Helper.writeLog(TAG, methodName + " Helper.calling getChosenNumbersFromSaved()");
			ContactAccessorHelper myContactAccessorHelper = new ContactAccessorHelper();
			setChosenNumbers(Helper.getChosenNumbersFromSaved(mContext, myContactAccessorHelper, getContentResolver()), mContext);

		}
	}

	@Override
	public void onDestroy() {
		GooglePlayServicesAds.destroyAds(adView);
        super.onDestroy();
	}

	/**
	 * Binds the counter view and the watcher, then computes an initial count, so the counter is
	 * right before the user types anything.
	 */
	private void setupCharCounting() {
		mCharCountTextView = (TextView) findViewById(R.id.charcount);
		setListeners();
		Helper.setCharCount(mMessage, getChosenNumbers(mContext), mCharCountTextView, mContext);
	}

	/**
	 * Any failure opening the template chooser is logged only; the user sees nothing.
	 */
	protected void pressTemplatesButton() {
		String methodName = "pressTemplatesButton()";
		try {
			callTemplateChooser();
		} catch (Throwable t) {
			Helper.writeLog(TAG, methodName + " caught error " + t.getMessage());
		}
	}

	/**
	 * If SMS or phone-state permission is missing, checkPhoneandSMSPermissions starts the request
	 * and returns false, so nothing is sent on this press and the user must press send again after
	 * granting. Failures inside the try are logged only.
	 */
	protected void pressSendButton() {
		String methodName = "pressSendButton()";
		try {

			boolean allowedToSend = checkPhoneandSMSPermissions();

			if (allowedToSend) {
				MessageSender messageSender = new MessageSender(mContext);
				messageSender.createAndSendText(getSupportFragmentManager(), mMessage.getText().toString(), getChosenNumbers(mContext), getRecipients(mContext));
				// Runs after createAndSendText returns, which records the list that was just
				// passed to the sender.
				Helper.saveNumbersChosenForSend(mContext, getChosenNumbers(mContext));
			}
		} catch (Throwable t) {
			Helper.writeLog(TAG, methodName + " caught error " + t.getMessage());
		}

        // Sits outside the try, so the attachment label is cleared whether the send went ahead,
        // was blocked by permissions, or threw.
        setAttachmentIndicator(false);
    }

	/**
	 * Checks the input before opening the scheduling screen. A message of only spaces, such as "
	 * ", trims to length 0 and gets the enter-a-message toast, and an empty chosen list gets the
	 * choose-a-number toast.
	 */
	private void sendLater() {

		Context myContext = mContext;
		ArrayList<Number> myChosenNumbers = getChosenNumbers(mContext);
		String message = mMessage.getText().toString();

		if (message.trim().length() < 1) {
			Toast.makeText(myContext, myContext.getString(R.string.enter_a_message), Toast.LENGTH_SHORT).show();
			return;
		} else if (myChosenNumbers.size() < 1) {
			Toast.makeText(myContext, myContext.getString(R.string.chose_at_least_one_number), Toast.LENGTH_SHORT).show();
			return;
		}
		// go to the send later view

		Intent intent = new Intent(mContext, LaterScheduleView.class);
		// Only the message text travels in the intent under LaterScheduleView.MESSAGE.
		intent.putExtra(LaterScheduleView.MESSAGE, message);
		
		startActivity(intent);

	}

	/**
	 * Replaces the process-wide default handler, so uncaught exceptions on any thread go to
	 * CustomExceptionHandler. A failure here is logged at error level and startup continues.
	 */
	private void setDefaultUncaughtExceptionHandler() {
		String methodName = "setDefaultUncaughtExceptionHandler()";

		try {

			Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler());

		} catch (Throwable t) {

			Helper.writeErrorLog(TAG, methodName + " caught " + t.toString(), t, Log.ERROR);

		}

	}

	@Override
	public void finish() {
		super.finish();
		String methodName = "finish()";
		Helper.writeLog(TAG, methodName + " entered");

		// close the open dialogs
		if (mAlertContactPermsDialog != null) {
			mAlertContactPermsDialog.dismiss();
			Helper.writeLog(TAG, methodName + " dismissing mAlertContactPermsDialog");
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	protected void onStop() {
		super.onStop();

		try {

			// The shared progress dialog is dismissed and its static reference cleared, and the
			// running flag is reset below, so onResume will not show the dialog again.
			if (MessageSender.mSendSMSMyWayTaskDialog != null) {
				// clear and reset for next time
				MessageSender.mSendSMSMyWayTaskDialog.dismiss();
				MessageSender.mSendSMSMyWayTaskDialog = null;
			}

			Preferences.setMsgAsyncTaskRunning(mContext, false);

		} catch (Throwable t) {

		}

	}

	/**
	 * Started with the template request code; the chosen template comes back through
	 * onActivityResult.
	 */
	private void callTemplateChooser() {
		String methodName = "callTemplateChooser()";
		Helper.writeLog(TAG, methodName + " entered");
		Intent i = new Intent(mContext, ChooseTemplateView.class);

		// start the activity
		startActivityForResult(i, Constants.ACTIVITY_CHOOSE_TEMPLATE);

	}

	private void callNumberChooser() {

		String methodName = "callNumberChooser()";
		Helper.writeLog(TAG, methodName + " entered");

		Intent i = new Intent(mContext, ChooseNumbersView.class);

		// start the activity
		startActivityForResult(i, Constants.ACTIVITY_CHOOSE_NUMBERS);
		// startActivityForResult returns at once, so this count uses the chosen numbers as they
		// were before the chooser opened.
		Helper.setCharCount(mMessage, getChosenNumbers(mContext), mCharCountTextView, mContext);
	}

	private void callGroupChooser() {
		String methodName = "callGroupChooser()";
		Helper.writeLog(TAG, methodName + " entered");
		Intent i = new Intent(mContext, ChooseGroupsView.class);

		// start the activity
		startActivityForResult(i, Constants.ACTIVITY_CHOOSE_GROUPS);
		Helper.setCharCount(mMessage, getChosenNumbers(mContext), mCharCountTextView, mContext);
	}

	/**
	 * Static so that code without this activity can reset state before a send: the message counter
	 * goes to 0, the stored error count and reason are cleared, and the recipients list is
	 * emptied.
	 */
	public static void initialiseCountsAndBooleans(Context context) {
		// set the start messages back to 0
		setmMessages(0);

		Preferences.setErrors(context, 0);
		Preferences.setErrorReason(context, "");

		// empty the recipients list
		setRecipients(new ArrayList<Number>(), context);

	}

	/**
	 * Delete the entry from the message view if asked to.
	 */
	public static void clearMessageIfAppropriate(boolean areClearingMessage) {

		// The null check covers calls made before setupNewUIView has bound the message box.
		if (areClearingMessage && mMessage != null) {
			mMessage.setText("");
		}

	}

	/**
	 * Shows a toast when there is nothing to delete. Otherwise it shows a confirmation dialog
	 * built by Alerter, which is given the message box and counter view along with the chosen
	 * numbers.
	 */
	private void handleChosenNumbersDeleteRequest() {

		Helper.writeLog(TAG, "handleChosenNumbersDeleteRequest() entered");

		Context myContext = mContext;

		ArrayList<Number> myChosenNumbers = getChosenNumbers(myContext);

		if (myChosenNumbers == null || myChosenNumbers.size() <= 0) {
			Toast.makeText(myContext, myContext.getString(R.string.nothing_to_delete_message), Toast.LENGTH_SHORT).show();
			Helper.writeLogIfReporting(TAG, "handleChosenNumbersDeleteRequest() mChosenNumbers=" + myChosenNumbers.toString(), myContext);
			return;
		}

		try {

			// get the dialog
			String alertMessage = getString(R.string.chosen_numbers_delete_message);
			// The dialog is kept in mAlertDialog so that onPause can dismiss it if the screen goes
			// away while it is open.
			AlertDialog.Builder builder = Alerter.getChosenNumbersDeleteRequestAlert(myContext, alertMessage, getChosenNumbers(myContext), mMessage, mCharCountTextView);
			mAlertDialog = builder.create();
			mAlertDialog.show();
		} catch (Throwable t) {
			String extra = "";
			if (myContext == null)
				extra = extra + "context=null";
			if (mAlertDialog == null)
				extra = extra + "mAlertDialog=null";

			Helper.writeErrorLog(TAG, "handleChosenNumbersDeleteRequest() trying to set up dialog got ", t);

		}

	}

	@Override
	protected void onPause() {
		String methodName = "onPause()";
		Helper.writeLog(TAG, methodName + " entered");
		// Ads are paused before super.onPause, the mirror image of onResume, which resumes them
		// after super.onResume.
		GooglePlayServicesAds.pauseAds(adView);
		super.onPause();

		// close the open dialogs
		if (mAlertDialog != null && mAlertDialog.isShowing()) {
			mAlertDialog.dismiss();
		}

		// Without contacts permission nothing is saved and the progress dialog is left alone,
		// which matches onResume, where loading the saved text is also skipped.
		boolean areContactsAllowed = areContactsAllowed(mContext);
		if (areContactsAllowed) {
			// save the message text to the preferences
			saveMMessageText(mContext, mMessage.getText().toString());
			// Dismissing the progress dialog also clears the running flag in preferences, so
			// onResume will not show it again for this pause.
			if (MessageSender.mSendSMSMyWayTaskDialog != null && MessageSender.mSendSMSMyWayTaskDialog.isShowing()) {
				Helper.writeLog(TAG, methodName + " dismissing mSendSMSMyWayTaskDialog");
				MessageSender.mSendSMSMyWayTaskDialog.dismiss();
				Preferences.setMsgAsyncTaskRunning(mContext, false);
			}
		}
	}

	/**
	 * The String parameter shadows the static EditText field of the same name; this method stores
	 * text only and does not touch the view.
	 */
	protected static void saveMMessageText(Context context, String mMessage) {
		Preferences.setMMessageText(context, mMessage);

	}

	@Override
	protected void onResume() {
		String methodName = "onResume()";
		super.onResume();

		Helper.writeLog(TAG, methodName + " entered");

		checkContactPermissions();

		GooglePlayServicesAds.resumeAds(adView);

		// don't run unless we have permissions
		if (areContactsAllowed(mContext)) {

			// don't bother if we haven't finished the task
			boolean msgAsyncTaskRunning = Preferences.isMsgAsyncTaskRunning(mContext);
			// A send task that was still flagged as running when the screen was left gets its
			// progress dialog shown again.
			if (msgAsyncTaskRunning) {

				Helper.writeLog(TAG, methodName + " restoring mSendSMSMyWayTaskDialog");

				// set up the dialog for next time
				MessageSender.showSendSMSMyWayTaskDialog(mContext);

			}

			// The saved text replaces whatever is in the box, including text the framework
			// restored or an ACTION_SEND handled in onCreate, which is why that handler saves the
			// text first.
			String saved = Preferences.getMMesageText(mContext);
			if (saved != null) {
				mMessage.setText(saved);
			} else {
				Helper.writeLog(TAG, methodName + " mMessage was null!");
			}
			// Reapplied on each resume so a capitalisation setting changed on the settings screen
			// takes effect.
			resetPreferencesSensitiveStuff(mMessage);

			setPrependView(getChosenNumbers(mContext), mContext);

			String passedGroupName = GroupDetailsLoaderCursorSupport.GroupDetailsCursorLoaderListFragment.getGroupNameArgument();
			// The group-name bar shows only when the current tab is the group-detail tab and the
			// fragment holds a non-empty group name; an empty string hides it.
			TabsAdapter.setGroupNameVisibility(mTabHost.getCurrentTabTag().equals(GROUP_DETAILS_TAB_ID) && !passedGroupName.equals(""));

		}

	}

	/**
	 * Only the static attachment flag and Uri decide the result. When both are set the label is
	 * turned on, but this method never turns it off; that happens in pressSendButton.
	 */
	public static void setPrependView(ArrayList<Number> myChosenNumbers, Context context) {
		String methodName = "setPrependView()";

        boolean haveAnAttachmentToSend = mHaveAnAttachmentToSend;
		Uri attachmentUri = mAttachmentUri;

		Helper.writeLog(TAG, methodName + " entered, haveAnAttachmentToSend=" + haveAnAttachmentToSend);

        if (haveAnAttachmentToSend && attachmentUri != null) {

            setAttachmentIndicator(true);

        }
	}

    /**
     * Does nothing until setupNewUIView has bound the label, so calls made earlier are silently
     * dropped.
     */
    private static void setAttachmentIndicator(boolean attachmentIndicator) {
        if (mTabAttachmentName != null) {
            if (attachmentIndicator) {
                mTabAttachmentName.setText(mContext.getString(R.string.attachment_option_selected));
            } else {
                mTabAttachmentName.setText("");
            }
        }
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.toolbar_menu, menu);
		// Kept in a public static field so code outside this activity can reach the menu items.
		mMenu = menu;
		return true;

	}

	private void pressedFilterButton() {

		toggleFilter();
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		Context myContext = mContext;
		switch (item.getItemId()) {
		case R.id.menu_send:
			pressSendButton();
			break;
		case R.id.menu_filter:
            pressedFilterButton();
            break;
		case R.id.menu_templates:
			pressTemplatesButton();
			break;
		case R.id.menu_history:
            Intent archiveViewIntent = new Intent(myContext, ArchiveView.class);
			startActivityForResult(archiveViewIntent, Constants.ACTIVITY_HISTORY);
			break;
		case R.id.menu_later:
			callSendLater();
			break;
		case R.id.menu_settings:
            Intent intent = new Intent(myContext, Preferences.class);
			startActivityForResult(intent, Constants.ACTIVITY_SETTINGS);
			break;
		case R.id.menu_share:
			// set up intent and call
            Intent shareAppIntent = new Intent(this, ShareAppView.class);
            shareAppIntent.setAction(Constants.SHARE_ACTION);
			startActivityForResult(shareAppIntent, Constants.ACTIVITY_SHARE);
			break;
		case R.id.menu_feedback:
			// set up intent and call
            Intent feedbackIntent = new Intent(this, FeedbackView.class);
			startActivityForResult(feedbackIntent, Constants.ACTIVITY_FEEDBACK);
			break;
		case R.id.menu_help:
			// set up intent and call
            Intent helpIntent = new Intent(this, HelpView.class);
			startActivityForResult(helpIntent, Constants.ACTIVITY_HELP);
			break;
		case R.id.menu_manage_groups:
			callGroupManager(myContext);
			break;
		case R.id.menu_attach_image:

			mAttachmentMimeType = Constants.IMAGE_MIME_TYPE;

			// mAttachmentUri is made non-null so that setPrependView, which needs the flag and a
			// non-null Uri, shows the label again on later resumes. The toasts tell the user the
			// image is added in the default messaging app.
			mAttachmentUri = Uri.parse("dummyUri");

			mHaveAnAttachmentToSend = true;

			final String imageIntentMessage = myContext.getString(R.string.add_image_in_default_messaging_app);
			Toast.makeText(myContext, imageIntentMessage,Toast.LENGTH_LONG).show();
			final String ourAppMessage = myContext.getString(R.string.grouptext_will_now_default_to_default_messaging_app);
			Toast.makeText(myContext, ourAppMessage, Toast.LENGTH_LONG).show();

            setAttachmentIndicator(true);

			break;
		case R.id.menu_later_messages:
            Intent laterIntent = new Intent(this, LaterMessagesView.class);
			startActivityForResult(laterIntent, Constants.ACTIVITY_LATER_MESSAGES);
			break;
		default:
			ret = super.onOptionsItemSelected(item);


		}
		return ret;
	}

	private void toggleFilter() {
		EditText filterEditText = (EditText) findViewById(R.id.filter_edit_text);
		int visibility = filterEditText.getVisibility();
		Helper.writeLog(TAG, "toggleFilter() visibility=" + visibility);
		// Any state other than VISIBLE counts as hidden, so an INVISIBLE or GONE filter box
		// becomes visible, and a visible one is hidden.
		showFilter(this, visibility != View.VISIBLE);
	}

    /**
     * Static so tab fragments can call it with their own activity. Hiding also clears the filter
     * text, and showing moves focus into the box.
     */
    public static void showFilter(Activity activity, boolean show) {
        Helper.writeLog(TAG, "showFilter() show=" + show);
        EditText filterEditText = (EditText) activity.findViewById(R.id.filter_edit_text);
        if (!show) {
            filterEditText.setText("");
            filterEditText.setVisibility(View.GONE);
        } else {
            filterEditText.setVisibility(View.VISIBLE);
            filterEditText.requestFocus();
        }
    }

	private void callSendLater() {

		String methodName = "callSendLater()";
		try {
			
			boolean allowedToSend = checkPhoneandSMSPermissions();

			if (allowedToSend) {

				sendLater();
				// Runs even when sendLater returned early because the message was blank or no
				// number was chosen; only missing permissions skip it.
				Helper.saveNumbersChosenForSend(mContext, getChosenNumbers(mContext));
				
			}
		} catch (Throwable t) {
			Helper.writeLog(TAG, methodName + " caught error " + t.getMessage());
		}

	}

	/**
	 * Opens the contacts groups Uri in an external group-manager activity named by explicit class.
	 * An ActivityNotFoundException from the first class moves on to the second, and if that is
	 * also missing GetGroupManagerView is opened instead.
	 */
	public void callGroupManager(Context context) {

		String methodName = "callGroupManager()";

		Uri groupsUri = mContactAccessor.getContactsGroupsUri();

		Intent myIntent = new Intent(Intent.ACTION_VIEW, groupsUri);

		try {

			// try the pay version
			myIntent.setClassName("com.lorsatec.groupmanagerpay",
					"com.lorsatec.groupmanagerpay.GroupManager");
			// setClassName makes the intent explicit, so startActivity throws
			// ActivityNotFoundException instead of offering a chooser when that package is not
			// installed.
			startActivity(myIntent);

		} catch (ActivityNotFoundException e) {

			Helper.writeLog(TAG, methodName + " couldn't find the Pay version so trying the free ");
			try {

				// try the free version
				myIntent.setClassName("com.lorsatec.groupmanager",
						"com.lorsatec.groupmanager.GroupManager");

				startActivity(myIntent);

			} catch (ActivityNotFoundException f) {

				Helper.writeLog(TAG, methodName + " couldn't find any GroupManager", Log.DEBUG);
				// The last fallback stays inside this app.
				Intent getGroupManagerIntent = new Intent(context, GetGroupManagerView.class);
				startActivityForResult(getGroupManagerIntent, Constants.ACTIVITY_GETGROUPMANAGER);

			}
		} catch (Throwable t) {

			Helper.writeErrorLog(TAG, methodName + " calling manage groups", t);

		}

	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		final String methodName = "onActivityResult()";
		Helper.writeLog(TAG, methodName + " resultCode=" + resultCode + ", requestCode=" + requestCode);


		// Only the attach request code with RESULT_OK is handled. A failure resolving the file name is
		// logged, and the attachment state is left unchanged.
		if (resultCode == RESULT_OK && requestCode == Constants.ACTIVITY_ATTACH) {

			Helper.writeLog(TAG, methodName + " mime type=" + mAttachmentMimeType);

			// The picked content Uri is stored as it is. The resolved file name is used only for
			// the log message below.
			Uri contentUri = data.getData();

			try {
				String path = FileHandling.getFileNameFromURI(contentUri, mAttachmentMimeType, this);

				Helper.writeLogIfReporting(TAG, methodName + " file path=" + path, mContext);

				mAttachmentUri = contentUri;
				mHaveAnAttachmentToSend = true;
				// Shows the attachment label, now that both the flag and the Uri are set.
				setPrependView(getChosenNumbers(mContext), mContext);
			} catch (Exception e) {
				Helper.writeErrorLog(TAG, methodName + " trying to set image Uri ", e);
			}


		}


	}


	/**
	 * Copies localised labels into static fields of Constants and Archive, so code without a
	 * Context can use them. It runs early in onCreate, before setupData and the tabs are built.
	 */
	private void setConstants() {

		Context myContext = mContext;
		
		// set the constants
		Constants.MOBILE = getString(R.string.mobile);
		Constants.CUSTOM = getString(R.string.custom);
		Constants.PAGER = getString(R.string.pager);
		Constants.HOME = getString(R.string.home);
		Constants.WORK = getString(R.string.work);
		Constants.WORK_MOBILE = getString(R.string.work_mobile);
		Constants.WORK_PAGER = getString(R.string.work_pager);
		Constants.HOME_FAX = getString(R.string.home_fax);
		Constants.WORK_FAX = getString(R.string.work_fax);
		Constants.OTHER_FAX = getString(R.string.other_fax);
		Constants.OTHER = getString(R.string.other);
		Constants.COMPANY_MAIN = getString(R.string.company_main);
		Constants.MAIN = getString(R.string.main);
		Constants.SELECTED = getString(R.string.selected_upper_case_S);

		// The markers' combined length counts toward the message's overhead. For example, a
		// 2-character carbon-copy string with markers of lengths 2, 2 and 1 gives
		// TOTAL_LENGTH_EXTRAS = 7.
		Constants.LENGTH_CC = myContext.getString(R.string.carbon_copy).length();
		// the carbon copy text plus the brackets and separators around it
		Constants.TOTAL_LENGTH_EXTRAS = Constants.LENGTH_CC + Constants.CC_START.length() + Constants.CC_MIDDLE.length() + Constants.CC_END.length();

		Constants.CC = myContext.getString(R.string.carbon_copy);

		// When the ANDROID_ID lookup returns null, the four-letter text "null" is stored instead,
		// so myPhoneId is never left null.
		Constants.myPhoneId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (Constants.myPhoneId == null) {
			Constants.myPhoneId = "null";
		}

		Archive.FALSE = getString(R.string.false_letter);
		Archive.TRUE = getString(R.string.true_letter);

	}

	/**
	 * Writes the number of chosen numbers as text, so 3 chosen numbers shows "3". It must only be
	 * called after setupNewUIView has bound mCountTextView.
	 */
	public static void updateCount() {

		String count = Integer.valueOf(getChosenNumbers(mContext).size()).toString();
		mCountTextView.setText(count);

	}

	/**
	 * Lazily creates the store with the first caller's context and then returns the same instance
	 * to every caller.
	 */
	public static NumbersDatabase getChosenNumbersDB(Context context) {
		if (mChosenNumbersDB == null) {
			mChosenNumbersDB = new ChosenNumbersDatabaseImpl(context);
		}
		return mChosenNumbersDB;
	}

	public static NumbersDatabase getRecipientsDB(Context context) {
		if (mRecipientsDB == null) {
			mRecipientsDB = new RecipientsDatabaseImpl(context);
		}
		return mRecipientsDB;
	}

	public Context getContext()
	{
		return mContext;
	}

	/**
	 * Below Android 6.0 this always returns true. From 6.0 on, if either permission is missing,
	 * both are requested and false is returned at once; the user's answer arrives later in
	 * onRequestPermissionsResult, not here.
	 */
	private boolean checkPhoneandSMSPermissions() {

		MyLog.writeLog("GroupText", "checkPhoneandSMSPermissions() entered");

		boolean phoneAndSMSPermitted = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED
					|| ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {

                MyLog.writeLog("GroupText", "checkPhoneandSMSPermissions() requesting permissions");
				ActivityCompat.requestPermissions(mActivity, PHONE_AND_SMS_PERMISSIONS, PHONE_AND_SMS_PERMISSIONS_REQUEST_CODE);
				phoneAndSMSPermitted = false;
			}
		}
		return phoneAndSMSPermitted;
	}

	private void checkContactPermissions() {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!areContactsAllowed(mContext)) {

				MyLog.writeLog("GroupText", "checkContactPermissions() contact permission not allowed");

				// When the system says a rationale should be shown, an explanation dialog comes
				// first and its OK button makes the request; otherwise the request is made
				// straight away.
				if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.READ_CONTACTS)) {
					// Show an expanation to the user *asynchronously* -- don't block
					// this thread waiting for the user's response! After the user
					// sees the explanation, try again to request the permission.
					String message = getString(R.string.check_contact_permissions_text);
					// The dialog is not cancellable, so the only way out is OK, which always leads
					// to the permission request.
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext)
							.setMessage(message)
							.setCancelable(false)
							.setPositiveButton(android.R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											// just request the permission
											// this will be handled after the OK is pressed
                                            Helper.writeLog(TAG, "alertUsingDialog().Ok.onClick() requesting permissions");
											requestContactPermissions();

										}

									});

					mAlertContactPermsDialog = alertDialogBuilder.create();
					mAlertContactPermsDialog.show();


				} else {

                    // No explanation needed, we can request the permission.
                    Helper.writeLog(TAG, "checkContactPermission() defaulting to requesting permissions");
					requestContactPermissions();

                }
			}
		}
	}

	/**
	 * Static so the dialog's click listener and other code can call it; it relies on mActivity
	 * having been set in onCreate.
	 */
	protected static void requestContactPermissions() {
		Helper.writeLog(TAG, "requestContactPermissions() requesting permissions");
		ActivityCompat.requestPermissions(mActivity, CONTACT_PERMISSIONS, CONTACTS_PERMISSIONS_REQUEST_CODE);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

		MyLog.writeLog("GroupText", "onRequestPermissionsResult() grantResults.length==" + grantResults.length + ", requestCode==" + requestCode);

		switch (requestCode)
		{
			case CONTACTS_PERMISSIONS_REQUEST_CODE:
			{

				boolean granted = true;

				// If request is cancelled, the result arrays are empty, which means not granted
				// only the one permission is asked for here
				if (grantResults.length != 1) {
					granted = false;
				} else {
					for (int result : grantResults) {
						if (result != PackageManager.PERMISSION_GRANTED) {
							granted = false;
							break;
						}
					}
				}

				if (granted) {
					// permission was granted
                    MyLog.writeLog(TAG, "onRequestPermissionsResult() contact permissions granted - restarting GroupText");
					// start over
					Intent i = getBaseContext().getPackageManager()
                                .getLaunchIntentForPackage( getBaseContext().getPackageName() );
                    // The app's launch intent is started with CLEAR_TOP, so the launch activity is
                    // recreated now that contacts can be read.
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);

				} else {
                    MyLog.writeLog(TAG, "onRequestPermissionsResult() contact permissions not granted");
					// pick the warning by whether a rationale may still be shown
					boolean useRation = ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.READ_CONTACTS);
					String warning;
					if (useRation) {
					    warning = mActivity.getString(R.string.denied_permissions_warning);
					} else {
					    warning = mActivity.getString(R.string.denied_contacts_permissions_warning);
                    }
					Toast.makeText(mContext, warning, Toast.LENGTH_LONG).show();
					// Without contacts access the activity closes after the warning toast.
					finish();
				}
				break;
			}
			case PHONE_AND_SMS_PERMISSIONS_REQUEST_CODE:
			{
				boolean granted = true;
				// Two permissions were requested, so anything other than exactly two results
				// counts as denied, such as the empty array from a cancelled request. A result of
				// [GRANTED, DENIED] also fails in the loop.
				if (grantResults.length != 2) {
					granted = false;
				} else {
					for (int result : grantResults) {
						if (result != PackageManager.PERMISSION_GRANTED) {
							granted = false;
							break;
						}
					}
				}

				if (granted) {
					// permission was granted
                    MyLog.writeLog(TAG, "onRequestPermissionsResult() phone and sms permissions granted");
					// The earlier send press is not repeated; the toast only tells the user that
					// sending is now possible.
					Toast.makeText(mContext, mActivity.getString(R.string.phone_and_sms_permissions_now_allowed), Toast.LENGTH_LONG).show();
				} else {
                    MyLog.writeLog(TAG, "onRequestPermissionsResult() phone and/or sms permissions not granted");

					// pick the warning by whether a rationale may still be shown
					String warning;
					// If a rationale may be shown for either permission, the general denial
					// warning is used. The phone and SMS warning is used only when neither
					// permission may show one.
					boolean useRation = ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.SEND_SMS);
					if (!useRation) {
						//check other permission too
						useRation = ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.READ_PHONE_STATE);
					}
					if (useRation) {
						warning = mActivity.getString(R.string.denied_permissions_warning);
					} else {
						warning = mContext.getString(R.string.denied_phone_and_sms_permissions_warning);
					}

					Toast.makeText(mContext, warning, Toast.LENGTH_LONG).show();

				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

	/**
	 * Returns true below Android 6.0, or when context is null; only a non-null context on 6.0 or
	 * later with READ_CONTACTS not granted gives false.
	 */
	protected static boolean areContactsAllowed(Context context) {

		boolean areContactsAllowed = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (context != null) {
				if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {

					MyLog.writeLog(TAG, "areContactsAllowed() contacts not allowed");

					areContactsAllowed = false;
				}
			}
		}
		return areContactsAllowed;
	}

	/**
	 * Follows the same rules as areContactsAllowed, but needs both SEND_SMS and READ_PHONE_STATE
	 * granted; if either is missing on 6.0 or later it returns false.
	 */
	protected static boolean areSMSAndPhoneAllowed(Context context) {

		boolean areSMSANdPhoneAllowed = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (context != null) {
				if (ContextCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED
						|| ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {

					MyLog.writeLog(TAG, "areSMSAndPhoneAllowed() not allowed");

					areSMSANdPhoneAllowed = false;
				}
			}
		}
		return areSMSANdPhoneAllowed;
	}

}
