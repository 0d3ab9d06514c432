package com.kakao.kakaotalk;

import com.kakao.auth.Session;
import com.kakao.kakaotalk.callback.TalkResponseCallback;
import com.kakao.kakaotalk.response.KakaoTalkProfile;

/** Stand-in for the KakaoTalk profile API: the stand-in session's user (see com.kakao.auth.Session). */
public class KakaoTalkService {
    public static void requestProfile(TalkResponseCallback<KakaoTalkProfile> callback) {
        Session session = Session.getCurrentSession();
        // The nickname is made from the session's user id here; the Kakao SDK fetches the user's
        // real KakaoTalk profile.
        session.answer(callback, new KakaoTalkProfile("Kakao " + session.getUserId()));
    }
}
