/*
 * Base class for the Robolectric tests. Before each test it resets the app's static state as a new
 * process would, registers a contacts provider loaded from stubs/contacts.txt, and grants the
 * contacts, SMS and phone-state permissions. Subclasses start GroupText through startGroupText,
 * which also accepts the agreement dialog. They then drive the app with helpers that pick tabs,
 * lay out list rows, read their texts and choose context-menu items. Since lists load in the
 * background, actions are paired with idle or waitUntil before rows are read.
 */
package com.lorsatec.grouptext;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.providers.contacts.StandInContactsProvider;
import com.lorsatec.grouptext.db.ArchiveDAO;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * A device with the sample contacts of stubs/contacts.txt, on which the user allows the
 * permissions the app asks for, and helpers to drive the app's screens as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected Application app;
    /** The GroupText that startGroupText() started. */
    protected ActivityController<GroupText> main;

    @Before
    public void setUpDevice() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // This runs first so that static values an earlier test may have left are cleared before
        // anything reads them.
        newProcess();
        Robolectric.setupContentProvider(StandInContactsProvider.class, ContactsContract.AUTHORITY);
        StandInContactsProvider.load(app.getContentResolver(), "stubs/contacts.txt");
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE);
    }

    /** The app keeps much in static fields; a new process starts without them. */
    protected static void newProcess() {
        // Fields are set by name through reflection, so renaming one in the app breaks this at run
        // time, not at compile time.
        ReflectionHelpers.setStaticField(GroupText.class, "mChosenNumbersDB", null);
        ReflectionHelpers.setStaticField(GroupText.class, "mRecipientsDB", null);
        ReflectionHelpers.setStaticField(GroupText.class, "mIsFirstCall", true);
        ReflectionHelpers.setStaticField(GroupText.class, "mHaveAnAttachmentToSend", false);
        ReflectionHelpers.setStaticField(GroupText.class, "mPassedGroupId", null);
        ReflectionHelpers.setStaticField(GroupText.class, "mPassedGroupName", null);
        ReflectionHelpers.setStaticField(ArchiveDAO.class, "instance", null);
        ReflectionHelpers.setStaticField(ArchiveDAO.class, "db", null);
        // DeviceSmsManager and DeviceJobScheduler keep static records; clearing them and setting
        // the result back to RESULT_OK gives each test empty records.
        DeviceSmsManager.sent.clear();
        DeviceJobScheduler.work.clear();
        DeviceSmsManager.result = android.app.Activity.RESULT_OK;
        ReflectionHelpers.setStaticField(AllNumbersLoaderCursorSupport.AllNumbersCursorLoaderListFragment.class, "mClear", false);
        ReflectionHelpers.setStaticField(GroupDetailsLoaderCursorSupport.GroupDetailsCursorLoaderListFragment.class, "mClear", false);
        ReflectionHelpers.setStaticField(GroupDetailsLoaderCursorSupport.GroupDetailsCursorLoaderListFragment.class, "mSavedGroupId", "");
    }

    protected static void idle() {
        // Runs the tasks queued on the main looper, such as the Runnables TabsAdapter posts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app's background loaders finish until the condition holds (at most 5 s). */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds of a 10 ms sleep plus a main-looper flush give about 5 s. On timeout it
        // returns without throwing, so the caller's own assertion reports the failure.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    protected static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Fragments without a view, either not created yet or already destroyed, are skipped;
            // the first match is returned and null if none matches.
            if (type.isInstance(fragment) && fragment.getView() != null) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    protected void setPreference(String key, Object value) {
        // Booleans are stored as booleans; any other value is cast to String, so other types throw
        // ClassCastException.
        if (value instanceof Boolean) {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, (Boolean) value).commit();
        } else {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key, (String) value).commit();
        }
    }

    protected <T extends Activity> ActivityController<T> start(Class<T> activityClass, Intent intent) {
        // setup() takes the activity through create, start, post-create, resume and visible; idle
        // then runs whatever was posted while it started.
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        idle();
        return controller;
    }

    /** Starts GroupText from its launcher and accepts the agreement as the user would. */
    protected GroupText startGroupText() {
        main = start(GroupText.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        GroupText activity = main.get();
        // There may be no agreement dialog, or only one already closed, for instance when the
        // agreement was accepted earlier in the same test; only a showing one is accepted.
        AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
        if (eula != null && eula.isShowing()) {
            eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }
        return activity;
    }

    /** The archive rows, oldest first, as "message|recipients|errors|errorReason|sentGoogleWay|attachment". */
    protected List<String> archive() {
        List<String> rows = new ArrayList<String>();
        // With no database file, nothing has been archived yet, so an empty list is returned
        // instead of opening a missing file read-only.
        if (!app.getDatabasePath("data").exists()) {
            return rows;
        }
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("data").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // Ordering by _id gives insertion order; a null column becomes the text null in the joined
        // row.
        try (Cursor c = db.rawQuery("SELECT message, recipients, errors, errorReason, sentGoogleWay, attachment FROM archives ORDER BY _id", null)) {
            while (c.moveToNext()) {
                rows.add(c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2) + "|" + c.getString(3) + "|" + c.getString(4) + "|" + c.getString(5));
            }
        } finally {
            db.close();
        }
        return rows;
    }

    /** Picks an item of a list row's context menu, as a long press and a tap on it would. */
    protected static void pickContextItem(ChooseGroupsView screen, int row, int itemId) {
        // The row view, its position and the position again as id form the menu info that the
        // screen reads back from the item.
        ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(rows(screen.getListView()).get(row), row, row);
        screen.onContextItemSelected(new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
    }

    /** Selects a tab of GroupText by its tag, as a tap on it would. */
    protected static void selectTab(String tag) {
        // Changing the static tab host fires TabsAdapter.onTabChanged, and idle then runs the
        // refresh it posts.
        GroupText.mTabHost.setCurrentTabByTag(tag);
        idle();
    }

    /** The rows a list shows, laid out as on screen. */
    protected static List<View> rows(ListView list) {
        // A list builds child rows only in layout; the 480 by 4000 pixel size makes it build rows
        // beyond a normal screen's height.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<View> rows = new ArrayList<View>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** All the texts a view shows, in order. */
    protected static String texts(View view) {
        StringBuilder all = new StringBuilder();
        // Hidden or gone views are skipped along with all their children; each visible TextView,
        // including buttons and edit fields, adds its text and a |, depth first.
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView) {
                all.append(((TextView) view).getText()).append('|');
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    all.append(texts(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return all.toString();
    }
}
