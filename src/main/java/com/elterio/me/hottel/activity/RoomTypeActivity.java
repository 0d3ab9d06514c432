/*
 * Lists the room types of one hotel and starts PaymentActivity when a room's reserve button is
 * pressed. clearCurrentActivity reads the hotel id and stay dates from the intent, takes the hotel
 * detail from HotelImageCache, and hands the rooms plus one extra concierge card to
 * RoomBinderAdapter. roomClickListener branches between payment, a Bluetooth warning dialog for
 * rocket check-in rooms, and the overlay-permission flow for the concierge card, which continues
 * in onActivityResult. onResume writes the current hotel name into preferences.
 */
package com.elterio.me.hottel.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.elterio.me.hottel.AnalyticsTracker;
import com.elterio.me.hottel.Hotel;
import com.elterio.me.hottel.HottelUtil;
import com.elterio.me.hottel.Logger2;
import com.elterio.me.hottel.R;
import com.elterio.me.hottel.adapter.RoomBinderAdapter;
import com.elterio.me.hottel.data.HotelImageCache;
import com.elterio.me.hottel.server.HottelServerApi;
import com.elterio.me.hottel.server.HotelDetail;
import com.elterio.me.hottel.server.RoomInfo;
import com.elterio.me.hottel.widget.LoadingDialog;
import com.github.ksoichiro.android.observablescrollview.ObservableRecyclerView;

import java.util.ArrayList;

public class RoomTypeActivity extends BaseActivity {

	private Toolbar toolbar;

	private LinearLayoutManager layoutManager;
	private RoomBinderAdapter roomAdapter;
	private ObservableRecyclerView recyclerView;

	private LoadingDialog loadingDialog;

	private HotelImageCache hotelDataManager;
	private HotelDetail hotelDetail;
	private Hotel purchaseDetail;

	/**
	 * Request codes that let onActivityResult tell dialog results apart; 9998 is used as a literal
	 * for the return from the system overlay settings.
	 */
	private final int requestOverlayPermission = 3001;
	private final int requestDialogCommon = 2002;

	/**
	 * Called through BaseActivity when the chosen dates are no longer valid; this screen then
	 * closes.
	 */
	@Override
	public void dateOverListener() {
		super.dateOverListener();
		finish();
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.fade_in_back, R.anim.slide_out_left);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		/* Overlay permission PopupDialog 처리 */
		if(requestCode == 9998){
			if(!HottelUtil.showChatHead(this, getString(R.string.ga_home))) {
			}
		} else if(requestCode == requestOverlayPermission) {
			if(resultCode == RESULT_OK){
				startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:"+ getPackageName())), 9998);
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A restored instance closes immediately instead of rebuilding the list, so hotelDetail
		// and purchaseDetail stay null.
		if (savedInstanceState != null) {// 저장된 상태로 재생성된 경우 바로 종료
			finish();
		} else {
			overridePendingTransition(R.anim.slide_in_left, R.anim.fade_out_back);
			setContentView(R.layout.activity_room_type);

			toolbar = (Toolbar) findViewById(R.id.tool_bar);
			setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayShowTitleEnabled(false);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);

			TextView textview = (TextView)findViewById(R.id.toolbar_title);
			textview.setText(R.string.room_type_title);
			toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.btn_back));
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});

			loadingDialog = new LoadingDialog(this);

			clearCurrentActivity();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Stores the screen label and hotel name each time the screen is resumed; without a
		// purchase detail the label is formatted with an empty name and the hotel entry is set to
		// null.
		if(purchaseDetail != null) {
			HottelUtil.getPreference().setPreferences("chathead_funnel_screen", String.format(getString(R.string.ga_hotel_room_info), purchaseDetail.getName()));
			HottelUtil.getPreference().setPreferences("chathead_funnel_hotel", purchaseDetail.getName());
		} else {
			HottelUtil.getPreference().setPreferences("chathead_funnel_screen", String.format(getString(R.string.ga_hotel_room_info), ""));
			HottelUtil.getPreference().setPreferences("chathead_funnel_hotel", null);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Start and stop reports bracket the visible period for Google Analytics, stop being sent
		// before super.onStop.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop() {
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		super.onStop();
	}

	/**
	 * A missing check-in date extra aborts with a toast; checkInDate, checkOutDate and stayNights
	 * are inherited fields, with the stay defaulting to 1 night.
	 */
	private void clearCurrentActivity() {
		String hotelId = getIntent().getStringExtra("hotel_id");
		String searchCheckinDate = getIntent().getStringExtra("search_checkin_date");
		String searchCheckoutDate = getIntent().getStringExtra("search_checkout_date");

		if(searchCheckinDate == null) {
			Toast.makeText(this, R.string.hotel_date_error, Toast.LENGTH_SHORT).show();
			onBackPressed();
		} else {
			// Only the check-in date is null-checked; the check-out string is passed on as
			// received.
			checkInDate = HottelUtil.getReservationDate(searchCheckinDate);
			checkOutDate = HottelUtil.getReservationDate(searchCheckoutDate);
			stayNights = getIntent().getIntExtra("search_stay", 1);

			hotelDataManager = HotelImageCache.getInstance(this, hotelId);
			hotelDetail = hotelDataManager.mHotelDetail;
			// The room list depends on a detail already cached for this hotel id; with none cached
			// the screen shows the error toast and closes.
			if(hotelDetail == null) {
				Toast.makeText(this, R.string.hotel_date_error, Toast.LENGTH_SHORT).show();
				finish();
			} else {

				// Gson returns null when the extra is absent, which leaves purchaseDetail null
				// until goToPayment builds one.
				purchaseDetail = HottelServerApi.getGson().fromJson(getIntent().getStringExtra("ga_purchage_detail"), Hotel.class);

				// The hotel's rooms are copied into a new list so the appended card does not enter
				// the hotel detail's own list.
				ArrayList<RoomInfo> roomInfoList = new ArrayList<RoomInfo>();
				roomInfoList.addAll(hotelDetail.getRoomList());

				/* 콘시어지 카드 추가 */
				if(roomInfoList.size() > 0) {
					RoomInfo roomInfo = new RoomInfo();
					roomInfo.setConciergeCard(true);
					roomInfoList.add(roomInfo);
				}

				recyclerView = (ObservableRecyclerView)findViewById(R.id.recycler_view);
				recyclerView.setHasFixedSize(true);
				layoutManager = new LinearLayoutManager(this);
				recyclerView.setLayoutManager(layoutManager);
				roomAdapter = new RoomBinderAdapter(roomClickListener);
				recyclerView.setAdapter(roomAdapter);
				roomAdapter.setRoomTypeBinderData(roomInfoList);

				if(purchaseDetail != null) {
					AnalyticsTracker.GA_screenTracker(this, String.format(getString(R.string.ga_hotel_room_info), purchaseDetail.getName()));
				}
			}
		}
	}

	private void goToPayment(RoomInfo room) {
		// Without a purchase detail from the intent one is built from the cached hotel detail and
		// kept, so later clicks reuse it.
		if (purchaseDetail == null) {
			purchaseDetail = new Hotel("detail", null, String.valueOf(hotelDetail.getHotel().getHotelCategory()), null, hotelDetail.getHotel().getId(),
					hotelDetail.getHotel().getName(), hotelDetail.getHotel().getAddress(), hotelDetail.getLowestPrice(), hotelDetail.getLowestDiscountRatio());
		}
		// The preference is written before setRoom is called, whereas the ga_purchage_detail extra
		// below is serialized after it.
		HottelUtil.getPreference().setPreferences("preference_purchase_detail", HottelServerApi.getGson().toJson(purchaseDetail));
		purchaseDetail.setRoom(room.getName(), room.getPriceValue());
		Intent intent = new Intent(RoomTypeActivity.this, PaymentActivity.class);
		intent.putExtra("payment_hotel", hotelDetail.getHotel().getName());
		intent.putExtra("payment_hotel_rocketcheckin", room.isRocketCheckin());
		intent.putExtra("payment_room", room.getName());
		intent.putExtra("payment_room_id", room.getId());
		intent.putExtra("payment_checkin", room.getCheckIn());
		intent.putExtra("payment_checkout", room.getCheckOut());
		intent.putExtra("payment_price_original", room.getPriceOriginalValue());
		intent.putExtra("payment_price", room.getPriceValue());
		// Dates are converted back to the same reservation string format that clearCurrentActivity
		// parsed, so PaymentActivity receives them in the form this screen expects.
		intent.putExtra("search_checkin_date", HottelUtil.getReservationFormat(checkInDate));
		intent.putExtra("search_checkout_date", HottelUtil.getReservationFormat(checkOutDate));
		intent.putExtra("search_stay", stayNights);
		intent.putExtra("ga_purchage_detail", HottelServerApi.getGson().toJson(purchaseDetail));

		intent.putExtra("blacksunday", hotelDetail.isBlacksunday());
		intent.putParcelableArrayListExtra("payment_coin_amount", hotelDetail.getCoinAmountList());

		startActivity(intent);
	}

	private View.OnClickListener roomClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			int viewId = view.getId();
			switch (viewId) {
				case R.id.layout_btn_reserve :
					// The view's tag carries the adapter position as an Integer, and the adapter
					// maps that position to its room.
					RoomInfo room = roomAdapter.getRoomBinder((Integer)view.getTag());
					Logger2.v(Logger2.LogLevel.U, "hotel clicked " + room);
					/* 객실 예약 클릭시 */
					if (room.isRocketCheckin()) {
						//블루투스 지원 유무 체크
						if (!HottelUtil.checkSEOSUsable(RoomTypeActivity.this)) {
							//다이얼로그 띄우기
							Intent intent = new Intent(RoomTypeActivity.this, DialogCommon.class);
							intent.putExtra("title", getResources().getString(R.string.dialog_title_ble_none));
							intent.putExtra("content", getResources().getString(R.string.dialog_desc_ble_none));
							intent.putExtra("btn", RoomTypeActivity.this.getResources().getString(R.string.confirm));
							intent.putExtra("oneBtn", true);
							startActivityForResult(intent, requestDialogCommon);
						} else {
							goToPayment(room);
						}
					} else {
						goToPayment(room);
					}
					break;
				case R.id.layout_concierge_card :
					// A false result from showChatHead leads to the overlay-permission explanation
					// dialog, whose result onActivityResult handles under
					// requestOverlayPermission.
					if(!HottelUtil.showChatHead(RoomTypeActivity.this, getString(R.string.ga_home))) {
						Intent intent = new Intent(RoomTypeActivity.this, DialogImage.class);
						intent.putExtra("title", RoomTypeActivity.this.getResources().getString(R.string.dialog_permission_overlay_title));
						intent.putExtra("desc", RoomTypeActivity.this.getResources().getString(R.string.dialog_permission_overlay_desc));
						intent.putExtra("img_res", R.drawable.img_popup_start);
						RoomTypeActivity.this.startActivityForResult(intent, requestOverlayPermission);
					}
					break;
			}
		}
	};

}
