/*
 * Shows a dimmed single-button notice with an icon, a title and a description read from intent
 * extras; tapping confirm returns RESULT_OK and finishes. The icon defaults to icon_popup_noti,
 * and any other icon also centres the description text. Through title_value or content_value, the
 * title and description can each contain a value that is drawn in the app colour.
 */
package com.elterio.me.hottel.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.elterio.me.hottel.HottelUtil;
import com.elterio.me.hottel.R;

public class DialogConfirm extends Activity {

    /**
     * This listener is registered only on button_confirm, so a tap returns RESULT_OK. The check
     * means any other view would finish with the cancelled result.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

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
        setContentView(com.elterio.me.hottel.R.layout.dialog_confirm);

        findViewById(com.elterio.me.hottel.R.id.button_confirm).setOnClickListener(clickListener);

        String title = getIntent().getStringExtra("title");
        String titleValue = getIntent().getStringExtra("title_value");
        String content = getIntent().getStringExtra("content");
        String contentValue = getIntent().getStringExtra("content_value");
        String btn = getIntent().getStringExtra("btn");
        boolean oneBtn = getIntent().getBooleanExtra("oneBtn", false);
        // When the caller passes no icon, this falls back to the standard notice icon, and the
        // centring test below compares against that default.
        int icon = getIntent().getIntExtra("icon", R.drawable.icon_popup_noti);

        ImageView icon_view = (ImageView)findViewById(R.id.icon_title);
        TextView title_view = (TextView)findViewById(R.id.text_title);
        TextView desc_view = (TextView)findViewById(R.id.text_desc);

        // Example: a caller that passes its own drawable id gets a centred description, while one
        // that omits icon keeps the layout's own gravity.
        if(icon != R.drawable.icon_popup_noti) {
            desc_view.setGravity(Gravity.CENTER);
        }
        title_view.setText(getIntent().getStringExtra("title"));
        desc_view.setText(getIntent().getStringExtra("content"));
        icon_view.setBackgroundResource(icon);

        // These branches run after the plain setText calls above and overwrite that text, so the
        // highlighted form is shown whenever a value extra is present.
        if(titleValue != null) {
            SpannableStringBuilder spannableStringBuilder = HottelUtil.createForegroundColorSpan_exact(title, titleValue, getResources().getColor(R.color.hottel_color));
            title_view.setText(spannableStringBuilder);
        } else {
            title_view.setText(title);
        }
        if(contentValue != null) {
            SpannableStringBuilder spannableStringBuilder = HottelUtil.createForegroundColorSpan_exact(content, contentValue, getResources().getColor(R.color.hottel_color));
            desc_view.setText(spannableStringBuilder);
        } else {
            desc_view.setText(content);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        overridePendingTransition(0, R.anim.fragment_exit_fast);
    }
}
