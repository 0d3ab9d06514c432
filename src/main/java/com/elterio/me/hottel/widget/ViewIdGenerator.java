/*
 * Passes straight through to View.generateViewId, which returns a fresh id on each call.
 */
package com.elterio.me.hottel.widget;

import android.view.View;

/** Ids for views built in code that clash with no id aapt gave. */
public class ViewIdGenerator {

    public static int generateViewId() {
        return View.generateViewId();
    }
}
