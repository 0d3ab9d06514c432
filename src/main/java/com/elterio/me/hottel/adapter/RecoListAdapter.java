/*
 * Registers a RecoAdapter as the only binder of a section adapter. Every position maps to the
 * RECO_LIST section, and the two data methods cast that binder back to RecoAdapter to pass
 * comments in.
 */
package com.elterio.me.hottel.adapter;

import com.elterio.me.hottel.data.UserComment;

import java.util.ArrayList;

public class RecoListAdapter extends BinderRecyclerAdapter<RecoListAdapter.RecoSection> {

	enum RecoSection{
		EMPTY_HEADER, RECO_LIST
	}

	public RecoListAdapter(){
		super();

		putBinder(RecoSection.RECO_LIST, new RecoAdapter(this));
	}

	public void addREcoBinderData(UserComment userComment) {
		((RecoAdapter)getDataBinder(RecoSection.RECO_LIST)).addData(userComment);
	}

	@Override
	public RecoSection getEnumFromOrdinal(int ordinal) {
		return RecoSection.values()[ordinal];
	}

	@Override
	public RecoSection getEnumFromPosition(int position) {
		return RecoSection.RECO_LIST;
	}

	public void setRecoBinderListData(ArrayList<UserComment> items) {
		((RecoAdapter)getDataBinder(RecoSection.RECO_LIST)).addAll(items);
	}

}
