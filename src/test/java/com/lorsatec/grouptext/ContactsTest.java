/*
 * Robolectric tests that drive the app over the sample contacts. They cover the All tab's listing,
 * ticking, select-all, filter and mobiles-only setting; the Groups and group detail tabs; the
 * Chosen tab; the separate group and number chooser screens; groups added while the user is away;
 * remembered numbers after a restart; and number labels and group equality. Each test starts from
 * AppTest's reset device. Lists fill in the background, so tests wait on adapters or counts before
 * reading rows through AppTest's layout helper.
 */
package com.lorsatec.grouptext;

import android.content.ContentValues;
import android.content.Intent;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Groups;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.lorsatec.grouptext.core.Group;
import com.lorsatec.grouptext.core.Number;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ContactsTest extends AppTest {

    /**
     * The All tab's adapter is static and its cursor arrives from a background loader, so the wait
     * ends only once both exist.
     */
    private ListView allTab(GroupText activity) throws InterruptedException {
        selectTab(GroupText.ALL_TAB_ID);
        waitUntil(() -> AllNumbersLoaderCursorSupport.AllNumbersCursorLoaderListFragment.mAdapter != null
                && AllNumbersLoaderCursorSupport.AllNumbersCursorLoaderListFragment.mAdapter.getCursor() != null);
        return fragment(activity, AllNumbersLoaderCursorSupport.AllNumbersCursorLoaderListFragment.class).getListView();
    }

    /**
     * Joins each row's name with a trailing comma, for example two rows named A and B give "A,B,",
     * the form the assertions compare.
     */
    private static String names(ListView list, int nameId) {
        StringBuilder names = new StringBuilder();
        for (View row : rows(list)) {
            names.append(text(row, nameId)).append(',');
        }
        return names.toString();
    }

    @Test
    public void allTabListsEachNumberOnceAndTickingFollowsTheCount() throws Exception {
        GroupText activity = startGroupText();
        ListView list = allTab(activity);
        // One contact with two numbers shows as two rows.
        assertEquals("Ann Lee,Bob Stone,Bob Stone,Carla Diaz,Dan Wu,", names(list, R.id.number_row_name));
        View bobMobile = rows(list).get(1);
        // The mobile row is found by its label prefix, because the two rows of one contact may
        // come in either order.
        if (!text(bobMobile, R.id.number_row_number).startsWith("Mobile")) {
            bobMobile = rows(list).get(2);
        }
        assertEquals("Mobile 07700 900002", text(bobMobile, R.id.number_row_number));

        // The first click adds the number and raises the count to one; a second click on the same
        // box removes it again.
        bobMobile.findViewById(R.id.number_row_checkbox).performClick();
        assertEquals("07700 900002", GroupText.getChosenNumbers(app).get(0).getNumber());
        assertEquals("1", GroupText.mCountTextView.getText().toString());
        bobMobile.findViewById(R.id.number_row_checkbox).performClick();
        assertEquals("0", GroupText.mCountTextView.getText().toString());
    }

    @Test
    public void allTabSelectAllTicksAllThenClearsAll() throws Exception {
        GroupText activity = startGroupText();
        allTab(activity);
        // The select-all button toggles: the first press chooses all five sample numbers and the
        // second clears them.
        GroupText.mAllSelectAllFAB.performClick();
        assertEquals(5, GroupText.getChosenNumbers(app).size());
        assertEquals("5", GroupText.mCountTextView.getText().toString());
        GroupText.mAllSelectAllFAB.performClick();
        assertEquals(0, GroupText.getChosenNumbers(app).size());
    }

    @Test
    public void filterNarrowsTheAllTabByName() throws Exception {
        GroupText activity = startGroupText();
        ListView list = allTab(activity);
        // Picking the filter menu item shows the filter field; typed text narrows the list in the
        // background, so the test waits for the count to reach two.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_filter));
        EditText filter = activity.findViewById(R.id.filter_edit_text);
        assertTrue(filter.isShown());
        filter.setText("ob");
        waitUntil(() -> list.getAdapter().getCount() == 2);
        assertEquals("Bob Stone,Bob Stone,", names(list, R.id.number_row_name));
    }

    @Test
    public void mobilesOnlySettingKeepsOnlyMobileNumbers() throws Exception {
        // The setting is stored before start, so it is already in place when the All tab first
        // loads.
        setPreference("mobiles", true);
        ListView list = allTab(startGroupText());
        assertEquals("Ann Lee,Bob Stone,Carla Diaz,", names(list, R.id.number_row_name));
    }

    @Test
    public void groupsTabListsGroupsWithCountsAndHidesSystemGroupsWhenAskedTo() throws Exception {
        // The chooser screen test below lists one more group, and this setting is not turned off
        // there.
        setPreference("systemGroups", false);
        GroupText activity = startGroupText();
        selectTab(GroupText.GROUPS_TAB_ID);
        GroupsLoaderCursorSupport.GroupsLoaderCursorListFragment groups =
                fragment(activity, GroupsLoaderCursorSupport.GroupsLoaderCursorListFragment.class);
        waitUntil(() -> groups.getListAdapter().getCount() > 0);
        List<View> rows = rows(groups.getListView());
        assertEquals("Family,Football,Old friends,", names(groups.getListView(), R.id.group_name));
        // Row 1 is the second group in name order; its count column shows how many numbers it
        // holds.
        assertEquals("2", text(rows.get(1), R.id.group_count));
    }

    @Test
    public void tappingAGroupOpensItsDetailTabWhereNumbersTickOneByOneOrAll() throws Exception {
        GroupText activity = startGroupText();
        selectTab(GroupText.GROUPS_TAB_ID);
        GroupsLoaderCursorSupport.GroupsLoaderCursorListFragment groups =
                fragment(activity, GroupsLoaderCursorSupport.GroupsLoaderCursorListFragment.class);
        waitUntil(() -> groups.getListAdapter().getCount() > 0);
        // Tapping a group row switches to the group detail tab, and the name bar appears because
        // TabsAdapter shows it only on that tab with a group name set.
        rows(groups.getListView()).get(1).performClick();
        idle();

        assertEquals(GroupText.GROUP_DETAILS_TAB_ID, GroupText.mTabHost.getCurrentTabTag());
        assertTrue(GroupText.mGroupDetailNameLayout.isShown());
        assertEquals("Football", GroupText.mGroupDetailName.getText().toString());
        // The detail list loads in the background; the wait ends once it holds the group's three
        // numbers.
        waitUntil(() -> fragment(activity, GroupDetailsLoaderCursorSupport.GroupDetailsCursorLoaderListFragment.class)
                .getListAdapter().getCount() == 3);
        ListView list = fragment(activity, GroupDetailsLoaderCursorSupport.GroupDetailsCursorLoaderListFragment.class).getListView();
        assertEquals("Bob Stone,Bob Stone,Carla Diaz,", names(list, R.id.number_row_name));

        // One row is ticked first; select-all then brings the chosen count to all three, and a
        // second press clears them.
        rows(list).get(2).findViewById(R.id.number_row_checkbox).performClick();
        assertEquals("Carla Diaz", GroupText.getChosenNumbers(app).get(0).getName());
        GroupText.mGroupDetailsSelectAllFAB.performClick();
        assertEquals(3, GroupText.getChosenNumbers(app).size());
        GroupText.mGroupDetailsSelectAllFAB.performClick();
        assertEquals(0, GroupText.getChosenNumbers(app).size());
    }

    @Test
    public void groupDetailTabWithNoGroupSaysSo() throws Exception {
        GroupText activity = startGroupText();
        selectTab(GroupText.GROUP_DETAILS_TAB_ID);
        // With no group picked, the empty text only has to appear somewhere visible, so the whole
        // decor view is searched.
        assertTrue(texts(activity.getWindow().getDecorView()).contains(app.getString(R.string.no_group_selected)));
    }

    @Test
    public void chosenTabShowsWhatWasTickedElsewhereAndItsButtonUnticksAll() throws Exception {
        GroupText activity = startGroupText();
        allTab(activity);
        // Numbers ticked on the All tab appear on the Chosen tab because a tab change rebuilds the
        // pages and the Chosen adapter reads GroupText's stored list.
        GroupText.mAllSelectAllFAB.performClick();
        selectTab(GroupText.CHOSEN_TAB_ID);
        ListView chosen = fragment(activity, ChosenNumbersLoaderSupport.ChosenNumbersArrayListFragment.class).getListView();
        assertEquals("Ann Lee,Bob Stone,Bob Stone,Carla Diaz,Dan Wu,", names(chosen, R.id.number_row_name));

        // Unticking a Chosen row drops the count from five to four; the Chosen tab's button then
        // empties both the list and the count.
        rows(chosen).get(0).findViewById(R.id.number_row_checkbox).performClick();
        assertEquals("4", GroupText.mCountTextView.getText().toString());
        GroupText.mChosenSelectAllFAB.performClick();
        assertEquals(0, chosen.getAdapter().getCount());
        assertEquals("0", GroupText.mCountTextView.getText().toString());
    }

    @Test
    public void chooseGroupsViewOpensANumberChooserWhoseRowsTickIntoTheChosenNumbers() throws Exception {
        // The chooser screens are started on their own, outside GroupText, and use their own row
        // layout ids.
        ChooseGroupsView groups = start(ChooseGroupsView.class, new Intent(app, ChooseGroupsView.class)).get();
        ListView groupList = groups.getListView();
        assertEquals("Family,Football,My Contacts,Old friends,", names(groupList, R.id.name));
        // Context item 16 on the first group row makes the screen start the number chooser,
        // passing the group name as the GROUP_NAME extra.
        pickContextItem(groups, 0, 16);
        Intent numbersIntent = shadowOf(groups).getNextStartedActivity();
        assertEquals("Family", numbersIntent.getStringExtra("GROUP_NAME"));

        // The intent the groups screen built is started unchanged, so the number chooser gets the
        // same extras.
        ChooseNumbersView numbers = start(ChooseNumbersView.class, numbersIntent).get();
        ListView numberList = numbers.getListView();
        assertEquals("Ann Lee,Bob Stone,Bob Stone,", names(numberList, R.id.name));
        ((CheckBox) rows(numberList).get(0).findViewById(R.id.checkbox)).performClick();
        assertEquals("Ann Lee", GroupText.getChosenNumbers(app).get(0).getName());
        // Select all and deselect all act on every row; once the filter text is set, select all
        // takes only the two matching rows.
        numbers.findViewById(R.id.select_all).performClick();
        assertEquals(3, GroupText.getChosenNumbers(app).size());
        numbers.findViewById(R.id.deselectall).performClick();
        assertEquals(0, GroupText.getChosenNumbers(app).size());
        ((EditText) numbers.findViewById(R.id.filter_edit_text)).setText("bob");
        numbers.findViewById(R.id.select_all).performClick();
        assertEquals(2, GroupText.getChosenNumbers(app).size());
        // Done leads back to GroupText.
        numbers.findViewById(R.id.done).performClick();
        assertEquals(GroupText.class.getName(), shadowOf(numbers).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void groupsChangedInTheGroupManagerShowWhenTheUserComesBack() {
        ActivityController<ChooseGroupsView> controller = start(ChooseGroupsView.class, new Intent(app, ChooseGroupsView.class));
        // Opening the group manager and then pausing and stopping the screen is what leaving the
        // app does. The group inserted meanwhile must be listed after restart and resume, first in
        // name order.
        controller.get().onMenuItemSelected(0, new RoboMenuItem(R.id.menu_manage_groups));
        controller.pause().stop();
        ContentValues group = new ContentValues();
        group.put(Groups.TITLE, "Book club");
        group.put(Groups.ACCOUNT_NAME, "user@example.com");
        group.put(Groups.ACCOUNT_TYPE, "com.google");
        group.put(Groups.GROUP_VISIBLE, 1);
        app.getContentResolver().insert(Groups.CONTENT_URI, group);
        controller.restart().start().resume();
        assertEquals("Book club,Family,Football,My Contacts,Old friends,", names(controller.get().getListView(), R.id.name));
    }

    @Test
    public void rememberedNumbersOfTheLastSendAreBackAfterTheAppStartsAgain() throws Exception {
        // With remembering on, the send stores the chosen numbers. The chosen list is then emptied
        // and the process reset, so the five numbers seen after the restart can only come from
        // what the send stored.
        setPreference("rememberChosen", true);
        GroupText activity = startGroupText();
        allTab(activity);
        GroupText.mAllSelectAllFAB.performClick();
        GroupText.mMessage.setText("Hello");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_send));
        GroupText.setChosenNumbers(new ArrayList<Number>(), app);

        newProcess();
        startGroupText();
        assertEquals(5, GroupText.getChosenNumbers(app).size());
    }

    @Test
    public void faxNumbersAreLabelledHomeFaxAndWorkFax() {
        startGroupText();
        // The type goes in as the text of a Phone type constant; the expected labels come from the
        // app's string resources.
        assertEquals(app.getString(R.string.home_fax), new Number("A", "1", "1", "" + Phone.TYPE_FAX_HOME).getTypeAsString());
        assertEquals(app.getString(R.string.work_fax), new Number("A", "1", "1", "" + Phone.TYPE_FAX_WORK).getTypeAsString());
    }

    @Test
    public void aNumberWithoutANicknameIsCalledByItsFirstNameAndGroupsWithoutAnIdCompare() {
        // A number with no nickname is called by the first word of its name. Groups made with a
        // name and a null id compare equal to each other, but not to one made with the longer
        // constructor.
        assertEquals("Ann", new Number("Ann Lee", "1", "1", "2").getNickName(app));
        assertTrue(new Group("Family", null).equals(new Group("Family", null)));
        assertFalse(new Group("Family", null).equals(new Group("Family", null, "1", "me", "com.google", false)));
    }
}
