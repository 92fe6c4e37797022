/*
 * Drives the main screen's options menu through Robolectric. Each test clicks a menu item, takes
 * the dialog it opened, and either answers it or picks from its list. It then checks the static
 * state on MainActivity1 and CentralService1 that the choice changed. The sound and vibration
 * questions flip between "off?" and "on?" with the current state. The language test follows the
 * restart intent into a freshly built activity.
 */
package com.lanritor.CL3060;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioTrack;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import io.paperdb.Paper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsMenuTest extends AppTestBase {

    /**
     * Takes the most recently shown dialog as the one the click opened, so the item must show its
     * dialog at once.
     */
    private AlertDialog menu(int item) {
        shadowOf(activity).clickMenuItem(item);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Opens the menu item's dialog, checks its question and answers it. */
    private void answer(int item, String question, int button) {
        AlertDialog dialog = menu(item);
        assertEquals(question, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(button).performClick();
        // Called after the click so the checks that follow see what the button's handler changed.
        idle();
    }

    @Test
    public void soundIsToggledOnYesAndMutingStopsTheAlarm() {
        launch();
        // Starts an alarm so there is a playing AudioTrack to watch.
        callList("6/3/2/4");
        // The reference is kept before muting because the state of this same track is checked
        // after muting.
        AudioTrack alarm = CentralService1.audioTrack;
        // "No" leaves muteState false and the alarm playing, while "Yes" mutes it and the kept
        // track ends up uninitialized.
        answer(R.id.sound, "Turn sound off?", DialogInterface.BUTTON_NEGATIVE);
        assertFalse(MainActivity1.muteState);
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, alarm.getPlayState());
        answer(R.id.sound, "Turn sound off?", DialogInterface.BUTTON_POSITIVE);
        assertTrue(MainActivity1.muteState);
        assertEquals(AudioTrack.STATE_UNINITIALIZED, alarm.getState());
        // The question now reads "on?" because muteState has become true.
        answer(R.id.sound, "Turn sound on?", DialogInterface.BUTTON_POSITIVE);
        assertFalse(MainActivity1.muteState);
    }

    @Test
    public void vibrationIsToggledOnYes() {
        launch();
        answer(R.id.vibration, "Turn vibration off?", DialogInterface.BUTTON_POSITIVE);
        assertFalse(MainActivity1.vibrateState);
        answer(R.id.vibration, "Turn vibration on?", DialogInterface.BUTTON_POSITIVE);
        assertTrue(MainActivity1.vibrateState);
    }

    @Test
    public void choosingDanishRestartsTheScreenInDanishAndChoosingItAgainDoesNothing() {
        launch();
        // Position 0 of the language list is the Danish entry, as the stored "da" confirms.
        menu(R.id.language).getListView().performItemClick(null, 0, 0);
        idle();
        assertEquals("da", Paper.book().read("language"));
        assertTrue(ShadowToast.showedToast("Language changed"));
        assertTrue(activity.isFinishing());
        // The activity finishes and asks to start again with this intent, and building
        // MainActivity1 from it reproduces that restart.
        Intent restart = shadowOf(activity).getNextStartedActivity();
        activity = Robolectric.buildActivity(MainActivity1.class, restart).setup().get();
        assertEquals("Kaldoversigt", activity.getTitle().toString());
        assertEquals("Der er ingen kald", MainActivity1.emptyView.getText().toString());
        // Clears the earlier started intents so the final null check reflects only the second pick
        // of Danish.
        shadowOf(app).clearNextStartedActivities();
        menu(R.id.language).getListView().performItemClick(null, 0, 0);
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
