/*
 * Launches the app once as a user would see it, with no assertions. Contacts, permissions and the
 * provider are set up before launch because setup() runs the activity's whole start-up. It then
 * prints the title, tab labels, toolbar menu titles, visible texts and any dialog still showing.
 * Finally it switches to the All tab, prints that page's texts and draws the window into a PNG.
 */
package com.lorsatec.grouptext;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.ContactsContract;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toolbar;

import com.android.providers.contacts.StandInContactsProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does the host's part (the device's contacts, from stubs/contacts.txt, and the user
 * allowing the permissions the app asks for), starts the
 * launcher activity from the manifest's launcher intent, prints what the screen shows and saves a
 * screenshot to target/start-screen.png. Run it with: mvn -B -ntp test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(StandInContactsProvider.class, ContactsContract.AUTHORITY);
        StandInContactsProvider.load(app.getContentResolver(), "stubs/contacts.txt");
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The activity class comes from the manifest's launcher intent, so whichever activity is
        // declared as launcher gets started.
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Runs the main-thread work that start-up posted before the screen is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        System.out.println("Title: " + activity.getTitle());
        TabWidget tabs = activity.findViewById(android.R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            System.out.println("Tab: " + texts(tabs.getChildTabViewAt(i)));
        }
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        Menu menu = toolbar.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("Menu: " + menu.getItem(i).getTitle());
        }
        System.out.println("Screen texts: " + texts(activity.getWindow().getDecorView()));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A dialog may exist but already be dismissed, so only one still showing is printed.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
        }

        GroupText.mTabHost.setCurrentTabByTag(GroupText.ALL_TAB_ID);
        // One hundred rounds of a 10 ms sleep followed by a looper idle give about a second for
        // work started by the tab switch to come back and update the page.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(10);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        System.out.println("All tab: " + texts(activity.findViewById(R.id.pager)));

        View root = activity.getWindow().getDecorView();
        // setup() has laid out the decor view, so its size fixes the bitmap. Native graphics mode
        // makes draw render real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    /**
     * Collects, depth first, the non-empty text of each visible view, each in brackets. A view
     * that is not VISIBLE returns nothing, which also drops its whole subtree.
     */
    private static String texts(View view) {
        StringBuilder all = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            all.append('[').append(((TextView) view).getText()).append("] ");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }
}
