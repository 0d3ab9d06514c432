/*
 * Carries a user's profile for Gson. The id, nickname and two image strings are fixed in the
 * constructor, while email and phone are filled later through setters and stay null if never set.
 */
package com.elterio.me.hottel.server;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UserProfile2 {

    @SerializedName("user_id")
    @Expose
    private String userId;
    @SerializedName("nickname")
    @Expose
    private String nickname;
    @SerializedName("profile_image")
    @Expose
    private String profileImage;
    @SerializedName("thumbnail_image")
    @Expose
    private String thumbnailImage;
    /**
     * The JSON keys for email and phone carry a userinfo_ prefix that the field names drop.
     */
    @SerializedName("userinfo_email")
    @Expose
    private String userEmail;
    @SerializedName("userinfo_phone")
    @Expose
    private String userPhone;

    public UserProfile2(String userId, String nickname, String profileImage, String thumbnailImage) {
        this.userId = userId;
        this.nickname = nickname;
        this.profileImage = profileImage;
        this.thumbnailImage = thumbnailImage;
    }

    public void setUserEmail(String email) {
        this.userEmail = email;
    }

    public void setUserPhone(String phone) {
        this.userPhone = phone;
    }
}
