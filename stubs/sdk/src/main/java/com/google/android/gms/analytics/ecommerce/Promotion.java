package com.google.android.gms.analytics.ecommerce;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for Google Analytics' ecommerce Promotion: the fields a hit carries for it. */
public class Promotion {
    public final Map<String, String> fields = new HashMap<>();

    private Promotion put(String key, String value) {
        fields.put(key, value);
        return this;
    }

    public Promotion setId(String id) { return put("id", id); }
    public Promotion setName(String name) { return put("nm", name); }
    public Promotion setCreative(String creative) { return put("cr", creative); }
    public Promotion setPosition(String position) { return put("ps", position); }
}
