/*
 * Builds a plain Dialog whose only content is a ProgressBar. The title bar is removed and the
 * window background made transparent, so only the spinner shows.
 */
package com.elterio.me.hottel.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ProgressBar;

/** A borderless progress spinner shown while a request runs. */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        // Defaults to not cancelable, so the back key and outside touches leave it open until code
        // dismisses it.
        this(context, false);
    }

    public LoadingDialog(Context context, boolean cancelable) {
        super(context);
        // A window feature has to be requested before content is set, which is why this comes
        // ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(new ProgressBar(context));
        setCancelable(cancelable);
    }
}
