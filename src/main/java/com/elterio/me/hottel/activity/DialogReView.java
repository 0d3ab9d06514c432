/*
 * Collects a star rating and written review for one purchase, uploads them to the server and hands
 * the result back to the caller. Unless a previous rating is passed in, the dialog opens without
 * the text field and cancel button, and the first confirm tap reveals them. Confirm or cancel then
 * builds a ReviewRequest and runs a ReviewSubmitTask, which calls the server off the main thread.
 * On success the task logs an analytics event and returns the rating and text as extras. Whether
 * or not the upload succeeds, it then dismisses the loading dialog and finishes.
 */
package com.elterio.me.hottel.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elterio.me.hottel.AnalyticsTracker;
import com.elterio.me.hottel.HottelUtil;
import com.elterio.me.hottel.R;
import com.elterio.me.hottel.server.ApiResponse;
import com.elterio.me.hottel.server.HottelServerApi;
import com.elterio.me.hottel.server.ReviewRequest;
import com.elterio.me.hottel.widget.LoadingDialog;

public class DialogReView extends Activity {

    private TextView cancelButton;
    private TextView hotelNameText;
    private EditText reviewEdit;
    private RatingBar ratingBar;

    private LoadingDialog progressDialog;

    private String hotelId;
    private String purchaseKey;
    private int userReviewRate;

    private String gaFromType;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if(v.getId() == R.id.text_confirm) {
                // The float rating is truncated, so 3.5 stars is sent as 3 and anything below one
                // star counts as no rating.
                int rate = (int)ratingBar.getRating();
                if(rate < 1) {
                    Toast.makeText(DialogReView.this, R.string.toast_review_no_rate, Toast.LENGTH_SHORT).show();
                } else {
                    // With a rating set, the first confirm tap only reveals the review field and
                    // cancel button; the next tap submits.
                    if(reviewEdit.getVisibility() == View.VISIBLE) {
                        String review = reviewEdit.getText().toString();
                        // Emptiness is tested before trimming, so input made only of spaces passes
                        // here, trims to length 0 and then fails the 20-character check.
                        if(!review.isEmpty()) {
                            review = review.trim();
                            // An AsyncTask instance can run only once, so each submission creates
                            // its own task.
                            DialogReView.ReviewSubmitTask submitTask = new DialogReView.ReviewSubmitTask();
                            // Example: "Nice stay, clean rooms" trims to 22 characters and is
                            // sent, while "Great room" (10) shows the notice toast instead.
                            if(review.length() >= 20) {
                                progressDialog.show();
                                submitTask.execute(new ReviewRequest(hotelId, purchaseKey, HottelUtil.getPreference().getStringPreferences("user_key", ""), review, rate));
                            } else {
                                Toast.makeText(DialogReView.this, R.string.write_review_notice, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(DialogReView.this, R.string.toast_review_contents, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        reviewEdit.setVisibility(View.VISIBLE);
                        cancelButton.setVisibility(View.VISIBLE);
                    }
                }
            } else if(v.getId() == R.id.text_cancel) {
                // Cancel still submits whenever a rating exists, sending the trimmed text,
                // possibly empty, with no length check. With no rating, the tap does nothing and
                // the dialog stays open.
                int rate = (int)ratingBar.getRating();
                if(rate >= 1) {
                    String tcReview = reviewEdit.getText().toString().trim();
                    DialogReView.ReviewSubmitTask submitTask = new DialogReView.ReviewSubmitTask();

                    progressDialog.show();
                    submitTask.execute(new ReviewRequest(hotelId, purchaseKey, HottelUtil.getPreference().getStringPreferences("user_key", ""), tcReview, rate));
                }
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
        setContentView(R.layout.dialog_review);

        findViewById(R.id.text_confirm).setOnClickListener(clickListener);

        hotelNameText = (TextView)findViewById(R.id.text_hotel_name);

        cancelButton = (TextView)findViewById(R.id.text_cancel);
        cancelButton.setOnClickListener(clickListener);

        reviewEdit = (EditText)findViewById(R.id.text_review);
        ratingBar = (RatingBar)findViewById(R.id.ratingbar);

        progressDialog = new LoadingDialog(this);

        hotelId = getIntent().getStringExtra("hotel_id");
        purchaseKey = getIntent().getStringExtra("purchase_key");
        userReviewRate = getIntent().getIntExtra("user_review_rate", 0);
        gaFromType = getIntent().getStringExtra("ga_from_type");
        boolean tryFromMain = getIntent().getBooleanExtra("review_try_from_main", false);
        // When the dialog is launched from the main screen, the purchase key is saved in
        // preferences under review_try_from_main.
        if(tryFromMain) {
            HottelUtil.getPreference().setPreferences("review_try_from_main", purchaseKey);
        }

        hotelNameText.setText(getIntent().getStringExtra("hotel_name"));

        // A prior rating above zero restores the stars and opens the text step directly, so no
        // reveal tap is needed.
        if(userReviewRate > 0) {
            ratingBar.setRating(userReviewRate);
            reviewEdit.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.VISIBLE);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(0, R.anim.fragment_exit_fast);
    }

    private class ReviewSubmitTask extends AsyncTask<ReviewRequest, Void, ApiResponse> {

        private ReviewRequest request;

        @Override
        protected ApiResponse doInBackground(ReviewRequest... reviewRequests) {
            // The request is kept in a field so onPostExecute can read the submitted rating;
            // AsyncTask makes this write visible on the main thread.
            request = reviewRequests[0];
            return new HottelServerApi().requestUploadReview(request);
        }

        @Override
        protected void onPostExecute(ApiResponse apiResponse) {
            super.onPostExecute(apiResponse);

            if(apiResponse.Success()) {

                // The analytics screen name depends on which of the two known source labels
                // gaFromType matches, with the home screen used for any other value. No event is
                // sent when gaFromType is null.
                if(gaFromType != null) {
                    if (gaFromType.equalsIgnoreCase("나의예약에서")) {
                        AnalyticsTracker.GA_eventTracker(DialogReView.this, getString(R.string.ga_reservation), "리뷰", "등록", gaFromType, -1L);
                    } else if (gaFromType.equalsIgnoreCase("예약상세에서")) {
                        AnalyticsTracker.GA_eventTracker(DialogReView.this, String.format(getString(R.string.ga_reservation_detail), hotelNameText.getText().toString()), "리뷰", "등록", gaFromType, -1L);
                    } else {
                        AnalyticsTracker.GA_eventTracker(DialogReView.this, getString(R.string.ga_home), "리뷰", "등록", gaFromType, -1L);
                    }
                }

                // The launching intent is reused as the result, carrying the untrimmed review text
                // and the rating that was actually sent.
                Intent intent = getIntent();
                intent.putExtra("user_review_msg", reviewEdit.getText().toString());
                intent.putExtra("user_review_rate", request.getRating());
                setResult(RESULT_OK, getIntent());

                Toast.makeText(DialogReView.this, R.string.write_review_complete, Toast.LENGTH_SHORT).show();
            }
            // This runs after both success and failure, so a failed upload also closes the dialog,
            // leaving the default RESULT_CANCELED.
            progressDialog.dismiss();
            finish();
        }
    }

}
