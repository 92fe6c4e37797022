/*
 * Runs the call overview screen. It shows the shared Kald list through KaldAdapter and offers a
 * long-press dialog that starts an outgoing call by filling CallReceiver's static fields. The menu
 * toggles mute, vibration and language. State is shared through statics: emptyView is switched by
 * the adapter, muteState and vibrateState are global switches, and getInstance returns the last
 * created activity. onCreate works in order: it loads the stored language, finds the views,
 * attaches the adapter, broadcasts the call data, registers itself with CentralService1 and starts
 * that service.
 */
package com.lanritor.CL3060;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioTrack;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanritor.CL3060.Helper.LocaleHelper;

import io.paperdb.Paper;

import java.util.ArrayList;
import java.util.List;

public class MainActivity1 extends AppCompatActivity {

    /**
     * The same list object is handed to KaldAdapter, so entries added here or through the adapter
     * appear in both.
     */
    public List<Kald> KaldList = new ArrayList<>();
    public KaldAdapter kAdapter;
    public static TextView emptyView;
    public RecyclerView recyclerView;
    public String s;
    /**
     * Both switches are static and change only through the confirm button of showAlert.
     */
    public static boolean muteState = false;
    public static boolean vibrateState = true;
    /**
     * Set in onCreate and returned by getInstance, so it refers to the most recently created
     * activity.
     */
    private static MainActivity1 ins;
    public static ImageView networkError;

    @Override

    protected void attachBaseContext(Context newBase) {

          // Wraps the base context through LocaleHelper before any string or layout is loaded.
          // This is why restartActivity is used after a language change: the new activity passes
          // through here again.
          super.attachBaseContext(LocaleHelper.onAttach(newBase, "en"));
       }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Added before super.onCreate so the window can appear over the lock screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.call_overview));
        setContentView(R.layout.activity_main1);
        // Must run before any Paper read. It initialises Paper and writes "en" when no language is
        // stored, so the language menu's equals call later always has a stored value.
        loadLanguagePackage();

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ins = this;
        recyclerView = findViewById(R.id.recycler_view);
        emptyView = findViewById(R.id.empty_view);
        networkError  = findViewById(R.id.networkError);

        // The screen starts in the offline state until showOnlineLogo is called.
        showOfflineLogo();
        kAdapter = new KaldAdapter(KaldList);
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The adapter is attached here, which sets its RecyclerView before getItemCount below counts items.
        recyclerView.setAdapter(kAdapter);

        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getApplicationContext(), recyclerView, new RecyclerTouchListener.ClickListener() {

            @Override
            public void onClick(View view, int position) {

            }

            @Override
            public void onLongClick(View view, final int position) {

                final Kald kald = KaldList.get(position);

                // Only index 0 acts; choosing Cancel falls to default, and the dialog just closes.
                final CharSequence[] types = { getString(R.string.callPanel), getString(R.string.cancel)};
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity1.this);
                builder.setTitle(getString(R.string.alerttitle)+" "+ kald.getAlias());
                builder.setItems(types,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {

                            case 0:

                                //Kald abonnent (T2 / talekald) fra kaldoversigten
                                if (kald.getKaldType().equals(getString(R.string.Talekald)) | kald.getPanelType().equals("T2")){

                                    try {


                                        // A call starts only when CentralService1.optaget is false
                                        // or CallReceiver.abonnentType is non-empty.
                                        if (!CentralService1.optaget || !CallReceiver.abonnentType.equals(""))
                                        {
                                            // Every CallReceiver field is set before GSMtale runs.
                                            // For example, alias "A1" and display name "Room" give
                                            // the name "A1 Room", and the panel ID becomes
                                            // abonnentID.
                                            CallReceiver.type = "outgoing";
                                            CallReceiver.name = kald.getAlias() +" "+ kald.getDisplayNavn();
                                            CallReceiver.nummer = CentralService1.number;
                                            CallReceiver.abonnentType = "0";
                                            CallReceiver.abonnentID = kald.getPanelID();
                                            CallReceiver.GSMtale();
                                        }



                                    } catch (Exception e) {

                                        // Any failure while starting the call goes to
                                        // CentralService1.log instead of leaving the dialog
                                        // handler.
                                        CentralService1.log(e);
                                    }

                                }else if (kald.getPanelType().equals("T1")) {
                                    //Panelet sender ikke kommunikation der sende

                                    Toast.makeText(MainActivity1.this, kald.getAlias() +" "+ getString(R.string.noCommuncation), Toast.LENGTH_SHORT).show();
                                }else{

                                    // Reached for panel types other than T1 and T2; the toast
                                    // names the call type that could not be connected.
                                    if (kald.getKaldType().equals(getString(R.string.Talekald)))
                                    {}else{
                                        Toast.makeText(MainActivity1.this, getString(R.string.cannotConnect) +" "+ kald.getKaldType(), Toast.LENGTH_SHORT).show();
                                    }
                                }
                                break;

                            default:
                                break;
                        }

                    }
                });
                builder.create().show();
            }

        }));

        // Sets the list or empty-view visibility for the initial, possibly empty, list.
        kAdapter.getItemCount();

        // Lav intent, der retunere til CentralService modtaget data omkring kaldoversigten
        Intent intent = new Intent();
        // setPackage limits delivery to receivers in this app. The stopped-packages flag lets the
        // broadcast reach them even if they are in the stopped state.
        intent.setAction("faci.DataReceived");
        intent.putExtra("DataReceived", CentralService1.calls);
        intent.setPackage(getPackageName());
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        sendBroadcast(intent);

        // Assigned before startService, so the reference is in place once the service starts.
        CentralService1.ma = this;

        // Start service
        Intent i = new Intent(this, CentralService1.class);
        startService(i);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
       int id = item.getItemId();


        // The sound and vibration items do not toggle directly: they open showAlert with a message
        // naming the change, and the flag flips only on confirm. For example, with muteState false
        // the message is lydfra, and Yes sets muteState to true.
        if (id == R.id.sound) {
            if ( muteState){
                showAlert(getString(R.string.lydtil));
            }else{
                showAlert(getString(R.string.lydfra));
            }

        } else if (id == R.id.vibration) {
            if ( vibrateState){
                showAlert(getString(R.string.vibrafra));
            }else{
                showAlert(getString(R.string.vibratil));
            }

        } else if (id == R.id.language) {

            final AlertDialog.Builder b = new AlertDialog.Builder(MainActivity1.this);
            b.setTitle(getString(R.string.selectLanguage));
            final String[] types = {getString(R.string.danish), getString(R.string.english)};
            b.setItems(types, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    switch(which){
                        case 0:

                            // Nothing happens if the chosen language is already stored. Otherwise
                            // the choice is written, applied, confirmed with a toast, and the
                            // activity restarts. For example, with "en" stored, choosing index 0
                            // writes "da" and restarts.
                            if (!Paper.book().read("language").equals("da")){
                                Paper.book().write("language", "da");
                                updateView(Paper.book().read("language"));
                                Toast.makeText(getApplicationContext(), getString(R.string.languageChangedConfirmed), Toast.LENGTH_SHORT).show();
                                restartActivity();
                            }

                            break;
                        case 1:

                            if (!Paper.book().read("language").equals("en")){

                                Paper.book().write("language", "en");
                                updateView(Paper.book().read("language"));
                                Toast.makeText(getApplicationContext(), getString(R.string.languageChangedConfirmed), Toast.LENGTH_SHORT).show();
                                restartActivity();
                            }

                            break;
                    }

                }
            });
            b.show();

        } else if (id == R.id.me) {



            Toast.makeText(this,"Ingen private infomationer midlertidig", Toast.LENGTH_SHORT).show();

        } else if (id == R.id.support) {

            Toast.makeText(this,"Ingen support midlertidig", Toast.LENGTH_SHORT).show();

        }


        // Returns the superclass result for every item, including the ones handled above.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows a confirmation dialog that back or an outside touch cannot dismiss. Yes decides what
     * to flip by comparing msg with the four sound and vibration strings, so callers must pass one
     * of them exactly; any other message only closes the dialog.
     */
    public void showAlert(final String msg) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ja), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {



                        if (msg.equals(getString(R.string.lydtil)) || msg.equals(getString(R.string.lydfra))){

                                if (muteState){
                                    muteState = false;
                                }else{
                                    muteState = true;

                                    // Muting also stops and releases CentralService1's AudioTrack
                                    // when it is initialised; unmuting leaves audio untouched.
                                    if (CentralService1.audioTrack != null && CentralService1.audioTrack.getState()!= AudioTrack.STATE_UNINITIALIZED){

                                        CentralService1.audioTrack.stop();
                                        CentralService1.audioTrack.release();

                                    }

                                }

                            }else if (msg.equals(getString(R.string.vibrafra)) || msg.equals(getString(R.string.vibratil))){

                                if (vibrateState){
                                    vibrateState = false;
                                }else{
                                    vibrateState = true;

                                }

                            }



                    }
                })
                .setNegativeButton(getString(R.string.nej), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Returns null until the first onCreate has run.
     */
    public static MainActivity1 getInstance() {return ins;}

    /**
     * Needs setSupportActionBar and the networkError lookup to have run first, as onCreate does.
     * Enables the action bar logo, shows the offline image and makes networkError visible;
     * showOnlineLogo swaps the image and hides it.
     */
    public void showOfflineLogo(){

        //Offline logo i actionbaren
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setLogo(R.drawable.faci_offline);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        networkError.setVisibility(View.VISIBLE);
    }

    public void showOnlineLogo(){

        //Online logo i actionbaren
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setLogo(R.drawable.faci_online);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        networkError.setVisibility(View.GONE);
    }

    /**
     * Applies the locale through LocaleHelper.
     */
    private void updateView(String language) {

        LocaleHelper.setLocale(this, language);

    }

    private void loadLanguagePackage(){

        // Paper.init must precede every Paper.book() call, both here and in the language menu.
        Paper.init(this);
        String language = Paper.book().read("language");

        if (language == null){
            Paper.book().write("language", "en");

        }
    }

    /**
     * Relaunches with the same intent so the changed language takes effect. finish comes first,
     * and the zero transitions around startActivity suppress the closing and opening animations.
     */
    private void restartActivity(){

        final Intent intent = getIntent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        finish();

        overridePendingTransition(0, 0);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }
}
