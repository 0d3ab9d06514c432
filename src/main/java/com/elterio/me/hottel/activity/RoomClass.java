/*
 * Shows a full-screen dialog-style panel over a dimmed background with zoom transitions, and
 * closes it when a touch is released. The four category layouts and the click listener are looked
 * up or declared but take part in no logic.
 */
package com.elterio.me.hottel.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.elterio.me.hottel.R;

public class RoomClass extends Activity {

	private LinearLayout mainLayout;
	private LinearLayout category1Layout;
	private LinearLayout category2Layout;
	private LinearLayout category3Layout;
	private LinearLayout category4Layout;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.zoom_enter, 0);

		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		// Dims whatever is behind this window to 80 percent darkness.
		lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		lp.dimAmount = 0.8f;
		getWindow().setAttributes(lp);

		// Must run before setContentView; Android rejects a window feature request once content
		// has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.room_class);

		mainLayout = (LinearLayout)findViewById(R.id.layout_main);
		category1Layout = (LinearLayout)findViewById(R.id.layout_category_01);
		category2Layout = (LinearLayout)findViewById(R.id.layout_category_02);
		category3Layout = (LinearLayout)findViewById(R.id.layout_category_03);
		category4Layout = (LinearLayout)findViewById(R.id.layout_category_04);
	}

	@Override
	protected void onPause() {
		// The exit animation is set in onPause, which runs on any departure, not only on finish.
		overridePendingTransition(0, R.anim.zoom_exit);
		super.onPause();
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {

		}
	};

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// onTouchEvent receives only touches that no child view consumed, so releasing a finger
		// anywhere such a touch reaches closes the screen.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			finish();
		}

		return super.onTouchEvent(event);
	}
}
