/*
 * Checks the screens reached from GroupText's toolbar menu: templates, settings, share, feedback,
 * help and the offer of the group manager. It also checks that text shared into the app from
 * elsewhere becomes the message. The menu helper picks an item and returns the intent for the next
 * started activity, which the test then starts itself. The main activity is paused while a second
 * screen is in use and resumed to check the effect on GroupText's static views.
 */
package com.lorsatec.grouptext;

import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.lorsatec.grouptext.core.Templates;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MenuTest extends AppTest {

    /** Picks a GroupText menu item and returns the screen it asks for. */
    private Intent menu(GroupText activity, int itemId) {
        activity.onOptionsItemSelected(new RoboMenuItem(itemId));
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next;
    }

    /**
     * Opens the add screen from the templates list, enters text and presses add. The add screen
     * finishes only if the template is accepted, so callers check isFinishing.
     */
    private SetTemplateView addTemplate(ChooseTemplateView templates, String text) {
        templates.findViewById(R.id.templates_add).performClick();
        SetTemplateView add = start(SetTemplateView.class, shadowOf(templates).getNextStartedActivity()).get();
        ((EditText) add.findViewById(R.id.add_template)).setText(text);
        add.findViewById(R.id.template_add).performClick();
        return add;
    }

    @Test
    public void templatesAreAddedTickedAwayAndTappedIntoTheMessage() {
        GroupText activity = startGroupText();
        ChooseTemplateView templates = start(ChooseTemplateView.class, menu(activity, R.id.menu_templates)).get();
        main.pause();

        // Empty text and a duplicate are each refused with their own toast and leave the add
        // screen open. Only the two distinct templates are stored, in the order they were added.
        assertFalse(addTemplate(templates, "").isFinishing());
        assertEquals(app.getString(R.string.need_to_set_a_template), ShadowToast.getTextOfLatestToast());
        assertTrue(addTemplate(templates, "On my way").isFinishing());
        assertTrue(addTemplate(templates, "Running late").isFinishing());
        assertFalse(addTemplate(templates, "On my way").isFinishing());
        assertEquals(app.getString(R.string.template_dupe), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("On my way", "Running late"), Templates.getTemplates(app));

        ListView list = templates.getListView();
        View first = rows(list).get(0);
        first.findViewById(R.id.template_checkbox).performClick();
        // Asking the adapter for row 1 with the ticked first row as the view to reuse checks that
        // a reused row does not carry the tick over to another template.
        View reused = list.getAdapter().getView(1, first, list);
        assertFalse(((CheckBox) reused.findViewById(R.id.template_checkbox)).isChecked());
        // Delete removes only the ticked template.
        templates.findViewById(R.id.templates_delete).performClick();
        assertEquals(Arrays.asList("Running late"), Templates.getTemplates(app));
        assertEquals(1, list.getAdapter().getCount());

        // Tapping a template closes the list. Once the main activity resumes, GroupText shows that
        // template as the message and switches to the Chosen tab.
        rows(list).get(0).findViewById(R.id.template).performClick();
        assertTrue(templates.isFinishing());
        main.resume();
        assertEquals("Running late", GroupText.mMessage.getText().toString());
        assertEquals(GroupText.CHOSEN_TAB_ID, GroupText.mTabHost.getCurrentTabTag());
    }

    @Test
    public void settingsShowEverySettingAndAChangedValueIsReadNext() {
        GroupText activity = startGroupText();
        Preferences settings = start(Preferences.class, menu(activity, R.id.menu_settings)).get();
        for (String key : new String[] {"pref_startTab_key", "rememberChosen", "googleSend", "systemGroups", "prepend",
                "mobiles", "initials", "clearMessage", "displayInvisibleGroups", "capitalise", "signature",
                "addMsgsToThreads", "reportingKey", "genericFailureFix"}) {
            // The key is used as the failure message, so a missing setting is named in the
            // failure.
            assertNotNull(key, settings.findPreference(key));
        }
        ((ListPreference) settings.findPreference("pref_startTab_key")).setValue("3");
        ((CheckBoxPreference) settings.findPreference("mobiles")).setChecked(true);
        ((CheckBoxPreference) settings.findPreference("prepend")).setChecked(true);

        assertTrue(Preferences.areMobilesToBeSelected(app));
        assertTrue(Preferences.isCCList(app));
        // A new process and a new start read the changed start tab, so All is the current tab and
        // its select-all button shows in place of the Chosen one.
        newProcess();
        startGroupText();
        assertEquals(GroupText.ALL_TAB_ID, GroupText.mTabHost.getCurrentTabTag());
        assertFalse(GroupText.mMessageNewUILayout.isShown());
        assertTrue(GroupText.mAllSelectAllFAB.isShown());
        assertFalse(GroupText.mChosenSelectAllFAB.isShown());
    }

    /**
     * Both screens start a chooser wrapping a text/plain intent and finish at once.
     */
    private static void assertOpensAChooserAndCloses(android.app.Activity screen) {
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("text/plain", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void shareAndFeedbackOpenAChooserAndClose() {
        GroupText activity = startGroupText();
        assertOpensAChooserAndCloses(start(ShareAppView.class, menu(activity, R.id.menu_share)).get());
        assertOpensAChooserAndCloses(start(FeedbackView.class, menu(activity, R.id.menu_feedback)).get());
    }

    @Test
    public void helpShowsTheHelpText() {
        HelpView help = start(HelpView.class, menu(startGroupText(), R.id.menu_help)).get();
        assertTrue(texts(help.getWindow().getDecorView()).contains(app.getString(R.string.help_text)));
    }

    @Test
    public void manageGroupsWithoutTheGroupManagerOffersItFromTheMarket() {
        // With activity checks on, no group manager app is found. So the menu item and context
        // item 17 on the group list both lead to GetGroupManagerView. The checks are turned off
        // before the offer screen starts, so its market intent can be started without a matching
        // activity.
        shadowOf(app).checkActivities(true);
        Intent get = menu(startGroupText(), R.id.menu_manage_groups);
        assertEquals(GetGroupManagerView.class.getName(), get.getComponent().getClassName());

        ChooseGroupsView groups = start(ChooseGroupsView.class, new Intent(app, ChooseGroupsView.class)).get();
        pickContextItem(groups, 0, 17);
        assertEquals(GetGroupManagerView.class.getName(), shadowOf(groups).getNextStartedActivity().getComponent().getClassName());

        shadowOf(app).checkActivities(false);
        GetGroupManagerView offer = start(GetGroupManagerView.class, get).get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("http://market.android.com/search?q=pname:com.lorsatec.groupmanager",
                shadowOf(offer).getNextStartedActivity().getDataString());
        assertTrue(offer.isFinishing());
    }

    @Test
    public void textSharedIntoTheAppBecomesTheMessage() {
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Party at 8");
        // Limiting the share intent to this package makes resolveActivity look only at this app's
        // own activities. Starting it must put the shared text into the message.
        share.setPackage(app.getPackageName());
        assertEquals(GroupText.class.getName(), app.getPackageManager().resolveActivity(share, 0).activityInfo.name);
        start(GroupText.class, share);
        assertEquals("Party at 8", GroupText.mMessage.getText().toString());
    }
}
