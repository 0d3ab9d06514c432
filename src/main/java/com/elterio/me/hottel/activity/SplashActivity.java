/*
 * Picks the first screen at launch. It makes sure the shared preference store exists, starts
 * MainActivity if "login_already" is true and LoginActivity otherwise, then finishes itself so it
 * does not stay on the back stack. onCreate, onStart and onDestroy are logged through Logger2.
 */
package com.elterio.me.hottel.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.elterio.me.hottel.HottelUtil;
import com.elterio.me.hottel.Logger2;
import com.elterio.me.hottel.R;

public class SplashActivity extends AppCompatActivity {

    private TextView statusText;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        statusText = (TextView) findViewById(R.id.textview_status);

        // Creates the preference store when it is missing, because the check below and the later
        // screens read it through HottelUtil.getPreference().
        if(HottelUtil.getPreference() == null){
            HottelUtil.createPreference(this);
        }

        Intent intent;
        // Defaults to false, so a first launch, or a launch after SettingActivity cleared
        // login_already on logout, lands on the login screen.
        if(HottelUtil.getPreference().getBooleanPreferences("login_already", false)){
            intent = new Intent(this, MainActivity.class);
        } else {
            intent = new Intent(this, LoginActivity.class);
        }
        startActivity(intent);
        // Finishing right after starting the next screen keeps Back from returning to the splash.
        this.finish();

        Logger2.e(Logger2.LogLevel.U, "SplashActivity onCreate");

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger2.e(Logger2.LogLevel.U, "SplashActivity onDestroy");
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onStart() {
        super.onStart();

        Logger2.e(Logger2.LogLevel.U, "SplashActivity onStart");

    }

    @Override
    protected void onStop() {

        super.onStop();
    }
}
