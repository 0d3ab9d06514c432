/*
 * Base activity that records which activity is in the foreground, both in GlobalApplication and in
 * the static currentActivity field. onCreate makes sure the shared preference object exists and
 * stamps lastOpenedDate. Each onResume compares calendar days against that stamp and against a
 * subclass-supplied checkInDate, and calls the empty hooks dateChangeListener or dateOverListener,
 * which subclasses override. The stamp is then refreshed for the next resume.
 */
package com.elterio.me.hottel.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.elterio.me.hottel.GlobalApplication;
import com.elterio.me.hottel.HottelUtil;
import com.elterio.me.hottel.logging.LogHub;

import java.util.Calendar;
import java.util.Date;

public class BaseActivity extends AppCompatActivity {
	
	private static final LogHub logger2 = LogHub.INSTANCE;

	/**
	 * Shared by every subclass and only assigned in onResume, so it holds the most recently
	 * resumed activity; startConfirmDialog uses it as the Intent context.
	 */
	protected static Activity currentActivity;
	
	protected Date lastOpenedDate;	
	
	protected Date checkInDate;
	protected Date checkOutDate;
	
	protected int stayNights;	
	/**
	 * Clears the global reference only while it still points at this instance, so a pausing or
	 * destroyed activity never wipes out one that has already taken its place.
	 */
	private void clearCurrentActivity() {
		
		Activity ownerActivity = GlobalApplication.getCurrentActivity();
		
		if ((ownerActivity != null) && (ownerActivity.equals(this)))
			GlobalApplication.setCurrentActivity(null);
	
	}
	
	/**
	 * The keys and values travel as extras to DialogConfirm, and its result comes back through
	 * onActivityResult with REQUST_CODE.
	 */
	protected void startConfirmDialog(
			String title_key,
			String title_value,
			String content_key,
			String content_value,
			String baseKeyword,
			int REQUST_CODE,
			boolean oneBtn,
			int icon)
	{
		
		Intent intent = new Intent(currentActivity, DialogConfirm.class);
		
		intent.putExtra("title", title_key);
		intent.putExtra("title_value", title_value);
		intent.putExtra("content", content_key);
		intent.putExtra("content_value", content_value);
		intent.putExtra("btn", baseKeyword);
		intent.putExtra("oneBtn", oneBtn);
		intent.putExtra("icon", icon);
		
		startActivityForResult(intent, REQUST_CODE);
		
	}
	
	/**
	 * Empty hooks that subclasses override; they are called from onResume only when checkInDate is
	 * set.
	 */
	public void dateChangeListener() {}
	public void dateOverListener() {}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		if (HottelUtil.getPreference() == null)
			HottelUtil.createPreference(this);
		
		lastOpenedDate = HottelUtil.getToday().getTime();
		
	}
	
	@Override
	protected void onDestroy() {
		
		clearCurrentActivity();
		super.onDestroy();
		
	}
	
	@Override
	protected void onPause() {
		
		clearCurrentActivity();
		super.onPause();
		
	}
	
	@Override
	protected void onResume() {
		
		super.onResume();
		
		logger2.addLogEntry(getClass(), "BaseActivity onResume");
		
		GlobalApplication.setCurrentActivity(this);
		currentActivity = this;
		
		if ((checkInDate != null) && (lastOpenedDate != null)) {
			
			if (HottelUtil.getPreference() == null)
				HottelUtil.createPreference(this);
			
			// Each calendar is cut to midnight so only whole days are compared: last opened 23:50
			// yesterday and resumed at 00:10 today fires dateChangeListener.
			Calendar calendar1 = HottelUtil.getToday();
			calendar1.set(Calendar.HOUR_OF_DAY, 0);
			calendar1.set(Calendar.MINUTE, 0);
			calendar1.set(Calendar.SECOND, 0);
			calendar1.set(Calendar.MILLISECOND, 0);
			
			Calendar calendar2 = Calendar.getInstance();
			calendar2.setTime(lastOpenedDate);
			calendar2.set(Calendar.HOUR_OF_DAY, 0);
			calendar2.set(Calendar.MINUTE, 0);
			calendar2.set(Calendar.SECOND, 0);
			calendar2.set(Calendar.MILLISECOND, 0);
			
			Calendar calendar3 = Calendar.getInstance();
			calendar3.setTime(checkInDate);
			calendar3.set(Calendar.HOUR_OF_DAY, 0);
			calendar3.set(Calendar.MINUTE, 0);
			calendar3.set(Calendar.SECOND, 0);
			calendar3.set(Calendar.MILLISECOND, 0);
			
			if (calendar2.before(calendar1))
				dateChangeListener();
			
			// A check-in dated today is not before today, so only a check-in already in the past
			// fires dateOverListener.
			if (calendar3.before(calendar1))
				dateOverListener();
			
		}
		
		lastOpenedDate = HottelUtil.getToday().getTime();
		
	}
	
}
