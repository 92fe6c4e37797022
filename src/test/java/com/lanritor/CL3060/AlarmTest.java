/*
 * Checks the app's alarms and signals under Robolectric: the ring player and AudioTrack alarm
 * started by call lists, going offline when lists stop, opening the overview at boot, and the
 * headset button. Each test starts from the statics AppTestBase resets, drives the app with its
 * broadcast helpers and reads private service state by reflection.
 */
package com.lanritor.CL3060;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.shadows.ShadowVibrator;

import java.time.Duration;

public class AlarmTest extends AppTestBase {

    /**
     * The shadow records the last vibration's pattern and duration.
     */
    private ShadowVibrator vibrator() {
        return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
    }

    @Test
    public void alarmRecordsSoundOrVibrateDuringACallAndTheNextListStopsTheSound() throws Exception {
        launch();
        callList("6/0");
        MediaPlayer player = (MediaPlayer) field(service.get(), "player");
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());
        assertEquals(AudioManager.STREAM_RING, shadowOf(player).getTheAudioStreamType());
        // The next list is expected to release the ring player, which leaves its shadow in END,
        // and to start an AudioTrack alarm.
        callList("6/3/2/4");
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        AudioTrack track = CentralService1.audioTrack;
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
        // With mobilKald set, the same list is expected to stop the track, keep it in audioTrack
        // and vibrate with the pattern below.
        CallReceiver.mobilKald = true;
        callList("6/3/2/4");
        assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
        assertSame(track, CentralService1.audioTrack);
        assertArrayEquals(new long[] {0, 100, 500, 100, 500, 100, 500, 100, 500, 100, 500}, vibrator().getPattern());
    }

    @Test
    public void aMinuteWithoutAListLosesTheConnection() {
        launch();
        callList("1/Assistance/103 Stue 3/12:31/8");
        // Sixty seconds of looper time after a list still leaves the connection up; the next sixty
        // take it down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(View.GONE, MainActivity1.networkError.getVisibility());
        // Drops activities started so far, so getNextStartedActivity below returns the one started
        // on going offline.
        shadowOf(app).clearNextStartedActivities();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(View.VISIBLE, MainActivity1.networkError.getVisibility());
        assertFalse(ShadowToneGenerator.getPlayedTones().isEmpty());
        assertEquals(200, vibrator().getMilliseconds());
        assertEquals(MainActivity1.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        callList("");
        assertEquals(View.GONE, MainActivity1.networkError.getVisibility());
    }

    @Test
    public void bootOpensTheOverviewUnlessTheSimIsLocked() {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // A PIN-locked SIM at boot is expected to open nothing; a ready SIM opens the overview.
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_PIN_REQUIRED);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(MainActivity1.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void headsetButtonReleaseVibratesAndSendsTheButtonPacket() throws Exception {
        launch();
        CentralService1.ID = "7";
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK)));
        idle();
        // Pressing alone does nothing; only the release vibrates and sends.
        assertFalse(vibrator().isVibrating());
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK)));
        idle();
        assertEquals(100, vibrator().getMilliseconds());
        String packet = "AA07A46E14120A0A0A1CFD000000000000" + "00FD000000000000" + "00FD000000000000" + "00FE";
        // await sleeps in real time between idles, giving work off the main looper time to write
        // to log.txt.
        await(() -> logFile().contains(" " + packet + "\n"));
        // With limit -1 split keeps trailing empty pieces, so pieces minus one counts occurrences:
        // one packet gives two pieces, so 1.
        assertEquals(1, logFile().split(packet, -1).length - 1);
    }
}
