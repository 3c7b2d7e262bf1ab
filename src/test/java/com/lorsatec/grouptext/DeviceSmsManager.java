package com.lorsatec.grouptext;

import android.app.Activity;
import android.app.PendingIntent;
import android.telephony.SmsManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part of SmsManager: it has an SMS subscription, so messages can be divided into
 * parts, and like the network it reports a result for each part sent through its sent intent.
 * Every text sent is kept, as "number: text".
 */
@Implements(SmsManager.class)
public class DeviceSmsManager extends ShadowSmsManager {

    public static final List<String> sent = Collections.synchronizedList(new ArrayList<String>());
    /** The result the network reports for every part. */
    public static int result = Activity.RESULT_OK;

    @Implementation
    protected int getSubscriptionId() {
        return 1;
    }

    @Implementation
    protected void sendTextMessage(String destination, String scAddress, String text,
                                   PendingIntent sentIntent, PendingIntent deliveryIntent) {
        super.sendTextMessage(destination, scAddress, text, sentIntent, deliveryIntent);
        sent.add(destination + ": " + text);
        report(sentIntent);
    }

    @Implementation
    protected void sendMultipartTextMessage(String destination, String scAddress, ArrayList<String> parts,
                                            ArrayList<PendingIntent> sentIntents, ArrayList<PendingIntent> deliveryIntents) {
        super.sendMultipartTextMessage(destination, scAddress, parts, sentIntents, deliveryIntents);
        sent.add(destination + ": " + String.join("", parts));
        for (PendingIntent sentIntent : sentIntents) {
            report(sentIntent);
        }
    }

    private static void report(PendingIntent sentIntent) {
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(shadowOf(sentIntent).getSavedIntent(),
                null, null, null, result, null, null);
    }
}
