/*
 * Opens MainActivity1 in a new task on any received broadcast, but only when the SIM is ready or
 * absent. Exceptions are only printed.
 */
package com.lanritor.CL3060;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

public class StartServicesAtBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        try {

            TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

            int simState = telephonyManager.getSimState();

            // Other states, such as a locked SIM, skip the launch.
            if (simState == TelephonyManager.SIM_STATE_READY | simState == TelephonyManager.SIM_STATE_ABSENT){

                Intent starter = new Intent(context, MainActivity1.class);
                // NEW_TASK is required because a receiver's context is not an activity. SINGLE_TOP
                // and the other flags reuse an existing task or top instance where possible.
                starter.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                context.startActivity(starter);

            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
}
