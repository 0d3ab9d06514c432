package com.kakao.usermgmt.callback;

import com.kakao.auth.ApiResponseCallback;
import com.kakao.usermgmt.response.model.UserProfile;

/** Stand-in for Kakao's user-profile callback (see com.kakao.auth.Session). */
public abstract class MeResponseCallback extends ApiResponseCallback<UserProfile> {
}
