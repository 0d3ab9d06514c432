/*
 * Supplies the Kakao SDK with the configuration it asks for: a session config with fixed login
 * settings, and an application config that finds the activity and context on demand. Each getter
 * builds a new anonymous object per call. The application config reads GlobalApplication's static
 * accessors every time it is asked, so the SDK always gets whichever activity is current at that
 * moment rather than one captured earlier.
 */
package com.elterio.me.hottel.auth;

import android.app.Activity;
import android.content.Context;

import com.kakao.auth.ApprovalType;
import com.kakao.auth.AuthType;
import com.kakao.auth.IApplicationConfig;
import com.kakao.auth.ISessionConfig;
import com.kakao.auth.KakaoAdapter;
import com.elterio.me.hottel.GlobalApplication;

public class KakaoSdkAdapter extends KakaoAdapter {

    /*
    카카오 로그인 세션 설정
   */
    @Override
    public ISessionConfig getSessionConfig() {
        return new ISessionConfig() {
            @Override
            public AuthType[] getAuthTypes() {
                return new AuthType[]{AuthType.KAKAO_LOGIN_ALL};      // 로그인 타입 목록을 설정합니다.
            }

            @Override
            public boolean isUsingWebviewTimer() {       // WebView의 Timer interval을 수행할 지에 대한 여부를 설정합니다.
                return false;
            }

            @Override
            public ApprovalType getApprovalType() {      // 프로젝트가 개인 or 제휴사 타입인지 설정값입니다.
                return ApprovalType.INDIVIDUAL;
            }

            @Override
            public boolean isSaveFormData() {           // 사용자가 입력한 로그인 정보를 저장할지를 설정합니다.
                return true;
            }
        };
    }

    @Override
    public IApplicationConfig getApplicationConfig() {
        return new IApplicationConfig() {
            @Override
            public Activity getTopActivity() {
                return GlobalApplication.getCurrentActivity();
            }

            @Override
            public Context getApplicationContext() {
                return GlobalApplication.getInstance();
            }
        };
    }
}
