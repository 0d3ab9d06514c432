/*
 * Carries a card registration body that Gson turns into JSON with the keys given on each field.
 * CardInfoBuilder fills a single CardCipher in place: the constructor sets the user key, each
 * chained setter fills one field, and build returns that same object, which
 * HottelServerApi.requestCreditcardRegister posts. Fields never set stay null and, with the
 * default Gson the API uses, are left out of the JSON.
 */
package com.elterio.me.hottel.server;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of a card registration, built from the form by CardInfoBuilder.
 */
public class CardCipher {
    @SerializedName("user_key")
    @Expose
    private String userKey;

    @SerializedName("month")
    @Expose
    private String month;

    @SerializedName("year")
    @Expose
    private String year;

    @SerializedName("number")
    @Expose
    private String number;

    @SerializedName("password")
    @Expose
    private String password;

    @SerializedName("birthday")
    @Expose
    private String birthday;

    public static class CardInfoBuilder {
        /**
         * Created once per builder; build hands out this instance rather than a copy, so setters
         * called after build still change it.
         */
        private final CardCipher card = new CardCipher();

        public CardInfoBuilder(String userKey) {
            card.userKey = userKey;
        }

        public CardInfoBuilder month(String month) {
            card.month = month;
            return this;
        }

        public CardInfoBuilder year(String year) {
            card.year = year;
            return this;
        }

        /**
         * The four groups of the card number, sent joined.
         */
        public CardInfoBuilder number(String part1, String part2, String part3, String part4) {
            // Plain concatenation: "1234", "5678", "9012", "3456" becomes "1234567890123456", with
            // no separator and no length check.
            card.number = part1 + part2 + part3 + part4;
            return this;
        }

        /**
         * The first two digits of the card password.
         */
        public CardInfoBuilder password(String password) {
            card.password = password;
            return this;
        }

        /**
         * Birthday as YYMMDD, or a business number.
         */
        public CardInfoBuilder birthday(String birthday) {
            card.birthday = birthday;
            return this;
        }

        public CardCipher build() {
            return card;
        }
    }
}
