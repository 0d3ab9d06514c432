/*
 * Adds setSoftInputWindow, which gets the InputMethodManager from the view's context. It then
 * shows the keyboard for this field, or hides it using the field's window token.
 */
package me.elterio.textviewcustom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/** The app's text field, with a call that shows or hides the soft keyboard for it. */
public class EditTextCustom extends EditText {

    public EditTextCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSoftInputWindow(boolean show) {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (show) {
            // showSoftInput acts on the view that has input focus, so focus is requested first.
            requestFocus();
            imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
        } else {
            // Hiding uses only the window token and leaves focus where it is.
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }
    }
}
