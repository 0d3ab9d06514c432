package com.kakao.kakaostory;

import com.kakao.auth.Session;
import com.kakao.kakaostory.callback.StoryResponseCallback;
import com.kakao.kakaostory.response.ProfileResponse;

/** Stand-in for the KakaoStory profile API: the stand-in session's user (see com.kakao.auth.Session). */
public class KakaoStoryService {
    public static void requestProfile(StoryResponseCallback<ProfileResponse> callback) {
        Session session = Session.getCurrentSession();
        session.answer(callback, new ProfileResponse("Kakao " + session.getUserId()));
    }
}
