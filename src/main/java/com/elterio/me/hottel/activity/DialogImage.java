/*
 * Shows a dimmed OK/cancel dialog with a title, a description, an optional button label and an
 * optional image resource, all from intent extras. OK returns RESULT_OK and cancel returns
 * RESULT_CANCELED, and each then finishes the activity.
 */
package com.elterio.me.hottel.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.elterio.me.hottel.R;

public class DialogImage extends Activity {

    /**
     * The activity finishes only from the two recognised buttons, so a result code is always set
     * before it closes.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (v.getId() == R.id.btn_ok) {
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

        overridePendingTransition(R.anim.fragment_enter_fast, R.anim.fragment_exit_fast); // 화면 전환 애니메이션 설정

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lp.dimAmount = 0.8f;
        getWindow().setAttributes(lp);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(com.elterio.me.hottel.R.layout.dialog_image);

        findViewById(com.elterio.me.hottel.R.id.btn_cancel).setOnClickListener(clickListener);
        // The OK button is put in its pressed visual state from the start.
        findViewById(com.elterio.me.hottel.R.id.btn_ok).setPressed(true);
        findViewById(com.elterio.me.hottel.R.id.btn_ok).setOnClickListener(clickListener);

        String title = getIntent().getStringExtra("title");
        String desc = getIntent().getStringExtra("desc");
        String btn = getIntent().getStringExtra("btn");
        // Zero, the default, means no image was supplied.
        int img_res = getIntent().getIntExtra("img_res", 0);

        ((TextView)findViewById(com.elterio.me.hottel.R.id.text_remove_title)).setText(title);
        ((TextView)findViewById(com.elterio.me.hottel.R.id.text_remove_desc)).setText(desc);
        // Without a btn extra, the label from the layout stays.
        if(btn != null) {
            ((TextView) findViewById(R.id.text_remove_btn)).setText(btn);
        }
        // A positive resource id becomes the image view's background. Zero or less hides the view
        // with GONE, so it takes no space.
        if(img_res > 0) {
            findViewById(com.elterio.me.hottel.R.id.image).setBackgroundResource(img_res);
        } else {
            findViewById(com.elterio.me.hottel.R.id.image).setVisibility(View.GONE);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        overridePendingTransition(0, R.anim.fragment_exit_fast);
    }
}
