package com.kakao.auth;

/** Stand-in for the Kakao SDK's entry point (see Session): keeps the app's adapter. */
public class KakaoSDK {
    private static KakaoAdapter adapter;

    public static void init(KakaoAdapter kakaoAdapter) {
        adapter = kakaoAdapter;
    }

    public static KakaoAdapter getAdapter() {
        return adapter;
    }
}
