/*
 * Immutable holder of a URL and a content string. Both are set once by the constructor and read
 * back through accessors; neither is checked, so either may be null.
 */
package com.assaabloy.mobilekeys.api.secureelement;

/**
 * Where and what to acknowledge once an uninstall that finishes later is done.
 */
public class AsynchronousUninstallParameters {

    private final String url;
    private final String content;

    public AsynchronousUninstallParameters(String url, String content) {
        this.url = url;
        this.content = content;
    }

    public String url() {
        return url;
    }

    public String content() {
        return content;
    }
}
