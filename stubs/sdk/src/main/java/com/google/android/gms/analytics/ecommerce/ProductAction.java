package com.google.android.gms.analytics.ecommerce;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for Google Analytics' ecommerce ProductAction: the fields a hit carries for it. */
public class ProductAction {
    public static final String ACTION_CLICK = "click";
    public static final String ACTION_DETAIL = "detail";
    public static final String ACTION_CHECKOUT = "checkout";
    public static final String ACTION_PURCHASE = "purchase";
    public static final String ACTION_REFUND = "refund";

    public final Map<String, String> fields = new HashMap<>();

    public ProductAction(String action) {
        put("&pa", action);
    }

    private ProductAction put(String key, Object value) {
        fields.put(key, String.valueOf(value));
        return this;
    }

    public ProductAction setProductActionList(String list) { return put("&pal", list); }
    public ProductAction setCheckoutStep(int step) { return put("&cos", step); }
    public ProductAction setCheckoutOptions(String options) { return put("&col", options); }
    public ProductAction setTransactionId(String id) { return put("&ti", id); }
    public ProductAction setTransactionRevenue(double revenue) { return put("&tr", revenue); }
    public ProductAction setTransactionTax(double tax) { return put("&tt", tax); }
    public ProductAction setTransactionShipping(double shipping) { return put("&ts", shipping); }
}
