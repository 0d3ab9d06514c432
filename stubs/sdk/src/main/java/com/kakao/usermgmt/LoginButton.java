package com.kakao.usermgmt;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.kakao.auth.Session;

/** Stand-in for the Kakao login button: a press opens the stand-in session (see com.kakao.auth.Session). */
public class LoginButton extends FrameLayout {
    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean performClick() {
        super.performClick();
        // A press opens the session at once, with no login screen; the Kakao SDK's button first
        // takes the user through a Kakao login.
        Session.getCurrentSession().open();
        return true;
    }
}
