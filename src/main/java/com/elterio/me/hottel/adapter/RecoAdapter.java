/*
 * Binds user comments, each with name, text, time and a round avatar, as one section under a
 * BaseBinderAdapter host. newViewHolder stores the parent's context, which bindViewHolder uses for
 * Glide, so views must be created before binding. addAll replaces the list without a refresh,
 * addData appends one comment and refreshes, and clear empties the list and notifies through the
 * binder host.
 */
package com.elterio.me.hottel.adapter;

import android.content.Context;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.elterio.me.hottel.R;
import com.elterio.me.hottel.data.UserComment;
import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class RecoAdapter extends BaseBinderAdapter<RecoAdapter.RecoHolder> {

	static class RecoHolder extends RecyclerView.ViewHolder {
		TextView userText;
		TextView commentText;
		TextView timeText;
		CircleImageView userImage;

		public RecoHolder(View itemView) {
			super(itemView);
			userText = (TextView) itemView.findViewById(R.id.textview_user);
			commentText = (TextView) itemView.findViewById(R.id.textview_message);
			timeText = (TextView) itemView.findViewById(R.id.textview_timestamp);
			userImage = (CircleImageView) itemView.findViewById(R.id.imageview_user);
		}
	}

	private Context context;
	private ArrayList<UserComment> items = new ArrayList<UserComment>();

	public RecoAdapter(BinderAdapterHost adapterHost){
		super(adapterHost);
	}
	public void addAll(ArrayList<UserComment> items) {
		this.items.clear();
		this.items.addAll(items);
	}

	public void addData(UserComment userComment) {
		this.items.add(userComment);
		dataSetChanged();
	}

	@Override
	public void bindViewHolder(RecoHolder holder, int position) {

		// A null entry is skipped, and the holder keeps showing whatever it last bound.
		UserComment item=items.get(position);
		if(item!=null){
			holder.userText.setText(item.user);
			holder.commentText.setText(item.comment);
			holder.timeText.setText(item.time);


			// A non-empty icon URL loads the user's picture; otherwise the concierge profile
			// drawable loads, so a reused holder never keeps an earlier avatar.
			if(item.icon!=null && !item.icon.isEmpty()){
				Glide.with(context).load(item.icon).centerCrop().crossFade().into(holder.userImage);
			}else{
				Glide.with(context).load(R.drawable.profile_concierge_small).centerCrop().crossFade().into(holder.userImage);
			}
		}
	}

	public void clear() {
		items.clear();
		notifyBinderDataSetChanged();
	}

	/**
	 * Marked for the UI thread, so addData, which calls it, must run there too.
	 */
	@UiThread
	public void dataSetChanged(){
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public RecoHolder newViewHolder(ViewGroup parent, int viewType) {
		context=parent.getContext();
		View view = LayoutInflater.from(context).inflate(R.layout.view_reco_result, parent, false);
		return new RecoHolder(view);
	}

}
