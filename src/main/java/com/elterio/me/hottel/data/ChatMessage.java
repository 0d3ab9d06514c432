/*
 * Holds one chat message with its flags, text, time and date, plus an optional icon URL and card.
 */
package com.elterio.me.hottel.data;

import java.util.Date;

public class ChatMessage {

    public boolean left;
    public boolean like;
    public String  comment;
    public String  time;
    public Date    date;
    public boolean dayFirst;

    public String iconUrl;
    /**
     * Starts at 0; the constructor does not set it.
     */
    public int cardType = 0;

    public ConciergeCard conciergeCard = null;

    /**
     * The content argument is stored in the comment field.
     */
    public ChatMessage(boolean left, boolean like, String content, String time, Date date, boolean dayFirst) {
        super();
        this.left = left;
        this.like = like;
        this.comment = content;
        this.time = time;
        this.date = date;
        this.dayFirst = dayFirst;
    }

    public void addIconUrl(String url) {
        iconUrl = url;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    /**
     * The card stays null until this is called.
     */
    public void setConciergeCard(ConciergeCard card) {
        conciergeCard = card;
    }

}
