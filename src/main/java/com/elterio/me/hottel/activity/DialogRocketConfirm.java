/*
 * Shows a dimmed, title-less single-button dialog whose content comes entirely from its layout;
 * tapping confirm returns RESULT_OK and closes it.
 */
package com.elterio.me.hottel.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.elterio.me.hottel.R;

public class DialogRocketConfirm extends Activity {

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Only button_confirm uses this listener, so its taps return RESULT_OK. The finish
            // below the check would close any other view with the default cancelled result.
            if (v.getId() == R.id.button_confirm) {
                setResult(Activity.RESULT_OK);
            }
            finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.fragment_enter_fast, R.anim.fragment_exit_fast); // 화면 전환 애니메이션 설정

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lp.dimAmount = 0.8f;
        getWindow().setAttributes(lp);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(com.elterio.me.hottel.R.layout.dialog_rocket_confirm);

        findViewById(com.elterio.me.hottel.R.id.button_confirm).setOnClickListener(clickListener);

    }

    @Override
    protected void onPause() {
        super.onPause();

        // An enter animation of 0 means none, so only the departing dialog animates.
        overridePendingTransition(0, R.anim.fragment_exit_fast);
    }
}
