/*
 * Holds API settings as a value built from a mutable builder. Each setter returns the builder so
 * calls can be chained, and build copies the four fields into a new configuration. Changing the
 * builder afterwards leaves earlier results untouched. Fields never set stay null or false.
 */
package com.assaabloy.mobilekeys.api;

/**
 * Settings of the API, made with {@link ApiConfigurationBuilder}.
 */
public class ApiConfiguration {

    private final String applicationId;
    private final String applicationDescription;
    private final boolean useHce;
    private final boolean avoidChaining;

    /**
     * Reads the builder's private fields directly, which a nested class allows; the builder can be
     * changed and built again after this copy.
     */
    private ApiConfiguration(ApiConfigurationBuilder builder) {
        this.applicationId = builder.applicationId;
        this.applicationDescription = builder.applicationDescription;
        this.useHce = builder.useHce;
        this.avoidChaining = builder.avoidChaining;
    }

    public String applicationId() {
        return applicationId;
    }

    public String applicationDescription() {
        return applicationDescription;
    }

    public boolean useHce() {
        return useHce;
    }

    /**
     * Whether keys are listed one command at a time instead of in one chained response.
     */
    public boolean avoidChaining() {
        return avoidChaining;
    }

    public static class ApiConfigurationBuilder {

        private String applicationId;
        private String applicationDescription;
        private boolean useHce;
        private boolean avoidChaining;

        public ApiConfigurationBuilder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public ApiConfigurationBuilder setApplicationDescription(String applicationDescription) {
            this.applicationDescription = applicationDescription;
            return this;
        }

        public ApiConfigurationBuilder setUseHce(boolean useHce) {
            this.useHce = useHce;
            return this;
        }

        public ApiConfigurationBuilder setAvoidChaining(boolean avoidChaining) {
            this.avoidChaining = avoidChaining;
            return this;
        }

        /**
         * Each call yields a fresh configuration, and no field is checked, so a missing
         * application id passes through as null.
         */
        public ApiConfiguration build() {
            return new ApiConfiguration(this);
        }
    }
}
