/*
 * Holds one named group of content items parsed by Gson, with the JSON name returned as the title
 * and the content array as the list.
 */
package com.elterio.me.hottel.server;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ContentGroup {

    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("content")
    @Expose
    private ArrayList<ContentItem> contents;

    /**
     * @return The name
     */
    public String getTitle() {
        return name;
    }

    public ArrayList<ContentItem> getContentList() {
        return this.contents;
    }

}
