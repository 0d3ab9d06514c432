package com.kakao.auth;

/** Stand-in for the Kakao SDK's approval types (see Session). */
public enum ApprovalType {
    INDIVIDUAL
}
