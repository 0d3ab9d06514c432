/*
 * Lists the user's reservations and routes taps on them. onCreate sets up the toolbar and an empty
 * RecyclerView. onResume posts the user key and swaps in either a ReservationAdapter or an
 * empty-state adapter, so the list is rebuilt each time the screen comes back. The shared
 * clickListener, handed to every ReservationAdapter, tells taps apart by view id and opens the
 * receipt page, the review dialog or the reservation detail.
 */
package com.elterio.me.hottel.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.elterio.me.hottel.GlobalApplication;
import com.elterio.me.hottel.HottelUtil;
import com.elterio.me.hottel.Logger2;
import com.elterio.me.hottel.R;
import com.elterio.me.hottel.adapter.EmptyReservationAdapter;
import com.elterio.me.hottel.adapter.ReservationAdapter;
import com.elterio.me.hottel.server.GsonRequest;
import com.elterio.me.hottel.server.HottelServerApi;
import com.elterio.me.hottel.server.PurchaseList;
import com.elterio.me.hottel.server.Reservation;
import com.elterio.me.hottel.server.VersionRequest;

/**
 * The menu's reservation list, from getUrlHottelReserveList; it is read again on every resume, so a
 * reservation deleted in ReserveDetailActivity is gone on return. A row opens ReserveDetailActivity.
 */
public class ReserveResultActivity extends AppCompatActivity {
    private RecyclerView recyclerView;
    /**
     * Holds the latest non-empty list; clickListener resolves row positions against it.
     */
    private ReservationAdapter adapter;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // For the receipt view the tag is the purchase code that is placed into the receipt
            // address, not a row position.
            if (v.getId() == R.id.textview_receipt) {
                Intent receiptIntent = new Intent(ReserveResultActivity.this, WebViewActivity.class);
                receiptIntent.putExtra("title", getString(R.string.receipt_title));
                receiptIntent.putExtra("url", "http://booking.example/view3/receipt?pur_code=" + v.getTag());
                startActivity(receiptIntent);
                return;
            }
            // For every other view the tag is an Integer position in the current adapter.
            Reservation reservation = adapter.getItem((Integer) v.getTag());
            if (v.getId() == R.id.btn_write_review) {
                Intent in = new Intent(ReserveResultActivity.this, DialogReView.class);
                in.putExtra("hotel_id", reservation.getHotelId());
                in.putExtra("hotel_name", reservation.getHotelname());
                in.putExtra("purchase_key", reservation.getId());
                startActivity(in);
                return;
            }
            Intent in = new Intent(ReserveResultActivity.this, ReserveDetailActivity.class);
            in.putExtra("hotel_id", reservation.getHotelId());
            in.putExtra("purchase_code", reservation.getPurchaseCode());
            in.putExtra("purchase_key", reservation.getId());
            in.putExtra("hotel_image", reservation.getHorizonImage());
            in.putExtra("hotel_name", reservation.getHotelname());
            in.putExtra("user_purchase_product", reservation.getPurchaseproduct());
            in.putExtra("user_name", reservation.getUserName());
            in.putExtra("user_phone", reservation.getUserPhoneNumber());
            // The date list must hold the check-in date at index 0 and the check-out date at index
            // 1.
            in.putExtra("user_checkin_date", reservation.getCheckInOutDate().get(0));
            in.putExtra("user_checkout_date", reservation.getCheckInOutDate().get(1));
            in.putExtra("user_review_rate", reservation.getRating());
            // A review counts as written if it has an id or a nonzero rating; for example, rating
            // 4 with no id gives true.
            in.putExtra("user_review_exist", reservation.getReviewId() != null || reservation.getRating() != 0);
            in.putExtra("hotel_phone", reservation.getPhoneNumber());
            startActivity(in);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reserve_result);
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        ((TextView) findViewById(R.id.toolbar_title)).setText(R.string.reserve_result_title);
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.btn_back));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The request body is the JSON of a VersionRequest built from the stored user key, or from
        // an empty key when none is stored.
        String body = HottelServerApi.getGson().toJson(new VersionRequest(HottelUtil.getPreference().getStringPreferences("user_key", "")));
        GlobalApplication.getInstance().addToRequestQueue(new GsonRequest<>(Request.Method.POST, HottelServerApi.getUrlHottelReserveList(),
                PurchaseList.class, null, null, body, new Response.Listener<PurchaseList>() {
            @Override
            public void onResponse(PurchaseList response) {
                // A null list and an empty list both lead to the empty-state adapter.
                if (response.getPurchase() == null || response.getPurchase().isEmpty()) {
                    recyclerView.setAdapter(new EmptyReservationAdapter(ReserveResultActivity.this, false));
                } else {
                    adapter = new ReservationAdapter(response.getPurchase(), clickListener);
                    recyclerView.setAdapter(adapter);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors are only logged, and the list on screen stays as it was.
                Logger2.v(Logger2.LogLevel.U, "reserveListRequest VolleyError " + error);
            }
        }), HottelServerApi.getTagReserveList());
    }
}
