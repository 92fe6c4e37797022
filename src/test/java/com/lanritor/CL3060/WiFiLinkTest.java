/*
 * Tests how CentralService1 reaches the central. When Wi-Fi is reported connected it uses a TCP
 * socket, and when there is no link it sends SMS in parts of at most 160 characters. Once the
 * service is destroyed it does not react at all. Wi-Fi state is faked by giving the shadow
 * ConnectivityManager a NetworkInfo. The first test then acts as the central on localhost and uses
 * await because the service's effects arrive asynchronously.
 */
package com.lanritor.CL3060;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class WiFiLinkTest extends AppTestBase {

    /**
     * Replaces the TYPE_WIFI entry with a network of the given state, marked available and with
     * subtype 0.
     */
    private void wifi(ConnectivityManager connectivity, NetworkInfo.DetailedState detailed, NetworkInfo.State state) {
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(detailed, ConnectivityManager.TYPE_WIFI, 0, true, state));
    }

    @Test
    public void centralOnTheLinkGetsTheLogAndSendsAndReceives() throws Exception {
        launch();
        // Logged before any link exists, so the test can check that this backlog is delivered once
        // the socket opens. The pattern expects a dd-dd-dddd dd:dd:dd timestamp.
        CentralService1.log(new Exception("before the link"));
        await(() -> Pattern.compile("\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d:\\d\\d java.lang.Exception: before the link\n").matcher(logFile()).find());
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        wifi(connectivity, NetworkInfo.DetailedState.CONNECTED, NetworkInfo.State.CONNECTED);
        Socket central = null;
        // Retries every 100 ms for up to 200 tries, about 20 s, until the service accepts
        // connections on 15964 after the Wi-Fi change.
        for (int i = 0; central == null; i++) {
            try {
                central = new Socket("127.0.0.1", 15964);
            } catch (java.io.IOException refused) {
                assertTrue(i < 200);
                Thread.sleep(100);
            }
        }
        try {
            // Makes readLine throw after 10 s instead of hanging if an expected line never comes.
            central.setSoTimeout(10000);
            BufferedReader in = new BufferedReader(new InputStreamReader(central.getInputStream()));
            String line;
            while (!(line = in.readLine()).endsWith(" before the link")) {
            }
            // Once the backlog has been sent, the log file is expected to be emptied.
            await(() -> logFile().isEmpty());
            // Autoflush sends the line at once. The "/" fields become the row "Assistance|Stue
            // 3|103|Time 12:31": "103 Stue 3" is split into number 103 and room "Stue 3", and the
            // time gains a "Time " prefix.
            new PrintWriter(central.getOutputStream(), true).println("1/Assistance/103 Stue 3/12:31/8");
            await(() -> !rows().isEmpty());
            assertEquals(Collections.singletonList("Assistance|Stue 3|103|Time 12:31"), rows());
            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            // The last broadcast must be addressed to the app's own package.
            assertEquals(app.getPackageName(), sent.get(sent.size() - 1).getPackage());
            CentralService1.send("hello");
            while (!(line = in.readLine()).endsWith("hello")) {
            }
            // Outgoing lines carry the value read by field(null, "MAC") directly before the text.
            assertEquals(field(null, "MAC") + "hello", line);
        } finally {
            // Resets Wi-Fi to disconnected so later tests start without a link.
            wifi(connectivity, NetworkInfo.DetailedState.DISCONNECTED, NetworkInfo.State.DISCONNECTED);
            central.close();
        }
    }

    @Test
    public void withoutLinkSendGoesBySmsInPartsOf160() throws Exception {
        // Stored before launch so the SMS path has a number to use. Sent messages are recorded as
        // "number:text".
        prefs().edit().putString("number", "12345678").commit();
        launch();
        char[] text = new char[350];
        Arrays.fill(text, 'x');
        CentralService1.send(new String(text));
        java.util.function.Supplier<List<String>> parts = () -> SentSms.sent.stream()
                .filter(sms -> sms.startsWith("12345678:x")).collect(Collectors.toList());
        // 350 characters split as 160 + 160 + 30, giving three messages.
        await(() -> parts.get().size() == 3);
        assertEquals(Arrays.asList(160, 160, 30), parts.get().stream()
                .map(sms -> sms.length() - "12345678:".length()).collect(Collectors.toList()));
    }

    @Test
    public void stoppedServiceIgnoresListsReleasesTheWakeLockAndSaysSo() throws Exception {
        launch();
        // Destroyed before the list arrives. The list must then add no rows, the wake lock must be
        // released, and the log must record " service destroyed".
        service.destroy();
        callList("1/Assistance/103 Stue 3/12:31/8");
        assertTrue(rows().isEmpty());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        await(() -> logFile().contains(" service destroyed\n"));
    }
}
