/*
 * Shows a hotel's room list in a RecyclerView through a single binder, RoomBinder, registered
 * under the one view type ROOM_LIST, so every position maps to it. The screen pushes a fresh list
 * with setRoomTypeBinderData, which replaces the binder's copy and notifies the host, and later
 * looks a row up again with getRoomBinder. One click listener, given at construction, receives
 * both reserve-button and concierge-card clicks, so it must tell them apart by the clicked view.
 */
package com.elterio.me.hottel.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elterio.me.hottel.R;
import com.elterio.me.hottel.server.RoomInfo;

import java.util.ArrayList;

/**
 * A hotel's room types: name, prices and a reserve button (its tag is the row's index; sold-out
 * rooms have it disabled). A RoomInfo marked as concierge card shows the concierge card instead.
 */
public class RoomBinderAdapter extends BinderRecyclerAdapter<RoomBinderAdapter.ViewType> {

    /**
     * The only row type; its ordinal is what getEnumFromOrdinal turns back into the enum.
     */
    enum ViewType {
        ROOM_LIST
    }

    public RoomBinderAdapter(View.OnClickListener clickListener) {
        putBinder(ViewType.ROOM_LIST, new RoomBinder(this, clickListener));
    }

    @Override
    public ViewType getEnumFromOrdinal(int ordinal) {
        // With one constant only ordinal 0 is valid; any other value throws
        // ArrayIndexOutOfBoundsException.
        return ViewType.values()[ordinal];
    }

    @Override
    public ViewType getEnumFromPosition(int position) {
        // The concierge card uses this same type and layout; it is shown by toggling visibility,
        // not by a separate view type.
        return ViewType.ROOM_LIST;
    }

    public void setRoomTypeBinderData(ArrayList<RoomInfo> rooms) {
        ((RoomBinder) getDataBinder(ViewType.ROOM_LIST)).setRooms(rooms);
    }

    /**
     * position is the index the reserve button carries as its tag; an index past the list throws
     * IndexOutOfBoundsException.
     */
    public RoomInfo getRoomBinder(int position) {
        return ((RoomBinder) getDataBinder(ViewType.ROOM_LIST)).rooms.get(position);
    }

    static class RoomBinder extends BaseBinderAdapter<RoomBinder.RoomViewHolder> {
        /**
         * setRooms copies into this list, so later changes to the caller's list do not show until
         * setRooms is called again.
         */
        private final ArrayList<RoomInfo> rooms = new ArrayList<>();
        private final View.OnClickListener clickListener;

        RoomBinder(BinderAdapterHost host, View.OnClickListener clickListener) {
            super(host);
            this.clickListener = clickListener;
        }

        void setRooms(ArrayList<RoomInfo> list) {
            // Clearing first means an empty input gives an empty list; the notify call must follow
            // so the host redraws with the new count.
            rooms.clear();
            rooms.addAll(list);
            notifyBinderDataSetChanged();
        }

        @Override
        public RoomViewHolder newViewHolder(ViewGroup parent, int viewType) {
            return new RoomViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_room_type, parent, false));
        }

        @Override
        public void bindViewHolder(RoomViewHolder holder, int position) {
            RoomInfo room = rooms.get(position);
            boolean card = room.getConciergeCard();
            holder.roomLayout.setVisibility(card ? View.GONE : View.VISIBLE);
            holder.conciergeCard.setVisibility(card ? View.VISIBLE : View.GONE);
            // Set on every bind, card or not, because holders are recycled between both row kinds.
            holder.conciergeCard.setOnClickListener(clickListener);
            // Room fields are filled only for room rows; a recycled holder showing the card keeps
            // the previous room's text, hidden under GONE.
            if (!card) {
                holder.nameText.setText(room.getName());
                holder.priceText.setText(room.getPrice());
                holder.priceOriginalText.setText(room.getPriceOriginal());
                holder.informationText.setText(room.getInformation());
                // Rebound each time because a recycled holder may have held another position.
                holder.reserveButton.setTag(position);
                holder.reserveButton.setEnabled(!room.isSoldout());
                holder.reserveButton.setOnClickListener(clickListener);
            }
        }

        @Override
        public int getItemCount() {
            return rooms.size();
        }

        static class RoomViewHolder extends RecyclerView.ViewHolder {
            final View roomLayout, conciergeCard, reserveButton;
            final TextView nameText, priceText, priceOriginalText, informationText;

            RoomViewHolder(View itemView) {
                super(itemView);
                roomLayout = itemView.findViewById(R.id.layout_room);
                conciergeCard = itemView.findViewById(R.id.layout_concierge_card);
                reserveButton = itemView.findViewById(R.id.layout_btn_reserve);
                nameText = (TextView) itemView.findViewById(R.id.textview_name);
                priceText = (TextView) itemView.findViewById(R.id.textview_price);
                priceOriginalText = (TextView) itemView.findViewById(R.id.textview_price_original);
                informationText = (TextView) itemView.findViewById(R.id.textview_information);
            }
        }
    }
}
