/*
 * Holds a card as read from JSON: its id, business id, name, numeric type and the first and last
 * number strings, each returned unchanged by its getter.
 */
package com.elterio.me.hottel.server;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PaymentCard {

    @SerializedName("_id")
    @Expose
    private String cardId;

    @SerializedName("business_id")
    @Expose
    private String businessId;

    @SerializedName("name")
    @Expose
    private String cardName;

    @SerializedName("type_number")
    @Expose
    private int cardType;

    @SerializedName("first_num")
    @Expose
    private String firstNumber;

    @SerializedName("last_num")
    @Expose
    private String lastNumber;

    /**
     * Public and without the annotations the other fields carry, so callers set and read it
     * directly rather than through a getter.
     */
    public boolean emptyCard;

    public String getBusinessId() {
        return businessId;
    }

    public String getCardId() {
        return cardId;
    }

    public String getCardName() {
        return this.cardName;
    }

    public int getCardType() {
        return this.cardType;
    }

    public String getFirstNumber() {
        return this.firstNumber;
    }

    public String getLastNumber() {
        return this.lastNumber;
    }
}
