/*
 * Drives sending a message later. LaterScheduleView takes a date and a time, then sets an
 * AlarmManager alarm and adds a pending row in LaterDatabaseImpl. LaterMessagesView lists the
 * pending rows and cancels them. When the alarm fires, or the boot broadcast arrives, work is
 * handed to the job scheduler. DeviceJobScheduler keeps each enqueued intent, so a test takes the
 * single one and passes it to the job service's onHandleWork. The test then checks the texts
 * DeviceSmsManager recorded, the pending rows left and the archive. Alarms are read from
 * Robolectric's shadow AlarmManager, and their times are compared to the minute.
 */
package com.lorsatec.grouptext;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.lorsatec.grouptext.access.LaterDatabaseImpl;
import com.lorsatec.grouptext.core.LaterMessageHelper;
import com.lorsatec.grouptext.core.Number;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LaterTest extends AppTest {

    private static final Number ANN = new Number("Ann Lee", "07700 900001", "1", "2");
    private static final Number BOB = new Number("Bob Stone", "07700 900002", "2", "2");

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE));
    }

    /**
     * Searches the view tree depth-first for the first Button whose label equals text exactly. It
     * returns null if none matches, and a caller that clicks the result then fails with a
     * NullPointerException.
     */
    private static Button button(View view, String text) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(text)) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Opens Send later from GroupText's menu with the message and numbers chosen. */
    private LaterScheduleView openSendLater(String message) {
        GroupText activity = startGroupText();
        GroupText.setChosenNumbers(new ArrayList<Number>(Arrays.asList(ANN, BOB)), app);
        GroupText.mMessage.setText(message);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_later));
        Intent later = shadowOf(activity).getNextStartedActivity();
        main.pause();
        // A null intent means GroupText opened no schedule screen, as happens with an empty
        // message, so null is returned and nothing is started.
        return later == null ? null : start(LaterScheduleView.class, later).get();
    }

    /**
     * Opens the date picker through its labelled button, sets the day from when and confirms, then
     * does the same for the time. idle() runs after each button click, before the dialog is
     * fetched as the latest one.
     */
    private void pick(LaterScheduleView screen, Calendar when) {
        View root = screen.getWindow().getDecorView();
        button(root, app.getString(R.string.pick_a_date)).performClick();
        idle();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        button(root, app.getString(R.string.pick_a_time)).performClick();
        idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(when.get(Calendar.HOUR_OF_DAY), when.get(Calendar.MINUTE));
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Returns today shifted by days at 10:30 local time, so inDays(-1) is yesterday at 10:30.
     * Seconds and milliseconds stay those of the current moment, which is why trigger times are
     * compared in whole minutes.
     */
    private static Calendar inDays(int days) {
        Calendar when = Calendar.getInstance();
        when.add(Calendar.DAY_OF_MONTH, days);
        when.set(Calendar.HOUR_OF_DAY, 10);
        when.set(Calendar.MINUTE, 30);
        return when;
    }

    /** The one piece of work handed to the job scheduler, checked to be for the given service. */
    private static Intent enqueuedWork(Class<?> service) {
        assertEquals(1, DeviceJobScheduler.work.size());
        assertEquals(service.getName(), DeviceJobScheduler.work.get(0).getComponent().getClassName());
        return DeviceJobScheduler.work.get(0);
    }

    @Test
    public void sendLaterSchedulesTheMessageForThePickedDateAndTime() {
        LaterScheduleView screen = openSendLater("See you");
        assertEquals("See you", text(screen.getWindow().getDecorView(), R.id.later_message));
        View set = screen.findViewById(R.id.later_set_button);
        // The set button starts hidden but still handles a click, which only shows the toast
        // asking for a date and a time.
        assertTrue(set.getVisibility() != View.VISIBLE);
        set.performClick();
        assertEquals(app.getString(R.string.later_please_set_a_date_and_a_time), ShadowToast.getTextOfLatestToast());

        Calendar when = inDays(1);
        pick(screen, when);
        assertTrue(set.isShown());
        set.performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        // Both sides are cut to whole minutes, because the pickers set only the hour and minute
        // while when keeps the current seconds.
        assertEquals(when.getTimeInMillis() / 60000, alarm.getTriggerAtMs() / 60000);
        LaterDatabaseImpl db = new LaterDatabaseImpl(app);
        assertEquals("See you", db.getMessage(db.getPendingNotification(db.getPendingNotifications(), 0)));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.later_message_1)));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aTimeInThePastOrNoMessageIsRefusedWithItsToast() {
        LaterScheduleView screen = openSendLater("See you");
        pick(screen, inDays(-1));
        screen.findViewById(R.id.later_set_button).performClick();
        assertEquals(app.getString(R.string.later_please_set_a_later_date_and_a_time), ShadowToast.getTextOfLatestToast());
        assertNull(alarms().getNextScheduledAlarm());

        // With an empty message GroupText starts no screen and shows the enter-a-message toast
        // instead.
        assertNull(openSendLater(""));
        assertEquals(app.getString(R.string.enter_a_message), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Adds both an alarm and a matching pending row under the same id, without going through the
     * schedule screen.
     */
    private void schedule(int id, Calendar when, String message) {
        ArrayList<String> numbers = new ArrayList<String>(Arrays.asList(ANN.getNumber(), BOB.getNumber()));
        ArrayList<String> names = new ArrayList<String>(Arrays.asList(ANN.getName(), BOB.getName()));
        new LaterMessageHelper().scheduleMessageAlarm(id, message, when, numbers, names, app);
        new LaterDatabaseImpl(app).addNotification(id, when.getTimeInMillis(), message, numbers, names);
    }

    @Test
    public void laterMessagesListsThePendingOnesEarliestFirstAndATapCancelsOne() {
        // The ids follow the order added, not the times, so row 0 being First (in one day) shows
        // that the list is sorted by time.
        schedule(1, inDays(2), "Second");
        schedule(2, inDays(1), "First");
        schedule(3, inDays(3), "Third");
        GroupText activity = startGroupText();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_later_messages));
        LaterMessagesView screen = start(LaterMessagesView.class, shadowOf(activity).getNextStartedActivity()).get();
        ListView list = screen.getListView();
        assertEquals("First", text(rows(list).get(0), R.id.later_message));
        assertEquals("07700 900001;07700 900002", text(rows(list).get(0), R.id.later_numbers));

        rows(list).get(0).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Each confirmed tap removes one alarm: three become two, then one, and after the last tap
        // the screen finishes with none left.
        assertEquals(2, alarms().getScheduledAlarms().size());
        assertEquals("Second", text(rows(list).get(0), R.id.later_message));
        rows(list).get(0).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals("Third", new LaterDatabaseImpl(app).getMessage(new LaterDatabaseImpl(app).getPendingNotification(
                new LaterDatabaseImpl(app).getPendingNotifications(), 0)));
        assertEquals(1, rows(list).size());

        rows(list).get(0).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(screen.isFinishing());
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void whenTheAlarmFiresTheMessageIsSentToEachNumberAndArchived() throws Exception {
        startGroupText();
        // $firstname is filled in for each recipient when sending, giving Hello Ann and Hello Bob,
        // while the archive keeps the text as written.
        schedule(1, inDays(1), "Hello $firstname");
        // Firing the alarm only enqueues work. The service is then built and onHandleWork is
        // called with that one intent, as the system would do.
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        idle();

        Robolectric.buildService(LaterAlarmJobIntentService.class).create().get()
                .onHandleWork(enqueuedWork(LaterAlarmJobIntentService.class));
        assertEquals(Arrays.asList("07700 900001: Hello Ann", "07700 900002: Hello Bob"), DeviceSmsManager.sent);
        assertEquals(0, new LaterDatabaseImpl(app).getPendingNotifications().length());
        // The test polls until one archive row exists. Its recipients are the initials of each
        // name, joined by a comma and a space.
        waitUntil(() -> archive().size() == 1);
        assertEquals("Hello $firstname|AL, BS|0||N|N", archive().get(0));
    }

    @Test
    public void afterBootFutureMessagesAreScheduledAgainAndPastOnesDropped() {
        ArrayList<String> numbers = new ArrayList<String>(Arrays.asList(ANN.getNumber()));
        new LaterDatabaseImpl(app).addNotification(1, inDays(1).getTimeInMillis(), "Future", numbers, numbers);
        new LaterDatabaseImpl(app).addNotification(2, inDays(-1).getTimeInMillis(), "Past", numbers, numbers);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();

        Robolectric.buildService(LaterBootJobIntentService.class).create().get()
                .onHandleWork(enqueuedWork(LaterBootJobIntentService.class));
        // The boot work schedules an alarm only for the future row. getNextScheduledAlarm removes
        // the alarm it returns, so the second call finds none. The past row is dropped from the
        // database, leaving one pending row.
        assertEquals(inDays(1).getTimeInMillis() / 60000, alarms().getNextScheduledAlarm().getTriggerAtMs() / 60000);
        assertNull(alarms().getNextScheduledAlarm());
        assertEquals(1, new LaterDatabaseImpl(app).getPendingNotifications().length());
    }
}
