package com.kakao.kakaostory.callback;

import com.kakao.auth.ApiResponseCallback;

/** Stand-in for the KakaoStory API callback (see com.kakao.auth.Session). */
public abstract class StoryResponseCallback<T> extends ApiResponseCallback<T> {
    public abstract void onNotKakaoStoryUser();
}
