package com.kakao.kakaostory.response;

/** Stand-in for a KakaoStory profile (see com.kakao.auth.Session). */
public class ProfileResponse {
    private final String nickName;

    public ProfileResponse(String nickName) {
        this.nickName = nickName;
    }

    public String getNickName() {
        return nickName;
    }

    public String getProfileImageURL() {
        // Always empty in this stub; the Kakao SDK returns the KakaoStory profile's image URL.
        return "";
    }

    public String getThumbnailURL() {
        return "";
    }
}
