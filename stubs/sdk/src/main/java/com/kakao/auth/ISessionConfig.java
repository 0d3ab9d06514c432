package com.kakao.auth;

/** Stand-in for the Kakao SDK's session settings (see Session). */
public interface ISessionConfig {
    AuthType[] getAuthTypes();

    boolean isUsingWebviewTimer();

    ApprovalType getApprovalType();

    boolean isSaveFormData();
}
