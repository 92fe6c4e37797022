/*
 * Runs the app in Robolectric outside any test suite and replays a file of push messages against
 * it. main passes the file path on as a system property and runs this class through JUnit, whose
 * Robolectric runner builds the simulated Android world before run() starts. run() launches the
 * overview and the service, then for each line sends a push broadcast, lets the main looper work
 * and prints the visible rows and the two status flags. The screen as it stands after the last
 * line is saved as a PNG.
 */
package com.lanritor.CL3060;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

/**
 * The host's part: starts the app under Robolectric as Android would, hands each line of the
 * file named on the command line to it as a push message, prints what the call overview shows
 * after each, and writes a PNG of the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /**
     * Needs the file path as first argument, or it throws before anything runs. JUnitCore makes
     * the Start instance itself, so the path can only reach run() through shared state such as
     * this property.
     */
    public static void main(String[] args) {
        System.setProperty("calls.file", args[0]);
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exits with 1 on any failure, including an unreadable calls file, whose IOException fails
        // run().
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // Gives every data source an empty MediaInfo, so the shadow media player accepts any sound
        // the app loads.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit()
                .putString("broadcast", "127.0.0.1").commit();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity1 activity = Robolectric.buildActivity(MainActivity1.class, launcher).setup().get();
        Robolectric.buildService(CentralService1.class).create();
        shadowOf(Looper.getMainLooper()).idle();
        View screen = activity.getWindow().getDecorView();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls.file")))) {
            app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("calls", line));
            // idleFor moves the main looper's clock on 100 ms and runs what falls due in that
            // time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The empty view goes while the list lays out, too late for that layout: lay out again.
            activity.recyclerView.requestLayout();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            System.out.println("> " + line);
            ViewGroup rows = activity.recyclerView;
            // getChildCount counts only the rows laid out on screen, so rows out of view are not
            // printed.
            for (int i = 0; i < rows.getChildCount(); i++) {
                View row = rows.getChildAt(i);
                System.out.println(text(row, R.id.kaldType) + " | " + text(row, R.id.displayNavn) + " | "
                        + text(row, R.id.alias) + " | " + text(row, R.id.tid));
            }
            System.out.println("empty view shown: " + (MainActivity1.emptyView.getVisibility() == View.VISIBLE)
                    + ", offline logo shown: " + (MainActivity1.networkError.getVisibility() == View.VISIBLE));
        }
        // Uses the decor view's size from the last layout; a width or height of 0 makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // Relative to the working directory; target must already exist, or FileOutputStream
        // throws.
        File png = new File("target/screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
