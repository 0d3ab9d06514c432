/*
 * Describes one menu entry with an icon, a hide flag and text, read by Gson or built from the text
 * alone.
 */
package com.elterio.me.hottel.server;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class MenuEntry {

    @SerializedName("icon")
    @Expose
    private String icon;
    @SerializedName("hide")
    @Expose
    private boolean hide;
    @SerializedName("text")
    @Expose
    private String text;

    /**
     * Built this way, icon stays null and hide stays false, so isHide returns false.
     */
    public MenuEntry(String text) {
        this.text = text;
    }

    public String getIcon() {
        return this.icon;
    }

    public String getText() {
        return this.text;
    }

    public boolean isHide() {
        return this.hide;
    }
}
