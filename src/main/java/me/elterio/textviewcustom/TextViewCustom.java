/*
 * Adds nothing to TextView. Its one (Context, AttributeSet) constructor is the one XML layout
 * inflation calls.
 */
package me.elterio.textviewcustom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** The app's text view, used in its layouts in place of TextView. */
public class TextViewCustom extends TextView {

    public TextViewCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
