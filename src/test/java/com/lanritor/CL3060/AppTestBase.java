package com.lanritor.CL3060;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Starts the app as the host does and resets the static state that lives on between tests. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {

    protected Application app;
    protected MainActivity1 activity;
    protected ServiceController<CentralService1> service;

    @Before
    public void resetStatics() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
        MainActivity1.muteState = false;
        MainActivity1.vibrateState = true;
        CentralService1.ma = null;
        CentralService1.audioTrack = null;
        CentralService1.optaget = false;
        CentralService1.calls = "";
        CentralService1.number = "";
        CentralService1.ID = null;
        setStatic("online", true);
        setStatic("mBufferOut", null);
        setStatic("heartbeatInterval", 1000L * 60 * 60);
        CallReceiver.type = "";
        CallReceiver.name = CallReceiver.nummer = CallReceiver.abonnentType = CallReceiver.abonnentID = null;
        CallReceiver.WiFiKald = CallReceiver.mobilKald = CallReceiver.soundVar = false;
        prefs().edit().putString("broadcast", "127.0.0.1").commit();
    }

    private static void setStatic(String name, Object value) throws Exception {
        Field field = CentralService1.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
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
