package com.elterio.me.hottel.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import c.a.a.a.a.b_2;
import c.a.a.a.a.c_2;

import com.bumptech.glide.Glide;
import com.elterio.me.hottel.HottelUtil;
import com.elterio.me.hottel.Logger2;
import com.elterio.me.hottel.R;
import com.elterio.me.hottel.activity.ConciergeActivity;
import com.elterio.me.hottel.widget.CircleImageView;

import java.lang.ref.WeakReference;

/**
 * Foreground service for the chat head overlay and its message bubble. All views are built on the
 * first start; later starts only update them.
 */
public class ChatHeadV2Service extends Service implements
b_2 {
	private int overMargin; 
	private WindowManager windowManager;
	private c_2 floatingViewManager;
	private RelativeLayout chatHeadLayout;
	private Point screenSize = new Point();
	private View conciergeBadge;
	private RelativeLayout badgeWrapper;
	private TextView badgeCountText;
	private Handler handler;
    private CircleImageView profileImage; 
    
    private LinearLayout messageContainer, messageBubble;
    private TextView messageText;
    
    /**
     * Delays in milliseconds: activity launch after a click, head reappearing, message auto-hide,
     * and the profile image cross-fade.
     */
    private final int clickDelayMillis = 370;
    private final int showDelayMillis = 150;
    private final int hideDelayMillis = 4000;
    private final int fadeDurationMillis = 500;

	@Override
	public IBinder onBind(Intent arg0) {
		// Returns null until the first onStartCommand has created the binder.
		return binder;
	}
	
	private IBinder binder;

	public static class LocalBinder extends Binder {
		/**
		 * A weak reference, so a client holding the binder does not keep the service object
		 * reachable.
		 */
		private final WeakReference<ChatHeadV2Service> service;

		LocalBinder(ChatHeadV2Service service) {
			this.service = new WeakReference<ChatHeadV2Service>(service);
		}

		public ChatHeadV2Service getService() {
			return service.get();
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Logger2.e(Logger2.LogLevel.UI, "ChatHeadV2Service.onCreate()");
	}

	@Override
	public void onDestroy() {
		destroyFloatingView();
		super.onDestroy();
	}

	/**
	 * Destroy Floating View. stop Service
	 */
	private void destroyFloatingView() {
		Logger2.d(Logger2.LogLevel.UI, "ChatHeadV2Service destroy");
		if (floatingViewManager != null) {
			floatingViewManager.removeAllViewToWindow();
			// Nulling the manager makes the next onStartCommand rebuild every view.
			floatingViewManager = null;
		}
		
		if (ConciergeActivity.active) { 
			ConciergeActivity.myDialog.finish();
		}
	}

	/**
	 * Click or Drag FloatingView.
	 */
	@Override
	public void onFloatingViewTouched() {
		Logger2.d(Logger2.LogLevel.UI, "onFloatingViewTouched ");
		// Cancelling the delayed hide first keeps only one hide queued. The bubble then disappears
		// on the next loop instead of after hideDelayMillis.
		handler.removeCallbacks(hideMessageTask);
		handler.post(hideMessageTask);
	}

	/**
	 * Finish FloatingView.
	 */
	@Override
	public void onFinishFloatingView() {
		stopSelf();
	}
	
	@Override
	public void onFloatingViewMoving() {
		if (ConciergeActivity.active) {
			Logger2.d(Logger2.LogLevel.UI, "onFloatingViewMoving " );
			// Dragging closes an open ConciergeActivity. moveFinish is set before finish() is
			// called.
			ConciergeActivity.moveFinish = true;
			
			ConciergeActivity.myDialog.finish();
		}
	} 

	@SuppressWarnings("deprecation")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Logger2.v(Logger2.LogLevel.UI, "ChatHeadV2Service onStartCommand not null ");
		
		// A non-null manager means the views already exist. This branch only refreshes the image
		// and reacts to the extras.
		if (floatingViewManager != null) { 
			final Bundle extras = intent.getExtras();
			loadProfileImage();
			
			if (!ConciergeActivity.active) { 
				if (extras != null && extras.getBoolean(HottelUtil.CHATHEAD_EXTRA_HIDE_LIST, false)) {
					
					// These are the same keys the click handler puts into the ConciergeActivity
					// intent. Missing keys give 0, 0.
					int x = extras.getInt(HottelUtil.CHATHEAD_EXTRA_X, 0);
					int y = extras.getInt(HottelUtil.CHATHEAD_EXTRA_Y, 0);
					
					Logger2.v(Logger2.LogLevel.UI, "ChatHeadV2Service onStartCommand CHATHEAD_EXTRA_HIDE_LIST x " + x + ", y " + y);
					
					floatingViewManager.moveToPrePosition(x, y);
				}
				
				// Extras are handled only once the head is visible again, showDelayMillis (150 ms)
				// later.
				new Handler().postDelayed(new Runnable() { 
					 
	                @Override 
	                public void run() { 
	                	
	                	chatHeadLayout.setVisibility(View.VISIBLE);
	                	
        				handleIntentExtras(extras);
	                } 
				}, showDelayMillis); 
			} else {
				// While ConciergeActivity is open, no badge or message is shown. The head moves
				// only if RESUME_SHOW is set.
				if (extras != null && extras.getBoolean(HottelUtil.CHATHEAD_EXTRA_RESUME_SHOW, false)) {
					Logger2.v(Logger2.LogLevel.UI, "ChatHeadV2Service onStartCommand moveToClick");
					floatingViewManager.moveToClick();
				}
			}
			 
			
			return START_STICKY; 
			
		} else {
			Logger2.v(Logger2.LogLevel.UI, "ChatHeadV2Service onStartCommand");
			
			handler = new Handler();
			
			DisplayMetrics metrics = new DisplayMetrics();
			// "window" is the value of Context.WINDOW_SERVICE.
			windowManager = (WindowManager) getSystemService("window");
			windowManager.getDefaultDisplay().getMetrics(metrics);
			binder = new LocalBinder(this); 
	
			// Initialize View
			final LayoutInflater inflater = LayoutInflater.from(this);
	
			chatHeadLayout = (RelativeLayout) inflater.inflate(R.layout.view_chathead, null, false);
			
			profileImage = (CircleImageView) chatHeadLayout.findViewById(R.id.layout_fab);
			loadProfileImage();
			
			chatHeadLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Logger2.v(Logger2.LogLevel.UI, "chathead Clicked");
					
					if (!ConciergeActivity.active) { 
						
						WindowManager.LayoutParams params = floatingViewManager.getTargetWindowManager();	 
						Logger2.v(Logger2.LogLevel.UI, "ChatHeadV2Service params.x " + params.x + ", params.y " + params.y);		
						
						// Read before moveToClick, so the intent carries the position the head had
						// when it was tapped.
						final int x = params.x;
						final int y = params.y;
						floatingViewManager.moveToClick();
						final Intent myIntent = new Intent(ChatHeadV2Service.this, ConciergeActivity.class)
						.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP); 

						// Opening the concierge clears the unread count and hides its badge.
						HottelUtil.getPreference().setPreferences("concierge_updated_count", 0);
						conciergeBadge.setVisibility(View.GONE);
						
						// The launch runs clickDelayMillis (370 ms) after moveToClick.
						new Handler().postDelayed(new Runnable() {
						    @Override
						    public void run() {
						    	
						    	myIntent.putExtra(HottelUtil.CHATHEAD_EXTRA_X, x);
						    	myIntent.putExtra(HottelUtil.CHATHEAD_EXTRA_Y, y);
						    	myIntent.putExtra(HottelUtil.CHATHEAD_EXTRA_ALREADY_CLICK_POSITION, true);

								Logger2.v(Logger2.LogLevel.UI, "ChatHeadV2Service postdelay params.x " + x + ", params.y " + y);
								
								// The cast keeps the low 32 bits of the time, so the code may be
								// negative. A different request code yields a separate
								// PendingIntent, so FLAG_UPDATE_CURRENT does not overwrite the
								// extras of an earlier one.
								int notificationID = (int) System.currentTimeMillis(); 
								PendingIntent pendingIntent  = PendingIntent.getActivity(getApplication(), 
										notificationID, myIntent,
										PendingIntent.FLAG_UPDATE_CURRENT); 

								try {
									pendingIntent.send();
								} catch (PendingIntent.CanceledException e) { 
									e.printStackTrace();
								} 
						    }
						}, clickDelayMillis);

					
					} else {
						// MyDialog, close
						ConciergeActivity.myDialog.finish();
					}	
				}
			});
	
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
				// screenSize later sets the bubble width to half the screen.
				windowManager.getDefaultDisplay().getSize(screenSize);
			} else {
				int w = windowManager.getDefaultDisplay().getWidth(); 
				int h = windowManager.getDefaultDisplay().getHeight(); 
				screenSize.set(w,h);
			}
	

	        overMargin =  getResources().getDimensionPixelSize(R.dimen.chathead_over_margin);
	        
	        /*
			 * Add Floating View to Window Manager
			 */
			floatingViewManager = new c_2(this, this);
			floatingViewManager.setFixedTrashIconImage(R.drawable.ic_trash_fixed);
			floatingViewManager.setActionTrashIconImage(R.drawable.ic_trash_action);
			c_2.a_2 options = new c_2.a_2(); 
			// Starts overMargin past the right edge. With width 1080, overMargin 10 and
			// chathead_size 150, x = 940 and the head spans 940 to 1090. y is mid-screen, 960 on a
			// 1920-pixel height.
			options.floatingViewX = metrics.widthPixels + overMargin - getResources().getDimensionPixelSize(R.dimen.chathead_size);
			options.floatingViewY = metrics.heightPixels / 2;
	
			// With width 1080, padding_right 30 and size 150, x = 900. y is derived the same way
			// from the height.
			options.floatingViewClickX = metrics.widthPixels - getResources().getDimensionPixelSize(R.dimen.chathead_padding_right) - getResources().getDimensionPixelSize(R.dimen.chathead_size);
			options.floatingViewClickY = metrics.heightPixels - getResources().getDimensionPixelOffset(R.dimen.chathead_padding) - getResources().getDimensionPixelSize(R.dimen.chathead_size);
			
			options.shape = 1;
			options.overMargin = overMargin;
	
			floatingViewManager.addViewToWindow(chatHeadLayout, options);
			conciergeBadge = chatHeadLayout.findViewById(R.id.badge_concierge);
			badgeCountText = (TextView) chatHeadLayout.findViewById(R.id.textview_badge);
			conciergeBadge.setVisibility(View.GONE);
			badgeWrapper = (RelativeLayout) chatHeadLayout.findViewById(R.id.wrapper_badge);
			
			final Bundle extras = intent.getExtras();
			if (extras != null) {
				extras.getBoolean(HottelUtil.CHATHEAD_EXTRA_START_FROM_APP, false);
			}		
	
			// hidden until the delayed task below shows it
			chatHeadLayout.setVisibility(View.INVISIBLE);
			new Handler().postDelayed(new Runnable() { 
			 
	                @Override 
	                public void run() { 
	                	
	                	chatHeadLayout.setVisibility(View.VISIBLE);
        				
	                	handleIntentExtras(extras);
	                } 
			}, showDelayMillis); 
			
			// chathead message view
			messageContainer = (LinearLayout) inflater.inflate(R.layout.view_chathead_msg, null);
			messageBubble = (LinearLayout) messageContainer.findViewById(R.id.layout_msg);
			messageText = (TextView) messageContainer.findViewById(R.id.txt1);
			
			// TYPE_PHONE draws over other apps. NOT_FOCUSABLE leaves key input to the window
			// below, and NO_LIMITS lets the bubble extend past the screen edge.
			WindowManager.LayoutParams messageParams = new WindowManager.LayoutParams(
		            WindowManager.LayoutParams.WRAP_CONTENT,
		            WindowManager.LayoutParams.WRAP_CONTENT,
		            WindowManager.LayoutParams.TYPE_PHONE,
		            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS|WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
		            PixelFormat.TRANSLUCENT); 
			
			// With BOTTOM|LEFT gravity, x counts from the left edge and y upward from the bottom
			// edge.
			messageParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
			
			// Stays GONE until handleIntentExtras or show() reveals it.
			messageContainer.setVisibility(View.GONE);
			windowManager.addView(messageContainer, messageParams);
			
			// Foreground status requires a notification, built by createNotification.
			startForeground(9083150, createNotification());
	
			// Asks the system to restart the service with the last intent if its process is
			// killed.
			return START_REDELIVER_INTENT;
		}
	}
	
	/**
	 * Null extras do nothing. START_FROM_APP opens ConciergeActivity; otherwise a positive count
	 * shows the badge and message.
	 */
	private void handleIntentExtras(Bundle extras) {
		if (extras != null) {
			boolean startFromApp = extras.getBoolean(HottelUtil.CHATHEAD_EXTRA_START_FROM_APP, false);
			String msg = extras.getString(HottelUtil.CHATHEAD_EXTRA_MSG, null);
			int count = extras.getInt(HottelUtil.CHATHEAD_EXTRA_MSG_COUNT, 0);
	
			if (startFromApp) {
				WindowManager.LayoutParams params = floatingViewManager.getTargetWindowManager();
				// Without layout params the logged position stays 0, 0, and the X/Y extras are
				// left out of the intent.
				int x = 0, y = 0;
				if (params != null) {
					x = params.x;
					y = params.y;
				}
				floatingViewManager.moveToClick();
				final Intent intent = new Intent(this, ConciergeActivity.class)
							.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP); 
				if (params != null) { 
					intent.putExtra(HottelUtil.CHATHEAD_EXTRA_X, x);
					intent.putExtra(HottelUtil.CHATHEAD_EXTRA_Y, y);
				}
				intent.putExtra(HottelUtil.CHATHEAD_EXTRA_ALREADY_CLICK_POSITION, true);

				Logger2.v(Logger2.LogLevel.UI, "ChatHeadV2Service params.x " + x + ", params.y " + y);
				
				int notificationID = (int) System.currentTimeMillis(); 
				final PendingIntent pendingIntent  = PendingIntent.getActivity(getApplication(), 
						notificationID, intent,
						PendingIntent.FLAG_UPDATE_CURRENT); 

				new Handler().postDelayed(new Runnable() { 
				 
		                @Override 
		                public void run() { 
		                	
		    				
		    				try { 
		    					pendingIntent.send();
							} catch (PendingIntent.CanceledException e) { 
								e.printStackTrace(); 
							}
		                } 
				}, clickDelayMillis);
			} else {
				if ( count > 0 && !ConciergeActivity.active ) { // 오픈되어 있을 때 배지및 메세지 나오지 않게 처리
					conciergeBadge.setVisibility(View.VISIBLE);
					badgeCountText.setText(String.valueOf(count));
					
					// chathead message view
					messageText.setText(msg);
					// hide
					handler.removeCallbacks(hideMessageTask);
					
					boolean onRight = floatingViewManager.getCurrentTaggetViewDirection();
					 
					WindowManager.LayoutParams params = floatingViewManager.getTargetWindowManager();
					
					int chatHeadVerticalPosition = 0, chatHeadHorizontalPosition = 0;
					
					WindowManager.LayoutParams mp = (WindowManager.LayoutParams) messageContainer.getLayoutParams();
					// With no layout params yet, falls back to a right-side position:
					// chathead_padding plus the bottom menu tab height, measured up from the
					// bottom.
					if(params == null) {
						DisplayMetrics metrics = new DisplayMetrics(); 
						windowManager.getDefaultDisplay().getMetrics(metrics); 
					    int screenWidth = metrics.widthPixels;
						
						chatHeadHorizontalPosition =  screenWidth - getResources().getDimensionPixelSize(R.dimen.chathead_padding) - getResources().getDimensionPixelSize(R.dimen.chathead_size); 
						chatHeadVerticalPosition = getResources().getDimensionPixelSize(R.dimen.chathead_padding) + getResources().getDimensionPixelSize(R.dimen.height_menutab_bottom);
					}
					
					messageBubble.getLayoutParams().height  = getResources().getDimensionPixelSize(R.dimen.chathead_size);
					// Half the screen wide, e.g. 540 pixels on a 1080-pixel screen.
					messageBubble.getLayoutParams().width  = screenSize.x/2;
					
					if (onRight) {
						if(params == null){
							mp.x = chatHeadHorizontalPosition - (screenSize.x/2);
							mp.y = chatHeadVerticalPosition;
						} else {
							// Ends the bubble at the head's left edge. Head x 900 on a 1080-pixel
							// screen gives mp.x = 360, so the bubble spans 360 to 900.
							mp.x = params.x - (screenSize.x/2); 
							mp.y = params.y;
						}
						messageBubble.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
						messageText.setBackgroundResource(R.drawable.img_bubble_chathead_right);
					} else {
						if(params == null){
							mp.x = getResources().getDimensionPixelSize(R.dimen.chathead_size) + chatHeadVerticalPosition;
							mp.y = chatHeadVerticalPosition;
						} else {
							// Starts the bubble right after the head's right edge.
							mp.x = params.x + getResources().getDimensionPixelSize(R.dimen.chathead_size);
							mp.y = params.y ;
						}
						messageBubble.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
						messageText.setBackgroundResource(R.drawable.img_bubble_chathead_left);
					}
					windowManager.updateViewLayout(messageContainer, mp);
					
					messageContainer.setVisibility(View.VISIBLE);
					
					// The removeCallbacks call above restarts this timer, so a newer message gets
					// its full 4000 ms.
					handler.postDelayed(hideMessageTask, hideDelayMillis);
				}
			}
		}
	}
	
	
    Runnable hideMessageTask = new Runnable() {
    	@Override
    	public void run() {
    		if(messageContainer != null)
    			messageContainer.setVisibility(View.GONE);
    	}
    };
    
    /**
	 * chathead moved to the left or right side
	 * @param isOnLeftSide
	 */
	@Override
	public void onFloatingViewMoved(boolean isOnLeftSide) {
		// Posted to the handler created in onStartCommand, so the layout change runs on that
		// thread.
		handler.post(new MovedToSideTask(isOnLeftSide)); 
	}
	
	private class MovedToSideTask implements Runnable {
		
		boolean onRight = false; 
		public MovedToSideTask(boolean onRight) {
			this.onRight = onRight;
		}

		@Override
		public void run() {

			 alignBadge(onRight);
		}
	}

	/**
	 * When the flag is true the badge aligns to the head's left edge; when false, to its right.
	 */
	private void alignBadge(boolean onRight) {
		int badgeSize = getResources().getDimensionPixelSize(R.dimen.chathead_badge_size);
		// Uses fresh params each time. Adding a rule to the old params would keep the previous
		// alignment as well.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(badgeSize, badgeSize);
		lp.addRule(onRight ? RelativeLayout.ALIGN_PARENT_LEFT : RelativeLayout.ALIGN_PARENT_RIGHT);
		  
		badgeWrapper.setLayoutParams(lp);

	}

	/**
	 * Create Notification to Start Service in foreground.
	 * @return notification
	 */
	private Notification createNotification() {
		Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.icon_noti_concierge);
		int largeIconH = (int) getResources().getDimension(android.R.dimen.notification_large_icon_height);
		int largeIconW = (int) getResources().getDimension(android.R.dimen.notification_large_icon_width);
		// Scaled to the platform large-icon size without filtering.
		Bitmap btm = Bitmap.createScaledBitmap(bm, largeIconW, largeIconH, false); 
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		builder.setWhen(System.currentTimeMillis());
		builder.setSmallIcon(R.drawable.ic_stat_notify_hottel);
		builder.setLargeIcon(btm);
		builder.setContentTitle(getString(R.string.chathead_content_title));
		builder.setContentText(getString(R.string.chathead_content_text));
		builder.setOngoing(true); // 사용자가 지울수 없게 !
		// Lowest priority for the notification that foreground status requires.
		builder.setPriority(Notification.PRIORITY_MIN);
		builder.setCategory(Notification.CATEGORY_SERVICE);
		builder.setColor(getResources().getColor(R.color.hottel_color));
		// Tapping the notification opens ConciergeActivity with no position extras.
		builder.setContentIntent(PendingIntent.getActivity(this, (int) System.currentTimeMillis(),
				new Intent(this, ConciergeActivity.class), PendingIntent.FLAG_UPDATE_CURRENT)); 
		return builder.build();
	}

	/**
	 * chathead message view
	 */
	public void show() {
		Animation slideUpIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fragment_enter);
		messageContainer.setVisibility(View.VISIBLE);
		messageBubble.startAnimation(slideUpIn);
		
		// The bubble slides in and hides after hideDelayMillis.
		handler.postDelayed(hideMessageTask, hideDelayMillis);
	}
	
	private void loadProfileImage() {
		if (profileImage != null)
		{ 
			// The preference store is created on demand, so the lookup below has a store to read.
			if (HottelUtil.getPreference() == null)
				HottelUtil.createPreference(getApplicationContext());

			String icon = HottelUtil.getPreference().getStringPreferences("chathead_icon", null);
			// A stored icon name is appended to the image path. Without one, the bundled default
			// image is used.
			if (icon != null) {
				String url = "http://img.concierge.example/img/" + icon;
				Glide.with(profileImage.getContext())
				.load(url)
				.centerCrop()
				.crossFade(fadeDurationMillis)
				.into(profileImage);
			} else {
				Glide.with(profileImage.getContext())
				.load(R.drawable.img_profile_concierge_default)
				.centerCrop()
				.crossFade(fadeDurationMillis)
				.into(profileImage);
			}
		}
		
	}
}
