/*
 * Exercises the sent-message history. Rows are written with MessageHelper.addToArchive and shown
 * by ArchiveView, which can clear them or reuse one as the message. The tests also check how the
 * archive and delivery-report tables deal with a refused write, a database in an older layout, one
 * that cannot be read and a size limit. All of it lives in one database file named data.
 * olderDatabase builds that file by hand with version 1 and stores ArchiveDAO.DB_VERSION as the
 * archive version in preferences. Results are read back as archive() row strings and through the
 * delivery DAO.
 */
package com.lorsatec.grouptext;

import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListView;

import com.lorsatec.grouptext.core.MessageHelper;
import com.lorsatec.grouptext.core.Number;
import com.lorsatec.grouptext.db.ArchiveDAO;
import com.lorsatec.grouptext.db.Delivery;
import com.lorsatec.grouptext.db.DeliveryDAO;
import com.lorsatec.grouptext.db.DeliveryEntry;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HistoryTest extends AppTest {

    /**
     * Archives two messages to one recipient and opens ArchiveView through the history menu item,
     * so each test starts with two rows. The error count is set to 1 before the first write and
     * back to 0 before the second, because the first row is later expected to show 1 with its
     * reason.
     */
    private ArchiveView openHistory() {
        GroupText activity = startGroupText();
        ArrayList<Number> recipients = new ArrayList<Number>(Arrays.asList(new Number("Ann Lee", "07700 900001", "1", "2")));
        Preferences.setErrors(app, 1);
        new MessageHelper(activity).addToArchive(false, "N", recipients, "First", "No signal");
        Preferences.setErrors(app, 0);
        new MessageHelper(activity).addToArchive(true, "N", recipients, "Second", "");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_history));
        return start(ArchiveView.class, shadowOf(activity).getNextStartedActivity()).get();
    }

    @Test
    public void historyListsSentMessagesNewestFirstAndALongPressReusesOne() {
        ArchiveView history = openHistory();
        ListView list = history.getListView();
        List<View> rows = rows(list);
        assertEquals(2, rows.size());
        // Newest first: the message archived second is row 0. Its sms service column shows Y
        // because it was archived with true as the first argument.
        assertEquals("Second", text(rows.get(0), R.id.archive_message));
        assertEquals("Y", text(rows.get(0), R.id.archive_sms_service));
        assertEquals("First", text(rows.get(1), R.id.archive_message));
        // The recipients column holds the name's initials, so Ann Lee shows as AL.
        assertEquals("AL", text(rows.get(1), R.id.archive_recipients));
        assertEquals("1", text(rows.get(1), R.id.archive_errors_number));
        assertEquals("No signal", text(rows.get(1), R.id.archive_errors_reason));

        // Long-pressing the older row, at position 1, stores its text as the message, names it
        // between brackets in a toast and closes the history.
        list.getOnItemLongClickListener().onItemLongClick(list, rows.get(1), 1, 0);
        assertEquals("First", Preferences.getMMesageText(app));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("[First]"));
        assertTrue(history.isFinishing());
    }

    @Test
    public void clearHistoryAsksThenEmptiesIt() {
        ArchiveView history = openHistory();
        // Clearing asks first. Only after the positive button and idle() is the activity
        // finishing, and a fresh ArchiveView started with no intent then lists nothing.
        history.onMenuItemSelected(0, new RoboMenuItem(R.id.menu_clear_history));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(history.isFinishing());
        ArchiveView again = start(ArchiveView.class, null).get();
        assertEquals(0, again.getListView().getAdapter().getCount());
    }

    /** A database left by an older version, with the archive table as the given SQL makes it. */
    private void olderDatabase(String archiveTable) {
        // The folder is created first so that openOrCreateDatabase has somewhere to create the
        // file.
        app.getDatabasePath("data").getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("data"), null);
        db.execSQL(archiveTable);
        // Version 1 marks the file as the older layout. The archive version kept in preferences is
        // set to the current value separately on the next line.
        db.setVersion(1);
        db.close();
        Preferences.setArchiveDBVersion(app, ArchiveDAO.DB_VERSION);
    }

    @Test
    public void clearHistoryWhenTheHistoryCouldNotBeReadClosesWithoutCrashing() {
        // This file has no archives table at all, so the history cannot be read. Clearing it must
        // still finish the activity.
        olderDatabase("create table other (_id integer primary key)");
        ArchiveView history = start(ArchiveView.class, null).get();
        history.onMenuItemSelected(0, new RoboMenuItem(R.id.menu_clear_history));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(history.isFinishing());
    }

    @Test
    public void aWriteThatFailsKeepsTheStoredRowsAndAnOutdatedTableIsReplaced() {
        GroupText activity = startGroupText();
        ArrayList<Number> ann = new ArrayList<Number>(Arrays.asList(new Number("Ann Lee", "07700 900001", "1", "2")));
        new MessageHelper(activity).addToArchive(false, "N", ann, "First", "");
        // This write passes null where the first passed N, and only the first row is expected to
        // remain.
        new MessageHelper(activity).addToArchive(false, null, ann, "No attachment flag", "");
        assertEquals(Arrays.asList("First|AL|0||N|N"), archive());

        DeliveryDAO dao = Delivery.getDAO(app);
        int version = Preferences.getDeliveriesTableVersion(app);
        dao.addLimited(Delivery.DATABASE_TABLE, new DeliveryEntry("t1", "111", "Ann", Delivery.TRUE), version);
        // A delivery entry with a null name is refused: addLimited returns -1 and only one stored
        // entry remains.
        assertEquals(-1, dao.addLimited(Delivery.DATABASE_TABLE, new DeliveryEntry("t2", "222", null, Delivery.TRUE), version));
        assertEquals(1, Delivery.getAllDeliveryEntrys(dao, Delivery.getColumns()).size());
        dao.close();

        // Deleting the file and starting a new process makes the next write open the hand-built
        // file, whose archives table has an older layout. That table is expected to be replaced so
        // that Second is the only row.
        app.deleteDatabase("data");
        newProcess();
        olderDatabase("create table archives (_id integer primary key autoincrement, date text, time text, recipients text,"
                + " numberOfRecipients integer, message text, messageSegments integer, errors, errorReason, sentGoogleWay text, wasTest text)");
        new MessageHelper(activity).addToArchive(false, "N", ann, "Second", "");
        assertEquals(Arrays.asList("Second|AL|0||N|N"), archive());
    }

    @Test
    public void theHistoryIsWrittenOnceItsDatabaseOpensAfterAFailedOpen() {
        // A directory made at the database's own path makes the first open fail, so Lost is not
        // stored. Once the directory is deleted, the next write opens the database and Kept is the
        // only row.
        File path = app.getDatabasePath("data");
        path.mkdirs();
        ArrayList<Number> ann = new ArrayList<Number>(Arrays.asList(new Number("Ann Lee", "07700 900001", "1", "2")));
        new MessageHelper(app).addToArchive(false, "N", ann, "Lost", "");
        path.delete();
        new MessageHelper(app).addToArchive(false, "N", ann, "Kept", "");
        assertEquals(Arrays.asList("Kept|AL|0||N|N"), archive());
    }

    @Test
    public void deliveryReportsAreReadBackAllOrByTimeStampAndKeptToTheLimit() {
        DeliveryDAO dao = Delivery.getDAO(app);
        int version = Preferences.getDeliveriesTableVersion(app);
        dao.addLimited(Delivery.DATABASE_TABLE, new DeliveryEntry("t1", "111", "Ann", Delivery.TRUE), version);
        // The status no reads back as N, while Delivery.TRUE, used for t1, reads back as Y.
        dao.addLimited(Delivery.DATABASE_TABLE, new DeliveryEntry("t2", "222", "Bob", "no"), version);

        assertEquals(2, Delivery.getAllDeliveryEntrys(dao, Delivery.getColumns()).size());
        List<DeliveryEntry> t1 = Delivery.getDeliveryEntrysForTimeStamp(dao, Delivery.getColumns(), "t1");
        assertEquals("Ann/Y", t1.get(0).getName() + "/" + t1.get(0).wasOK());
        assertEquals("N", Delivery.getDeliveryEntrysForTimeStamp(dao, Delivery.getColumns(), "t2").get(0).wasOK());

        // With t1 and t2 already stored, the loop adds MAX_ENTRIES - 1 more entries, one over the
        // limit in total. The count stays at MAX_ENTRIES and t1, the first entry added, is the one
        // dropped.
        for (int i = 2; i <= Delivery.MAX_ENTRIES; i++) {
            dao.addLimited(Delivery.DATABASE_TABLE, new DeliveryEntry("t" + i, "333", "Cy", Delivery.TRUE), version);
        }
        assertEquals(Delivery.MAX_ENTRIES, Delivery.getAllDeliveryEntrys(dao, Delivery.getColumns()).size());
        assertEquals(0, Delivery.getDeliveryEntrysForTimeStamp(dao, Delivery.getColumns(), "t1").size());
        dao.close();
    }
}
