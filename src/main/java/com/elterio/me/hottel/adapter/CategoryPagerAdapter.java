/*
 * Builds a new CategoryFragment from the page position only when the pager needs that page; the
 * fixed count of two matches the two area types.
 */
package com.elterio.me.hottel.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.elterio.me.hottel.activity.CategoryFragment;

/** The locate tab's two pages: domestic (type 0) and foreign (type 1) areas. */
public class CategoryPagerAdapter extends FragmentStatePagerAdapter {

    public CategoryPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        return CategoryFragment.init(position);
    }

    @Override
    public int getCount() {
        return 2;
    }
}
