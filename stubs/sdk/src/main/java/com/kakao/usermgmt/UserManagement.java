package com.kakao.usermgmt;

import com.kakao.auth.Session;
import com.kakao.usermgmt.callback.LogoutResponseCallback;
import com.kakao.usermgmt.callback.MeResponseCallback;
import com.kakao.usermgmt.response.model.UserProfile;

/** Stand-in for Kakao user management: the signed-in user of the stand-in session, and logout. */
public class UserManagement {
    public static void requestMe(MeResponseCallback callback) {
        Session session = Session.getCurrentSession();
        session.answer(callback, new UserProfile(session.getUserId()));
    }

    public static void requestLogout(LogoutResponseCallback callback) {
        // No request is sent and the callback runs before this method returns; the Kakao SDK asks
        // the server to log out and calls back later.
        Session.getCurrentSession().close();
        callback.onCompleteLogout();
    }
}
