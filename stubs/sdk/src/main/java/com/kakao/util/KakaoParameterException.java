package com.kakao.util;

/** Stand-in for the Kakao SDK's parameter exception (see com.kakao.kakaolink.KakaoLink). */
public class KakaoParameterException extends Exception {
    public KakaoParameterException(String message) {
        super(message);
    }
}
