/*
 * Replaces SmsManager's sending in tests run with AppTestBase's config, appending each message to
 * one static list.
 */
package com.lanritor.CL3060;

import android.app.PendingIntent;
import android.telephony.SmsManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Keeps every SMS sent, as "number:text", where Robolectric keeps only the last. */
@Implements(SmsManager.class)
public class SentSms extends ShadowSmsManager {

    /**
     * Static, so it outlives tests; AppTestBase clears it before each. CopyOnWriteArrayList lets
     * tests stream it while sends add.
     */
    static final List<String> sent = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void sendTextMessage(String destinationAddress, String scAddress, String text,
            PendingIntent sentIntent, PendingIntent deliveryIntent) {
        sent.add(destinationAddress + ":" + text);
    }
}
