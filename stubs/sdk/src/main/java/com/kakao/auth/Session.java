package com.kakao.auth;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.kakao.network.ErrorResult;

import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Kakao SDK's login session. Kakao sign-in is served by no registry here and a
 * sign-in service is not rebuilt: the login button opens a local session (a random user id and
 * token kept in this app's preferences), so the app's own login code runs.
 */
public class Session {
    private static Session current;
    private final List<ISessionCallback> callbacks = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static synchronized Session getCurrentSession() {
        if (current == null) current = new Session();
        return current;
    }

    private SharedPreferences prefs() {
        Context context = KakaoSDK.getAdapter().getApplicationConfig().getApplicationContext();
        return context.getSharedPreferences("kakao_session", Context.MODE_PRIVATE);
    }

    public void addCallback(ISessionCallback callback) {
        if (!callbacks.contains(callback)) callbacks.add(callback);
    }

    public void removeCallback(ISessionCallback callback) {
        callbacks.remove(callback);
    }

    public boolean isOpened() {
        return getAccessToken() != null;
    }

    public String getAccessToken() {
        return prefs().getString("access_token", null);
    }

    public long getUserId() {
        return prefs().getLong("user_id", 0);
    }

    /** Opens the session at once when a token is kept; false when the user has to log in. */
    public boolean checkAndImplicitOpen() {
        if (!isOpened()) return false;
        notifyOpened();
        return true;
    }

    /** What the login button does: a new local user and token, then the session callbacks. */
    public void open() {
        long userId = 1 + new Random().nextInt(Integer.MAX_VALUE);
        prefs().edit().putLong("user_id", userId).putString("access_token", Long.toHexString(new Random().nextLong())).apply();
        notifyOpened();
    }

    public void close() {
        prefs().edit().clear().apply();
    }

    /**
     * Always false in this stub, where the real session consumes its login result.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * Only opening is reported; onSessionOpenFailed is never called by this stub.
     */
    private void notifyOpened() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (ISessionCallback callback : callbacks) callback.onSessionOpened();
            }
        });
    }

    /** Answers a profile request on the main thread: the result while open, else session closed. */
    public <T> void answer(final ApiResponseCallback<T> callback, final T result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onDidStart();
                if (isOpened()) callback.onSuccess(result);
                else callback.onSessionClosed(new ErrorResult("session closed"));
                callback.onDidEnd();
            }
        });
    }
}
