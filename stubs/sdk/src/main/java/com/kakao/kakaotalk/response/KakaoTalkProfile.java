package com.kakao.kakaotalk.response;

/** Stand-in for a KakaoTalk profile (see com.kakao.auth.Session). */
public class KakaoTalkProfile {
    private final String nickName;

    public KakaoTalkProfile(String nickName) {
        this.nickName = nickName;
    }

    public String getNickName() {
        return nickName;
    }

    public String getProfileImageUrl() {
        // Always empty in this stub; the Kakao SDK returns the KakaoTalk profile's image URL.
        return "";
    }

    public String getThumbnailUrl() {
        return "";
    }
}
