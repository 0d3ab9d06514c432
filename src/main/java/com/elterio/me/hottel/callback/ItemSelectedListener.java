/*
 * Callback that passes the selected item as a single string value.
 */
package com.elterio.me.hottel.callback;

public interface ItemSelectedListener {
    void itemSelectedListener(String numbeOfPeoplel);
}
