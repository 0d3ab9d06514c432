package com.kakao.usermgmt.response.model;

/** Stand-in for Kakao's user profile: the stand-in session's user (see com.kakao.auth.Session). */
public class UserProfile {
    private final long id;

    public UserProfile(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public String getNickname() {
        // Built from the id in this stub; the Kakao SDK returns the nickname stored in the user's
        // profile.
        return "Kakao " + id;
    }

    public String getProfileImagePath() {
        return "";
    }

    public String getThumbnailImagePath() {
        return "";
    }
}
