/*
 * Shows a dimmed two-button dialog whose title, message and confirm label come from intent extras,
 * and reports the user's choice to the caller. Cancel yields RESULT_CANCELED and confirm yields
 * RESULT_OK, and both then finish. With the oneBtn extra set to true, the cancel button is hidden,
 * so only confirm remains.
 */
package com.elterio.me.hottel.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.elterio.me.hottel.R;

public class DialogCommon extends Activity {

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

        overridePendingTransition(R.anim.fragment_enter_fast, R.anim.fragment_exit_fast); // 화면 전환 애니메이션 설정

        // A fresh LayoutParams with FLAG_DIM_BEHIND and a dimAmount of 0.8 darkens the screen
        // behind the dialog.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lp.dimAmount = 0.8f;
        getWindow().setAttributes(lp);

        // The no-title feature has to be requested before setContentView, or the framework throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_common);

        TextView title = (TextView)findViewById(R.id.text_title);
        TextView content = (TextView)findViewById(R.id.text_content);
        TextView confirm = (TextView)findViewById(R.id.text_confirm);

        title.setText(getIntent().getStringExtra("title"));
        content.setText(getIntent().getStringExtra("content"));
        confirm.setText(getIntent().getStringExtra("btn"));
        boolean oneBtn = getIntent().getBooleanExtra("oneBtn", false);
        if(oneBtn) {
            findViewById(R.id.text_cancel).setVisibility(View.GONE);
        }

        findViewById(R.id.text_cancel).setOnClickListener(clickListener);
        findViewById(R.id.text_confirm).setOnClickListener(clickListener);

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only the exit animation plays as the dialog leaves; an enter animation id of 0 means
        // none.
        overridePendingTransition(0, R.anim.fragment_exit_fast);
    }
}
