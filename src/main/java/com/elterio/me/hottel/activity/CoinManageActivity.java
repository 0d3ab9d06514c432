/*
 * Shows the user's coin balance and coin history, and redeems promotion codes. onCreate wires the
 * buttons and calls requestCoinHistory. Its response sets the balance text and fills the
 * RecyclerView with a fixed local entry followed by the server's history. The charge row opens
 * CoinChargeActivity with request code 8001, and onActivityResult reloads the history when that
 * screen returns; a successful promotion also reloads it. Both requests share one LoadingDialog.
 */
package com.elterio.me.hottel.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.elterio.me.hottel.GlobalApplication;
import com.elterio.me.hottel.HottelUtil;
import com.elterio.me.hottel.Logger2;
import com.elterio.me.hottel.R;
import com.elterio.me.hottel.AnalyticsTracker;
import com.elterio.me.hottel.adapter.CoinHistoryAdapter;
import com.elterio.me.hottel.server.CoinHistoryItem;
import com.elterio.me.hottel.server.CoinHistoryRequest;
import com.elterio.me.hottel.server.CoinHistoryResponse;
import com.elterio.me.hottel.server.GsonRequest;
import com.elterio.me.hottel.server.HottelServerApi;
import com.elterio.me.hottel.server.JsonStringRequest;
import com.elterio.me.hottel.server.VerifyCodeRequest;
import com.elterio.me.hottel.widget.LoadingDialog;

import java.util.ArrayList;

public class CoinManageActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private LoadingDialog loadingDialog;
    private RecyclerView recyclerView;
    private TextView coinDescText;
    private EditText promotionEdit;

    /**
     * Opens the charge screen or submits a promotion code; an empty field is ignored without any
     * message.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.layout_coin_charge:
                    Intent i=new Intent(CoinManageActivity.this, CoinChargeActivity.class);
                    // 8001 must match the code checked in onActivityResult.
                    startActivityForResult(i,8001);
                    break;
                case R.id.btn_promotion:
                    String code = promotionEdit.getText().toString();
                    if (!TextUtils.isEmpty(code)) {
                        requestPromotion(code);
                    }
                    break;
            }
        }
    };

    /**
     * Shows the dialog, posts the stored user key as a Gson-serialized CoinHistoryRequest, and
     * dismisses the dialog on response or error.
     */
    private void requestCoinHistory() {
        loadingDialog.show();
        final String user_key = HottelUtil.getPreference().getStringPreferences("user_key", "");
        CoinHistoryRequest request = new CoinHistoryRequest(user_key, 1);
        GsonRequest<CoinHistoryResponse> gsonRequest = new GsonRequest<>(
                Request.Method.POST,
                HottelServerApi.getUrlCoinHistory(),
                CoinHistoryResponse.class,
                null,
                null,
                HottelServerApi.getGson().toJson(request),
                new Response.Listener<CoinHistoryResponse>() {
                    @Override
                    public void onResponse(CoinHistoryResponse response) {
                        loadingDialog.dismiss();
                        // A null response leaves the existing list and balance unchanged.
                        if(response != null) {
                            if(response.getUserInformation() != null){
                                String info = String.format(getResources().getString(R.string.coin3), HottelUtil.convertCurrency(response.getUserInformation().getCoin()));
                                coinDescText.setText(info);
                            }

                            ArrayList<CoinHistoryItem> items = new ArrayList<>();
                            // Whenever a response arrives, a fixed entry worth 100 is placed
                            // first, ahead of the server's items. It is added locally and is not
                            // read from the response.
                            CoinHistoryItem item = new CoinHistoryItem("가입 축하코인", 100L);
                            items.add(item);

                            items.addAll(response.getCoinHistories());
                            showCoinHistory(items);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger2.e(Logger2.LogLevel.U, "onErrorResponse " + error.toString());
                        loadingDialog.dismiss();
                    }
                });

        GlobalApplication.getInstance().addToRequestQueue(gsonRequest, HottelServerApi.getTagCoinHistory());
    }

    /**
     * Builds a new layout manager and adapter on every call, replacing the previous list. For
     * example, the fixed entry plus 3 server items gives 4 rows and scrolls to position 3, the
     * last one.
     */
    private void showCoinHistory(ArrayList<CoinHistoryItem> items) {
        recyclerView = (RecyclerView)findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        CoinHistoryAdapter adapter = new CoinHistoryAdapter(items);
        recyclerView.setAdapter(adapter);
        if(adapter.getItemCount() > 0) recyclerView.scrollToPosition(adapter.getItemCount()-1);
    }

    /**
     * Shows the dialog only if it is not already up, then posts the user key and code as a
     * Gson-serialized VerifyCodeRequest.
     */
    private void requestPromotion(final String promotion) {
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }

        final String user_key = HottelUtil.getPreference().getStringPreferences("user_key", "");
        VerifyCodeRequest request = new VerifyCodeRequest(user_key, promotion);
        JsonStringRequest jsonRequest = new JsonStringRequest(
                Request.Method.POST,
                HottelServerApi.getUrlCoinPromotion(),
                null,
                HottelServerApi.getGson().toJson(request),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Success does not dismiss the dialog itself; requestCoinHistory keeps it
                        // up and dismisses it when the refreshed history arrives or fails.
                        Toast.makeText(CoinManageActivity.this, R.string.coin_promotion_success, Toast.LENGTH_SHORT).show();
                        // Logs an analytics event with the entered code as its label and -1 as its
                        // value.
                        AnalyticsTracker.GA_eventTracker(CoinManageActivity.this, getString(R.string.ga_menu_coin), "적립코인","쿠폰코드입력",promotion,-1L);
                        requestCoinHistory();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }

                        // networkResponse is null when no HTTP response arrived, such as on a
                        // timeout, so the status code is logged only when present.
                        NetworkResponse response = error.networkResponse;
                        if (response != null) {
                            Logger2.v(Logger2.LogLevel.U, "loginRequest VolleyError " + response.statusCode);
                        }
                        // Every failure shows the same message, whatever the status code.
                        Toast.makeText(CoinManageActivity.this, R.string.coin_promotion_fail, Toast.LENGTH_SHORT).show();
                    }
                });
        GlobalApplication.getInstance().addToRequestQueue(jsonRequest, HottelServerApi.getTagCoinPromotion());
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.fade_in_back, R.anim.slide_out_left);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        // Refreshes on any result code, so the balance updates even if the user backed out of the
        // charge screen.
        if (requestCode==8001) {
            requestCoinHistory();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored instance finishes at once rather than rebuilding.
        if (savedInstanceState != null) {
            finish();
            return;
        }

        overridePendingTransition(R.anim.slide_in_left, R.anim.fade_out_back);
        setContentView(R.layout.activity_coin_manage);

        toolbar = (Toolbar)findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        TextView title = (TextView)findViewById(R.id.toolbar_title);
        title.setText(R.string.menu_coin);
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.btn_back));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Created but not shown here; requestCoinHistory shows it.
        loadingDialog = new LoadingDialog(this);

        findViewById(R.id.layout_coin_charge).setOnClickListener(buttonClickListener);
        findViewById(R.id.btn_promotion).setOnClickListener(buttonClickListener);
        coinDescText=(TextView)findViewById(R.id.textview_mycoin_desc);
        promotionEdit = (EditText)findViewById(R.id.edittext_promotion);
        requestCoinHistory();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
