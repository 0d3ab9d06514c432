/*
 * Runs Kakao login through the Kakao SDK session. Each tap on the image button replaces any
 * registered KakaoSessionCallback with a new one, asks the session to open implicitly, reports a
 * type-2 attempt to the host LoginListener and clicks the SDK LoginButton. When the session opens,
 * the login flags and access token are saved to preferences, the callback is unregistered and
 * LoginSuccess is reported. A failed open logs the exception and unregisters the callback.
 */
package com.elterio.me.hottel.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.kakao.auth.ISessionCallback;
import com.kakao.auth.Session;
import com.kakao.usermgmt.LoginButton;
import com.kakao.util.exception.KakaoException;
import com.kakao.util.helper.log.Logger;
import com.elterio.me.hottel.HottelUtil;
import com.elterio.me.hottel.R;

public class KakaoLoginFragment extends Fragment {

    private ImageButton kakaoButton;
    private LoginButton kakaoLoginButton;

    /**
     * The one callback this fragment has registered on the current session, if any.
     */
    private KakaoSessionCallback sessionCallback;

    private LoginListener loginListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            loginListener = (LoginListener) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private class KakaoSessionCallback implements ISessionCallback{

        @Override
        public void onSessionOpened() {
            HottelUtil.getPreference().setPreferences("login_already", true);
            HottelUtil.getPreference().setPreferences("login_type", 2);
            // Type 2 marks Kakao, matching the LoginAttempt(2) call.
            HottelUtil.getPreference().setPreferences("access_token", Session.getCurrentSession().getAccessToken());

            if(sessionCallback != null){
                Session.getCurrentSession().removeCallback(sessionCallback);
            }
            loginListener.LoginSuccess();
        }

        @Override
        public void onSessionOpenFailed(KakaoException exception) {
            // Failure is only logged; the host listener gets no call from here.
            if(exception != null){
                Logger.e(exception);
            }

            if(sessionCallback != null){
                Session.getCurrentSession().removeCallback(sessionCallback);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_kakao, container, false);

        kakaoButton = (ImageButton) layout.findViewById(R.id.button_kakaotalk);
        kakaoLoginButton = (LoginButton) layout.findViewById(R.id.kakao_authButton);

        kakaoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removing the old callback first keeps a repeated tap from registering two
                // callbacks and reporting success twice.
                if(sessionCallback != null){
                    Session.getCurrentSession().removeCallback(sessionCallback);
                }
                sessionCallback = new KakaoSessionCallback();
                Session.getCurrentSession().addCallback(sessionCallback);
                // Asks the session to open from its stored state if it can; a success arrives
                // through onSessionOpened.
                Session.getCurrentSession().checkAndImplicitOpen();
                loginListener.LoginAttempt(2);
                kakaoLoginButton.performClick();
            }
        });

        return layout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering here stops the session from calling back into a destroyed fragment.
        if(sessionCallback != null){
            Session.getCurrentSession().removeCallback(sessionCallback);
        }
    }

}
