/*
 * Portrait splash screen that starts the shared WebSocket connection early, plays three logo
 * animations, and after 6000 ms opens femset. It then finishes itself, so Back from femset does
 * not return here.
 */
package com.example.kikaku.fem;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

public class MainActivity extends Activity {



    Globals globals;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_main);



        globals = (Globals) this.getApplication();
        // Starting here gives the connection the splash time to open. femset's onResume calls
        // start again only if it is still not connected.
        globals.start();



        ImageView img = this.findViewById(R.id.femrogo);
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.anim);
        img.startAnimation(anim);


        ImageView img1 = this.findViewById(R.id.raysonrogo);
        Animation anim1 = AnimationUtils.loadAnimation(this, R.anim.anim1);
        img1.startAnimation(anim1);

        ImageView img2 = this.findViewById(R.id.kuroielectric);
        Animation anim2 = AnimationUtils.loadAnimation(this, R.anim.anim2);
        img2.startAnimation(anim2);


        // The Handler is created on the main thread, so the Runnable runs there after the delay
        // and can start an activity.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // 次画面のアクティビティ起動
                Intent i = new Intent(MainActivity.this, femset.class);
                startActivity(i);

                // Removes the splash from the back stack once femset has been launched.
                MainActivity.this.finish();
            }

        }, 6000);// 6000ミリ秒後(6秒後)に実行

    }
    @Override
    protected void onDestroy(){
        Log.d("LIFE", "main_ondestroy");
        super.onDestroy();
    }
    @Override
    protected void onPause() {
        Log.d("LIFE", "main_onPause");
        super.onPause();
    }
    @Override
    protected void onStop() {
        Log.d("LIFE", "main_onStop");
        super.onStop();
    }

}
