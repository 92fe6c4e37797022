/*
 * Checks phone calls: placing a call from a row's long-press dialog, and tracking and reporting
 * calls from Android's phone-state broadcasts. Long presses are simulated with MotionEvents sent
 * to the list, and reports to the central are read from the SMS kept by SentSms.
 */
package com.lanritor.CL3060;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioTrack;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

public class PhoneCallsTest extends AppTestBase {

    /** Long-presses the row, checks the dialog's title and chooses the item. */
    private void longPressAndChoose(int position, String alias, int item) {
        View row = activity.recyclerView.getChildAt(position);
        // Centre of the row; getX and getY are relative to the RecyclerView, the space its
        // dispatchTouchEvent expects.
        float x = row.getX() + row.getWidth() / 2f, y = row.getY() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        activity.recyclerView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // A second of looper time passes the long-press timeout, so the long press is detected
        // before the up event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.recyclerView.dispatchTouchEvent(MotionEvent.obtain(down, down + 1000, MotionEvent.ACTION_UP, x, y, 0));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView title = dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
        assertEquals("Contact " + alias, title.getText().toString());
        // The view may be null here; item is the chosen index.
        dialog.getListView().performItemClick(null, item, item);
        idle();
    }

    /**
     * Drops started activities until one with ACTION_CALL; null once none is left.
     */
    private Intent nextCall() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null && !Intent.ACTION_CALL.equals(intent.getAction())) {
        }
        return intent;
    }

    @Test
    public void longPressOnARowCallsTheCentralOrTellsWhyNot() {
        prefs().edit().putString("number", "12345678").commit();
        launch();
        // Rows come out in this order: 102, 103, then 104.
        callList("3/Voice call/102 Stue 2/12:30/9,1/Assistance/103 Stue 3/12:31/8,0/T1/104 Stue 4/5");
        // Item 1 is expected to start no call; item 0 calls the stored central number and records
        // the row in CallReceiver, with the entry's last field as abonnentID.
        longPressAndChoose(0, "102", 1);
        assertEquals(null, nextCall());
        longPressAndChoose(0, "102", 0);
        assertEquals("tel:12345678", nextCall().getData().toString());
        assertEquals("outgoing", CallReceiver.type);
        assertEquals("102 Stue 2", CallReceiver.name);
        assertEquals("12345678", CallReceiver.nummer);
        assertEquals("0", CallReceiver.abonnentType);
        assertEquals("9", CallReceiver.abonnentID);
        // The assistance row and the 104 row are expected to refuse with a toast and start no
        // call.
        longPressAndChoose(1, "103", 0);
        assertEquals("Cannot connect to Assistance", ShadowToast.getTextOfLatestToast());
        longPressAndChoose(2, "104", 0);
        assertEquals("104 has no voice communication", ShadowToast.getTextOfLatestToast());
        assertEquals(null, nextCall());
    }

    private void phoneState(String state) {
        // Every state change carries the same incoming number, which PhoneCallReceiver reads only
        // on RINGING.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "55555555"));
        idle();
    }

    private List<String> reports() {
        // Reports are SMS to the central number whose text starts AA0.
        return SentSms.sent.stream().filter(sms -> sms.startsWith("12345678:AA0")).collect(Collectors.toList());
    }

    @Test
    public void phoneCallsAreReportedToTheCentralAndTracked() {
        launch();
        // Set directly, as if a call from the list were under way.
        CentralService1.ID = "7";
        CallReceiver.nummer = "12345678";
        CallReceiver.abonnentID = "9";
        callList("6/3/2/4");
        AudioTrack alarm = CentralService1.audioTrack;
        // The dialled number must come before OFFHOOK, which PhoneCallReceiver turns into an
        // outgoing call start since the phone did not ring.
        app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "12345678"));
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        // Going off hook stops the alarm at once; the first report waits.
        assertEquals(AudioTrack.STATE_UNINITIALIZED, alarm.getState());
        assertTrue(reports().isEmpty());
        // Within four seconds of looper time the first report is sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(List.of("12345678:AA07A209FE"), reports());
        // Hanging up sends the second report and clears nummer and type.
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        assertEquals(List.of("12345678:AA07A209FE", "12345678:AA07A0FE"), reports());
        assertEquals("", CallReceiver.nummer);
        assertEquals("", CallReceiver.type);

        // RINGING then IDLE is a missed call in PhoneCallReceiver; mobilKald is set on ringing and
        // cleared by the miss.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        assertEquals("Incoming Call Started", ShadowToast.getTextOfLatestToast());
        assertTrue(CallReceiver.mobilKald);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        assertEquals("Missed Call", ShadowToast.getTextOfLatestToast());
        assertFalse(CallReceiver.mobilKald);
        // RINGING, OFFHOOK, IDLE is an answered incoming call: OFFHOOK after RINGING fires no
        // hook, and IDLE fires onIncomingCallEnded.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        assertEquals("Incoming Call Ended", ShadowToast.getTextOfLatestToast());
        assertFalse(CallReceiver.mobilKald);
        // Incoming calls add no report: still the two from the outgoing call.
        assertEquals(2, reports().size());
    }
}
