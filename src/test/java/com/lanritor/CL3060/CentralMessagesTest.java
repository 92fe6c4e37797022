/*
 * Checks how messages from the central reach the app: push messages and SMS as call lists, the
 * registration SMS, the ID message and the update command.
 */
package com.lanritor.CL3060;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;

import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public class CentralMessagesTest extends AppTestBase {

    /**
     * One row in rows() form: the entry 1/Assistance/103 Stue 3/12:31/8 is expected to show 103 as
     * alias, Stue 3 as name and Time 12:31.
     */
    private static final List<String> ROW = Collections.singletonList("Assistance|Stue 3|103|Time 12:31");

    @Test
    public void pushMessageIsHandledAsACallList() {
        launch();
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("calls", "1/Assistance/103 Stue 3/12:31/8"));
        idle();
        assertEquals(ROW, rows());
    }

    @Test
    public void smsIsHandledOnlyFromTheCentralNumber() {
        prefs().edit().putString("number", "12345678").commit();
        launch();
        // An SMS from any number other than the stored one is ignored.
        sms("87654321", "1/Assistance/103 Stue 3/12:31/8");
        assertTrue(rows().isEmpty());
        sms("12345678", "1/Assistance/103 Stue 3/12:31/8");
        assertEquals(ROW, rows());
    }

    @Test
    public void registrationSmsStoresSettingsAndAnswersWithTheTokenInTwoParts() throws Exception {
        launch();
        setField(service.get(), "regID", null); // the token is not fetched yet
        // Sender and body fields are expected to be stored as number, id, name, WiFiAktiv and
        // afstil.
        sms("11223344", "regID?/7/Anna/False/True");
        assertEquals("11223344", prefs().getString("number", null));
        assertEquals("7", prefs().getString("id", null));
        assertEquals("Anna", prefs().getString("name", null));
        assertEquals("False", prefs().getString("WiFiAktiv", null));
        assertEquals("True", prefs().getString("afstil", null));
        // Re-reads SentSms each time it is called, since more SMS are sent later.
        Supplier<List<String>> replies = () -> SentSms.sent.stream().filter(sms -> sms.contains(":part")).collect(Collectors.toList());
        assertEquals(2, replies.get().size());
        String part1 = replies.get().get(0), part2 = replies.get().get(1);
        assertTrue(part1.startsWith("11223344:part1") && part2.startsWith("11223344:part2"));
        // Both prefixes, number:part1 and number:part2, are 14 characters, so substring(14) leaves
        // the text: part 1 carries exactly 155 and both together more, so the token needed two
        // SMS.
        assertEquals("11223344:part1".length() + 155, part1.length());
        assertTrue((part1.substring(14) + part2.substring(14)).length() > 155);
        // A second registration from another number must change nothing and get no answer.
        sms("99999999", "regID?/8/Eve/True/False");
        assertEquals("11223344", prefs().getString("number", null));
        assertEquals("7", prefs().getString("id", null));
        assertEquals(2, replies.get().size());
    }

    @Test
    public void idMessageStoresAndShowsTheUserAndSpeedsUpTheHeartbeat() throws Exception {
        prefs().edit().putString("number", "12345678").commit();
        launch();
        callList("ID /42/Anna/True");
        assertEquals("42", prefs().getString("id", null));
        assertEquals("Anna", prefs().getString("name", null));
        assertEquals("True", prefs().getString("afstil", null));
        assertEquals("Your username Anna", ((TextView) activity.findViewById(R.id.username)).getText().toString());
        // Down from the hour AppTestBase sets to 10000 ms.
        assertEquals(10000L, field(null, "heartbeatInterval"));
    }

    @Test
    public void updateCommandIsBroadcastToTheUpdater() {
        launch();
        callList("update");
        // get() fails the test if no updater broadcast was sent.
        Intent updater = shadowOf(app).getBroadcastIntents().stream()
                .filter(intent -> "updater".equals(intent.getAction())).findFirst().get();
        assertEquals("update", updater.getStringExtra("kommando"));
    }
}
