/*
 * Turns a media button release into one packet for CentralService1. The device vibrates for 100 ms
 * as feedback, and a fixed packet carrying CentralService1.ID is sent. Any exception, including
 * one from a broadcast without a key event, is handed to CentralService1.log.
 */
package com.lanritor.CL3060;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;

public class RemoteControlReceiver extends BroadcastReceiver {

    private static long l = 0;
    private static String puls1 = "";
    private static String puls2 = "";
    private static String type = "";
    private static boolean ready = true;
    String TAG = "RemoteControlReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            final KeyEvent ke = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            Log.d(TAG, ke.toString());

            // One packet goes out per button release and none on press.
            if (ke.getAction() == KeyEvent.ACTION_UP) {

                Log.d(TAG, "tryk");

                //Vibrer ved tryk
                Vibrator v = (Vibrator) context.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(100);

                // The only variable part is CentralService1.ID, placed after the leading AA0; the
                // rest is a fixed string.
                String packet = "AA0"+ CentralService1.ID +"A46E14120A0A0A1CFD000000000000"
                        + "00FD000000000000" + "00FD000000000000" +"00FE";

                //Send den ind i server class

                    CentralService1.send(packet);


            }

        }catch (Exception e){

            CentralService1.log(e);

        }
    }

}
