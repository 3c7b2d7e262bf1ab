/*
 * Exercises GroupText's send menu action end to end. startWith puts the recipients and message
 * into GroupText's static state after launch, and send picks the menu item. Each test then checks
 * what DeviceSmsManager recorded, the toasts and dialogs shown, the error preferences and the
 * archive rows. Tests that send by SMS use waitUntil until the archive holds a row before
 * asserting; the messaging-app and image paths start an intent at once. Archive rows are
 * pipe-separated: message, recipient initials, error count, error reason, a flag that is Y when
 * the send was handed to another app, and one that is Y when an image was attached.
 */
package com.lorsatec.grouptext;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import com.lorsatec.grouptext.core.Number;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SendingTest extends AppTest {

    /**
     * The names give the initials AL and BS seen in the CC prefixes and the archive rows.
     */
    private static final Number ANN = new Number("Ann Lee", "07700 900001", "1", "2");
    private static final Number BOB = new Number("Bob Stone", "07700 900002", "2", "2");

    /**
     * Recipients and text are set only after startGroupText returns, through the same static
     * fields the activity reads when sending.
     */
    private GroupText startWith(String message, Number... chosen) {
        GroupText activity = startGroupText();
        GroupText.setChosenNumbers(new ArrayList<Number>(Arrays.asList(chosen)), app);
        GroupText.mMessage.setText(message);
        return activity;
    }

    private void send(GroupText activity) {
        // Sends by selecting the send menu item, the way the toolbar would, rather than calling a
        // send method directly.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_send));
    }

    @Test
    public void sendMyWaySendsOnePersonalisedTextPerNumberAndArchivesIt() throws Exception {
        setPreference("prepend", true);
        setPreference("signature", "Sent by me");
        GroupText activity = startWith("Hi $firstname", ANN, BOB);
        send(activity);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        waitUntil(() -> archive().size() == 1);

        // With prepend on, each copy carries the other recipients' initials: Ann's gets BS and
        // Bob's gets AL. $firstname becomes each person's first name, and the signature follows on
        // a new line. The recorder stores entries as "number: text".
        assertEquals(Arrays.asList("07700 900001: (CC: BS) Hi Ann\nSent by me", "07700 900002: (CC: AL) Hi Bob\nSent by me"),
                DeviceSmsManager.sent);
        assertFalse(progress.isShowing());
        // The completion toast is expected to contain the sent count 2, with spaces on both sides
        // so that digits inside other text don't match.
        assertTrue(ShadowToast.getTextOfLatestToast().contains(" 2 "));
        // The archive keeps the template plus signature, not the personalised text or the CC
        // prefix. Its fields are initials AL, BS, 0 errors, an empty reason, N and N.
        assertEquals("Hi $firstname\nSent by me|AL, BS|0||N|N", archive().get(0));
        // A successful send leaves the message box empty.
        assertEquals("", GroupText.mMessage.getText().toString());
    }

    @Test
    public void withoutPhoneAndSmsPermissionsTheyAreAskedForAndNothingIsSent() {
        // Only SEND_SMS is denied, yet the request is expected to include it, and nothing may
        // reach the recorder.
        shadowOf(app).denyPermissions(Manifest.permission.SEND_SMS);
        GroupText activity = startWith("Hi", ANN);
        send(activity);
        idle();
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.SEND_SMS));
        assertTrue(DeviceSmsManager.sent.isEmpty());
    }

    @Test
    public void aFailedPartCountsAnErrorKeepsItsReasonAndTheAlertShowsAfterTheSend() throws Exception {
        // Every result in this test is reported as radio off, so both numbers fail and the error
        // count reaches 2.
        DeviceSmsManager.result = SmsManager.RESULT_ERROR_RADIO_OFF;
        GroupText activity = startWith("Hi", ANN, BOB);
        send(activity);
        waitUntil(() -> archive().size() == 1);

        assertEquals(2, Preferences.getErrors(app));
        assertEquals(app.getString(R.string.sms_radio_off_message), Preferences.getErrorReason(app));
        String alert = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // The alert ends with the stored reason followed by a full stop.
        assertTrue(alert.endsWith(app.getString(R.string.sms_radio_off_message) + "."));
        // The archive row records the same 2 errors as the preferences.
        assertTrue(archive().get(0).startsWith("Hi|AL, BS|2|"));
    }

    @Test
    public void genericFailureWorkaroundWaitsForEachResultThenArchives() throws Exception {
        // With the generic-failure workaround on and every result a generic failure, the send
        // still completes and archives one row.
        setPreference("genericFailureFix", true);
        DeviceSmsManager.result = SmsManager.RESULT_ERROR_GENERIC_FAILURE;
        GroupText activity = startWith("Hi $lastname", ANN, BOB);
        send(activity);
        waitUntil(() -> archive().size() == 1);

        // Without prepend there is no CC prefix; $lastname becomes Lee and Stone.
        assertEquals(Arrays.asList("07700 900001: Hi Lee", "07700 900002: Hi Stone"), DeviceSmsManager.sent);
        assertEquals("Hi $lastname|AL, BS|2|" + app.getString(R.string.sms_generic_failure_message) + "|N|N", archive().get(0));
    }

    @Test
    public void messagingAppSendOpensAnSmsIntentToAllNumbersAndRefusesPlaceholders() throws Exception {
        setPreference("googleSend", true);
        GroupText activity = startWith("Hi $fullname", ANN, BOB);
        send(activity);
        // One intent addressed to all numbers can't personalise text, so a placeholder is refused
        // with a toast and no activity starts.
        assertEquals(app.getString(R.string.no_substitutions_with_google), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        GroupText.mMessage.setText("Hi all");
        send(activity);
        Intent sms = shadowOf(activity).getNextStartedActivity();
        // Numbers are joined with ";" into a single smsto: URI, and the text travels in the
        // sms_body extra. The archive row is already there without waiting and has the first flag
        // set to Y.
        assertEquals("smsto:07700 900001;07700 900002", sms.getData().toString());
        assertEquals("Hi all", sms.getStringExtra("sms_body"));
        assertEquals("Hi all|AL, BS|0||Y|N", archive().get(0));
    }

    @Test
    public void messagingAppSendAfterANormalSendArchivesOnlyItsOwnRecipient() throws Exception {
        GroupText activity = startWith("Hi", ANN, BOB);
        send(activity);
        waitUntil(() -> archive().size() == 1);
        setPreference("googleSend", true);
        // Carla replaces the earlier recipients, so this archive row must list only CD.
        GroupText.setChosenNumbers(new ArrayList<Number>(Arrays.asList(new Number("Carla Diaz", "07700 900003", "3", "17"))), app);
        GroupText.mMessage.setText("Hi Carla");
        send(activity);
        assertEquals("smsto:07700 900003", shadowOf(activity).getNextStartedActivity().getData().toString());
        assertEquals("Hi Carla|CD|0||Y|N", archive().get(1));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_history));
        ArchiveView history = start(ArchiveView.class, shadowOf(activity).getNextStartedActivity()).get();
        // A count of 1 in the first history row can only be Carla's entry, since the earlier send
        // had two recipients.
        assertEquals("1", text(rows(history.getListView()).get(0), R.id.archive_recipients_number));
    }

    @Test
    public void attachedImageGoesInAnMmsIntentToTheNumbers() throws Exception {
        ComponentName messagingApp = new ComponentName("com.example.messages", "com.example.messages.Compose");
        IntentFilter takesImages = new IntentFilter(Intent.ACTION_SEND);
        takesImages.addDataType("image/*");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(messagingApp);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(messagingApp, takesImages);
        GroupText activity = startWith("Look", ANN, BOB);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_attach_image));
        assertEquals(app.getString(R.string.attachment_option_selected),
                ((android.widget.TextView) activity.findViewById(R.id.main_attachment_name)).getText().toString());

        send(activity);
        // The MMS intent arrives wrapped in a chooser started for a result, and is unwrapped from
        // its EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent mms = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", mms.getType());
        assertEquals(messagingApp, app.getPackageManager().resolveActivity(mms, 0).activityInfo.getComponentName());
        assertEquals("07700 900001;07700 900002", mms.getStringExtra("address"));
        assertEquals("dummyUri", mms.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        // Both flags are Y here: the send was handed to another app and carried an image.
        assertEquals("Look|AL, BS|0||Y|Y", archive().get(0));
    }

    @Test
    public void anEmptyMessageOrNoNumbersIsRefusedWithItsToast() {
        // A message of only spaces is refused as empty.
        GroupText activity = startWith("  ", ANN);
        send(activity);
        assertEquals(app.getString(R.string.enter_a_message), ShadowToast.getTextOfLatestToast());
        // With a valid message but no numbers, the second check's toast replaces the first.
        GroupText.setChosenNumbers(new ArrayList<Number>(), app);
        GroupText.mMessage.setText("Hi");
        send(activity);
        assertEquals(app.getString(R.string.chose_at_least_one_number), ShadowToast.getTextOfLatestToast());
        // Running the looper makes sure no posted work sends anything later either.
        idle();
        assertTrue(DeviceSmsManager.sent.isEmpty());
    }

    @Test
    public void counterShowsTheLengthAndPartsAsSentAndPlaceholdersAreRed() {
        setPreference("prepend", true);
        setPreference("signature", "Me");
        startWith("", ANN, BOB);
        GroupText.mMessage.setText("Hi $firstname");
        // The counter measures the text as sent for Ann: "(CC: BS) " is 9 characters, "Hi
        // $firstname" 13, the newline 1 and "Me" 2. That makes 25 in one part, shown as "25/1 ".
        String asSent = "(CC: BS) Hi $firstname\nMe";
        assertEquals(asSent.length() + "/1 ", GroupText.mCharCountTextView.getText().toString());
        Spanned text = GroupText.mMessage.getText();
        ForegroundColorSpan[] red = text.getSpans(0, text.length(), ForegroundColorSpan.class);
        assertEquals(1, red.length);
        // The only coloured span starts at index 3, where $firstname begins in "Hi $firstname",
        // and its colour is opaque red.
        assertEquals(3, text.getSpanStart(red[0]));
        assertEquals(0xffff0000, red[0].getForegroundColor());
    }
}
