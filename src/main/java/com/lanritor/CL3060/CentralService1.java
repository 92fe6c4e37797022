/*
 * Runs as a long-lived Android foreground service that receives call lists from three sources and
 * turns them into a sorted on-screen list, alarm sounds and vibration. The three sources are SMS,
 * Firebase messages, and lines read from a TCP link on WiFi. All of them arrive at
 * networkReceiver, which passes each message to callbackNewCallList. That method treats it as an
 * identity update, an updater command or a call list for processCallList, which rebuilds
 * MainActivity1's list through refresh and sorting. Setup waits until the static activity
 * reference ma is set, then starts the WiFi thread, a one-minute connection watchdog and the
 * foreground notification. Outgoing reports go through send, which writes to the TCP link when one
 * is open and otherwise falls back to SMS or to a log file that is replayed later. Static fields
 * such as number, mBufferOut, MAC and heartbeatInterval are shared by the main thread, the WiFi
 * thread and the short-lived send threads.
 */
package com.lanritor.CL3060;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CentralService1 extends Service {
    private static final String TAG = "CentralService1";

    /**
     * Watchdog flag: processCallList sets it true for every message except the Connection lost
     * marker, and forbindelseTjek clears it each minute, so a false value at the next tick means
     * nothing arrived in the last minute.
     */
    private static boolean online=true;
    public static List<String> missedList=new ArrayList<String>();
    /**
     * Central number taken from the sender of an accepted regID? SMS and persisted under "number";
     * when set it filters incoming SMS, enables the heartbeat and is the SMS target of the
     * fallback in send.
     */
    public static String number="";
    private Runnable heartbeat, start, forbindelseTjek, linphone;
    /**
     * Heartbeat period in milliseconds: one hour by default, 10000 (10 s) after an ID message, and
     * back to one hour after a WiFi link failure or an SMS fallback in send.
     */
    private static long heartbeatInterval=1000*60*60;
    /**
     * Read by the WiFi thread on each connection attempt; send puts it in front of every line it
     * writes, with no separator.
     */
    private static String MAC="";
    private String regID, WiFiAktiv, name, afstil;
    private String version, updaterVersion;
    public static String calls="";
    public static String ID;
    /**
     * Set by entries whose first character is 9 and cleared by every other entry that is not a
     * type-6 entry, so after a list it reflects the last such entry.
     */
    public static boolean optaget;

    private PowerManager.WakeLock wakeLock;
    /**
     * Auto-flushing writer for the currently accepted TCP connection; it is null while no link is
     * open, which makes send throw and take its SMS or log-file fallback.
     */
    private static PrintWriter mBufferOut;
    private TextView et;
    private boolean skipFCM=false;
    /**
     * Created with the service on the main thread, so start, heartbeat and forbindelseTjek all run
     * on the main thread.
     */
    private Handler handler = new Handler();
    /**
     * Static activity reference; start keeps polling until it is non-null, and processCallList,
     * sorting, refresh and send use it for views, strings, the call list and the log file.
     */
    public static MainActivity1 ma;
    private MediaPlayer player;
    private ToneGenerator toneGenerator;
    public static InetAddress serverAddress;
    private SharedPreferences mPrefs;
    /**
     * Kept static so the next call list can stop and release the tone left by an earlier one
     * before anything new plays.
     */
    public static AudioTrack audioTrack;
    /**
     * Single entry point for incoming data, which is told apart by action: SMS, Firebase message
     * or the faci.DataReceived broadcast from the WiFi thread. It is registered only inside start,
     * after mPrefs has been loaded.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String dataReceived ="";
                Bundle bundle = intent.getExtras();

                // The bodies of all PDUs are joined, so a multi-part SMS is handled as one text.
                if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")){
                    Object[] pdus = (Object[]) bundle.get("pdus");
                    SmsMessage[] msgs = new SmsMessage[pdus.length];
                    for (int i = 0; i < msgs.length; i++) {
                        msgs[i] = SmsMessage.createFromPdu((byte[])pdus[i]);
                        dataReceived +=msgs[i].getMessageBody();
                    }
                    // A registration request is accepted only when no number is stored yet or when
                    // it comes from the stored number; its sender then becomes the stored number.
                    // The body is slash-separated, with the request marker in field 0 and id,
                    // name, WiFiAktiv and afstil in fields 1 to 4.
                    if (dataReceived.contains("regID?") && (number.isEmpty() || msgs[0].getOriginatingAddress().equals(number))) {
                        number=msgs[0].getOriginatingAddress();
                        SharedPreferences.Editor mEditor = mPrefs.edit();
                        mEditor.putString("number", number);
                        mEditor.commit();
                        ID = dataReceived.split("/")[1];
                        name = dataReceived.split("/")[2];
                        WiFiAktiv = dataReceived.split("/")[3];
                        afstil = dataReceived.split("/")[4];
                        SharedPreferences.Editor edit = mPrefs.edit();
                        edit.putString("id", ID);
                        edit.putString("name", name);
                        edit.putString("WiFiAktiv", WiFiAktiv);
                        edit.putString("afstil", afstil);
                        edit.commit();
                        // Fetches the Firebase token here if the watchdog has not already obtained
                        // it.
                        if (regID == null) {
                            FirebaseInstanceId instanceID = FirebaseInstanceId.getInstance();
                            regID = instanceID.getToken();
                        }
                        // Each reply fits one 160-character SMS: a five-character prefix plus at
                        // most 155 token characters. A 163-character token goes out as part1 with
                        // its first 155 characters, then part2 with the last 8. A shorter token
                        // goes out as part2 alone, so part2 marks the final piece.
                        if (!regID.isEmpty() && regID.length() <= 155) {
                            SmsManager.getDefault().sendTextMessage(number, null, "part2" + regID, null, null);
                        } else if (regID.length() > 155) {
                            SmsManager.getDefault().sendTextMessage(number, null, "part1" + regID.substring(0, 155), null, null);
                            SmsManager.getDefault().sendTextMessage(number, null, "part2" + regID.substring(155), null, null);
                        }
                        // The request is not a call list, so processing stops here.
                        return;
                    }else if (!msgs[0].getOriginatingAddress().equals(number)){
                        return;
                    }
                }else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")){
                    // While skipFCM is set, Firebase messages are ignored.
                    if (skipFCM) return;
                    dataReceived = (String) bundle.get("calls");
                }else {
                    dataReceived =intent.getStringExtra("DataReceived");
                }

                // Trimming lets a payload made only of whitespace reach processCallList as the
                // empty string, which clears the display.
                if (dataReceived!=null) {
                    dataReceived=dataReceived.trim();
                    callbackNewCallList(dataReceived);
                }
            } catch (Exception e) {
                log(e);
            }
        }
    };

    /**
     * Returns null, so the service can be started but not bound.
     */
    @Override
    public IBinder onBind(Intent intent){return null;
    }

    @Override
    public void onCreate() {
        // MainActivity1 is opened first because the setup in start cannot proceed until ma is
        // non-null.
        try {
            Intent intent = new Intent(this, MainActivity1.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            start = new Runnable() {
                @Override
                public void run() {
                    try {
                        // Re-posts itself every second until ma is set; nothing below runs before
                        // that.
                        if (ma == null) {
                            handler.postDelayed(start, 1000);
                        } else {
                            // Reads the same preference keys that networkReceiver and
                            // callbackNewCallList write.
                            mPrefs = ma.getSharedPreferences("preferences", Context.MODE_PRIVATE);
                            ID = mPrefs.getString("id", "");
                            name = mPrefs.getString("name", "");
                            number = mPrefs.getString("number", "");
                            WiFiAktiv = mPrefs.getString("WiFiAktiv", "");
                            afstil = mPrefs.getString("afstil", "False");

                            // The updater package is optional: if it is not installed,
                            // getPackageInfo throws, the exception is swallowed and updaterVersion
                            // stays null.
                            try{
                                updaterVersion = getPackageManager().getPackageInfo("com.lanritor.faciupdater", 0).versionName;
                            }catch (Exception e){}
                            version= getPackageManager().getPackageInfo(getPackageName(),0).versionName;

                            // A partial wake lock keeps the CPU running for the WiFi thread and
                            // the handler timers while the screen is off; onDestroy releases it.
                            PowerManager mgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
                            wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakeLock");
                            wakeLock.acquire();
                            IntentFilter intentfilter = new IntentFilter("faci.DataReceived");
                            intentfilter.addAction("com.google.android.c2dm.intent.RECEIVE");
                            intentfilter.addAction("android.provider.Telephony.SMS_RECEIVED");
                            registerReceiver(networkReceiver,intentfilter);

                            // Any value other than the exact string False, including an unset
                            // value, starts the WiFi listener.
                            if (!WiFiAktiv.equals("False")) {
                                WiFiKommunikation();
                            }
                            // The heartbeat is created only when a central number is stored. It
                            // re-posts itself every heartbeatInterval, so a new interval takes
                            // effect at the next posting or when callbackNewCallList restarts it.
                            if (!number.isEmpty()) {
                                heartbeat = new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            handler.postDelayed(heartbeat, heartbeatInterval);
                                        } catch (Exception e) {
                                            log(e);
                                        }
                                    }
                                };
                                handler.post(heartbeat);
                            }
                            // Trace: the tick at 0 s clears online. If a list arrives before 60 s,
                            // online is set back to true and the next tick passes; otherwise the
                            // 60 s tick sees false and raises Connection lost. That marker does
                            // not set online, so the alarm repeats every minute until real data
                            // arrives.
                            forbindelseTjek = new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        handler.postDelayed(forbindelseTjek, 1000*60);
                                        if (!online) {
                                            callbackNewCallList("Connection lost");
                                        }
                                        online = false;

                                        // Also retries the Firebase token once a minute while it
                                        // is still missing.
                                        if (regID == null) {
                                            FirebaseInstanceId instanceID = FirebaseInstanceId.getInstance();
                                            regID = instanceID.getToken();
                                        }
                                    } catch (Exception e) {
                                        log(e);
                                    }
                                }
                            };
                            handler.post(forbindelseTjek);

                            // The notification reopens MainActivity1 when tapped, and
                            // startForeground gives the service foreground status while it is
                            // shown.
                            Intent notificationIntent = new Intent(CentralService1.this, MainActivity1.class);
                            PendingIntent pendingIntent = PendingIntent.getActivity(CentralService1.this, 0, notificationIntent, 0);

                            Notification notification = new Notification.Builder(CentralService1.this)
                                    .setSmallIcon(R.drawable.ic_launcher)
                                    .setTicker(getText(R.string.local_service_started))
                                    .setWhen(System.currentTimeMillis())
                                    .setContentTitle(getText(R.string.local_service_label))
                                    .setContentText(getText(R.string.local_service_started))
                                    .setContentIntent(pendingIntent)
                                    .build();
                            startForeground(1, notification);

                            // The updater app's launcher activity is opened last, so a failure
                            // here comes after the rest of setup is done and is only logged.
                            Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.lanritor.faciupdater");
                            startActivity(launchIntent);

                        }
                    } catch (Exception e) {
                        log(e);}
                }
            };
            handler.post(start);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        try {
            // Dropping every pending runnable first stops the heartbeat, the watchdog and a start
            // loop that is still polling, before the receiver and wake lock are released.
            handler.removeCallbacksAndMessages(null);
            unregisterReceiver(networkReceiver);
            wakeLock.release();
            send("service destroyed");
            super.onDestroy();
        } catch (Exception e) {
            log(e);
        }
    }

    /**
     * Routes one trimmed message: text containing "ID " is an identity update, text containing
     * update triggers the updater, and anything else is a call list. The ID check comes first, so
     * a message containing both is handled as an identity update.
     */
    public void callbackNewCallList(final String s) {
        try {
            if (s.contains("ID ")){
                // Slash-separated fields 1 to 3 are id, name and afstil; unlike the SMS request,
                // this message has no WiFiAktiv field.
                ID = s.split("/")[1];
                name = s.split("/")[2];
                afstil = s.split("/")[3];

                et = ma.findViewById(R.id.username);
                et.setText(getText(R.string.yourUsername) + " " + name);

                SharedPreferences.Editor edit = mPrefs.edit();
                edit.putString("id", ID);
                edit.putString("name", name);
                edit.putString("afstil", afstil);
                edit.commit();

                // Switches to a 10 s heartbeat and restarts it at once; the WiFi thread puts it
                // back to one hour after a link failure.
                heartbeatInterval=10000;
                handler.removeCallbacks(heartbeat);
                handler.post(heartbeat);
            }else if (s.contains("update")) {
                Intent intent = new Intent();
                intent.setAction("updater");
                intent.putExtra("kommando", "update");
                // FLAG_INCLUDE_STOPPED_PACKAGES lets the updater broadcast reach receivers in apps
                // that are in the stopped state.
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                sendBroadcast(intent);
            }else{
                processCallList(s);
            }
        } catch (Exception e) {
            log(e);
        }
    }

    /**
     * Rebuilds the display from one call list: comma-separated entries, each with slash-separated
     * fields. The first character of an entry chooses how it is handled: 6 plays an alert, 9 sets
     * optaget, and any other value is parsed as a priority, with the entry shown when that
     * priority is at most 5.
     */
    public void processCallList(final String s) {
        try {
            calls = s;

            // Sound left by the previous list is stopped first, so an alert lasts only until the
            // next list or Connection lost arrives.
            if (audioTrack != null && audioTrack.getState() != AudioTrack.STATE_UNINITIALIZED) {
                audioTrack.stop();
                audioTrack.release();
            }
            if (player != null) {
                player.release();
            }

            // Connection lost is the marker posted by forbindelseTjek. It shows the offline logo
            // and plays an intercept tone on the ring stream, releasing any earlier ToneGenerator
            // so only one exists.
            if (s.equals("Connection lost")) {
                if (MainActivity1.vibrateState) {
                    wakeUp();
                }
                ma.showOfflineLogo();
                if (toneGenerator != null) {
                    toneGenerator.release();
                }
                toneGenerator = new ToneGenerator(AudioManager.STREAM_RING, ToneGenerator.MAX_VOLUME);
                toneGenerator.startTone(ToneGenerator.TONE_CDMA_ABBR_INTERCEPT);
            } else {
                // Every other message, even an empty one, counts for the watchdog as proof that
                // the link is alive.
                online = true;
                // Both branches clear the display first, so each list replaces the whole display
                // and an empty list leaves it empty.
                if (!s.equals("")) {
                    refresh();
                    String[] array = s.split(",");

                    for (int k = 0; k < array.length; k++) {
                        String[] parameters = array[k].split("/");
                        // Only the first character is compared. An entry such as 12/... is
                        // therefore neither type 6 nor type 9; it falls to the priority branch,
                        // where 12 is above 5, so it is skipped.
                        if (Integer.parseInt(array[k].substring(0, 1)) == 6) {
                            // During an active call (either CallReceiver flag set), the audible
                            // alert is replaced by a vibration, if vibration is enabled.
                            if (!CallReceiver.WiFiKald & !CallReceiver.mobilKald) {
                                behandlLyd(parameters);
                            }else if (MainActivity1.vibrateState) {
                                Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                                // Start without a delay
                                // Vibrate for 100 milliseconds
                                // Sleep for 500 milliseconds
                                long[] vpattern = {0, 100, 500, 100, 500,100,500,100, 500, 100, 500};
                                // The pattern gives five 100 ms pulses, each followed by a 500 ms
                                // pause, 3000 ms in all; -1 plays it once without repeating.
                                v.vibrate(vpattern, -1);
                            }
                        } else if (Integer.parseInt(array[k].substring(0, 1)) == 9) {
                            optaget = true;
                        } else {
                            optaget = false;
                            Integer prio = Integer.parseInt(parameters[0]);
                            if (prio <= 5) {
                                // Field 2 is split into a three-character alias, one separator
                                // character and the display text; for example, ABC Room 12 gives
                                // alias ABC and display Room 12.
                                String alias = parameters[2].substring(0, 3);
                                String display = parameters[2].substring(4);
                                String kaldtypeText;

                                // Priority 0 uses a fixed label, with field 1 as panelType, field
                                // 3 as panelID and no time. Priorities 1 to 5 share one layout:
                                // field 1 is the label, field 3 after the localized time word is
                                // tid, and field 4 is panelID.
                                switch (prio) {
                                    case 0:
                                        kaldtypeText = ma.getString(R.string.nærvær);
                                        sorting(prio, kaldtypeText, display, alias, parameters[1], "", parameters[3]);
                                        break;
                                    case 1:
                                        kaldtypeText = parameters[1];
                                        sorting(prio, kaldtypeText, display, alias, "", ma.getString(R.string.time) + " " + parameters[3], parameters[4]);
                                        break;
                                    case 2:
                                        kaldtypeText = parameters[1];
                                        sorting(prio, kaldtypeText, display, alias, "", ma.getString(R.string.time) + " " + parameters[3], parameters[4]);
                                        break;
                                    case 3:
                                        kaldtypeText = parameters[1];
                                        sorting(prio, kaldtypeText, display, alias, "", ma.getString(R.string.time) + " " + parameters[3], parameters[4]);
                                        break;
                                    case 4:
                                        kaldtypeText = parameters[1];
                                        sorting(prio, kaldtypeText, display, alias, "", ma.getString(R.string.time) + " " + parameters[3], parameters[4]);
                                        break;
                                    case 5:
                                        kaldtypeText = parameters[1];
                                        sorting(prio, kaldtypeText, display, alias, "", ma.getString(R.string.time) + " " + parameters[3], parameters[4]);
                                        break;
                                }
                            }

                        }
                    }
                } else {
                    refresh();
                }
                ma.showOnlineLogo();
            }
        } catch (Exception e) {
            log(e);
        }
    }

    /**
     * Plays the alert for a type-6 entry. A field 1 of 0 loops the bundled fire sound. Any other
     * value is a count of sections, with field 2 as the pause length and field 3 as the pulse
     * length, both in twentieths of a second. With muteState set no sound plays, but wakeUp still
     * runs when vibration is enabled.
     */
    public void behandlLyd(String[] parameters) {
        try{
            if (MainActivity1.vibrateState) {
                wakeUp();
            }

            if (!MainActivity1.muteState) {
                if (parameters[1].equals("0")) { //Klokken
                    player = new MediaPlayer();
                    AssetFileDescriptor afd = getResources().openRawResourceFd(R.raw.fire);
                    if (afd != null) {
                        player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                        afd.close();
                        player.setAudioStreamType(AudioManager.STREAM_RING);
                        // Looping keeps the sound going until processCallList releases the player
                        // when the next list arrives.
                        player.setLooping(true);
                        player.prepare();
                        player.start();
                    }
                } else if (!CallReceiver.soundStopped) {
                    int sampleRate = 8000;
                    int antalAfsnit = Integer.parseInt(parameters[1]);
                    int pauseDuration = Integer.parseInt(parameters[2]);
                    int pulseDuration = Integer.parseInt(parameters[3]);
                    // At 8000 samples per second, one unit is 400 samples, or 50 ms. For example,
                    // with pulse 4, pause 16 and three sections, pulseSamples is 1600,
                    // afsnitSamples is 8000 (1 s per section) and totalSamples is 24000, giving 3
                    // s of audio.
                    int pulseSamples = pulseDuration * sampleRate / 20;
                    int afsnitSamples = (pulseDuration + pauseDuration) * sampleRate / 20;
                    int totalSamples = afsnitSamples * antalAfsnit;
                    byte generatedSnd[] = new byte[totalSamples];

                    // Each section starts with pulseSamples bytes of tone, and its remaining bytes
                    // stay at a constant 0 level, so nothing is heard there. Each pass of the
                    // inner loop writes four bytes, two high and two low: a square wave with a
                    // four-sample period, which is 2000 Hz at 8000 Hz.
                    for (int j = 0; j < antalAfsnit; j++) {
                        for (int i = j * afsnitSamples; i < j * afsnitSamples + pulseSamples; ++i) {
                            generatedSnd[i] = -1;
                            generatedSnd[++i] = -1;
                            generatedSnd[++i] = 0;
                            generatedSnd[++i] = 0;
                        }
                    }

                    // MODE_STATIC with a buffer of exactly totalSamples bytes (one byte per 8-bit
                    // mono sample) lets the whole clip be written once and then played.
                    audioTrack = new AudioTrack(AudioManager.STREAM_RING,
                            sampleRate, AudioFormat.CHANNEL_OUT_MONO,
                            AudioFormat.ENCODING_PCM_8BIT, totalSamples,
                            AudioTrack.MODE_STATIC);

                    audioTrack.write(generatedSnd, 0, generatedSnd.length);
                    audioTrack.play();
                }
            }
        } catch (Exception e) {
            log(e);
        }
    }

    /**
     * Vibrates for 200 ms unless the ringer is silent, and wakes the screen if it is off. It then
     * brings MainActivity1 to the front unless a call is active.
     */
    private void wakeUp() {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (am.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(200);
        }

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

        if (!pm.isScreenOn()) { //Slukket og låst
            // ACQUIRE_CAUSES_WAKEUP turns the screen on. The immediate release, combined with
            // ON_AFTER_RELEASE, leaves the screen on for a short while without holding the lock.
            PowerManager.WakeLock screenWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK |
                    PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "MyWakeLock");
            screenWakeLock.acquire();
            screenWakeLock.release();
        }

        if (!CallReceiver.WiFiKald & !CallReceiver.mobilKald) {
            Intent mainIntent = new Intent(CentralService1.this, MainActivity1.class);
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(mainIntent);
        }
    }

    /**
     * Runs the WiFi link on its own endless thread: it waits for WiFi, announces the device by UDP
     * broadcast, accepts one TCP connection on the same port and forwards every line it receives.
     * Any exception restarts the cycle after WiFi and the shared link state are reset.
     */
    private void WiFiKommunikation(){
        Thread wifiThread = new Thread() {
            @Override
            public void run() {
                ServerSocket serverSocket = null;
                Socket connectionSocket = null;
                WifiManager mainWifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

                while (true) {
                    try {
                        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                        // Polls every 10 s until WiFi is connected.
                        while (!connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()){
                            Thread.sleep(10000);
                        }
                        InetAddress broadcastAddress = InetAddress.getByName(mPrefs.getString("broadcast", "255.255.255.255"));
                        DatagramSocket udpSocket = new DatagramSocket(15964);
                        udpSocket.setReuseAddress(true);
                        udpSocket.setBroadcast(true);

                        MAC = mainWifi.getConnectionInfo().getMacAddress();
                        String toSend = MAC+version+";"+updaterVersion;
                        DatagramPacket p = new DatagramPacket(toSend.getBytes(), toSend.getBytes().length, broadcastAddress, 15964);
                        udpSocket.send(p);
                        udpSocket.close();

                        serverSocket = new ServerSocket(15964);
                        // Both accept and reads time out after 60 s, so a minute without data from
                        // the peer ends the connection and the loop starts over.
                        serverSocket.setSoTimeout(1000*60);

                        connectionSocket = serverSocket.accept(); //Breaks (with exception) at disconnect longer than 60 sek
                        connectionSocket.setSoTimeout(1000*60);
                        CentralService1.serverAddress = connectionSocket.getInetAddress();
                        mBufferOut = new PrintWriter(new BufferedWriter(new OutputStreamWriter(connectionSocket.getOutputStream())), true);
                        // An empty send writes nothing itself, but it replays and deletes any log
                        // file kept while the link was down.
                        send("");
                        BufferedReader inFromClient;
                        inFromClient = new BufferedReader(new InputStreamReader(connectionSocket.getInputStream()));
                        while (true) {
                            String data = inFromClient.readLine();
                            data = data.substring(0, data.length());

                            // Each line is rebroadcast to this package instead of being handled
                            // here, so networkReceiver processes it on the main thread, just like
                            // SMS and Firebase data.
                            Intent sendIntent = new Intent();
                            sendIntent.setAction("faci.DataReceived");
                            sendIntent.putExtra("DataReceived", data);
                            sendIntent.setPackage(getPackageName());
                            sendIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                            sendBroadcast(sendIntent);
                        }
                    } catch (Exception e) {
                        try {
                            Log.d("WiFi","exception");
                            // Recovery: WiFi is bounced, both sockets are closed and mBufferOut is
                            // cleared so send switches to its fallback. The exception is passed to
                            // log only when no central number is stored.
                            mainWifi.disconnect();
                            mainWifi.reconnect();
                            if (number.isEmpty()) {
                                log(e);
                            }
                            if (serverSocket != null) {
                                serverSocket.close();
                            }
                            if (connectionSocket != null) {
                                connectionSocket.close();
                            }
                            mBufferOut = null;
                            if (heartbeatInterval == 10000) {
                                skipFCM = true;
                            }
                            // After any link failure, the heartbeat goes back to one hour.
                            heartbeatInterval = 1000 * 60 * 60;
                            skipFCM = false;
                            Thread.sleep(1000);
                            Log.d("WiFi",String.valueOf(mainWifi.getWifiState()));
                            // After a 1 s pause, WiFi is switched back on if it ended up disabled;
                            // the loop then waits 5 s before trying again.
                            if (mainWifi.getWifiState() == WifiManager.WIFI_STATE_DISABLED) {
                                mainWifi.setWifiEnabled(true);
                            }
                            Thread.sleep(5000);
                        } catch (Exception e3) {
                            log(e3);
                        }
                    }
                }
            }
        };
        wifiThread.start();
    }

    /**
     * Copies a raw resource into the app's private files directory, replacing any existing file.
     * Only the last path element of target is used, so /some/dir/tone.wav ends up as tone.wav in
     * that directory.
     */
    public void copyFromPackage(int ressourceId, String target) throws IOException {
        File f = new File(target);

        FileOutputStream lOutputStream = openFileOutput(f.getName(), Context.MODE_PRIVATE);

        InputStream lInputStream = getResources().openRawResource(ressourceId);
        int readByte;
        byte[] buff = new byte[8048];
        while ((readByte = lInputStream.read(buff)) != -1) {
            lOutputStream.write(buff, 0, readByte);
        }

        lOutputStream.flush();
        lOutputStream.close();
        lInputStream.close();
    }

    /**
     * Formats a throwable as its toString followed by one stack frame per line, then passes the
     * text to send, so it takes the same link, SMS or file path.
     */
    public static void log(Throwable t){
        try{
            String s = t.toString();
            for (StackTraceElement ste : t.getStackTrace()) {
                s+="\n" + ste.toString();
            }
            send(s);
        }catch (Exception e){
            send(e.toString());
        }
    }

    /**
     * Does its work on a new thread, so callers on the main thread never block on the socket. With
     * s empty, only the stored log file is flushed.
     */
    public static void send(final String s){
        Thread sendTCP = new Thread() {
            @Override
            public void run() {
                try {
                    if (!s.equals("")) {
                        mBufferOut.println(MAC + s);
                        // PrintWriter does not throw on write errors, so checkError turns a failed
                        // write into an IOException, which moves the message to the fallback
                        // below.
                        if (mBufferOut.checkError()) {
                            throw new IOException("WiFi link write failed");
                        }
                    }
                    try {
                        // Log text saved while the link was down is sent in one write and then
                        // deleted. A failure here is only printed: the file is kept for the next
                        // attempt and the fallback below is not used.
                        File file = ma.getFileStreamPath("log.txt");
                        if (file.exists()) {
                            StringBuilder sb = new StringBuilder();
                            BufferedReader br = new BufferedReader(new FileReader(file));
                            String line;
                            while ((line = br.readLine()) != null) {
                                sb.append(line);
                                sb.append('\n');
                            }
                            br.close();
                            mBufferOut.println(MAC + sb.toString());
                            if (mBufferOut.checkError()) {
                                throw new IOException("WiFi link write failed");
                            }
                            file.delete();
                        }
                    } catch (Exception exc) {
                        exc.printStackTrace();
                    }
                } catch (Exception e) {
                    try {
                        // With a central number stored, the message goes out by SMS in pieces of
                        // at most 160 characters, so 350 characters become 160, 160 and 30.
                        // Without a number, it is appended to log.txt.
                        if (!number.isEmpty()) { //Send SMS
                            heartbeatInterval = 1000 * 60 * 60;
                            String rest = s;
                            String part = "";
                            while (!rest.isEmpty()) {
                                if (rest.length() < 161) {
                                    part = rest;
                                    rest = "";
                                } else {
                                    part = rest.substring(0, 160);
                                    rest = rest.substring(160);
                                }
                                SmsManager.getDefault().sendTextMessage(number, null, part, null, null);
                            }
                        } else { //Log
                            File file = ma.getFileStreamPath("log.txt");
                            if (!file.exists()) {
                                file.createNewFile();
                            } else if (file.length() > 5000000) {
                                file.delete();
                            }
                            // Each line is stamped as dd-MM-yyyy HH:mm:ss.
                            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
                            SimpleDateFormat sfd = new SimpleDateFormat("HH:mm:ss");
                            String currentDate = sdf.format(new Date());
                            String currentTime = sfd.format(new Date());

                            FileWriter writer = new FileWriter(file, true);
                            writer.append(currentDate + " " + currentTime + " " + s +"\n");
                            writer.flush();
                            writer.close();
                        }
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
            }
        };
        sendTCP.start();
    }

    /**
     * Sends msg as one text message, without the 160-character splitting that send uses.
     */
    public static  void sendSMSToCentral(String phoneNumber, String msg){
        SmsManager sms = SmsManager.getDefault();
        sms.sendTextMessage(phoneNumber, null, msg, null, null);
    }

    /**
     * Inserts the new entry before the first entry in ma.KaldList whose getPrioritet is not
     * greater than its own. This keeps the list in descending order, with newer entries ahead of
     * equal ones. For example, priorities [5, 3, 1] plus a new 3 give [5, new 3, 3, 1], and a new
     * 0 is appended at the end.
     */
    public void sorting(Integer prio, String kaldtypeText, String display, String alias, String panelType, String tid, String panelID){
        try {
            Kald kald = new Kald(prio, kaldtypeText, display, alias, panelType, tid, panelID);
            Integer k = kald.getPrioritet();
            Integer p;
            for (int i = 0; i <= ma.KaldList.size(); i++) {
                if (i == ma.KaldList.size()) {
                    ma.KaldList.add(i, kald);
                    break;
                } else {
                    if (ma.KaldList.size() == 0) {
                        p = 0;
                    } else {
                        p = ma.KaldList.get(i).getPrioritet();
                    }
                    if (k >= p) {
                        ma.KaldList.add(i, kald);
                        break;
                    }
                }
            }
            ma.recyclerView.setVisibility(View.VISIBLE);
            ma.kAdapter.notifyDataSetChanged();
            return;
        } catch (Exception e) {
        }
    }

    /**
     * Clears the activity's adapter; processCallList calls this before inserting new entries, so
     * each list fully replaces the one shown.
     */
    public void refresh() {
        ma.kAdapter.clear();
    }
}
