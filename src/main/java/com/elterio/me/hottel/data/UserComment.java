/*
 * Holds one user comment with its time, user and icon strings, all public and mutable.
 */
package com.elterio.me.hottel.data;

public class UserComment {

    public String comment;
    public String time;
    public String user;
    public String icon;


    public UserComment(String comment, String time, String user, String icon) {
        super();
        this.comment = comment;
        this.time = time;
        this.user = user;
        this.icon = icon;
    }
}
