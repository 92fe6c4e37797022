/*
 * Reacts to phone call events through the PhoneCallReceiver hooks and shares its state through
 * public static fields. Incoming and missed calls toggle mobilKald. An outgoing call stops and
 * releases CentralService1's audio track and later texts the central. Ending an outgoing call
 * sends a closing text and clears nummer and type. GSMtale dials either the central's number or
 * nummer, so nummer and abonnentType must be set, non-null, before it runs.
 */
package com.lanritor.CL3060;

import android.content.Context;
import android.content.Intent;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Handler;
import android.widget.Toast;

import java.util.Date;

public class CallReceiver extends PhoneCallReceiver {
	public static String name,type="";
	public static String nummer;
	public static String abonnentType;
	public static String abonnentID;
	public static boolean WiFiKald = false; // true hvis der tales på wifi
	public static boolean mobilKald = false; // true hvis der tales på mobil
	/**
	 * Set true when an outgoing call halts the track, reset to false when an outgoing call ends.
	 */
	public static boolean soundStopped=false;



	@Override
	protected void onIncomingCallStarted(Context ctx, String number, Date start) {
		Toast.makeText(ctx, "Incoming Call Started", Toast.LENGTH_SHORT).show();
		mobilKald=true;

	}

	@Override
	protected void onOutgoingCallStarted(Context ctx, String number, Date start) {
		if (CentralService1.audioTrack != null) { // Lyden (impuls) stoppes.
			soundStopped=true;
			// Only an initialized track is stopped and released.
			if (CentralService1.audioTrack.getState() != AudioTrack.STATE_UNINITIALIZED) {
				CentralService1.audioTrack.stop();
				CentralService1.audioTrack.release();
			}
		}
		Handler handler = new Handler();
		// The text is sent 4000 ms after the call starts, so nummer and abonnentID are read at
		// that moment, not now.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				try {
					// A null or empty nummer sends nothing, and failures are only logged.
					if (nummer != null && !nummer.equals("")) {
						CentralService1.sendSMSToCentral(nummer, "AA0" + CentralService1.ID + "A20" + abonnentID + "FE");
					}
				}catch (Exception e) {
					CentralService1.log(e);
				}
			}
		}, 4000);

	}

	@Override
	protected void onIncomingCallEnded(Context ctx, String number, Date start, Date end) {
		Toast.makeText(ctx, "Incoming Call Ended", Toast.LENGTH_SHORT).show();
		mobilKald=false;

	}

	@Override
	protected void onOutgoingCallEnded(Context ctx, String number, Date start, Date end) {
		soundStopped=false;

		try {
			if (nummer != null && !nummer.isEmpty()) {
				CentralService1.sendSMSToCentral(nummer,"AA0" + CentralService1.ID + "A0FE");
				type = "";
				// Clearing nummer makes a repeated end event skip the text until nummer is set
				// again.
				nummer = "";
			}
		}catch (Exception e) {
			 CentralService1.log(e);
		}

	}

	@Override
	protected void onMissedCall(Context ctx, String number, Date start) {
		Toast.makeText(ctx, "Missed Call", Toast.LENGTH_SHORT).show();
	mobilKald=false;

	}
	public static void GSMtale(){
	// A nummer of "0" places no call at all.
	if(nummer.equals("0"))
		{
		return;
	    }
		// An empty abonnentType dials CentralService1.number after 2000 ms; otherwise nummer is
		// dialed at once as a new task.
		if (abonnentType.equals("")) {
				// Delayed call to the central number
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						try {
							Intent i = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + CentralService1.number));

							CentralService1.ma.startActivity(i);
						}catch (Exception e) {
							CentralService1.log(e);
						}
					}
				}, 2000);

		}else{
			Intent i = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + nummer));
	    	i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        CentralService1.ma.startActivity(i);
		}
	}
}
