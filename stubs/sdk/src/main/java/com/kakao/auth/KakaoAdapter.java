package com.kakao.auth;

/** Stand-in for the Kakao SDK's settings adapter (see Session). */
public abstract class KakaoAdapter {
    public abstract ISessionConfig getSessionConfig();

    public abstract IApplicationConfig getApplicationConfig();
}
