package com.lorsatec.grouptext;

import android.telephony.SmsManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * The device's part of SmsManager: it has an SMS subscription, so messages can be divided into
 * parts. Sending is still recorded by Robolectric's SmsManager.
 */
@Implements(SmsManager.class)
public class DeviceSmsManager extends ShadowSmsManager {

    @Implementation
    protected int getSubscriptionId() {
        return 1;
    }
}
