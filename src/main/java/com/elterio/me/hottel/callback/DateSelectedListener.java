/*
 * Callback that delivers a chosen Date to whoever registered it.
 */
package com.elterio.me.hottel.callback;

import java.util.Date;

public interface DateSelectedListener {
    void dateSelectedListener(Date date);
}
