/*
 * Main control screen. A Timer fires every 10 ms and posts its work to the main thread, where each
 * tick updates which controls are enabled from Globals.mwebsocket and the stored mode. When the
 * user has not acted recently, the tick also copies the stored mode into the toggles, and while
 * disconnected it calls Globals.start roughly every 5 s. A tap on the power or mode toggle sends a
 * JSON command over the shared connection, if it is open, and pauses that copying for about 2 s.
 * onResume rebuilds the timer and sends a READ request. onPause and onUserLeaveHint drop the
 * connection unless the screen is leaving through btnSend_onClick.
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class femset extends Activity implements
        CompoundButton.OnCheckedChangeListener {


    TextView mtext1;

    Globals globals;
    /**
     * obj carries mode-toggle commands, obj2 power commands and obj3 the READ request. Each object
     * is reused, so keys put earlier stay: a FEM1 message sent after a FUL one still includes the
     * four value fields.
     */
    JSONObject obj = new JSONObject();
    JSONObject obj2 = new JSONObject();
    JSONObject obj3 = new JSONObject();
    ToggleButton tb1,den;
    ImageView tougu,wifi,full,fem;
    Animation touguanimation;
    String dbutton,test,dimup,dimlow,movetime,lowtime;//保存データ取得用変数
    /**
     * stime counts ticks since the last tap while sousa is true. retime counts ticks spent
     * disconnected.
     */
    int stime,retime;
    /**
     * True only between btnSend_onClick and the next onResume, so moving to fenset2 keeps the
     * connection open.
     */
    boolean ground;
    Timer mTimer = new Timer();//タイマー宣言1
    TimerTask mTimerTask = new MainTimerTask();//タイマー宣言2
    /**
     * Created on the main thread when the fields are initialised, so what it posts runs there,
     * away from the Timer's own thread.
     */
    Handler mHandler = new Handler();//タイマー宣言3
    public class MainTimerTask extends TimerTask {
        @Override
        public void run() {
            // 本来のタイマー処理
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    //websocket接続状態の処理
                    wifijoutai();
                    tougujoutai();
                    dengenbuttonjoutai();//電源ボタンの状態
                    slidebuttonjoutai();//ライト点灯モードボタンの状態
                    fullfemaicon();
                    //一定時間後にデータ読み取りにうつるためのタイマー
                    if (globals.sousa){stime++;}
                    if (stime>200){
                        stime=0;
                        globals.sousa=false;//一定時間操作が無かったとき
                    }
                    // While sousa is true the toggles keep the user's choice. Without this pause,
                    // the next tick would put back the stored mode before any reply from the
                    // device could update it.
                    if (!globals.sousa) {

                        deta_kousin();//modeの内容に応じたトグルボタンの制御（アニメーション動かすか動かさないかなど）



                    }

                    if (!globals.mwebsocket){
                        retime++;
                        // About 5 s of disconnected ticks pass between start calls. retime is
                        // reset only here, so after a reconnect it keeps its count and picks up
                        // from there on the next disconnect.
                        if(retime>500){
                            retime=0;
                            globals.start();//サーバーとの接続

                        }

                    }

                }
            });

        }
    }




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_femset);
        mTimer.schedule(mTimerTask, 0, 10);//タイマー宣言4（10ms毎）


        globals = (Globals) this.getApplication();


        den = findViewById(R.id.dengen_button);
        den.setOnCheckedChangeListener(this);
        // The click listener, unlike the checked-change listener, is not triggered when
        // deta_kousin calls setChecked, so only real taps send commands.
        den.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                switch (v.getId()) {

                    case R.id.dengen_button:
                        // isChecked already holds the state after the tap: checked sends ON,
                        // unchecked sends OFF. Both reset stime and raise sousa.
                        if (((ToggleButton) v).isChecked()) {
                            stime=0;
                            globals.sousa=true;
                            try {
                                obj2.put("mode", "ON");
                                // When there is no connection, the tap only changes the widget,
                                // and the sync about 2 s later puts back the stored mode.
                                if (globals.mwebsocket) {

                                    globals.mConnection.sendTextMessage(obj2.toString());//MessageをWebSocketで送付
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        else {
                            stime=0;
                            globals.sousa=true;

                            try {
                                obj2.put("mode", "OFF");
                                if (globals.mwebsocket) {
                                    globals.mConnection.sendTextMessage(obj2.toString());//MessageをWebSocketで送付
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                }

            }
        });



        tb1 = findViewById(R.id.slidebutton);
        tb1.setOnCheckedChangeListener(this);
        tb1.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                switch (v.getId()) {

                    case R.id.slidebutton:
                        if (((ToggleButton) v).isChecked()) {
                            stime=0;
                            globals.sousa=true;
                            dimup=globals.getdimup();
                            dimlow=globals.getdimlow();
                            movetime=globals.getmtime();
                            lowtime=globals.getltime();

                            try {
                                // Only the mode key is put here. The animation starts locally
                                // whether or not the message was sent.
                                obj.put("mode", "FEM1");
                                if (globals.mwebsocket) {
                                    globals.mConnection.sendTextMessage(obj.toString());
                                }
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }

                            tougu.startAnimation(touguanimation);
                            Log.d(TAG, "animationstart");

                        }
                        else {
                            stime=0;
                            globals.sousa=true;
                            dimup=globals.getdimup();
                            dimlow=globals.getdimlow();
                            movetime=globals.getmtime();
                            lowtime=globals.getltime();
                            // FUL carries the four values from the live record. If nothing was
                            // saved, these are the defaults: 100, 0, 20 and 0.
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

                            tougu.clearAnimation();


                            Log.d(TAG, "animationstop");

                        }
                        break;
                }
            }
        });

        wifi = findViewById(R.id.wifibutton);

        tougu = findViewById(R.id.tentou);
        touguanimation = AnimationUtils.loadAnimation(this, R.anim.touguanim);

        full = findViewById(R.id.fullsiro);
        fem = findViewById(R.id.femsiro);








    }




    @Override
    public void onCheckedChanged(CompoundButton buttonView,
                                 boolean isChecked) {
        if (buttonView.getId() == R.id.slidebutton) {
            if (isChecked) {

            } else {

            }
        }
        if (buttonView.getId() == R.id.dengen_button) {
            if (isChecked) {



            } else {



            }
        }


    }



    /**
     * Setting ground before startActivity keeps onUserLeaveHint and onPause from disconnecting
     * while fenset2 is opened.
     */
    public void btnSend_onClick(View v) {

        ground = true;
        Intent a = new Intent(this, fenset2.class);
        startActivity(a);


    }




    /**
     * The power toggle is unchecked only for OFF. FEM, PAR, REL, ML1 and ML2 check the mode
     * toggle, FUL unchecks it, and any other value, OFF included, leaves it as it is.
     */
    public void deta_kousin(){
        dbutton = globals.getData();

        if (dbutton.equals("OFF")) {den.setChecked(false); }
        else {den.setChecked(true);}



        if (dbutton.equals("FEM")||dbutton.equals("PAR")||dbutton.equals("REL")||dbutton.equals("ML1")||dbutton.equals("ML2")) {tb1.setChecked(true);

            // Started only when no animation is set. Calling startAnimation every tick would
            // restart it from the beginning each time. While disconnected tougujoutai keeps it stopped.
            if (tougu.getAnimation() == null && globals.mwebsocket) {tougu.startAnimation(touguanimation);}

        }

        else if (dbutton.equals("FUL")) {
            tb1.setChecked(false);
            tougu.clearAnimation();
            }

    }

    /**
     * The Wi-Fi indicator is enabled exactly while the connection is open.
     */
    public void wifijoutai(){
        if (globals.mwebsocket){        wifi.setEnabled(true);
        }else{wifi.setEnabled(false);}

    }

    /**
     * Runs before deta_kousin in each tick. For OFF it clears the animation, and deta_kousin will
     * not restart it, because OFF is not one of its animated modes.
     */
    public void tougujoutai(){
        if (globals.mwebsocket){
            dbutton = globals.getData();
            if (dbutton.equals("OFF")) {
                tougu.setEnabled(false);
                tougu.clearAnimation();
            }
            else {tougu.setEnabled(true);}

        }
        else{
            tougu.setEnabled(false);
            tougu.clearAnimation();

        }
    }

    public void dengenbuttonjoutai(){
        if (globals.mwebsocket){
            den.setEnabled(true);
        }
        else{den.setEnabled(false);
        }
    }

    /**
     * The mode toggle can be tapped only while connected and when the stored mode is not OFF.
     */
    public void slidebuttonjoutai(){
        if (globals.mwebsocket){
            dbutton = globals.getData();
            if (dbutton.equals("OFF")) {
                tb1.setEnabled(false);

            }
            else {tb1.setEnabled(true);}
        }
        else{
            tb1.setEnabled(false);


        }

    }

    /**
     * Enables at most one icon: full for FUL, fem for any mode other than OFF and FUL, and neither
     * when the mode is OFF or there is no connection.
     */
    public void fullfemaicon(){
        if (globals.mwebsocket){
            dbutton = globals.getData();
            if (dbutton.equals("OFF")) {
                full.setEnabled(false);
                fem.setEnabled(false);
            }
            else if (dbutton.equals("FUL")) {
                full.setEnabled(true);
                fem.setEnabled(false);
            }
            else {
                full.setEnabled(false);
                fem.setEnabled(true);}
        }
        else{
            full.setEnabled(false);
            fem.setEnabled(false);



        }

    }




    @Override
    protected void onStart() {
        Log.d("LIFE", "onstart");
        super.onStart();
    }
    @Override
    protected void onResume() {

        Log.d("LIFE", "onResume");
        ground = false;
        // onPause cancels the timer, and a cancelled Timer cannot be scheduled again.
        if (mTimer == null) {mTimer = new Timer(); mTimerTask = new MainTimerTask(); mTimer.schedule(mTimerTask, 0, 10);}
        // Shows the stored state straight away, before the first tick.
        deta_kousin();
        // A fresh connect does not finish at once, so after start, mwebsocket is still false below
        // and READ is skipped. The request goes out only when the connection was already open.
        if (!globals.mwebsocket){globals.start();}
        try {
            obj3.put("mode", "READ");
            if (globals.mwebsocket) {
                globals.mConnection.sendTextMessage(obj3.toString());
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        super.onResume();
        }
    @Override
    public void onUserLeaveHint() { // 別のタスクに切り替わる際呼ばれる

        // Leaving for another task drops the connection, unless the screen is moving to fenset2
        // through btnSend_onClick.
        if (!ground ){if (globals.mwebsocket){globals.mConnection.disconnect();}}


    }

    @Override
    protected void onDestroy() {
        Log.d("LIFE", "sub_onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        Log.d("LIFE", "sub_onPause");
        // Same rule as onUserLeaveHint. The onClose callback then clears mwebsocket.
        if (!ground ){if (globals.mwebsocket){globals.mConnection.disconnect();}}
        // Stops the ticks, and with them the reconnects, while the screen is not shown.
        mTimer.cancel();
        // null tells onResume to build a new Timer and task.
        mTimer = null;
        super.onPause();
    }

    @Override
    protected void onRestart() {
        Log.d("LIFE", "sub_onRestart");

        super.onRestart();
    }

    @Override
    protected void onStop() {
        Log.d("LIFE", "sub_onStop");
        super.onStop();
    }








}
