/*
 * Lists location categories for one category type taken from the fragment arguments, reading the
 * area data from the HotelManager singleton. Type 0 gets an expandable list with a header row in
 * front and map buttons, where only one group stays open at a time; every other type gets a flat
 * LocateBinderAdapter. A tap on a location row becomes a nation, a colon-joined path and a key,
 * which are sent with the type to the host's GroupLocateItemListener. Map buttons go to
 * MapButtonListener, and missing hotel data is reported through DataErrorListener with code 1. The
 * host activity is expected to implement all three interfaces.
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
import android.widget.AdapterView;
import android.widget.TextView;

import com.elterio.me.hottel.Logger2;
import com.elterio.me.hottel.R;
import com.elterio.me.hottel.adapter.ExpandableCategoryAdapter;
import com.elterio.me.hottel.adapter.LocateBinderAdapter;
import com.elterio.me.hottel.callback.DataErrorListener;
import com.elterio.me.hottel.callback.GroupLocateItemListener;
import com.elterio.me.hottel.callback.MapButtonListener;
import com.elterio.me.hottel.data.HotelManager;
import com.elterio.me.hottel.server.LocationCategory;

import java.util.ArrayList;

public class CategoryFragment extends Fragment {

    /**
     * Set in onCreate from the "val" argument, or 1 when the fragment has no arguments.
     */
    private int categoryType;

    private HotelManager hotelManager;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private GroupLocateItemListener categoryListener;
    private DataErrorListener errorListener;
    private MapButtonListener mapListener;

    /**
     * Parent position of the group currently open in the expandable list; it starts at 0.
     */
    private int expandedPosition = 0;

    private View.OnClickListener mapButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                // The global map button maps to 0 and the nearby map button to 1.
                case R.id.btn_map_global:
                    mapListener.MapBtnListener(0);
                    break;
                case R.id.btn_map_nearby:
                    mapListener.MapBtnListener(1);
                    break;
                default:
                    break;
            }
        }
    };

    private AdapterView.OnItemClickListener locateItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // The row's tags carry its data: the locate_text tag holds the path segments and the
            // locate_caption tag holds the nation.
            ArrayList<String> path = (ArrayList<String>) view.findViewById(R.id.locate_text).getTag();
            CharSequence key = ((TextView)view.findViewById(R.id.locate_text)).getText();
            String nation = (String) view.findViewById(R.id.locate_caption).getTag();

            String pathStr = "";
            String keyStr = "";
            // Segments are joined with ":" and no trailing separator, so ["A", "B", "C"] becomes
            // "A:B:C".
            if (path != null) {
                for (int i = 0; i < path.size(); i++) {
                    if (i == path.size() - 1) {
                        pathStr += path.get(i);
                    } else {
                        pathStr += (path.get(i) + ":");
                    }
                }

                if (key != null) {
                    keyStr = key.toString();
                    Logger2.v(Logger2.LogLevel.U, "mGroupCategoryItemClickListener " + pathStr + " : " + keyStr);
                }

            } else {
                // Without a path, pathStr stays empty and only a non-empty key is passed on.
                if (key.length() != 0) {
                    keyStr = key.toString();
                    Logger2.v(Logger2.LogLevel.U, "mGroupCategoryItemClickListener " + path + " : " + keyStr);
                }
            }

            // Empty strings are sent for whichever of path or key was not filled in.
            categoryListener.groupLocateItemListener(categoryType, nation, pathStr, keyStr);

        }
    };

    private void setupRecyclerView(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        // Runs from onCreateView, after onAttach and onCreate, so the listeners and categoryType
        // are already set. A null manager and a null hotel both produce error code 1 and leave the
        // list without an adapter.
        hotelManager = HotelManager.getInstance();
        if(hotelManager == null){
            errorListener.dataErrorListener(1);
        }else{
            if(hotelManager.getHotel() == null){
                errorListener.dataErrorListener(1);
            }else{
                if(categoryType == 0){
                    // The sub-areas are copied into a new list, so the header item can go in at
                    // index 0 without changing the hotel's own area list.
                    final ArrayList<LocationCategory> customLocationList = new ArrayList<>();
                    customLocationList.addAll(hotelManager.getHotel().getArea(categoryType).getSubAreaList());
                    LocationCategory headerItem = new LocationCategory();
                    headerItem.setHeader(true);
                    customLocationList.add(0, headerItem);

                    final ExpandableCategoryAdapter customLocateBinderAdapter = new ExpandableCategoryAdapter(getContext(), customLocationList, mapButtonClickListener, locateItemClickListener);
                    customLocateBinderAdapter.setExpandCollapseListener(new com.bignerdranch.expandablerecyclerview.Adapter.ExpandableRecyclerAdapter.ExpandCollapseListener(){
                        @Override
                        public void onListItemExpanded(int position) {
                            // Keep only one group expanded at a time
                            if(expandedPosition != position){
                                customLocateBinderAdapter.collapseParent(expandedPosition);
                            }
                            expandedPosition = position;

                            // When the last parent is expanded, the list scrolls to its final row
                            // so the newly shown children come into view.
                            if(position == customLocateBinderAdapter.getParentItemList().size() - 1){
                                recyclerView.smoothScrollToPosition(customLocateBinderAdapter.getItemCount() - 1);
                            }
                        }

                        @Override
                        public void onListItemCollapsed(int position) {
                        }
                    } );
                    recyclerView.setAdapter(customLocateBinderAdapter);
                }else{
                    // The adapter is attached to the list before its data is bound.
                    LocateBinderAdapter locateBinderAdapter = new LocateBinderAdapter();
                    recyclerView.setAdapter(locateBinderAdapter);
                    if(hotelManager.getHotel() != null){
                        locateBinderAdapter.setCategoryBinderData(hotelManager.getHotel().getArea(categoryType), locateItemClickListener);
                    }
                }
            }
        }
    }

    /**
     * Factory that stores the category type under "val" for onCreate to read.
     */
    public static CategoryFragment init(int val) {
        CategoryFragment categoryFragment = new CategoryFragment();
        Bundle args = new Bundle();
        args.putInt("val", val);
        categoryFragment.setArguments(args);

        return categoryFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The three casts run in order; if one fails, the remaining listeners are not assigned
            // and the exception is only printed.
            categoryListener = (GroupLocateItemListener) context;
            errorListener = (DataErrorListener) context;
            mapListener = (MapButtonListener) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        categoryType = (getArguments() != null) ? getArguments().getInt("val") : 1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_category, container, false);

        setupRecyclerView(layout);

        return layout;
    }

}
