/*
 * Runs Facebook login from a custom image button and stores the result in app preferences. Tapping
 * the button tells the host LoginListener that an attempt of type 1 has started, then clicks the
 * SDK LoginButton. The SDK reports back through the CallbackManager, which onActivityResult feeds.
 * On success the token, its expiry and a "fb."-prefixed user id are saved, and an asynchronous
 * Graph API request for the profile fills in name, email, picture and cover before LoginSuccess is
 * sent; cancel and error send LoginFail instead.
 */
package com.elterio.me.hottel.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.elterio.me.hottel.HottelUtil;
import com.elterio.me.hottel.Logger2;
import com.elterio.me.hottel.R;

import org.json.JSONObject;

public class FacebookLoginFragment extends Fragment {

    private CallbackManager callbackManager;
    private ImageButton facebookButton;
    private LoginButton loginButton;

    private LoginListener loginListener;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwarding the activity result is what lets the SDK deliver the login outcome to the
        // callback registered below; without it, none of onSuccess, onCancel or onError runs.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement LoginListener; a failed cast is only printed.
            loginListener = (LoginListener) activity;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_facebook, container, false);

        // Created before the LoginButton registers against it, and used afterwards by
        // onActivityResult.
        callbackManager = CallbackManager.Factory.create();

        // facebook login buttons
        facebookButton = (ImageButton) layout.findViewById(R.id.button_facebook);
        loginButton = (LoginButton) layout.findViewById(R.id.facebook_authButton);
        // Routes the login activity result to this fragment rather than to the host activity.
        loginButton.setFragment(this);
        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(final LoginResult loginResult) {
                String userID = loginResult.getAccessToken().getUserId();
                String token = loginResult.getAccessToken().getToken();

                HottelUtil.getPreference().setPreferences("login_already", true);
                // Login type 1 marks Facebook, matching the LoginAttempt(1) call; the Kakao
                // fragment uses 2.
                HottelUtil.getPreference().setPreferences("login_type", 1);
                HottelUtil.getPreference().setPreferences("access_token", token);
                // The expiry is stored as the text of the Date's toString.
                HottelUtil.getPreference().setPreferences("access_expires", loginResult.getAccessToken().getExpires().toString());
                Logger2.v(Logger2.LogLevel.U, "Login FacebookFragment user ID " + loginResult.getAccessToken().getUserId());
                HottelUtil.getPreference().setPreferences("user_id", "fb." + userID);

                Bundle parameters = new Bundle();
                // Requests the name, email, cover and normal-size picture of the current user
                // ("me").
                parameters.putString("fields", "name,email,cover,picture.type(normal)");

                /* make the API call */
                new GraphRequest(loginResult.getAccessToken(),
                        "me",
                        parameters,
                        HttpMethod.GET,
                        new GraphRequest.Callback() {
                            @Override
                            public void onCompleted(GraphResponse response) {
                            /* handle the result */
                                if(response != null){
                                    try {
                                        JSONObject fbProfile = response.getJSONObject();
                                        String value = null;

                                        // Each profile field is saved only when present; the
                                        // picture comes from picture.data.url and the cover from
                                        // cover.source.
                                        if(fbProfile != null) {
                                            if (fbProfile.has("name")) {
                                                value = fbProfile.getString("name");
                                                HottelUtil.getPreference().setPreferences("user_name", value);
                                            }
                                            if (fbProfile.has("email")) {
                                                value = fbProfile.getString("email");
                                                HottelUtil.getPreference().setPreferences("user_email", value);
                                            }
                                            if (fbProfile.has("picture")) {
                                                value = fbProfile.getJSONObject("picture").getJSONObject("data").getString("url");
                                                HottelUtil.getPreference().setPreferences("user_image", value);
                                            }
                                            if (fbProfile.has("cover")) {
                                                value = fbProfile.getJSONObject("cover").getString("source");
                                                HottelUtil.getPreference().setPreferences("user_thumbnail", value);
                                            }
                                        }

                                        // Reached even when the profile object is null, but
                                        // skipped if reading any field throws.
                                        loginListener.LoginSuccess();

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                ).executeAsync();
            }

            @Override
            public void onCancel() {
                loginListener.LoginFail();
            }

            @Override
            public void onError(FacebookException e) {
                loginListener.LoginFail();
                e.printStackTrace();
            }
        });

        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The attempt is announced before the SDK login flow starts.
                loginListener.LoginAttempt(1);
                loginButton.performClick();
            }
        });

        return layout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
