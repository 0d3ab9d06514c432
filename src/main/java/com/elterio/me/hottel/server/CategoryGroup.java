/*
 * Pairs a category name with its list of posts for one expandable-list child.
 */
package com.elterio.me.hottel.server;

import java.util.ArrayList;

/**
 * The one child row of an expanded location category: the category and its groups.
 */
public class CategoryGroup {
    private String category;
    private ArrayList<Post> groups;

    public CategoryGroup(String category, ArrayList<Post> groups) {
        this.category = category;
        // The list is kept by reference, so the caller's later changes to it show through
        // getGroups.
        this.groups = groups;
    }

    public String getCategory() {
        return category;
    }

    public ArrayList<Post> getGroups() {
        return groups;
    }
}
