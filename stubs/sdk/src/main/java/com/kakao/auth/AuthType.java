package com.kakao.auth;

/** Stand-in for the Kakao SDK's login types (see Session). */
public enum AuthType {
    KAKAO_LOGIN_ALL
}
