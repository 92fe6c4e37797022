package com.lanritor.CL3060;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import io.paperdb.Paper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Starts the app as the host does and resets the static state that lives on between tests. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = SentSms.class)
public abstract class AppTestBase {

    protected Application app;
    protected MainActivity1 activity;
    protected ServiceController<CentralService1> service;

    @Before
    public void resetStatics() throws Exception {
        app = RuntimeEnvironment.getApplication();
        SentSms.sent.clear();
        Paper.init(app);
        Paper.book().destroy();
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
        MainActivity1.muteState = false;
        MainActivity1.vibrateState = true;
        CentralService1.ma = null;
        CentralService1.audioTrack = null;
        CentralService1.optaget = false;
        CentralService1.calls = "";
        CentralService1.number = "";
        CentralService1.ID = null;
        setField(null, "online", true);
        setField(null, "mBufferOut", null);
        setField(null, "heartbeatInterval", 1000L * 60 * 60);
        CallReceiver.type = "";
        CallReceiver.name = CallReceiver.nummer = CallReceiver.abonnentType = CallReceiver.abonnentID = null;
        CallReceiver.WiFiKald = CallReceiver.mobilKald = CallReceiver.soundStopped = false;
        prefs().edit().putString("broadcast", "127.0.0.1").commit();
    }

    private static Field serviceField(String name) throws Exception {
        Field field = CentralService1.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Sets a private field of the service, or a static one with a null target. */
    protected static void setField(Object target, String name, Object value) throws Exception {
        serviceField(name).set(target, value);
    }

    /** A private field of the service, or a static one with a null target. */
    protected static Object field(Object target, String name) throws Exception {
        return serviceField(name).get(target);
    }

    protected android.content.SharedPreferences prefs() {
        return app.getSharedPreferences("preferences", Context.MODE_PRIVATE);
    }

    /** Launches MainActivity1 as the launcher would and creates the service as Android would. */
    protected void launch() {
        activity = Robolectric.buildActivity(MainActivity1.class).setup().get();
        service = Robolectric.buildService(CentralService1.class).create();
        idle();
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    protected void callList(String list) {
        app.sendBroadcast(new Intent("faci.DataReceived").putExtra("DataReceived", list));
        idle();
    }

    /** Delivers an SMS as Android does, as an SMS-DELIVER pdu with a UCS-2 body. */
    protected void sms(String from, String body) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0); // no service centre
        pdu.write(0x04); // SMS-DELIVER, no more messages
        pdu.write(from.length());
        pdu.write(0x81); // unknown type of number
        String digits = from.length() % 2 == 0 ? from : from + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        pdu.write(0); // protocol
        pdu.write(0x08); // UCS-2
        pdu.writeBytes(new byte[] {0x62, 0x21, (byte) 0x81, 0x21, 0x43, 0, 0}); // time stamp
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(text.length);
        pdu.writeBytes(text);
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] {pdu.toByteArray()}));
        idle();
    }

    /** Idles the main looper until the condition holds, for at most ten seconds. */
    protected void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            idle();
        }
        org.junit.Assert.assertTrue(condition.getAsBoolean());
    }

    /** The text of the app's log.txt, "" while it does not exist. */
    protected String logFile() {
        try {
            return new String(java.nio.file.Files.readAllBytes(app.getFileStreamPath("log.txt").toPath()));
        } catch (java.io.IOException e) {
            return "";
        }
    }

    /** The rows the list shows, each as "kaldType|displayNavn|alias|tid". */
    protected List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < activity.recyclerView.getChildCount(); i++) {
            View row = activity.recyclerView.getChildAt(i);
            rows.add(text(row, R.id.kaldType) + "|" + text(row, R.id.displayNavn) + "|"
                    + text(row, R.id.alias) + "|" + text(row, R.id.tid));
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
