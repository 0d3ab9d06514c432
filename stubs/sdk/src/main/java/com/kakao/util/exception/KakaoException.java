package com.kakao.util.exception;

/** Stand-in for the Kakao SDK's exception (see com.kakao.auth.Session). */
public class KakaoException extends RuntimeException {
    public KakaoException(String message) {
        super(message);
    }
}
