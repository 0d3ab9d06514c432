package com.kakao.kakaotalk.callback;

import com.kakao.auth.ApiResponseCallback;

/** Stand-in for the KakaoTalk API callback (see com.kakao.auth.Session). */
public abstract class TalkResponseCallback<T> extends ApiResponseCallback<T> {
    public abstract void onNotKakaoTalkUser();
}
