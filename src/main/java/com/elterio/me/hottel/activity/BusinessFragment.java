/*
 * Fragment listing business types in a RecyclerView whose height is set to fit every row. The host
 * activity is expected to implement TypeItemSelectedListener. A row click reads the business id
 * from the clicked view's tag, finds that id's index in the UserInfo business id list and reports
 * both to the host. The adapter gets the click listener and the type to mark as selected.
 */
package com.elterio.me.hottel.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.elterio.me.hottel.Logger2;
import com.elterio.me.hottel.Logger2.LogLevel;
import com.elterio.me.hottel.R;
import com.elterio.me.hottel.adapter.BusinessTypeAdapter;
import com.elterio.me.hottel.callback.TypeItemSelectedListener;
import com.elterio.me.hottel.data.HotelManager;
import com.elterio.me.hottel.server.UserInfo;
import com.elterio.me.hottel.widget.DividerItemDecoration;
import com.elterio.me.hottel.widget.ScrollSmoothLineaerLayoutManager;

public class BusinessFragment extends Fragment {

    private RecyclerView recyclerView;
    private BusinessTypeAdapter adapter;
    private HotelManager userInfoManager;
    private TypeItemSelectedListener listener;
    private String selectedType;

    public BusinessFragment() {
    }

    /**
     * Passed to the adapter and reacts only to views with id layout_name whose tag holds a
     * business id String; other ids fall through the switch.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch (v.getId()){

                /* Business type item selected */
                case R.id.layout_name: {

                    String businessId =(String)v.getTag();

                    if(businessId !=null) {

                        Logger2.v(LogLevel.U,"Business Type clicked " + businessId);
                        // Stays 0 when no id matches, even ignoring case, so an unknown tag is
                        // reported with the same index as the first list entry.
                        int position = 0;

                        UserInfo userInformation = userInfoManager.getUserInformation();

                        for(int i=0 ; i< userInformation.getBusinessIdList().size(); i++){

                            if(userInformation.getBusinessIdList().get(i).equalsIgnoreCase(businessId)){
                                position = i;
                                break;
                            }
                        }
                        listener.typeItemSelectedListener(businessId,position);
                    }
                    break;
                }
            }
        }
    };



    @Override
    public void onAttach(Context context) {

        super.onAttach(context);
        try {
            // The context must implement TypeItemSelectedListener; otherwise the
            // ClassCastException is printed and listener stays unset.
            listener = (TypeItemSelectedListener) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_business, container, false);

        userInfoManager =HotelManager.getInstance();
        // Requires the fragment to be created with an arguments Bundle; a missing key gives null,
        // which is replaced by the personal type below.
        selectedType = getArguments().getString("business_type_selected");

        recyclerView = (RecyclerView)view.findViewById(R.id.recycler_view);

        if(userInfoManager != null){

            UserInfo userInformation = userInfoManager.getUserInformation();

            int typeCount = userInformation.getBusinessIdList().size() + 1; // one row more than the business id list

            // Example: three business ids make four rows, so the list is four times
            // business_type_height pixels tall.
            int height = getResources().getDimensionPixelSize(R.dimen.business_type_height) *typeCount;

            // The cast assumes the RecyclerView sits in a RelativeLayout; the list is then centred
            // in it at full width.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) recyclerView.getLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = height;
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            recyclerView.setLayoutParams(layoutParams);

            // Allowed because the height is fixed explicitly above and does not depend on the
            // adapter's contents.
            recyclerView.setHasFixedSize(true);

            recyclerView.setLayoutManager(new ScrollSmoothLineaerLayoutManager(getActivity(),LinearLayoutManager.VERTICAL,false,300));

            recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(),R.drawable.list_divider_sublocate));

            if(selectedType == null){
                selectedType = getString(R.string.customer_type_personal);
            }
            adapter = new BusinessTypeAdapter(getContext(),userInformation,selectedType, itemClickListener);

            recyclerView.setAdapter(adapter);
        }
        return view;
    }
}
