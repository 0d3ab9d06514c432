/*
 * Describes the flag bytes of an authentication key. The layout is a header byte whose bits select
 * optional trailing fields, a flags byte when last-authentication-info is disabled, a zero byte,
 * and a two-byte pseudo-random value when that mode is set. The builder writes this layout and
 * parse trims raw key data back to it.
 */
package com.assaabloy.seos.objects;

import com.assaabloy.mobilekeys.common.tools.ArrayUtils;
import com.assaabloy.mobilekeys.common.tools.ByteUtils;
import com.assaabloy.util.bytes.BitUtils;
import com.assaabloy.util.bytes.TlvWriter;
import com.assaabloy.util.bytes.Validator;

import java.util.Arrays;

public final class AuthenticationKey extends KeyFlags {

    AuthenticationKey(byte[] flags) {
        super(flags);
    }

    static AuthenticationKey parse(byte[] bytes) {
        if (keyType(bytes) != KeyType.AUTHENTICATION_KEY) {
            throw new IllegalStateException("Invalid key type, key flags are not from an authentication key");
        }
        // The length is 2 for the header plus the zero byte, plus 1 when bit 4 adds the flags
        // byte, plus 2 when bit 3 adds the pseudo-random value; with both bits set it is 5.
        int minLen = 2;
        if (BitUtils.isBitSet(bytes[0], 4)) {
            minLen += 1;
        }
        if (BitUtils.isBitSet(bytes[0], 3)) {
            minLen += 2;
        }
        return new AuthenticationKey(Arrays.copyOf(bytes, minLen));
    }

    @Override
    byte[] getFlags() {
        byte[] flags = super.getFlags();
        // The zero byte sits at index 1, or at index 2 when bit 4 puts the flags byte before it.
        int index = BitUtils.isBitSet(this.flags[0], 4) ? 1 : 0;
        flags[index + 1] = 0;
        return ArrayUtils.copy(flags);
    }

    public boolean isLastAuthenticationInfoDisabled() {
        return BitUtils.isBitSet(this.flags[0], 4)
                && BitUtils.isBitSet(this.flags[1], 0);
    }

    public boolean isOptional() {
        return BitUtils.isBitSet(this.flags[0], 5);
    }

    public boolean isPseudoRandomMode()
    {
        return BitUtils.isBitSet(this.flags[0], 3);
    }

    public boolean isSecureMessagingRequired() {
        return BitUtils.isBitSet(this.flags[0], 7);
    }

    public static class AuthenticationKeyBuilder extends KeyFlags.Builder<AuthenticationKeyBuilder> {

        private Boolean lastAuthenticationInfoDisabled;
        private Boolean optional;
        private Short pseudoRandomMode;
        /**
         * Defaults to true, which sets header bit 7 so isSecureMessagingRequired reports true;
         * withOptionalSecureMessaging clears that bit.
         */
        private boolean optionalSecureMessaging = true;

        public AuthenticationKey build() {
            // Optional must be chosen before build, or this null check throws.
            Validator.notNull(optional, "optional");

            TlvWriter tlvWriter = new TlvWriter();

            // The header starts from the key-type encoding and then gains bits 3, 4, 5 and 7. For
            // example, optional with default secure messaging sets bits 5 and 7 and yields a
            // two-byte result.
            int header = encode(KeyType.AUTHENTICATION_KEY);
            header = BitUtils.setBit(header, 3, pseudoRandomMode != null);
            header = BitUtils.setBit(header, 4, lastAuthenticationInfoDisabled != null && lastAuthenticationInfoDisabled);
            header = BitUtils.setBit(header, 5, optional);
            header = BitUtils.setBit(header, 7, optionalSecureMessaging);

            tlvWriter.write(BitUtils.asByte(header));

            if (lastAuthenticationInfoDisabled != null && lastAuthenticationInfoDisabled) {
                int flags = 0;
                flags = BitUtils.setBit(flags, 0, lastAuthenticationInfoDisabled);
                tlvWriter.write(BitUtils.asByte(flags));
            }

            tlvWriter.write((byte) 0);

            if (pseudoRandomMode != null) {
                tlvWriter.write(ByteUtils.shortToByteArray(pseudoRandomMode));
            }

            return new AuthenticationKey(tlvWriter.toByteArray());
        }

        public AuthenticationKeyBuilder withLastAuthenticationInfoDisabled() {
            this.lastAuthenticationInfoDisabled = true;
            return this;
        }

        public AuthenticationKeyBuilder withOptional(boolean val) {
            this.optional = val;
            return this;
        }

        public AuthenticationKeyBuilder withOptionalSecureMessaging() {
            this.optionalSecureMessaging = false;
            return this;
        }

        public AuthenticationKeyBuilder withPseudoRandomMode(short val) {
            this.pseudoRandomMode = val;
            return this;
        }

    }

}
