/*
 * Supplies grid cells for location posts and highlights the post whose text matches selectedText.
 * The constructor copies the posts and appends one empty Post when the count is odd, so the count
 * is always even; for example, 5 posts become 6 cells. getView reuses views through a tag holder
 * and gives every cell the fixed height from item_sub_locate_height. Posts with a null tag are
 * drawn as blank filler cells.
 */
package com.elterio.me.hottel.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elterio.me.hottel.R;
import com.elterio.me.hottel.server.Post;

import java.util.ArrayList;
import java.util.Calendar;

import me.elterio.textviewcustom.TextViewCustom;

public class SubLocateAdapter2 extends BaseAdapter{
	private Context context;
	private ArrayList<Post> items = new ArrayList<Post>();
	private String selectedCode;
	private String selectedText;
	protected int itemHeight;
	private Calendar calendar;
	/**
	 * selectedText must not be null, since getView calls equalsIgnoreCase on it for every post
	 * that has a tag.
	 */
	public SubLocateAdapter2(Context context, String selectedCode, String selectedText, ArrayList<Post> postList) {
		this.context = context;
		this.selectedCode = selectedCode;
		this.selectedText = selectedText;
		this.items.clear();
		items.addAll(postList);
		if (this.items.size()%2 != 0){
			items.add(new Post());
		}
		calendar = Calendar.getInstance();
		itemHeight = this.context.getResources().getDimensionPixelSize(R.dimen.item_sub_locate_height);
		
	}
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position also serves as the item id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SubLocateHolder holder;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.view_sub_locale, null);
			// A fixed AbsListView height makes every cell itemHeight pixels tall, whatever its
			// text.
			convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight));
			holder = new SubLocateHolder();
			holder.rootView = convertView.findViewById(R.id.layout_sublocate_view);
			holder.textView = (TextViewCustom) convertView.findViewById(R.id.locate_text);
			holder.captionView = (TextViewCustom) convertView.findViewById(R.id.locate_caption);
			// The inflated default colours are saved so that a recycled view that was highlighted
			// can be reset to them later.
			holder.textColors = holder.textView.getTextColors();
			holder.captionColors = holder.captionView.getTextColors();
			
			convertView.setTag(holder);
		}
		else {
			holder = (SubLocateHolder) convertView.getTag();
		}
		
		Post post = items.get(position);
		
		// Posts with a null tag get empty text, no text tag and the plain border background.
		if (post.getTag() == null) {
			holder.captionView.setText("");
			holder.textView.setText("");
			holder.textView.setTag(null);
			holder.rootView.setBackgroundResource(R.drawable.location_item_border);
		}
		else {
			if (selectedText.equalsIgnoreCase(post.getText())) {
				holder.textView.setTextColor(context.getResources().getColor(R.color.hottel_color));
				holder.captionView.setTextColor(context.getResources().getColor(R.color.hottel_color));
			}
			else {
				holder.textView.setTextColor(holder.textColors);
				holder.captionView.setTextColor(holder.captionColors);
			}
			
			holder.textView.setText(post.getText());
			// The text view carries the post's tag and the caption view carries selectedCode, so a
			// click handler can read both from the cell.
			holder.textView.setTag(post.getTag());
			
			// A null caption hides the caption view; a later bind of the recycled view shows it
			// again when needed.
			if (post.getCaption() == null) {
				holder.captionView.setVisibility(View.GONE);
			}
			else {
				holder.captionView.setVisibility(View.VISIBLE);
				holder.captionView.setText(post.getCaption());
			}
			holder.captionView.setTag(selectedCode);
			
			holder.rootView.setBackgroundResource(R.drawable.location_list_selector);
		}
		
		
		return convertView;
	}

	private class SubLocateHolder {
		private TextView textView;
		private TextView captionView;
		private View rootView;
		private ColorStateList textColors;
		private ColorStateList captionColors;
		
	}
	
}
