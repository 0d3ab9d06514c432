/*
 * Shows the sub-locations under one area of the home data. The host passes the parent location,
 * the current location and an area index as arguments. For index 0 it lists the groups of the
 * matching parent category, and for any other index it lists the categories themselves. A tap
 * reads the ids and text stored on the tapped row and passes them, with the area index, to the
 * host's GroupLocateItemListener.
 */
package com.elterio.me.hottel.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.elterio.me.hottel.R;
import com.elterio.me.hottel.adapter.CategoryGridAdapter;
import com.elterio.me.hottel.adapter.SubLocateGridAdapter;
import com.elterio.me.hottel.callback.GroupLocateItemListener;
import com.elterio.me.hottel.data.HotelManager;
import com.elterio.me.hottel.server.HotelArea;
import com.elterio.me.hottel.server.LocationCategory;
import com.elterio.me.hottel.server.Post;
import com.elterio.me.hottel.widget.DividerItemDecoration;
import com.github.ksoichiro.android.observablescrollview.ObservableRecyclerView;
import com.elterio.me.hottel.widget.ScrollSmoothLineaerLayoutManager;
import com.elterio.me.hottel.Logger2;

import java.util.ArrayList;

public class SubLocateFragment extends Fragment {
	private ObservableRecyclerView recyclerView;
    private int locateType;
    private String parentLocate;
    private String locate;

	// Retrieve manager.
	private HotelManager hotelManager;

	/**
	 * Needs hotelManager to be set first. onCreateView does this before calling here.
	 */
	private void setupList(View rootView) {
        // Read arguments.
		Bundle bundle = getArguments();
        parentLocate = bundle.getString("search_locate_parent", null);
        locate = bundle.getString("search_locate", null);
        // locateType defaults to 0, which selects the group layout below. It also indexes the area
        // list, so it must be a valid position in getAreaList().
        locateType = bundle.getInt("search_locate_type", 0);

        // Initialize recycler view.
		recyclerView = (ObservableRecyclerView) rootView.findViewById(R.id.recycler_view);
		recyclerView.setHasFixedSize(true);

        // Set a smooth scrolling linear layout manager.
		recyclerView.setLayoutManager(new ScrollSmoothLineaerLayoutManager(getActivity(), LinearLayoutManager.VERTICAL,
				false, 300));
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), R.drawable.list_divider_sublocate));

		// Load location map.
        ArrayList<LocationCategory> areaList = ((HotelArea) hotelManager.getHotel().getAreaList().get(locateType)).getSubAreaList();
        // The first category whose name equals parentLocate, ignoring case, supplies the groups.
        // If none matches, the list stays empty and no rows are shown. A category with a null name
        // would throw here.
        if (locateType == 0) {
            ArrayList<Post> subLocateItems = new ArrayList<>();
            for (LocationCategory area : areaList) {
                if (area.getCategory().equalsIgnoreCase(parentLocate)) {
                    subLocateItems = area.getGroups();
                    break;
                }
            }

            SubLocateGridAdapter adapter = new SubLocateGridAdapter(parentLocate, locate, subLocateItems, itemClickListener);
            recyclerView.setAdapter(adapter);

        } else {
            CategoryGridAdapter adapter = new CategoryGridAdapter(parentLocate, locate, areaList, itemClickListener);
            recyclerView.setAdapter(adapter);

        }
	}

    // Click listeners.
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ArrayList<String> list = (ArrayList<String>) view.findViewById(R.id.locate_text).getTag();
            CharSequence cityText = ((TextView) view.findViewById(R.id.locate_text)).getText();
            String id_name = (String)view.findViewById(R.id.locate_caption).getTag();
            String clickId = "";
            String clickText = "";
            // The ids are joined with ":", so ["12", "34", "56"] becomes "12:34:56". A null tag
            // leaves clickId as "".
            if (list != null) {
                for (int i = 0; i < list.size(); i++) {
                    if (i == list.size() - 1) {
                        clickId = clickId + list.get(i);
                    } else {
                        clickId = clickId + list.get(i) + ":";
                    }
                }
                if (cityText != null) {
                    clickText = cityText.toString();
                    Logger2.v(Logger2.LogLevel.U, "mGroupCategoryItemClickListener " + clickId + " : " + clickText);
                }

            } else if (cityText.length() != 0) {
                clickText = cityText.toString();
                Logger2.v(Logger2.LogLevel.U, "mGroupCategoryItemClickListener " + list + " : " + clickText);
            }

            // Move to next step.
            locateListener.groupLocateItemListener(locateType, id_name, clickId, clickText);
        }
    };

	// Others.
    private GroupLocateItemListener locateListener;
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            locateListener = (GroupLocateItemListener) context;

        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_sub_locate, container, false);

		// Read hotel manager.
		hotelManager = HotelManager.getInstance();

		// Setup location list.
		setupList(rootView);

        return rootView;
    }
}
