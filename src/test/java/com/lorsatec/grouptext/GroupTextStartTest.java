/*
 * Checks the first start of GroupText from the launcher intent and the agreement it shows. The
 * first test looks at the tabs, the message counter, the toolbar menu and the agreement dialog.
 * The second checks that an accepted agreement is not shown again and that declining it finishes
 * the activity.
 */
package com.lorsatec.grouptext;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Menu;
import android.widget.TabWidget;
import android.widget.Toolbar;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GroupTextStartTest extends AppTest {

    @Test
    public void startShowsTabsMessageCounterMenuAndAgreement() {
        GroupText activity = start(GroupText.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).get();

        TabWidget tabs = activity.findViewById(android.R.id.tabs);
        // The expected string is each tab's label followed by a bar, in tab order.
        assertEquals("Chosen|Groups|Group|All|", texts(tabs));
        assertTrue(GroupText.mMessage.isShown());
        assertEquals("0", GroupText.mCountTextView.getText().toString());
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertEquals(12, menu.size());
        AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(eula.isShowing());
        assertEquals(app.getString(R.string.eula_title), shadowOf(eula).getTitle());
    }

    @Test
    public void acceptedAgreementIsNotShownAgainAndDeclineClosesTheApp() {
        GroupText activity = startGroupText();
        assertFalse(activity.isFinishing());
        // Clearing the recorded dialogs lets the null check below show that the second start
        // opened no agreement, rather than finding the one left from the first start.
        ShadowAlertDialog.reset();
        startGroupText();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Emptying the default shared preferences forgets the earlier acceptance, so this start
        // shows the agreement again and its negative button can be pressed.
        app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit().clear().commit();
        GroupText declined = start(GroupText.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(declined.isFinishing());
    }
}
