/*
 * Holds a private copy of key flag bytes and reads single bits of the first byte: bit 0 selects
 * privacy versus authentication key, bit 1 is contact, bit 2 is contactless and bit 6 is disabled.
 * The Builder produces the same bit layout as an int through encode. Its self-typed parameter lets
 * subclass builders chain setters and get their own type back.
 */
package com.assaabloy.seos.objects;

import com.assaabloy.mobilekeys.common.tools.ArrayUtils;

import static com.assaabloy.util.bytes.BitUtils.isBitSet;
import static com.assaabloy.util.bytes.BitUtils.setBit;
import static com.assaabloy.util.bytes.Validator.notNull;

public class KeyFlags {

    protected final byte[] flags;

    KeyFlags(byte[] flags) {
        // Copies the array, so later changes to the caller's array do not alter these flags.
        this.flags = ArrayUtils.copy(flags);
    }

    /**
     * Reads only bit 0 of the first byte. An empty array fails with an index error.
     */
    protected static KeyType keyType(byte[] flags) {
        boolean privacyKeyFlag = isBitSet(flags[0], 0);
        return privacyKeyFlag ? KeyType.PRIVACY_KEY : KeyType.AUTHENTICATION_KEY;
    }

    /**
     * Returns a copy of the raw flag bytes.
     */
    byte[] getFlags(){
        return ArrayUtils.copy(flags);
    }

    public int getFlagSize(){
        return flags.length;
    }

    public boolean isContactEnabled() {
        return isBitSet(flags[0], 1);
    }

    public boolean isContactlessEnabled() {
        return isBitSet(flags[0], 2);
    }

    public boolean isKeyDisabled() {
        return isBitSet(flags[0], 6);
    }

    protected enum KeyType {
        PRIVACY_KEY(1), AUTHENTICATION_KEY(0);
        int value;
        KeyType(int value){this.value = value;}
    }

    /**
     * T is the concrete builder type, so each with... method casts this to T for chaining.
     */
    public static class Builder<T extends Builder> {
        protected Boolean contact;
        protected Boolean contactless;
        protected boolean keyDisabled = false;

        Builder() {
        }

        /**
         * Both contact and contactless must be set before encoding. Otherwise unboxing them in
         * setBit would fail, and the notNull checks catch that first. keyDisabled defaults to
         * false.
         */
        int encode(KeyType keyType) {
            notNull(contact, "contact");
            notNull(contactless, "contactless");

            int value = 0;

            value = setBit(value, 0, keyType.value); // privacy key bit
            value = setBit(value, 1, contact); // contact bit
            value = setBit(value, 2, contactless); // contactless bit
            value = setBit(value, 6, keyDisabled);

            return value;
        }

        public T withContact(boolean contact) {
            this.contact = contact;
            return (T) this;
        }

        public T withContactless(boolean contactless) {
            this.contactless = contactless;
            return (T) this;
        }

        public T withKeyDisabled() {
            this.keyDisabled = true;
            return (T) this;
        }
    }
}
