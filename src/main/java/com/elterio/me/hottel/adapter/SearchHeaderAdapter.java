/*
 * Supplies one header row whose search bar and search text are shown or hidden together according
 * to a flag. updateItem stores the flag and asks the host to rebind, so bindViewHolder applies the
 * new state.
 */
package com.elterio.me.hottel.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elterio.me.hottel.R;

public class SearchHeaderAdapter extends BaseBinderAdapter<SearchHeaderAdapter.SearchHeaderViewHolder> {

    /**
     * Starts true, so both views show until updateItem(false) is called.
     */
    private boolean visible = true;

    public SearchHeaderAdapter(BinderAdapterHost host) {
        super(host);
    }

    @Override
    public void bindViewHolder(SearchHeaderViewHolder viewHolder, int position) {
        // Both lines reduce to the same choice: VISIBLE when the flag is true and GONE when it is
        // false.
        viewHolder.searchBar.setVisibility(visible ? View.VISIBLE:View.GONE);
        viewHolder.searchText.setVisibility(!visible ? View.GONE:View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        return 1;
    }

    @Override
    public SearchHeaderViewHolder newViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.view_empty_header_search, viewGroup, false);
        return new SearchHeaderViewHolder(view);
    }

    public void updateItem(boolean visible) {
        this.visible = visible;
        // Without this notification the flag would change, but a row already on screen would keep
        // its old visibility.
        notifyBinderDataSetChanged();
    }

    static class SearchHeaderViewHolder extends RecyclerView.ViewHolder {
        TextView searchText;
        View searchBar;
        public SearchHeaderViewHolder(View itemView) {
            super(itemView);
            this.searchText = (TextView) itemView.findViewById(R.id.textview_search);
            this.searchBar = itemView.findViewById(R.id.view_bar);
        }
    }
}
