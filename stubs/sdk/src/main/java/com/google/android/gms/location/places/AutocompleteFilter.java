package com.google.android.gms.location.places;

/** Stand-in for the legacy Places filter (see Places). */
public final class AutocompleteFilter {
    public static final int TYPE_FILTER_NONE = 0;

    public static final class Builder {
        /**
         * The type is ignored in this stub, unlike the real builder, which keeps it to filter
         * predictions.
         */
        public Builder setTypeFilter(int type) {
            return this;
        }

        public AutocompleteFilter build() {
            return new AutocompleteFilter();
        }
    }
}
