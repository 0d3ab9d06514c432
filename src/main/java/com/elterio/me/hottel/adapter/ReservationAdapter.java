/*
 * Shows a user's reservations in a RecyclerView, split into an upcoming section and a past section
 * by Reservation.isReservation(today). Binding compares each row with the one before it to decide
 * where a section title appears. It then fills in hotel details, check-in and check-out times, the
 * image and the optional rocket tag. Upcoming rows may show a purchase memo, and past rows get
 * receipt and review controls. One click listener serves the whole row, the receipt text and the
 * review button, and each view's tag (position or purchase code) tells it what was tapped.
 */
package com.elterio.me.hottel.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.elterio.me.hottel.HottelUtil;
import com.elterio.me.hottel.Logger2;
import com.elterio.me.hottel.Logger2.LogLevel;
import com.elterio.me.hottel.R;
import com.elterio.me.hottel.server.Reservation;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class ReservationAdapter extends RecyclerView.Adapter<ReservationAdapter.ReservationViewHolder> {
	/**
	 * Reference day that splits upcoming from past; it is refreshed from HottelUtil.getToday()
	 * each time a row view is created.
	 */
	private Calendar today;
	private Context context;
	/**
	 * The adapter's own list; setData clears and refills it instead of keeping the caller's list.
	 */
	private ArrayList<Reservation> reservations = new ArrayList<>();
	/**
	 * Static, so every instance shares it; it is filled once, on the first view creation, with
	 * purchase status codes mapped to message resources.
	 */
	private static HashMap<Integer, Integer> purchaseMessageIds;
	private View.OnClickListener clickListener;
	
	public ReservationAdapter(ArrayList<Reservation> items, View.OnClickListener listener) {
		clickListener = listener;
		setData(items);
	}
	
	public Reservation getItem(int index) {
		return reservations.get(index);
	}
	
	@Override
	public int getItemCount() {
		return reservations != null ? reservations.size() : 0;
	}
	
	@Override
	public void onBindViewHolder(ReservationViewHolder holder, int position) {
		if(reservations != null) {
			Reservation pre = null;
			if(position > 0) {
				pre = getItem(position -1);
				
			} //if
			Reservation current = getItem(position);
			// The title row is hidden first because holders are recycled. Only the first row, and
			// the first past row after an upcoming one, turn it back on. For [upcoming A, upcoming
			// B, past C], A gets the colored today title, B gets none, and C gets the divider plus
			// the black past title.
			holder.reservationView.setVisibility(View.GONE);
			// The first row always gets a title: the today one in the app color if it is upcoming,
			// otherwise the past one in black. It never gets a divider above it.
			if(pre == null) {
				Logger2.v(LogLevel.U, "pre null isReservation " +current.getHotelname());
				Logger2.v(LogLevel.U, "pre null isReservation " +current.isReservation(today));
				if(current.isReservation(today)) {
					holder.reservationView.setVisibility(View.VISIBLE);
					holder.titleText.setTextColor(context.getResources().getColor(R.color.hottel_color));
					holder.titleText.setText(R.string.reserve_detail_title_today);
					
				} else {
					holder.reservationView.setVisibility(View.VISIBLE);
					
					holder.titleText.setTextColor(Color.BLACK);
					holder.titleText.setText(R.string.reserve_detail_title_past);
				}
                holder.divider.setVisibility(View.GONE);
			} else {

				Logger2.v(LogLevel.U, "isReservation " +current.getHotelname());
				Logger2.v(LogLevel.U, "isReservation " +current.isReservation(today));
                // The past title appears only on an upcoming-to-past change, so it lands on the
                // right row only when upcoming reservations come before past ones in the list.
                if(pre.isReservation(today) && !current.isReservation(today)) {
					holder.divider.setVisibility(View.VISIBLE);
					holder.reservationView.setVisibility(View.VISIBLE);
					holder.titleText.setTextColor(Color.BLACK);
					holder.titleText.setText(R.string.reserve_detail_title_past);
					
				}
				
			}
			
			// Listeners are cleared so a recycled holder does not keep the previous row's receipt
			// or review handler; the branches below set them again only where they apply.
			holder.receiptText.setOnClickListener(null);
			holder.writeReviewButton.setOnClickListener(null);

			if(current.isReservation(today)) {	// 미 경과
				holder.ratingBar.setVisibility(View.GONE);
				holder.writeReviewButton.setVisibility(View.GONE);
				holder.reviewDivider.setVisibility(View.GONE);
				// The purchase memo is shown only when the reservation asks for it, with its text
				// put into the purchase_meno format string.
				if(current.isShowPurchaseMemo()) {
					holder.purchaseMemoText.setVisibility(View.VISIBLE);
					holder.purchaseMemoText.setText(context.getString(R.string.purchase_meno, current.getPurchaseMeno()));
					
				} else {
					holder.purchaseMemoText.setVisibility(View.GONE);
					
				}
				
			} else {	// 이미 경과
				holder.writeReviewButton.setVisibility(View.VISIBLE);
				holder.reviewDivider.setVisibility(View.VISIBLE);
				holder.purchaseMemoText.setVisibility(View.GONE);
				// The purchase code goes in the tag so the shared listener can tell a receipt tap
				// apart and know which purchase it is. With no code, the tag is cleared and no
				// listener is attached.
				if (current.getPurchaseCode() != null) {
					holder.receiptText.setOnClickListener(clickListener);
					holder.receiptText.setTag(current.getPurchaseCode());
					
				} else {
					holder.receiptText.setTag(null);
					
				}
				
				// A review id means a review exists, so only the stored rating is shown. Without
				// one, a nonzero rating also shows just the rating bar, and a zero rating shows
				// the write-review button wired to the listener.
				if (current.getReviewId() == null) {
					// 리뷰 미작성 상태
					if(current.getRating() != 0) {
						// 별점 작성 후
						holder.writeReviewButton.setVisibility(View.GONE);
						holder.reviewDivider.setVisibility(View.GONE);
						holder.ratingBar.setVisibility(View.VISIBLE);
						holder.ratingBar.setRating(current.getRating());
						
					} else {
						// 별점 작성 전
						holder.writeReviewButton.setOnClickListener(clickListener);
						holder.writeReviewButton.setVisibility(View.VISIBLE);
						holder.reviewDivider.setVisibility(View.VISIBLE);
						holder.ratingBar.setVisibility(View.GONE);
						
					}
					
				} else {
					// 리뷰작성 완료
					holder.writeReviewButton.setVisibility(View.GONE);
					holder.reviewDivider.setVisibility(View.GONE);
					holder.ratingBar.setVisibility(View.VISIBLE);
					holder.ratingBar.setRating(current.getRating());
					
				}
				
			}
			// The position tag lets the listener look up the reservation with getItem.
			holder.writeReviewButton.setTag(position);
			holder.nameText.setText(current.getHotelname());
			holder.roomTypeText.setText(current.getPurchaseproduct());
			
			ArrayList<Long> dates = current.getCheckInOutDate();
			// Cleared first so a recycled row with no dates does not show the previous
			// reservation's times.
			holder.checkinText.setText("");
			holder.checkoutText.setText("");
			// Dates are epoch milliseconds, check-in at index 0 and check-out at index 1, each
			// formatted as month, day, weekday and 24-hour time.
			if(dates != null && dates.size() > 0) {		
				SimpleDateFormat sdf = new SimpleDateFormat("M월 d일 E요일 HH:mm");
				Calendar cal = Calendar.getInstance();
				cal.setTime(new Date(dates.get(0)));
				String checkin = sdf.format(cal.getTime());
				
				cal.setTime(new Date(dates.get(1)));
				String checkout = sdf.format(cal.getTime());
				
				holder.checkinText.setText(checkin);
				holder.checkoutText.setText(checkout);
				
			}
			
			// The image name is appended to a fixed upload base. DiskCacheStrategy.ALL lets Glide
			// keep both the original and the resized image on disk.
			String url = "http://img.lodging.example/uploads/" + current.getHorizonImage();
			Glide.with(context)
				.load(url)
				.diskCacheStrategy(DiskCacheStrategy.ALL)
				.into(holder.hotelImage);
			
			// The whole row also uses clickListener, tagged with its position like the review
			// button.
			holder.itemContainer.setTag(position);
			holder.itemContainer.setOnClickListener(clickListener);
			
			
			if(current.isRocketCheckin()) {
				holder.rocketTagLayout.setVisibility(View.VISIBLE);
				// The rocket title plus a trailing space, styled bold and italic over its full
				// length.
				SpannableString spannableString = new SpannableString(context.getString(R.string.seos_service_title) + " ");
				spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, spannableString.length(), 0);
		     	spannableString.setSpan(new StyleSpan(Typeface.ITALIC), 0, spannableString.length(), 0);
		     	holder.rocketTagText.setText(spannableString);
		     	
			} else {
				holder.rocketTagLayout.setVisibility(View.GONE);
				
			}
			
		} //if
		
	}
	
	@Override
	public ReservationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Context and today are taken here, so binding relies on RecyclerView creating a holder
		// before it binds one.
		context = parent.getContext();
		today = HottelUtil.getToday();

		if(purchaseMessageIds == null) {
			purchaseMessageIds = new HashMap<>();
			purchaseMessageIds.put(100, R.string.purchase_100);
			purchaseMessageIds.put(101, R.string.purchase_101);
			purchaseMessageIds.put(102, R.string.purchase_102);
			purchaseMessageIds.put(103, R.string.purchase_103);
			purchaseMessageIds.put(200, R.string.purchase_200);
			purchaseMessageIds.put(201, R.string.purchase_201);
			purchaseMessageIds.put(300, R.string.purchase_300);
			purchaseMessageIds.put(410, R.string.purchase_410);
			purchaseMessageIds.put(411, R.string.purchase_411);
			purchaseMessageIds.put(412, R.string.purchase_412);
			purchaseMessageIds.put(413, R.string.purchase_413);
			purchaseMessageIds.put(420, R.string.purchase_420);
			purchaseMessageIds.put(421, R.string.purchase_421);
			purchaseMessageIds.put(430, R.string.purchase_430);
		}
		
		View v = LayoutInflater.from(context).inflate(R.layout.item_hotel_reserve, parent, false);
		return new ReservationViewHolder(v);
	}
	
	/**
	 * Copies the given items into the adapter's own list and redraws everything; items must not be
	 * null, since ArrayList.addAll throws on null.
	 */
	public void setData(ArrayList<Reservation> items) {
		reservations.clear();
		reservations.addAll(items);
		notifyDataSetChanged();
	}
	
	/**
	 * Looks up every child view once per inflated row, so binding needs no findViewById calls.
	 */
	static class ReservationViewHolder extends RecyclerView.ViewHolder {
		View itemContainer;
		View divider;
		TextView titleText;
		TextView checkinText;
		TextView checkoutText;
		TextView nameText;
		TextView roomTypeText;
		TextView receiptText;
		ImageView hotelImage;
		RatingBar ratingBar;
		
		View reservationView;
		View writeReviewButton;
		View reviewDivider;
		TextView purchaseMemoText;
		
		View rocketTagLayout;
		TextView rocketTagText;
		
		public ReservationViewHolder(View itemView) {
			super(itemView);
			itemContainer = itemView.findViewById(R.id.itemview);
			divider = itemView.findViewById(R.id.divider);
			
			titleText = (TextView) itemView.findViewById(R.id.textview_title);
			checkinText = (TextView) itemView.findViewById(R.id.textview_checkin);
			checkoutText = (TextView) itemView.findViewById(R.id.textview_checkout);
			nameText = (TextView) itemView.findViewById(R.id.textview_name);
			roomTypeText = (TextView) itemView.findViewById(R.id.textview_room_type);
			receiptText = (TextView) itemView.findViewById(R.id.textview_receipt);
			hotelImage = (ImageView) itemView.findViewById(R.id.imageview);
			ratingBar = (RatingBar) itemView.findViewById(R.id.ratingbar);
			
			reservationView = itemView.findViewById(R.id.view_reservation);
			writeReviewButton = itemView.findViewById(R.id.btn_write_review);
			reviewDivider = itemView.findViewById(R.id.review_divider);
			purchaseMemoText = (TextView) itemView.findViewById(R.id.textview_purchasemeno);	
			
			rocketTagLayout = itemView.findViewById(R.id.layout_rocket_tag);
			rocketTagText = (TextView) itemView.findViewById(R.id.textview_rocket_tag);
		}
	}
	
}
