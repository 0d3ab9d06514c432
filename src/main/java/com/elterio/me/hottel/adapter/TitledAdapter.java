/*
 * Abstract BaseAdapter that stores a context and a title for subclasses and exposes the title
 * through getTitle.
 */
package com.elterio.me.hottel.adapter;

import android.content.Context;
import android.widget.BaseAdapter;

public abstract class TitledAdapter extends BaseAdapter {
	protected String title;
	protected Context context;
	
	public TitledAdapter(Context context, String title) {
		this.context = context;
		this.title = title;
	}
	
	public String getTitle() {
		return title;
	}
	
	
}
