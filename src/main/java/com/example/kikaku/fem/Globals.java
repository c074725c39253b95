/*
 * Holds the app-wide state that the activities share: one WebSocket connection, flags set by its
 * callbacks, and three SharedPreferences records of five string fields each. start closes and
 * reopens the connection. onOpen and onClose set mwebsocket and triga, and onTextMessage parses
 * each JSON message and writes it into the mode_and_data record through saveData. Activities read
 * that record back through getData and the other getters, which return fixed defaults for keys
 * never written, and they poll mwebsocket to decide whether to send. The myfav1Data and myfav2Data
 * records use the same keys, and in this class only their own save methods write them.
 */
package com.example.kikaku.fem;

import static android.content.ContentValues.TAG;

import android.app.Application;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.TextView;

import de.tavendo.autobahn.WebSocketConnection;
import de.tavendo.autobahn.WebSocketException;
import de.tavendo.autobahn.WebSocketHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class Globals extends Application {

    boolean Datasave;
    boolean triga; //WebSocket接続状態(変わったときだけ変数がTRUEになる)
    boolean sousa; //操作状態(操作することで変数がTRUEになる)
    /**
     * True from onOpen until onClose. femset checks it before every send and uses it to enable or
     * disable its controls.
     */
    boolean mwebsocket = false;

   TextView mTitle;
    TextView mDescription;
   TextView mDateLabel0;
    TextView mTelop0;
   TextView mDateLabel1;
    TextView mTelop1;

    /**
     * One instance serves the whole process, so each activity sends through the same connection,
     * and start reuses it rather than building a new one.
     */
    public final WebSocketConnection mConnection = new WebSocketConnection();//websocket接続用のクラスをインスタンス化


    private void setButtonDisconnect(){
        mConnection.disconnect();
    }
    public void start(){
        // The device's address; runs and tests point the property at a device stand-in.
        final String address = System.getProperty("fem.device", "ws://192.168.4.1:81");
        // Runs before each connect, so a repeated start (femset calls it on resume and from its
        // retry counter) begins from a closed connection.
        setButtonDisconnect();

        try {
            // connect returns before the handshake finishes, so the outcome is seen only later,
            // through the callbacks and the flags they set.
            mConnection.connect(address,new WebSocketHandler(){// WebSocketサーバーに接続

                @Override
                public void onOpen() {
                    Log.d(TAG, "Status:Connected to" + address);
                    mwebsocket=true;
                    // triga is raised on both open and close, so it marks that the state changed,
                    // not which way it changed.
                    triga =true;
                }//接続された時

                @Override
                public void onTextMessage(String payload) {//接続中にデータを受信したとき

                    String mode;
                    String dimup;
                    String dimlow;
                    String movetime;
                    String lowtime;


                    try {
                        // The payload must be a JSON object holding all five keys. If any key is
                        // missing, getString throws, the catch below only prints the trace, and
                        // nothing is saved, so the stored record is never partly overwritten.
                        JSONObject json = new JSONObject(payload);
                        mode = json.getString("mode");
                        dimup = json.getString("dimup");
                        dimlow = json.getString("dimlow");
                        movetime = json.getString("movetime");
                        lowtime = json.getString("lowtime");
                        // Replaces the live state record, which femset reads on every timer tick
                        // through getData.
                        saveData(mode,dimup,dimlow,movetime,lowtime);

                    } catch (JSONException ex2) {
                        ex2.printStackTrace();
                    }
                }
                @Override
                public void onClose(int code, String reason) {//接続が切れたとき

                    // Sends only when this close follows an open. The flag is cleared just below,
                    // so a second close with no open in between skips the send.
                    if (mwebsocket){
                        mConnection.sendTextMessage("setudan");

                    }

                    Log.d(TAG, "Connection lost.");

                    mwebsocket=false;
                    triga=true;
                }
            });

        } catch (WebSocketException e) {

            // A synchronous connect failure is only logged. mwebsocket keeps its value, so
            // femset's retry counter goes on and calls start again later.
            Log.d(TAG, "error");
        }
    }


    /**
     * Writes all five fields in one commit, which blocks the calling thread until the write
     * finishes, so a getter called afterwards sees the new values together.
     */
    public void saveData(String mode,String dimup,String dimlow,String movetime,String lowtime) {

        SharedPreferences pref = getSharedPreferences("mode_and_data", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("mode",mode);
        editor.putString("dimup", dimup);
        editor.putString("dimlow",dimlow);
        editor.putString("movetime", movetime);
        editor.putString("lowtime",lowtime);
        editor.commit();
    }

    /**
     * femset compares this value against OFF, FUL, FEM, PAR, REL, ML1 and ML2. If nothing has been
     * saved, it gets FEM.
     */
    public String getData() { // 記録したデータの呼び出し
        SharedPreferences pref = getSharedPreferences("mode_and_data", MODE_PRIVATE);
        return pref.getString("mode", "FEM");//未保存時はFEMを返す
    }
    /**
     * Like the getters after it, this returns the stored string or its default when never saved:
     * dimup 100, dimlow 0, movetime 20, lowtime 0.
     */
    public String getdimup() { // 記録したデータの呼び出し
        SharedPreferences pref = getSharedPreferences("mode_and_data", MODE_PRIVATE);
        return pref.getString("dimup", "100");
    }
    public String getdimlow() { // 記録したデータの呼び出し
        SharedPreferences pref = getSharedPreferences("mode_and_data", MODE_PRIVATE);
        return pref.getString("dimlow", "0");
    }
    public String getmtime() { // 記録したデータの呼び出し
        SharedPreferences pref = getSharedPreferences("mode_and_data", MODE_PRIVATE);
        return pref.getString("movetime", "20");
    }
    public String getltime() { // 記録したデータの呼び出し
        SharedPreferences pref = getSharedPreferences("mode_and_data", MODE_PRIVATE);
        return pref.getString("lowtime", "0");
    }



    //ここからゲットセットお気に入り1
    public void saveData_myfav1(String mode,String dimup,String dimlow,String movetime,String lowtime) {
        // Same layout as saveData but in its own file, so saving a favourite never touches the
        // live record that onTextMessage writes.
        SharedPreferences pref = getSharedPreferences("myfav1Data", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("mode",mode);
        editor.putString("dimup", dimup);
        editor.putString("dimlow",dimlow);
        editor.putString("movetime", movetime);
        editor.putString("lowtime",lowtime);
        Log.d(TAG, "myfav1_kakikomiOK");

        editor.commit();
    }

    /**
     * Only the mode default (ML1) differs from the live record's getters. The four value defaults
     * are the same.
     */
    public String getData_myfav1() { // 記録したデータの呼び出し
        SharedPreferences pref = getSharedPreferences("myfav1Data", MODE_PRIVATE);
        return pref.getString("mode", "ML1");//未保存時はML1を返す
    }
    public String getdimup_myfav1() { // 記録したデータの呼び出し
        SharedPreferences pref = getSharedPreferences("myfav1Data", MODE_PRIVATE);
        return pref.getString("dimup", "100");
    }
    public String getdimlow_myfav1() { // 記録したデータの呼び出し
        SharedPreferences pref = getSharedPreferences("myfav1Data", MODE_PRIVATE);
        return pref.getString("dimlow", "0");
    }
    public String getmtime_myfav1() { // 記録したデータの呼び出し
        SharedPreferences pref = getSharedPreferences("myfav1Data", MODE_PRIVATE);
        return pref.getString("movetime", "20");
    }
    public String getltime_myfav1() { // 記録したデータの呼び出し
        SharedPreferences pref = getSharedPreferences("myfav1Data", MODE_PRIVATE);
        return pref.getString("lowtime", "0");
    }
    //お気に入り１終了




    //お気に入り２


    public void saveData_myfav2(String mode,String dimup,String dimlow,String movetime,String lowtime) {

        // Second favourite slot. It matches the first except for the file name, the ML2 mode
        // default and the missing log line.
        SharedPreferences pref = getSharedPreferences("myfav2Data", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("mode",mode);
        editor.putString("dimup", dimup);
        editor.putString("dimlow",dimlow);
        editor.putString("movetime", movetime);
        editor.putString("lowtime",lowtime);


        editor.commit();
    }

    public String getData_myfav2() { // 記録したデータの呼び出し
        SharedPreferences pref = getSharedPreferences("myfav2Data", MODE_PRIVATE);
        return pref.getString("mode", "ML2");//未保存時はML2を返す
    }
    public String getdimup_myfav2() { // 記録したデータの呼び出し
        SharedPreferences pref = getSharedPreferences("myfav2Data", MODE_PRIVATE);
        return pref.getString("dimup", "100");
    }
    public String getdimlow_myfav2() { // 記録したデータの呼び出し
        SharedPreferences pref = getSharedPreferences("myfav2Data", MODE_PRIVATE);
        return pref.getString("dimlow", "0");
    }
    public String getmtime_myfav2() { // 記録したデータの呼び出し
        SharedPreferences pref = getSharedPreferences("myfav2Data", MODE_PRIVATE);
        return pref.getString("movetime", "20");
    }
    public String getltime_myfav2() { // 記録したデータの呼び出し
        SharedPreferences pref = getSharedPreferences("myfav2Data", MODE_PRIVATE);
        return pref.getString("lowtime", "0");
    }





}
