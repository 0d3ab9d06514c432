/*
 * Plays a bundled explanatory video with a tall detail image beneath it, and replaces the video
 * with a banner image once playback ends. Every view is sized from the screen width with fixed
 * ratios, so layout follows device width. onPause and onResume share suspendedOnPause so that only
 * a video that was playing is resumed.
 */
package com.elterio.me.hottel.activity;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.bumptech.glide.Glide;
import com.elterio.me.hottel.R;

/**
 * 설명 동영상 보여주는 activity
 */
public class RocketVideoActivity extends AppCompatActivity {

	private VideoView videoView;
	private ImageView imageView;
	private ImageView bannerView;
	private Toolbar toolbar;
	/**
	 * Set only when onPause suspended a playing video, so onResume does not restart a video that
	 * had already completed and been suspended.
	 */
	private boolean suspendedOnPause;

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.fade_in_back, R.anim.slide_out_left);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When recreated from saved state the activity closes at once, and every view field stays
		// null, which is why onPause and onResume check videoView for null.
		if(savedInstanceState != null) {// 저장된 상태로 재생성된 경우 바로 종료
			finish();
		}
		else {
			overridePendingTransition(R.anim.slide_in_left, R.anim.fade_out_back);
			setContentView(R.layout.activity_video);

			toolbar = (Toolbar)findViewById(R.id.tool_bar);
			setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayShowTitleEnabled(false);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.btn_back));
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});

			TextView textview = (TextView)findViewById(R.id.toolbar_title);
			textview.setText(R.string.video_activity_title);
			videoView = (VideoView) findViewById(R.id.videoView);
			imageView = (ImageView) findViewById(R.id.imageView);
			bannerView = (ImageView) findViewById(R.id.bannerView);
			// An android.resource URI naming the raw resource by package name and numeric id,
			// which VideoView can play directly.
			String uriPath = "android.resource://" + getPackageName() + "/" + R.raw.sync_right;

			DisplayMetrics metrics = new DisplayMetrics();
			((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
			int displayWidth = metrics.widthPixels;
			// Heights come from width times a fixed ratio with integer division; for a 1080 px
			// wide screen the video gets 1080*1080/656 = 1778 px, the banner 1778 px and the
			// detail image 4094 px.
			int displayHeight = displayWidth * 1080 / 656;

			ViewGroup.LayoutParams videoLayoutParams = new LinearLayout.LayoutParams(displayWidth, displayHeight);
			videoView.setLayoutParams(videoLayoutParams);

			int videoHeight = displayWidth * 1778 / 1080;
			ViewGroup.LayoutParams videoLayoutParams2 = new LinearLayout.LayoutParams(displayWidth, videoHeight);
			bannerView.setLayoutParams(videoLayoutParams2);

			// After playback the player is suspended and hidden, and the banner takes its place;
			// Glide shows black until the image loads.
			videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					videoView.suspend();
					videoView.setVisibility(View.GONE);
					bannerView.setVisibility(View.VISIBLE);
					Glide.with(RocketVideoActivity.this)
							.load(R.drawable.img_guide_rocket_detail_1)
							.placeholder(android.R.color.black)
							.fitCenter()
							.crossFade()
							.into(bannerView);
				}
			});

			int imageHeight = displayWidth * 4094 / 1080;
			ViewGroup.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(displayWidth, imageHeight);
			imageView.setLayoutParams(imageLayoutParams);
			Glide.with(this)
					.load(R.drawable.img_guide_rocket_detail_2)
					.fitCenter()
					.crossFade()
					.into(imageView);

			videoView.setVideoURI(Uri.parse(uriPath));
			videoView.start();
		}
	}

	@Override
	protected void onPause() {
		// Only a video that is actually playing is suspended and flagged, so pausing after
		// completion leaves the banner state alone.
		if (videoView != null && videoView.isPlaying()) {
			videoView.suspend();
			suspendedOnPause = true;
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (videoView != null && suspendedOnPause) {
			suspendedOnPause = false;
			// The flag is cleared before resuming so a later pause or resume cycle starts from a
			// known state.
			videoView.resume();
		}
	}
}
