/*
 * Presents a dimmed two-choice dialog whose content comes entirely from its layout, with no intent
 * extras read. Confirm returns RESULT_OK and cancel returns RESULT_CANCELED, each followed by
 * finish.
 */
package com.elterio.me.hottel.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.elterio.me.hottel.R;

public class DialogLeaveHotel extends Activity {

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if(v.getId() == R.id.text_cancel) {
                setResult(Activity.RESULT_CANCELED);
            } else if(v.getId() == R.id.text_confirm) {
                setResult(Activity.RESULT_OK);
            }
            finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The dialog slides up on entry while the screen behind fades out; onPause pairs this with
        // slide_down on exit.
        overridePendingTransition(R.anim.slide_up, R.anim.fade_out_back); // 화면 전환 애니메이션 설정

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lp.dimAmount = 0.8f;
        getWindow().setAttributes(lp);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_leave_hotel);

        findViewById(com.elterio.me.hottel.R.id.text_cancel).setOnClickListener(clickListener);
        findViewById(com.elterio.me.hottel.R.id.text_confirm).setOnClickListener(clickListener);

    }

    @Override
    protected void onPause() {
        super.onPause();
        // The dialog slides down as it closes, matching the slide_up used on entry.
        overridePendingTransition(0, R.anim.slide_down);
    }

}
