/*
 * Binds one parent row of an expandable location list and animates its dropdown arrow. bind shows
 * one of two layouts: a header with two map buttons wired to the constructor's click listener, or
 * the category name with a formatted count. onExpansionToggled plays a 200 ms rotation back to 0
 * degrees and swaps the arrow drawable when the animation ends. setExpanded sets the rotation and
 * drawable at once, with no animation. Both do their icon work only on API 11 or later.
 */
package com.elterio.me.hottel.adapter;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.bignerdranch.expandablerecyclerview.ViewHolder.ParentViewHolder;
import com.elterio.me.hottel.R;
import com.elterio.me.hottel.server.LocationCategory;

public class CategoryExpandableHolder extends ParentViewHolder {
	private final ImageView dropdownIcon;
	private TextView categoryText; //지역명
	private TextView descText; //몇 곳
	private View layoutParent;
	private View mapGlobalLayout;
	private View globalButton;
	private View nearbyButton;
	private View.OnClickListener clickListener;
	
	/**
	 * The listener is stored for the header's two buttons and attached in bind, not here.
	 */
	public CategoryExpandableHolder(View itemView, View.OnClickListener clickListener) {
		super(itemView);
		this.clickListener = clickListener;
		layoutParent = itemView.findViewById(R.id.layout_parent_category);
		categoryText = (TextView) itemView.findViewById(R.id.textview_category);
		descText = (TextView) itemView.findViewById(R.id.textview_desc);
		dropdownIcon = (ImageView) itemView.findViewById(R.id.icon_dropdown);
		
		mapGlobalLayout = itemView.findViewById(R.id.layout_map_global);
		globalButton = itemView.findViewById(R.id.btn_map_global);
		nearbyButton = itemView.findViewById(R.id.btn_map_nearby);
	}
	
	public void bind(LocationCategory category) {
		// A null category leaves the row unchanged. Header and normal rows toggle the same two
		// layouts in opposite ways, so a recycled holder always shows exactly one of them.
		if (category != null) {
			
			if (category.isHeader()) {
				layoutParent.setVisibility(View.GONE);
				mapGlobalLayout.setVisibility(View.VISIBLE);
				globalButton.setOnClickListener(clickListener);
				nearbyButton.setOnClickListener(clickListener);
			}
			else {
				layoutParent.setVisibility(View.VISIBLE);
				mapGlobalLayout.setVisibility(View.GONE);
				categoryText.setText(category.getCategory());
				// The category's count fills the format placeholder of locate_category_desc.
				descText.setText(String.format(descText.getContext().getString(R.string.locate_category_desc),category.getCount()));
			}
		}
	}
	
	@Override
	public void onExpansionToggled(final boolean expanded) {
		super.onExpansionToggled(expanded);

		if(Build.VERSION.SDK_INT >= 11)
		{
			RotateAnimation rotateAnimation;
			if(expanded)
			{
				// Whether the animation starts at 180 or -180, it ends at 0, and fillAfter keeps
				// that final frame. The end listener then picks the red drawable when expanded is
				// false and the grey one when it is true.
				rotateAnimation = new RotateAnimation(180,
						0,
						RotateAnimation.RELATIVE_TO_SELF, 0.5f,
						RotateAnimation.RELATIVE_TO_SELF, 0.5f);
			}
			else
			{
				rotateAnimation = new RotateAnimation(-180,
						0,
						RotateAnimation.RELATIVE_TO_SELF, 0.5f,
						RotateAnimation.RELATIVE_TO_SELF, 0.5f);
			}
			rotateAnimation.setDuration(200);
			
			rotateAnimation.setFillAfter(true);
			dropdownIcon.startAnimation(rotateAnimation);
			rotateAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					
					if (!expanded) {
						dropdownIcon.setBackgroundResource(R.drawable.btn_dropdown_red_off);
					}
					
					else {
						dropdownIcon.setBackgroundResource(R.drawable.btn_dropdown_gray_off);
					}

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}
			});
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void setExpanded(boolean expanded) {
		super.setExpanded(expanded);
		// setRotation exists from API 11, hence the version check and the NewApi suppression. 180
		// degrees with the red drawable marks an expanded row, and 0 with grey a collapsed one.
		if(Build.VERSION.SDK_INT >= 11)
		{

			if (expanded)
			{
				dropdownIcon.setRotation(180f);
				dropdownIcon.setBackgroundResource(R.drawable.btn_dropdown_red_off);
			}
				
			
			else
			{
				dropdownIcon.setRotation(0f);
				dropdownIcon.setBackgroundResource(R.drawable.btn_dropdown_gray_off);
			}
				
		}
		
	}
	
}
