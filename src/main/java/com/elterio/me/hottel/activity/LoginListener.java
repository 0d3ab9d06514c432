/*
 * Callbacks reporting login success, failure, or an attempt with a code.
 */
package com.elterio.me.hottel.activity;

public interface LoginListener {
    void LoginSuccess();
    void LoginFail();
    void LoginAttempt(int code);
}
