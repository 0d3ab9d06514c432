/*
 * Marker type that reuses ViewPager's page-change callbacks, adding no methods.
 */
package com.elterio.me.hottel.callback;

import android.support.v4.view.ViewPager;

public interface PageChangeListener extends ViewPager.OnPageChangeListener {
}
