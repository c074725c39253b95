/*
 * Drives a portrait control screen that talks to a remote end through the WebSocket connection
 * held in Globals. Toggles and four sliders build JSON messages with a mode and the dimup, dimlow,
 * movetime and lowtime values, and send them only while globals.mwebsocket is true. A Timer fires
 * every 10 ms and posts work to the main-thread Handler. That work refreshes each control's
 * enabled state from globals.getData(), sends pending slider values every tenth tick, and, once
 * about 2 s pass with no user action, copies the remote values back into the controls through
 * deta_kousin. The stime counter and the shared globals.sousa flag form that hold, and ground
 * keeps the connection open while moving to femset.
 */
package com.example.kikaku.fem;

import static android.content.ContentValues.TAG;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * onCheckedChanged is registered on every toggle but is empty, so all behaviour comes from the
 * click and seek listeners set in onCreate and from MainTimerTask.
 */
public class fenset2 extends Activity implements CompoundButton.OnCheckedChangeListener {

    ToggleButton tb1;
    ToggleButton party;
    ToggleButton relax;
    ToggleButton myfav1;
    ToggleButton myfav2;
    ToggleButton memory;
    /**
     * These fields are assigned in deta_kousin, not in onCreate, where locals with the same names
     * shadow the first three. mainperiodjoutai, subperiodjoutai, cyclejoutai and fadespeedjoutai
     * read these fields, so deta_kousin must run before the first timer tick reaches them.
     */
    SeekBar mainperiod;
    SeekBar subperiod;
    SeekBar cycle;
    SeekBar fadespeed;


    Globals globals;
    /**
     * Reused for every settings message. put replaces a key's value but never removes a key, so a
     * message also carries any key left by an earlier put; for example, the FEM1 send still holds
     * the last dimup that was put.
     */
    JSONObject obj = new JSONObject();
    /**
     * Kept apart from obj so the READ request sent in onResume holds only its mode key.
     */
    JSONObject obj3 = new JSONObject();

    /**
     * onPause cancels this Timer and sets it to null, and onResume builds a new Timer and task
     * when it finds null.
     */
    Timer mTimer = new Timer();
    TimerTask mTimerTask = new MainTimerTask();
    /**
     * Created on the thread that builds the activity, so runnables posted from the Timer's
     * background thread run there and can touch views.
     */
    Handler mHandler = new Handler();


//ToggleButton用
    String dbutton;//ステータス
    /**
     * Raw strings read back from globals in deta_kousin before they are parsed into slider
     * positions.
     */
    String d_dimup;
    String d_dimlow;
    String d_movetime;
    String d_lowtime;
    /**
     * Values for the next outgoing message, set by the click handlers and slider listeners and
     * read when obj is filled.
     */
    String dimup;
    String dimlow;
    String movetime;
    String lowtime;

//SeekBar用
    int stime;
    /**
     * Integer forms of the d_ strings, used as slider progress.
     */
    int seek_dimup;
    int seek_dimlow;
    int seek_movetime;
    int seek_lowtime;
    /**
     * Ticks since the last slider flush; it wraps at 10, so pending slider values go out at most
     * about once per 100 ms.
     */
    int sltime;//スライダー
    /**
     * True between touch-down and release on any slider; while it is set, deta_kousin leaves
     * slider positions alone so the thumb is not moved under the finger.
     */
    boolean slide;//スライダー操作状態
    /**
     * Set by a user slider change and cleared by sliderjson, so a drag that fires many
     * onProgressChanged calls produces one message per flush.
     */
    boolean slidetime;//スライダー操作時間内か判別用

    /**
     * Armed by the memory toggle. The next myfav1 or myfav2 click saves the current globals values
     * into that slot instead of loading it, then clears the flag, and memoryjoutai unchecks the
     * toggle on the next tick.
     */
    boolean memoryCHK;
    String mode;//ステータス
    ImageView wifi;
    ImageView full;
    ImageView fem;

    /**
     * Set only by btnSend_onClick. While it is true, onPause and onUserLeaveHint keep the
     * connection open, and onResume clears it again.
     */
    boolean ground;//画面遷移時接続切れ対策


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_fenset2);


        wifi = findViewById(R.id.wifibutton);
        full = findViewById(R.id.fullaicon);
        fem = findViewById(R.id.femaicon);
        // Starts with no delay and repeats every 10 ms until onPause cancels it.
        mTimer.schedule(mTimerTask, 0, 10);

        globals  = (Globals) getApplication();
        tb1 = findViewById(R.id.kirikaebutton);
        tb1.setOnCheckedChangeListener(this);
        // isChecked already shows the new state here, because a ToggleButton flips before its
        // click listener runs. Checked sends mode FEM1 only; unchecked sends FUL with the four
        // values freshly read from globals.
        tb1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.kirikaebutton:
                        if (((ToggleButton) v).isChecked()) {
                            // Resetting stime and setting sousa stops the timer from calling
                            // deta_kousin for about 2 s after this click, so the controls are not
                            // overwritten straight away.
                            stime = 0;
                            globals.sousa = true;
                            dimup = globals.getdimup();
                            dimlow = globals.getdimlow();
                            movetime = globals.getmtime();
                            lowtime = globals.getltime();
                            try {
                                obj.put("mode", "FEM1");
                                if (globals.mwebsocket) {
                                    globals.mConnection.sendTextMessage(obj.toString());
                                }

                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }

                        } else {

                            stime = 0;
                            globals.sousa = true;
                            dimup = globals.getdimup();
                            dimlow = globals.getdimlow();
                            movetime = globals.getmtime();
                            lowtime = globals.getltime();
                            try {
                                obj.put("mode", "FUL");
                                obj.put("dimup", dimup);
                                obj.put("dimlow", dimlow);
                                obj.put("movetime", movetime);
                                obj.put("lowtime", lowtime);
                                if (globals.mwebsocket) {
                                    globals.mConnection.sendTextMessage(obj.toString());
                                }
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                        }




                        break;
                }
            }
        });


        party = findViewById( R.id.partybutton );
        party.setOnCheckedChangeListener(this);
        // Party is one of four mutually exclusive presets. It unchecks relax, myfav1 and myfav2,
        // and because setChecked does not fire their click listeners, nothing else is sent. It
        // then sends fixed values 100, 0, 0 and 1.
        party.setOnClickListener(new View.OnClickListener() {
            public void onClick( View v ) {
                // クリックしたときの処理
                stime = 0;
                globals.sousa = true;

                relax.setChecked(false);
                myfav1.setChecked(false);
                myfav2.setChecked(false);

                try {
                    obj.put("mode", "PAR");
                    obj.put("dimup",100 );
                    obj.put("dimlow",0);
                    obj.put("movetime", 0);
                    obj.put("lowtime", 1);
                    if (globals.mwebsocket) {
                        globals.mConnection.sendTextMessage(obj.toString());
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        });




        relax = findViewById(R.id.relaxbutton);
        relax.setOnCheckedChangeListener(this);

        // Relax follows the same pattern as party, with mode REL and fixed values 100, 5, 10 and
        // 10.
        relax.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // クリックしたときの処理
                stime = 0;
                globals.sousa = true;

                party.setChecked(false);
                myfav1.setChecked(false);
                myfav2.setChecked(false);

                try {
                    obj.put("mode", "REL");
                    obj.put("dimup",100 );
                    obj.put("dimlow",5);
                    obj.put("movetime", 10);
                    obj.put("lowtime", 10);
                    if (globals.mwebsocket) {
                        globals.mConnection.sendTextMessage(obj.toString());
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        });


        myfav1 = findViewById(R.id.myfav1button);
        myfav1.setOnCheckedChangeListener(this);

        // With memoryCHK set, this handler stores mode MS1 and the current globals values through
        // saveData_myfav1 and sends them. Otherwise it loads the mode and values saved for slot 1
        // and sends those.
        myfav1.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // クリックしたときの処理
                stime = 0;
                globals.sousa = true;

                party.setChecked(false);
                relax.setChecked(false);
                myfav2.setChecked(false);

                if (memoryCHK == true) {
                    Log.d(TAG, "genzai");
                    mode = "MS1";
                    dimup = globals.getdimup();
                    dimlow = globals.getdimlow();
                    movetime = globals.getmtime();
                    lowtime = globals.getltime();


                    globals.saveData_myfav1(mode, dimup, dimlow, movetime, lowtime);

                    memoryCHK = false;
                }else{
                    mode = globals.getData_myfav1();
                    dimup = globals.getdimup_myfav1();
                    dimlow = globals.getdimlow_myfav1();
                    movetime = globals.getmtime_myfav1();
                    lowtime = globals.getltime_myfav1();
                }

                try {
                    obj.put("mode", mode);
                    obj.put("dimup", dimup);
                    obj.put("dimlow",dimlow);
                    obj.put("movetime", movetime);
                    obj.put("lowtime", lowtime);
                    if (globals.mwebsocket) {
                        globals.mConnection.sendTextMessage(obj.toString());
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        });

        myfav2 = findViewById( R.id.myfav2button );
        myfav2.setOnCheckedChangeListener(this);
        // Mirrors myfav1 for slot 2, saving with mode MS2 and loading through the _myfav2 getters.
        myfav2.setOnClickListener(new View.OnClickListener() {
            public void onClick( View v ) {
                // クリックしたときの処理
                stime = 0;
                globals.sousa = true;

                party.setChecked(false);
                relax.setChecked(false);
                myfav1.setChecked(false);

                if (memoryCHK == true) {
                    mode = "MS2";
                    dimup = globals.getdimup();
                    dimlow = globals.getdimlow();
                    movetime = globals.getmtime();
                    lowtime = globals.getltime();

                    globals.saveData_myfav2(mode, dimup, dimlow, movetime, lowtime);

                    memoryCHK = false;
                }else{
                    mode = globals.getData_myfav2();
                    dimup = globals.getdimup_myfav2();
                    dimlow = globals.getdimlow_myfav2();
                    movetime = globals.getmtime_myfav2();
                    lowtime = globals.getltime_myfav2();
                }

                try {
                    obj.put("mode", mode);
                    obj.put("dimup", dimup);
                    obj.put("dimlow", dimlow);
                    obj.put("movetime", movetime);
                    obj.put("lowtime", lowtime);
                    if (globals.mwebsocket) {
                        globals.mConnection.sendTextMessage(obj.toString());
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }

            }
        });


        memory = findViewById(R.id.memorybutton);
        memory.setOnCheckedChangeListener(this);
        // Only sets memoryCHK; nothing is sent until a myfav button is clicked.
        memory.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.memorybutton:
                        if (((ToggleButton) v).isChecked()) {
                            Log.d(TAG, "memory_on");
                            memoryCHK = true;
                        } else {
                            Log.d(TAG, "memory_off");
                            memoryCHK = false;
                        }
                        break;
                }
            }
        });



        final SeekBar mainperiod = this.findViewById(R.id.mainperiod);


        // This slider drives dimup. The other three values are reread from globals, so the queued
        // message pairs the dragged value with the current stored ones.
        mainperiod.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // ツマミをドラッグしたときに呼ばれる
            int oldValue;
            public void onProgressChanged(SeekBar seekBar,
                                          int progress, boolean fromUser) {
                // fromUser filters out the setProgress calls made by deta_kousin, so refreshing a
                // slider never queues a send back.
                if(fromUser){
                    oldValue = mainperiod.getProgress();
                    dimup = String.valueOf(oldValue);
                    dimlow = globals.getdimlow();
                    movetime = globals.getmtime();
                    lowtime = globals.getltime();
                    Log.d(TAG,dimup);
                    // Queues the value for sliderjson on a later tenth tick instead of sending on
                    // every move.
                    slidetime = true;
                    stime = 0;
                    globals.sousa = true;
                }
            }
            // ツマミがタッチされた時に呼ばれる
            public void onStartTrackingTouch(SeekBar seekBar) {
                slide = true;
            }
            // ツマミがリリースされた時に呼ばれる
            public void onStopTrackingTouch(SeekBar seekBar) {
                slide = false;
                // Secondary progress marks the last value the user released.
                mainperiod.setSecondaryProgress(oldValue);
            }
        });

        final SeekBar subperiod = this.findViewById(R.id.subperiod);
        // Same pattern as mainperiod, driving dimlow from the progress.
        subperiod.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // ツマミをドラッグしたときに呼ばれる
            int oldValue;
            public void onProgressChanged(SeekBar seekBar,
                                          int progress, boolean fromUser) {
                if(fromUser){
                    oldValue = subperiod.getProgress();
                    dimup = globals.getdimup();
                    dimlow = String.valueOf(oldValue);
                    movetime = globals.getmtime();
                    lowtime = globals.getltime();
                    Log.d(TAG,dimlow);
                    slidetime = true;
                    stime = 0;
                    globals.sousa = true;
                 }
            }
            // ツマミがタッチされた時に呼ばれる
            public void onStartTrackingTouch(SeekBar seekBar) {
                slide = true;
            }
            // ツマミがリリースされた時に呼ばれる
            public void onStopTrackingTouch(SeekBar seekBar) {
                slide = false;
             subperiod.setSecondaryProgress(oldValue);
            }
        });


        final SeekBar cycle = this.findViewById(R.id.cycle);
        // Same pattern, driving lowtime directly from the progress.
        cycle.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // ツマミをドラッグしたときに呼ばれる
            int oldValue;
            public void onProgressChanged(SeekBar seekBar,
                                          int progress, boolean fromUser) {

                if(fromUser){
                    oldValue = cycle.getProgress();
                    dimup = globals.getdimup();
                    dimlow = globals.getdimlow();
                    lowtime = String.valueOf(oldValue);
                    movetime = globals.getmtime();
                    slidetime = true;
                    stime = 0;
                    globals.sousa = true;
                 }
            }
            // ツマミがタッチされた時に呼ばれる
            public void onStartTrackingTouch(SeekBar seekBar) {
                slide = true;
            }
            // ツマミがリリースされた時に呼ばれる
            public void onStopTrackingTouch(SeekBar seekBar) {
                slide = false;
                cycle.setSecondaryProgress(oldValue);
            }
        });

        final SeekBar fadeperiod = this.findViewById(R.id.fadeperiod);
        // Same pattern, driving movetime, but the slider position is mapped rather than used as
        // is.
        fadeperiod.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // ツマミをドラッグしたときに呼ばれる
            int oldValue;
            public void onProgressChanged(SeekBar seekBar,
                                          int progress, boolean fromUser) {
                if(fromUser){
                    oldValue = fadeperiod.getProgress();
                    dimup = globals.getdimup();
                    dimlow = globals.getdimlow();
                    lowtime = globals.getltime();
                    // スライダー位置を反転して移動時間にする
                    movetime = String.valueOf(Math.abs(oldValue - 20));
                    slidetime = true;
                    stime = 0;
                    globals.sousa = true;
                }
            }
            // ツマミがタッチされた時に呼ばれる
            public void onStartTrackingTouch(SeekBar seekBar) {
                slide = true;
            }
            // ツマミがリリースされた時に呼ばれる
            public void onStopTrackingTouch(SeekBar seekBar) {
                slide = false;
                fadeperiod.setSecondaryProgress(oldValue);
            }
        });
    }
    /**
     * Mirrors the connection flag onto the wifi icon on every tick.
     */
    public void wifijoutai() {
        if (globals.mwebsocket) {
            wifi.setEnabled(true);
        }else{
            wifi.setEnabled(false);
        }
    }


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {



    }
    /**
     * Disables tb1 only when connected with status OFF or when not connected at all; status FUL
     * still leaves it enabled.
     */
    public void slidejoutai() {
        if (globals.mwebsocket) {
            dbutton = globals.getData();
            if (dbutton.equals("OFF")) {
                tb1.setEnabled(false);
            } else {
                tb1.setEnabled(true);
            }
        }else {
            tb1.setEnabled(false);
        }
    }




    /**
     * A preset is usable only when connected and the status is neither FUL nor OFF. relaxjoutai,
     * myfav1joutai, myfav2joutai and memoryjoutai apply the same rule to their buttons.
     */
    public void partyjoutai() {
        if (globals.mwebsocket) {
            dbutton = globals.getData();
            if (dbutton.equals("FUL") || dbutton.equals("OFF")) {
                party.setEnabled(false);
            }else{party.setEnabled(true);
            }
        }else {
            party.setEnabled(false);
        }
    }



    public void relaxjoutai() {
        if (globals.mwebsocket) {
            dbutton = globals.getData();
            if (dbutton.equals("FUL") || dbutton.equals("OFF")) {
                relax.setEnabled(false);
            } else {
                relax.setEnabled(true);
            }
        }else{
            relax.setEnabled(false);
        }
    }






    public void myfav1joutai() {
        if (globals.mwebsocket) {
            dbutton = globals.getData();
            if (dbutton.equals("FUL") || dbutton.equals("OFF")) {
                myfav1.setEnabled(false);

            } else {
                myfav1.setEnabled(true);
            }
        }else{
            myfav1.setEnabled(false);
        }
    }





    public void myfav2joutai() {
        if (globals.mwebsocket) {
            dbutton = globals.getData();
            if (dbutton.equals("FUL") || dbutton.equals("OFF")) {
                myfav2.setEnabled(false);
            } else {
                myfav2.setEnabled(true);
            }
        }else{
            myfav2.setEnabled(false);
        }
    }





    public void memoryjoutai() {
        if (globals.mwebsocket) {
            dbutton = globals.getData();
            if (dbutton.equals("FUL") || dbutton.equals("OFF")) {
                memory.setEnabled(false);
            } else {
                memory.setEnabled(true);
            }
        }else{
            memory.setEnabled(false);
        }
        // Forces the toggle to match memoryCHK on each tick, which is how the toggle unchecks
        // itself after a myfav click uses up the flag.
        if (memoryCHK == true) {
            memory.setChecked(true);
        } else {
            memory.setChecked(false);
        }
    }


    /**
     * Copies the stored remote state into the controls. It runs on every tick while globals.sousa
     * is false and once from onResume. Status FEM, PAR, REL, ML1 or ML2 checks tb1, FUL unchecks
     * it, and any other value, such as OFF, leaves it unchanged. Each preset toggle is checked
     * only for its own code.
     */
    public void deta_kousin(){
        dbutton = globals.getData();

        if(dbutton.equals("FEM")||dbutton.equals("PAR")||dbutton.equals("REL")||dbutton.equals("ML1")||dbutton.equals("ML2")){tb1.setChecked(true);
        }else if(dbutton.equals("FUL")){tb1.setChecked(false);

        }


        if(dbutton.equals("PAR")) {
            party.setChecked(true);
        }else {
            party.setChecked(false);
        }

        if(dbutton.equals("REL")) {
            relax.setChecked(true);
        }else{
            relax.setChecked(false);
        }
        if(dbutton.equals("ML1")){ myfav1.setChecked(true);
        }else{ myfav1.setChecked(false);
        }
        if(dbutton.equals("ML2")){ myfav2.setChecked(true);
        }else{ myfav2.setChecked(false);
        }


        // Skipped while a slider is held. Each value goes through Integer.parseInt, which throws
        // NumberFormatException for a string that is not an integer, and nothing here catches it.
        if(slide != true){
            d_dimup = globals.getdimup();
            seek_dimup = Integer.parseInt(d_dimup);

            // These lookups also fill the SeekBar fields that the enable methods read.
            mainperiod = fenset2.this.findViewById(R.id.mainperiod);
            mainperiod.setProgress(seek_dimup);

            d_dimlow = globals.getdimlow();
            seek_dimlow = Integer.parseInt(d_dimlow);

            subperiod = fenset2.this.findViewById(R.id.subperiod);
            subperiod.setProgress(seek_dimlow);


            d_movetime = globals.getmtime();
            seek_movetime = Integer.parseInt(d_movetime);

            // A movetime of 15 becomes progress 5, the inverse of the fadeperiod listener's
            // mapping.
            int speedvalue = Math.abs(seek_movetime - 20);

            fadespeed = findViewById(R.id.fadeperiod);
            fadespeed.setProgress(speedvalue);


            d_lowtime = globals.getltime();
            seek_lowtime = Integer.parseInt(d_lowtime);

            cycle = findViewById(R.id.cycle);
            cycle.setProgress(seek_lowtime);
        }
    }

    /**
     * Besides enabling the slider, this dims it to half opacity when it cannot be used.
     * subperiodjoutai, cyclejoutai and fadespeedjoutai follow the same rule with their own fields.
     */
    public void mainperiodjoutai() {
        if (globals.mwebsocket) {
            dbutton = globals.getData();
            if (dbutton.equals("FUL") || dbutton.equals("OFF")) {
                mainperiod.setEnabled(false);
                mainperiod.setAlpha(0.5f);
            } else {
                mainperiod.setEnabled(true);
                mainperiod.setAlpha(1.0f);
            }
        }else {
            mainperiod.setEnabled(false);
            mainperiod.setAlpha(0.5f);
        }
    }


    public void subperiodjoutai() {
        if (globals.mwebsocket) {
            dbutton = globals.getData();
            if (dbutton.equals("FUL") || dbutton.equals("OFF")) {
                subperiod.setEnabled(false);
                subperiod.setAlpha(0.5f);
            } else {
                subperiod.setEnabled(true);
                subperiod.setAlpha(1.0f);
            }
        }else {
            subperiod.setEnabled(false);
            subperiod.setAlpha(0.5f);
        }
    }

    public void cyclejoutai() {
        if (globals.mwebsocket) {
            dbutton = globals.getData();
            if (dbutton.equals("FUL") || dbutton.equals("OFF")) {
                cycle.setEnabled(false);
                cycle.setAlpha(0.5f);
            } else {
                cycle.setEnabled(true);
                cycle.setAlpha(1.0f);
            }
        }else {
            cycle.setEnabled(false);
            cycle.setAlpha(0.5f);
        }
    }

    public void fadespeedjoutai() {
        if (globals.mwebsocket) {
            dbutton = globals.getData();
            if (dbutton.equals("FUL") || dbutton.equals("OFF")) {
                fadespeed.setEnabled(false);
                fadespeed.setAlpha(0.5f);
            } else {
                fadespeed.setEnabled(true);
                fadespeed.setAlpha(1.0f);
            }
        }else {
            fadespeed.setEnabled(false);
            fadespeed.setAlpha(0.5f);
        }
    }


    /**
     * Sends mode FEM with the four pending values, as left by whichever slider changed last.
     * slidetime is cleared even when the socket is down, so a change made while disconnected is
     * not sent later.
     */
    public void sliderjson(){
        try {
            obj.put("mode", "FEM");
            obj.put("dimup", dimup);
            obj.put("dimlow", dimlow);
            obj.put("movetime", movetime);
            obj.put("lowtime", lowtime);
            if (globals.mwebsocket) {
                globals.mConnection.sendTextMessage(obj.toString());
            }
        } catch (JSONException ex) {

            ex.printStackTrace();
        }
        slidetime =false;
    }

    /**
     * run executes on the Timer thread, so it only posts to mHandler; all view work happens in the
     * posted Runnable on the activity's thread.
     */
    public class MainTimerTask extends TimerTask {
        @Override
        public void run() {
            // タイマーで実行する処理
            mHandler.post(new Runnable() {
                public void run() {
                    // These calls refresh every control's enabled state from the connection flag
                    // and the current status.
                    wifijoutai();
                    slidejoutai();

                    partyjoutai();
                    relaxjoutai();
                    myfav1joutai();
                    myfav2joutai();
                    memoryjoutai();
                    mainperiodjoutai();
                    subperiodjoutai();
                    cyclejoutai();
                    fadespeedjoutai();
                    fullfemaicon();
                    // With 10 ms ticks, sltime reaching 10 means about 100 ms have passed; that is
                    // when any pending slider values are sent.
                    sltime++;

                    if (sltime >= 10) {
                        sltime = 0;
                        if (slidetime == true) {
                            sliderjson();
                        }
                    }

                    // stime counts only during the hold; at its 201st tick the check below ends
                    // the hold.
                    if(globals.sousa == true){ stime++; }

                    // Ends the hold about 2 s after the last click or slider change, because every
                    // click handler and slider change resets stime to 0 and sets sousa.
                    if(stime > 200 ){stime = 0; globals.sousa = false;}

                    // Outside the hold, the controls follow the stored remote state on every tick.
                    if(globals.sousa == false) {
                        deta_kousin();
                    }
                }
            });
        }
    }


    /**
     * When connected with a status other than OFF, exactly one icon is enabled: full for FUL and
     * fem for any other status. OFF or no connection disables both.
     */
    public void fullfemaicon() {
        if (globals.mwebsocket) {
            dbutton = globals.getData();
            if (dbutton.equals("OFF")) {
                full.setEnabled(false);
                fem.setEnabled(false);
            } else {
                if (dbutton.equals("FUL")) {
                    full.setEnabled(true);
                    fem.setEnabled(false);
                } else {
                    full.setEnabled(false);
                    fem.setEnabled(true);
                }
            }
        }else{
            full.setEnabled(false);
            fem.setEnabled(false);
        }
    }




    /**
     * Sets ground before starting femset, so the pause that follows leaves the connection open.
     */
    public void btnSend_onClick(View v) {
        ground = true;
        Intent intent = new Intent(this, femset.class);
        startActivity(intent);
    }


    /**
     * Clearing ground first means leaving the app later disconnects again. The timer is rebuilt
     * only after onPause has set it to null; on first start, the timer from onCreate is still set
     * and keeps running.
     */
    @Override
    protected void onResume() {
        Log.d("LIFE", "onResume");
        ground = false;
        // onPause cancels the timer, and a cancelled Timer cannot be scheduled again.
        if (mTimer == null) {
            mTimer = new Timer();
            mTimerTask = new MainTimerTask();
            mTimer.schedule(mTimerTask, 0, 10);
        }
        // Fills the controls and the SeekBar fields straight away instead of waiting for the
        // timer.
        deta_kousin();
        // globals.start is called only when not connected. The READ request below goes out only if
        // mwebsocket is true when it is checked.
        if (!globals.mwebsocket) {
            globals.start();
        }

        try {
            obj3.put("mode", "READ");
            if (globals.mwebsocket){globals.mConnection.sendTextMessage(obj3.toString());}
        } catch (JSONException ex) {
            ex.printStackTrace();
        }


        super.onResume();

    }



    /**
     * Disconnects when the user leaves the screen through a user action such as the home key,
     * unless ground shows that a move to femset is under way.
     */
    @Override
    public void onUserLeaveHint() {
        if (ground == false) {
            if (globals.mwebsocket) {
                globals.mConnection.disconnect();
            }
        }
    }


    @Override
    protected void onDestroy() {
        Log.d("LIFE", "fen2_onDestroy");
        super.onDestroy();
    }
    /**
     * Cancels the timer so no ticks run while paused, and sets it to null so onResume knows to
     * build a new one.
     */
    @Override
    protected void onPause() {
        Log.d("LIFE", "fen2_onPause");
        if (ground == false) {
            if (globals.mwebsocket) {
                globals.mConnection.disconnect();
            }
        }
        mTimer.cancel();
        mTimer = null;
        super.onPause();
    }
}
