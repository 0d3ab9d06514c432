/*
 * Shows a dimmed OK/cancel dialog whose title, description and optional button label come from
 * intent extras. Either button sets RESULT_OK or RESULT_CANCELED and then finishes the activity.
 * The dialog slides up on entry and slides down on exit.
 */
package com.elterio.me.hottel.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.elterio.me.hottel.R;

public class DialogRemoveOrder extends Activity {

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Only these two ids are registered, and each sets its result before finishing.
            if(v.getId() == R.id.btn_ok) {
                setResult(Activity.RESULT_OK);
                finish();
            } else if(v.getId() == R.id.btn_cancel) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // slide_up brings the dialog in while fade_out_back fades the screen beneath; onPause
        // pairs this with slide_down.
        overridePendingTransition(R.anim.slide_up, R.anim.fade_out_back); // 화면 전환 애니메이션 설정

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lp.dimAmount = 0.8f;
        getWindow().setAttributes(lp);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(com.elterio.me.hottel.R.layout.dialog_remove_order);

        findViewById(com.elterio.me.hottel.R.id.btn_cancel).setOnClickListener(clickListener);
        // The OK button starts in its pressed visual state before any touch.
        findViewById(com.elterio.me.hottel.R.id.btn_ok).setPressed(true);
        findViewById(com.elterio.me.hottel.R.id.btn_ok).setOnClickListener(clickListener);

        String title = getIntent().getStringExtra("title");
        String desc = getIntent().getStringExtra("desc");
        String btn = getIntent().getStringExtra("btn");

        ((TextView)findViewById(com.elterio.me.hottel.R.id.text_remove_title)).setText(title);
        ((TextView)findViewById(com.elterio.me.hottel.R.id.text_remove_desc)).setText(desc);
        // Without a btn extra, the label from the layout stays.
        if(btn != null) {
            ((TextView) findViewById(R.id.text_remove_btn)).setText(btn);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        overridePendingTransition(0, R.anim.slide_down);
    }
}
