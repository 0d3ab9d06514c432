/*
 * Shows a small share dialog for one hotel and lets the user send it to KakaoTalk or copy its link
 * to the clipboard. The launching intent supplies the hotel id and the check-in and check-out
 * dates, which onCreate reads. onResume then fetches the hotel detail cache and the hotel list
 * manager. Each click on a share option logs an analytics event and calls shareHotel. shareHotel
 * builds a deep-link URL tagged with the channel, sends or copies it, and on success sets
 * RESULT_OK and finishes.
 */
package com.elterio.me.hottel.activity;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.kakao.kakaolink.KakaoLink;
import com.kakao.kakaolink.KakaoTalkLinkMessageBuilder;
import com.kakao.util.KakaoParameterException;
import com.elterio.me.hottel.AnalyticsTracker;
import com.elterio.me.hottel.HottelUtil;
import com.elterio.me.hottel.R;
import com.elterio.me.hottel.data.HotelImageCache;
import com.elterio.me.hottel.data.HotelManager;
import com.elterio.me.hottel.logging.LogHub;
import com.elterio.me.hottel.server.Hotel2;
import com.elterio.me.hottel.server.HottelServerApi;
import com.elterio.me.hottel.server.ReviewSummary;

import java.util.Date;

public class DialogShare extends AppCompatActivity {
    /**
     * Values passed to shareHotel; any value other than kakaoShareType is handled as a link copy.
     */
    private final int kakaoShareType = 0;
    private final int linkShareType = 1;

    private final static LogHub logger = LogHub.INSTANCE;

    /**
     * Filled from the launching intent in onCreate; hotelId keys both the image-cache lookup and
     * the share URL.
     */
    private String hotelId;
    private Date checkinDate;
    private Date checkoutDate;

    /**
     * Assigned in onResume rather than onCreate, so every share path depends on onResume having
     * run; clicks only reach the listener while the activity is resumed.
     */
    private HotelImageCache hotelDetailManager;
    private HotelManager hotelDataManager;

    /**
     * Dispatches on the clicked view id, and ids other than the two share layouts are ignored.
     * Both branches read the hotel name from the detail cache, log it, then share.
     */
    private View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.layout_kakao_share) {
                // Share to Kakaotalk
                String hotelName = DialogShare.this.hotelDetailManager.mHotelDetail.getHotel().getName();
                // The event category is the ga_hotel_info string formatted with the hotel name,
                // and the hotel name is also passed as the label with a value of -1L.
                AnalyticsTracker.GA_eventTracker(DialogShare.this, String.format(
                                DialogShare.this.getString(R.string.ga_hotel_info), hotelName),
                        "공유", "카카오톡", hotelName, -1L);

                shareHotel(kakaoShareType);

            } else if (v.getId() == R.id.layout_link_share) {
                // Share to Link
                String hotelName = DialogShare.this.hotelDetailManager.mHotelDetail.getHotel().getName();
                AnalyticsTracker.GA_eventTracker(DialogShare.this, String.format(
                                DialogShare.this.getString(R.string.ga_hotel_info), hotelName),
                        "공유", "링크복사", hotelName, -1L);

                shareHotel(linkShareType);
            }
        }
    };

    /**
     * Gathers hotel fields from the detail cache, picks a thumbnail, builds the share URL, then
     * either sends a KakaoTalk message or copies the URL.
     */
    private void shareHotel(int type) {
        // The channel label is appended to the URL so the link records where it was shared from.
        String strChannel = "";
        if (type == kakaoShareType) {
            strChannel = "kakao";
        } else {
            strChannel = "link_copy";
        }

        String hotelName = hotelDetailManager.mHotelDetail.getHotel().getName();
        String strIntro = hotelDetailManager.mHotelDetail.getHotel().getInformation();
        if (hotelDetailManager.mHotelDetail.getHotel().getHottelReview() != null) {
            String strReview = hotelDetailManager.mHotelDetail.getHotel().getHottelReview().getReview();
        }
        ReviewSummary review = hotelDetailManager.mHotelDetail.getHotel().getReviewScore();
        String reviewAvg = "";
        // The rating is only shown when a summary exists and its average is above zero; a missing
        // summary or an average of 0 leaves reviewAvg empty, which selects the shorter title
        // below.
        if (review != null && review.getAvg() > 0) {
            reviewAvg = String.valueOf(review.getAvg());
        }

        String hotelAddress = hotelDetailManager.mHotelDetail.getHotel().getAddress();
        String strMessage = hotelDetailManager.mHotelDetail.getHotel().getMessage();

        // prepare event
        Hotel2 hotel = hotelDataManager.getHotel().findHotelSimple(hotelId);
        String thumbnail;
        if (hotel != null) {
            thumbnail = "http://img.lodging.example/uploads/" + hotel.getHorizonImage();
        } else {
            thumbnail = hotelDetailManager.mImageList.get(0);
        }

        String eventUrl;
        // For example, hotelId "123" shared by link gives the base share URL followed by
        // "123?checkin=<formatted check-in>&channel=link_copy". Only the check-in date goes into
        // the URL.
        eventUrl = HottelServerApi.getUrlBranchShareHotel() + hotelId + "?checkin=" + HottelUtil.getReservationFormat(checkinDate) + "&channel=" + strChannel;

        if (type == kakaoShareType) {
            // Share to KakaoTalk
            try {
                // The Kakao link instance is built from the application context, while the message
                // is sent later with this activity.
                final KakaoLink kakaoLink = KakaoLink.getKakaoLink(getApplicationContext());
                final KakaoTalkLinkMessageBuilder kakaoTalkLinkMessageBuilder =
                        kakaoLink.createKakaoTalkLinkMessageBuilder();

                String title;
                // The two title layouts are identical except for the rating line. Each has a
                // heading, hotel name, address, check-in, check-out and lowest price, with blank
                // lines between groups.
                if (reviewAvg != null && !reviewAvg.isEmpty()) {
                    title = getString(R.string.kakao_link_title) + System.getProperty("line.separator") + System.getProperty("line.separator") +
                            hotelName + System.getProperty("line.separator") +
                            String.format(getString(R.string.kakao_link_rate), reviewAvg) + System.getProperty("line.separator") + String.format(getString(R.string.kakao_link_address), hotelAddress) + System.getProperty("line.separator") + System.getProperty("line.separator") +
                            String.format(getString(R.string.kakao_link_checkin), HottelUtil.getDateCheckinDetailFormat(checkinDate)) + System.getProperty("line.separator") +
                            String.format(getString(R.string.kakao_link_checkout), HottelUtil.getDateCheckinDetailFormat(checkoutDate)) + System.getProperty("line.separator") + System.getProperty("line.separator") +
                            String.format(getString(R.string.kakao_link_price), HottelUtil.convertCurrency(hotelDetailManager.mHotelDetail.getLowestPrice()));
                } else {
                    title = getString(R.string.kakao_link_title) + System.getProperty("line.separator") + System.getProperty("line.separator") +
                            hotelName + System.getProperty("line.separator") +
                            String.format(getString(R.string.kakao_link_address), hotelAddress) + System.getProperty("line.separator") + System.getProperty("line.separator") +
                            String.format(getString(R.string.kakao_link_checkin), HottelUtil.getDateCheckinDetailFormat(checkinDate)) + System.getProperty("line.separator") +
                            String.format(getString(R.string.kakao_link_checkout), HottelUtil.getDateCheckinDetailFormat(checkoutDate)) + System.getProperty("line.separator") + System.getProperty("line.separator") +
                            String.format(getString(R.string.kakao_link_price), HottelUtil.convertCurrency(hotelDetailManager.mHotelDetail.getLowestPrice()));
                }

                // The message holds a 200x150 thumbnail, the title text, and one web button that
                // opens eventUrl.
                kakaoTalkLinkMessageBuilder.addImage(thumbnail, 200, 150)
                        .addText(title)
                        .addWebButton("호텔 자세히보기", eventUrl);
                kakaoLink.sendMessage(kakaoTalkLinkMessageBuilder, DialogShare.this);

                // The result is only set and the dialog only closed after sendMessage returns
                // normally. On a KakaoParameterException the stack trace is printed and the dialog
                // stays open.
                setResult(Activity.RESULT_OK);
                finish();
            } catch (KakaoParameterException e) {
                e.printStackTrace();
            }
        } else {
            // Share Link
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
                android.text.ClipboardManager clipb = (android.text.ClipboardManager)
                        getSystemService(Context.CLIPBOARD_SERVICE);
                clipb.setText(eventUrl);
            } else {
                ClipboardManager clipboard = (ClipboardManager)
                        getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Copied Text", eventUrl);
                clipboard.setPrimaryClip(clip);
            }

            // Confirms the copy with a toast naming the hotel; the URL itself is not shown.
            Toast.makeText(DialogShare.this, String.format(getResources().getString(R.string.toast_clip_hotel_link), hotelName), Toast.LENGTH_SHORT).show();

            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    /**
     * Sets up a titleless, undimmed dialog-style window, reads the share parameters, and wires
     * both share options.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.addLogEntry(this.getClass(), "onCreate");

        overridePendingTransition(R.anim.chatdialog_in_expand,
                R.anim.chatdialog_out_collapse);

        getWindow().setFlags(0x40000, 0x40000);
        // A dim amount of 0 leaves the screen behind the dialog undarkened.
        getWindow().setDimAmount(0.0f);
        getWindow().setGravity(0x31);

        // requestWindowFeature has to come before setContentView, because Android rejects feature
        // requests once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Tapping outside the dialog closes it without setting a result.
        setFinishOnTouchOutside(true);

        setContentView(R.layout.dialog_share);

        Intent intent = getIntent ();

        hotelId = intent.getStringExtra("hotel_id");
        // The dates arrive as strings and are parsed with getReservationDate. checkinDate feeds
        // both the URL and the message, while checkoutDate appears only in the KakaoTalk text.
        String checkinDateStr = intent.getStringExtra("search_checkin_date");
        String checkoutDateStr = intent.getStringExtra("search_checkout_date");
        checkinDate = HottelUtil.getReservationDate(checkinDateStr);
        checkoutDate = HottelUtil.getReservationDate(checkoutDateStr);

        findViewById(R.id.layout_kakao_share).setOnClickListener(shareClickListener);
        findViewById(R.id.layout_link_share).setOnClickListener(shareClickListener);

        logger.addLogEntry(this.getClass(), "onCreate end");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Swaps in a different exit animation from the one set in onCreate when the dialog leaves
        // the screen.
        overridePendingTransition(
                R.anim.chatdialog_in_expand,
                R.anim.chatdialog_out_collapse_top_right);
    }

    @Override
    protected void onResume() {
        super.onResume();

        logger.addLogEntry(this.getClass(), "onResume");

        hotelDetailManager = HotelImageCache.getInstance(this, hotelId);

        hotelDataManager = HotelManager.getInstance();

        // After a 50 ms delay, checks whether the KakaoTalk package is installed and disables the
        // KakaoTalk option if it is not, leaving only the link copy usable.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!HottelUtil.isInstalledApp(DialogShare.this, "com.kakao.talk")) {
                    findViewById(R.id.layout_kakao_share).setEnabled(false);
                    findViewById(R.id.layout_link_share).setOnClickListener(shareClickListener);
                }
            }
        }, 50);

        logger.addLogEntry(this.getClass(), "onResume end");
    }
}
