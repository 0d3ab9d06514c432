/*
 * Shows a dimmed, title-less dialog activity with a title, a description, a button label and a
 * remote image, all taken from the launching intent's extras. The title and description can each
 * carry a second value that is coloured inside the text. The only result it sets is RESULT_OK,
 * when the confirm button is tapped. Any other way out, including a touch outside the window,
 * finishes with the default cancelled result.
 */
package com.elterio.me.hottel.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.elterio.me.hottel.HottelUtil;
import com.elterio.me.hottel.R;

public class DialogBranchImage extends AppCompatActivity {

    /**
     * Only the confirm button is given this listener, so a tap on it sets RESULT_OK before
     * finishing.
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

        overridePendingTransition(R.anim.fragment_enter_fast, R.anim.fragment_exit_fast);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);

        getWindow().setDimAmount(0.8f);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Touching outside the window closes the dialog without calling setResult, so the caller
        // receives RESULT_CANCELED.
        this.setFinishOnTouchOutside(true);

        setContentView(com.elterio.me.hottel.R.layout.dialog_branch_image);

        findViewById(com.elterio.me.hottel.R.id.button_confirm).setOnClickListener(clickListener);

        String title = getIntent().getStringExtra("title");
        String titleValue = getIntent().getStringExtra("title_value");
        String content = getIntent().getStringExtra("content");
        String contentValue = getIntent().getStringExtra("content_value");
        String imageUrl = getIntent().getStringExtra("image_url");
        String btn = getIntent().getStringExtra("btn");
        boolean oneBtn = getIntent().getBooleanExtra("oneBtn", false);

        TextView title_view = (TextView)findViewById(R.id.text_title);
        TextView desc_view = (TextView)findViewById(R.id.text_desc);
        TextView btn_view = (TextView)findViewById(R.id.text_btn);
        btn_view.setText(btn);

        // When title_value is present, the title is rebuilt as styled text with that value
        // coloured in hottel_color; otherwise the plain title is shown.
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

        ImageView image_view = (ImageView)findViewById(R.id.title_image);
        // The placeholder drawable shows until the image at image_url finishes loading; the image
        // then cross-fades in, scaled to fit and centred.
        Glide.with(this).load(imageUrl).placeholder(R.drawable.img_loading_photo_card).crossFade().fitCenter().into(image_view);

    }

    @Override
    protected void onPause() {
        super.onPause();

        overridePendingTransition(0, R.anim.fragment_exit_fast);
    }
}
