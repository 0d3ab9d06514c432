/*
 * Holds the settings a session is established or reselected with: the selection, a required
 * privacy key, an optional authentication key, and the secure-messaging and test-vector flags.
 * Instances come from SessionParamsBuilder.build, which settles the secure-messaging choice before
 * the constructor rejects missing inputs.
 */
package com.assaabloy.seos.apdu;

import com.assaabloy.a.a.keys.AuthenticationKey;
import com.assaabloy.a.a.keys.PrivacyKey;

/**
 * The session params are used by the session factory to establish sessions over SEOS service.
 *
 */
public class SessionParams {

    /**
     * True only when the builder's secure-messaging choice was set by a call rather than
     * defaulted; ApduSession2.reSelect relies on it so that an explicit off turns secure messaging
     * off for the rest of that session.
     */
    private final boolean explicitSecureMessaging;
    private final boolean secureMessaging;
    private final boolean testVectors;
    private final AuthenticationKey authenticationKeyset;
    private final PrivacyKey privacyKeyset;
    private final Selection selection;

    /**
     * Creates session parameters, is called by session parameters builder.
     */
    SessionParams(boolean explicitSecureMessaging, boolean secureMessaging, boolean testVectors,
            Selection selection, AuthenticationKey authenticationKeyset, PrivacyKey privacyKeyset) {

        // These checks make build throw IllegalArgumentException when setPrivacyKeyset or
        // setSelection was never called.
        if (privacyKeyset == null) {
            throw new IllegalArgumentException("Privacy credential is required");
        }

        if (selection == null) {
            throw new IllegalArgumentException("Select is required");
        }

        this.explicitSecureMessaging = explicitSecureMessaging;
        this.secureMessaging = secureMessaging;

        this.testVectors = testVectors;

        this.authenticationKeyset = authenticationKeyset;
        this.privacyKeyset = privacyKeyset;
        this.selection = selection;
    }

    boolean isSecureMessaging() {
        return secureMessaging;
    }

    boolean isExplicitSecureMessaging() {
        return explicitSecureMessaging;
    }

    boolean isTestVectors() {
        return testVectors;
    }

    Selection getSelection() {
        return selection;
    }

    AuthenticationKey getAuthenticationKeyset() {
        return authenticationKeyset;
    }

    PrivacyKey getPrivacyKeyset() {
        return privacyKeyset;
    }

    /**
     * This class builds {@link SessionParams}, it is responsible for checking/validating input values.
     *
     */
    public static class SessionParamsBuilder {
        /**
         * Boxed so that null means no choice was made, in which case build derives the value.
         */
        private Boolean secureMessaging;

        private boolean testVectors = false;

        private Selection selection;
        private AuthenticationKey authenticationKeyset;
        private PrivacyKey privacyKeyset;

        public SessionParams build() {

            // Worked cases: no disable call with a key set gives secure messaging on and not
            // explicit; no key gives off and not explicit; disableSecureMessaging gives off and
            // explicit, with or without a key. An explicit true with no key is rejected below.
            final boolean explicitSecureMessaging = (secureMessaging != null);

            if (secureMessaging == null) {
                secureMessaging = (authenticationKeyset != null);
            } else if (secureMessaging && authenticationKeyset == null) {
                throw new IllegalArgumentException("Secure messaging requires an authentication credential");
            }

            return new SessionParams(explicitSecureMessaging, secureMessaging, testVectors, selection, authenticationKeyset, privacyKeyset);
        }

        /**
         * Disable secure transport of data (secure messaging).
         *
         * @return this builder, enabling method chaining
         */
        public SessionParamsBuilder disableSecureMessaging() {
            this.secureMessaging = false;

            return this;
        }

        /**
         * Passed through to mutual authentication in ApduSession2 during establishment and
         * reselection.
         */
        public SessionParamsBuilder enableTestVectors() {
            this.testVectors = true;

            return this;
        }

        public SessionParamsBuilder setAuthenticationKeyset(AuthenticationKey authenticationKeyset) {
            this.authenticationKeyset = authenticationKeyset;
            return this;
        }

        public SessionParamsBuilder setPrivacyKeyset(PrivacyKey privacyKeyset) {
            this.privacyKeyset = privacyKeyset;
            return this;
        }

        public SessionParamsBuilder setSelection(Selection selection) {
            this.selection = selection;
            return this;
        }

    }
}
