package com.kakao.usermgmt.callback;

/** Stand-in for Kakao's logout callback (see com.kakao.auth.Session). */
public abstract class LogoutResponseCallback {
    public abstract void onCompleteLogout();
}
