/*
 * Shows a scrollable list of country phone codes and scrolls it to the country currently chosen.
 * The list is parsed with Gson from the HottelUtil.PHONE_CODE string into a CountryList. The
 * current choice arrives as a "current_phone_code" argument, whose text before the first "(" is
 * the country name. Tapping a row passes that row's name and code to the host's
 * PhoneCodeItemListener.
 */
package com.elterio.me.hottel.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elterio.me.hottel.HottelUtil;
import com.elterio.me.hottel.Logger2;
import com.elterio.me.hottel.R;
import com.elterio.me.hottel.adapter.CountryCodeAdapter;
import com.elterio.me.hottel.adapter.RecyclerItemClickListener;
import com.elterio.me.hottel.callback.PhoneCodeItemListener;
import com.elterio.me.hottel.server.CountryList;
import com.elterio.me.hottel.server.RegionCode;
import com.elterio.me.hottel.server.HottelServerApi;
import com.elterio.me.hottel.widget.DividerItemDecoration;
import com.github.ksoichiro.android.observablescrollview.ObservableRecyclerView;
import com.elterio.me.hottel.widget.ScrollSmoothLineaerLayoutManager;

public class PhoneCodeFragment extends Fragment {
    private ObservableRecyclerView recyclerView;
    private CountryCodeAdapter phoneCodeAdapter;
    private PhoneCodeItemListener listener;

    private String currentPhoneCode;

    private void setupPhoneCodeList(View layout) {
        // The argument must be present and contain "(", because indexOf and substring below are
        // applied to it directly.
        currentPhoneCode = getArguments().getString("current_phone_code", null);

        recyclerView = (ObservableRecyclerView) layout.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        ScrollSmoothLineaerLayoutManager layoutManager = new ScrollSmoothLineaerLayoutManager(getActivity(),
                LinearLayoutManager.VERTICAL, false, 300);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), R.drawable.list_divider_sublocate));

        HottelUtil.getParentheseInside(currentPhoneCode);
        int index = currentPhoneCode.indexOf("(");
        // For "Korea (+82)", index is 6 and countryName is "Korea" once the trailing space is
        // trimmed.
        String countryName = currentPhoneCode.substring(0, index).trim();

        CountryList countryList = HottelServerApi.getGson().fromJson(HottelUtil.PHONE_CODE, CountryList.class);
        // The adapter receives the country name along with the list.
        phoneCodeAdapter = new CountryCodeAdapter(countryList.getCountries(), countryName);
        recyclerView.setAdapter(phoneCodeAdapter);

        // Rows are looked up by position in the adapter, so the click position must match the
        // adapter's list.
        RecyclerItemClickListener rvItemListener = new RecyclerItemClickListener(recyclerView, new RecyclerItemClickListener.ItemClickCallback() {
            @Override
            public void onItemClick(RecyclerView recyclerView, View clickedView, int position) {
                Logger2.d(Logger2.LogLevel.U, "onItemClick() " + position + ", clickedView " + clickedView.getId());
                RegionCode countryPhoneCode = phoneCodeAdapter.getCountryPhoneCode(position);

                listener.phoneCodeItemListener(countryPhoneCode.getName(), countryPhoneCode.getCode());
            }

            @Override
            public void onItemLongClick(RecyclerView recyclerView, View clickedView, int position) {

            }
        });

        recyclerView.addOnItemTouchListener(rvItemListener);


        // Counts the entries before the first case-insensitive name match; with no match, the loop
        // ends with moveIndex equal to the list size.
        int moveIndex = 0;
        // Scroll to item
        for(RegionCode phoneCode:countryList.getCountries()) {
            if(phoneCode.getName().equalsIgnoreCase(countryName)) {
                Logger2.v(Logger2.LogLevel.U, "selected phoneCode " + phoneCode.getName() + ", index " + moveIndex);
                break;
            }
            moveIndex ++;
        }

        // An offset of 0 places the matched row at the top of the list.
        layoutManager.scrollToPositionWithOffset(moveIndex, 0);

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement PhoneCodeItemListener; a failed cast is only
            // printed.
            listener = (PhoneCodeItemListener) activity;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_phone_code, container, false);

        setupPhoneCodeList(layout);

        return layout;
    }

}
