/*
 * Combines a one-row header and the chat history into a single RecyclerView list by registering
 * one binder per view type. Position 0 maps to the header and every later position to the chat
 * binder. The public methods forward data operations to that chat binder by casting it back to
 * ChatHistoryAdapter.
 */
package com.elterio.me.hottel.adapter;

import android.view.View;

import com.elterio.me.hottel.data.ChatMessage;

import java.util.ArrayList;

public class ConciergeAdapter extends BinderRecyclerAdapter<ConciergeAdapter.ViewType> {

    public ConciergeAdapter(View.OnClickListener onClickListener) {
        // The casts in the methods below rely on CHAT_LIST holding the ChatHistoryAdapter
        // registered here.
        putBinder(ViewType.EMPTY_HEADER, new EmptyHeaderAdapter(this));
        putBinder(ViewType.CHAT_LIST, new ChatHistoryAdapter(this, onClickListener));
    }

    public void addConciergeBinderData(ChatMessage chat_message) {
        ((ChatHistoryAdapter) getDataBinder(ViewType.CHAT_LIST)).addData(chat_message);
    }

    public int getChatCount() {
        return ((ChatHistoryAdapter) getDataBinder(ViewType.CHAT_LIST)).getItemCount();
    }

    @Override
    public ViewType getEnumFromOrdinal(int paramInt) {
        // Maps an ordinal back to its constant, so reordering the enum changes which binder an
        // ordinal selects. An out-of-range value throws ArrayIndexOutOfBoundsException.
        return ViewType.values()[paramInt];
    }

    @Override
    public ViewType getEnumFromPosition(int paramInt) {
        // Only position 0 is the header; any other position, such as 5, belongs to the chat list.
        return paramInt == 0 ? ViewType.EMPTY_HEADER : ViewType.CHAT_LIST;
    }

    public ChatMessage getOneComment(int paramInt) {
        return ((ChatHistoryAdapter) getDataBinder(ViewType.CHAT_LIST)).getItem(paramInt);
    }

    public void setCleanBinderData() {
        ((ChatHistoryAdapter) getDataBinder(ViewType.CHAT_LIST)).clear();
    }

    public void setConciergeBinderData(ArrayList<ChatMessage> chat_messages) {
        ((ChatHistoryAdapter) getDataBinder(ViewType.CHAT_LIST)).addAll(chat_messages);
    }

    enum ViewType {
        EMPTY_HEADER,
        CHAT_LIST
    }

}
