/*
 * Handles a successful KakaoTalk profile request. It stores the nickname, profile image URL,
 * thumbnail URL and the current time in reservation format in the shared preferences under user_*
 * keys, then has the enclosing MainActivity continue with requestLogin.
 */
package com.elterio.me.hottel.activity;

import com.kakao.kakaotalk.response.KakaoTalkProfile;
import com.elterio.me.hottel.HottelUtil;

import java.util.Calendar;
import java.util.Date;

class KakaoProfileCallback extends MainActivity.TalkCallback<KakaoTalkProfile> {
    final MainActivity mainActivity;

    KakaoProfileCallback(MainActivity mainActivity) {
        // TalkCallback is an inner class of MainActivity, so its constructor needs an enclosing
        // instance. The qualified super call binds this callback to the given activity.
        mainActivity.super();
        this.mainActivity = mainActivity;
    }

    @Override
    public void onSuccess(KakaoTalkProfile talkProfile) {
        String userNickName = talkProfile.getNickName(),
                userProfileImageUrl = talkProfile.getProfileImageUrl(),
                userThumbnailUrl = talkProfile.getThumbnailUrl();
        HottelUtil.getPreference().setPreferences("user_name", userNickName);
        HottelUtil.getPreference().setPreferences("user_image", userProfileImageUrl);
        HottelUtil.getPreference().setPreferences("user_thumbnail", userThumbnailUrl);

        // Stamps when the profile was last refreshed, so the stored date always matches the values
        // just written above.
        Date updateDate = Calendar.getInstance().getTime();
        String updateDateString = HottelUtil.getReservationFormat(updateDate);
        HottelUtil.getPreference().setPreferences("user_profile_update", updateDateString);

        // Runs only after all four preference writes, so requestLogin can read the fresh profile
        // values.
        mainActivity.requestLogin();
    }
}
