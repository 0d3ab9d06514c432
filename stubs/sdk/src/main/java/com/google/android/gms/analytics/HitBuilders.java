package com.google.android.gms.analytics;

import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;
import com.google.android.gms.analytics.ecommerce.Promotion;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for Google Analytics' hit builders: each builds the map of fields a Tracker sends. */
public class HitBuilders {

    @SuppressWarnings("unchecked")
    public static class HitBuilder<T extends HitBuilder<T>> {
        protected final Map<String, String> map = new HashMap<>();
        private int products, promotions;

        protected T put(String key, String value) {
            map.put(key, value);
            return (T) this;
        }

        public T setCustomDimension(int index, String dimension) {
            return put("&cd" + index, dimension);
        }

        public T addProduct(Product product) {
            products++;
            for (Map.Entry<String, String> e : product.fields.entrySet()) map.put("&pr" + products + e.getKey(), e.getValue());
            return (T) this;
        }

        public T addPromotion(Promotion promotion) {
            promotions++;
            for (Map.Entry<String, String> e : promotion.fields.entrySet()) map.put("&promo" + promotions + e.getKey(), e.getValue());
            return (T) this;
        }

        public T setProductAction(ProductAction action) {
            map.putAll(action.fields);
            return (T) this;
        }

        public Map<String, String> build() {
            return new HashMap<>(map);
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder() {
            put("&t", "event");
        }

        public EventBuilder setCategory(String category) {
            return put("&ec", category);
        }

        public EventBuilder setAction(String action) {
            return put("&ea", action);
        }

        public EventBuilder setLabel(String label) {
            return put("&el", label);
        }

        public EventBuilder setValue(long value) {
            return put("&ev", String.valueOf(value));
        }
    }

    public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {
        public ScreenViewBuilder() {
            put("&t", "screenview");
        }
    }
}
