/*
 * Shows a featured hotel list parsed from a JSON "result" extra, with a header view above the rows
 * and a title bar that stays transparent until the list scrolls past its first row. onCreate turns
 * the extra into a HottelPageSection using the shared Gson instance. It titles the bar with the
 * section's description and gives the section's hotel list to a HotelListAdapter, together with
 * the coin amount from HotelManager's current hotel. The activity listens to its own list's
 * scrolling to switch the bar between transparent and opaque, and tapping a hotel row opens
 * HotelDetailActivity for that hotel.
 */
package com.elterio.me.hottel.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elterio.me.hottel.R;
import com.elterio.me.hottel.adapter.HotelListAdapter;
import com.elterio.me.hottel.data.HotelManager;
import com.elterio.me.hottel.server.Hotel2;
import com.elterio.me.hottel.server.HottelPageSection;
import com.elterio.me.hottel.server.HottelServerApi;

public class SpecialActivity extends Activity implements AbsListView.OnScrollListener {
    private com.elterio.me.hottel.widget.LoadingDialog progressDialog;
    private View titleLayout;
    private View shadowView;
    private TextView titleText;
    private ListView listView;
    private ImageView headerImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A restored instance closes itself instead of parsing the intent extra again.
        if (savedInstanceState != null) {
            finish();
            return;
        }

        overridePendingTransition(R.anim.slide_in_left, R.anim.fade_out_back);

        setContentView(R.layout.activity_special);

        progressDialog = new com.elterio.me.hottel.widget.LoadingDialog(this);

        titleLayout = findViewById(R.id.layout_title);
        shadowView = findViewById(R.id.view_shadow);
        titleText = (TextView) findViewById(R.id.textview_title);

        listView = (ListView)findViewById(R.id.listview);
        listView.setOnScrollListener(this);
        findViewById(R.id.button_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        View headerView = getLayoutInflater().inflate(R.layout.view_special, null);
        headerView.setMinimumHeight(400);
        headerImage = (ImageView)headerView.findViewById(R.id.imageview);

        String result = getIntent().getStringExtra("result");
        // The "result" extra must hold a JSON HottelPageSection.
        HottelPageSection section = HottelServerApi.getGson().fromJson(result, HottelPageSection.class);

        titleText.setText(section.getDescription());

        HotelManager manager = HotelManager.getInstance();
        HotelListAdapter adapter = new HotelListAdapter(this, "", section.getHotelList(), manager.getHotel().getCoinAmount());

        // The header becomes list position 0, so hotel rows start at position 1.
        listView.addHeaderView(headerView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);

        // The bar and its shadow start fully transparent, matching what onScroll keeps while the
        // header row is at the top.
        titleLayout.getBackground().setAlpha(0);
        shadowView.getBackground().setAlpha(0);
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {

    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisible, int visibleItem, int totalItem) {
        // visibleItem is 0 before the list has laid out any rows; nothing changes then.
        if(visibleItem > 0) {

            headerImage.getMeasuredHeight();

            // Works as an on/off switch. While position 0 (the header) is the first visible row,
            // the bar, shadow and title are hidden; once it scrolls away they become fully opaque.
            // Drawable alpha runs 0 to 255 and View alpha runs 0 to 1, hence 255 and 1.
            if (firstVisible == 0) {


                titleLayout.getBackground().setAlpha(0);
                shadowView.getBackground().setAlpha(0);

                titleText.setAlpha(0);

            } else {

                titleLayout.getBackground().setAlpha(255);
                shadowView.getBackground().setAlpha(255);
                titleText.setAlpha(1);
            }
        }
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // With a header present, getAdapter returns the header-wrapping adapter, so the
            // position already counts the header; tapping the header gives null item data, which
            // the null check skips.
            Hotel2 hotel = (Hotel2)listView.getAdapter().getItem(position);
            if(hotel != null) {
                loadHotelDetail(hotel.getId(), true);
            }
        }
    };

    private void loadHotelDetail(String hotelId, boolean isSpecial) {
        // Only the hotel id is passed to HotelDetailActivity.
        startActivity(new Intent(this, HotelDetailActivity.class).putExtra("hotel_id", hotelId));
    }
}
