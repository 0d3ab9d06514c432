/*
 * Shows the user's saved cards as pages and keeps them in step with card registration. onCreate
 * builds the pager adapter, makes the placeholder page's tap open the register screen, and sends
 * the first request. Every return from that screen calls requestCreditcards again, which replaces
 * the adapter's whole list with the server's cards plus one trailing placeholder. The adapter is
 * the only state shared between the click listener and the response handler.
 */
package com.elterio.me.hottel.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.elterio.me.hottel.GlobalApplication;
import com.elterio.me.hottel.HottelUtil;
import com.elterio.me.hottel.R;
import com.elterio.me.hottel.adapter.CreditcardPagerAdapter;
import com.elterio.me.hottel.server.HottelServerApi;
import com.elterio.me.hottel.server.JsonArrayRequest;
import com.elterio.me.hottel.server.PaymentCard;
import com.google.gson.reflect.TypeToken;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The saved cards (menu): the user's cards from getUrlCreditcardRegister, as checkout shows them, and
 * the empty card that opens CreditcardRegisterActivity; the list reloads when it returns.
 */
public class CreditcardManageActivity extends AppCompatActivity {

    /**
     * Created once in onCreate and reused by every reload, so the pager always keeps the same
     * adapter instance.
     */
    private CreditcardPagerAdapter creditcardAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_creditcard_manage);
        creditcardAdapter = new CreditcardPagerAdapter(this);
        creditcardAdapter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the placeholder page carries this id, so tapping a real card page does
                // nothing on this screen.
                if (v.getId() == R.id.layout_empty_card) {
                    startActivityForResult(new Intent(CreditcardManageActivity.this, CreditcardRegisterActivity.class), 9001);
                }
            }
        });
        ((ViewPager) findViewById(R.id.viewpager_creditcard)).setAdapter(creditcardAdapter);
        requestCreditcards();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads whatever the result code is, so a cancelled registration also triggers a fresh
        // request.
        requestCreditcards();
    }

    private void requestCreditcards() {
        HashMap<String, String> params = new HashMap<>();
        // Falls back to an empty key when no user key is stored.
        params.put("user_key", HottelUtil.getPreference().getStringPreferences("user_key", ""));
        GlobalApplication.getInstance().addToRequestQueue(new JsonArrayRequest(Request.Method.GET, HottelServerApi.getUrlCreditcardRegister() + "?",
                HottelUtil.checkHashMapParams(params), new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                ArrayList<PaymentCard> cards = HottelServerApi.getGson().fromJson(response.toString(), new TypeToken<ArrayList<PaymentCard>>() {}.getType());
                // Appended after the parsed cards, so the register page is always the last page;
                // an empty server list gives exactly one page.
                PaymentCard emptyCard = new PaymentCard();
                emptyCard.emptyCard = true;
                cards.add(emptyCard);
                // addItem clears the list first, so repeated reloads don't stack cards, but it
                // does not notify the pager, which is why the next line is needed.
                creditcardAdapter.addItem(cards);
                creditcardAdapter.notifyDataSetChanged();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }), HottelServerApi.getTagGetCreditcard());
    }
}
