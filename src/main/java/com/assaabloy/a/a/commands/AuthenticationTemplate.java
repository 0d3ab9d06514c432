package com.assaabloy.a.a.commands;

import com.assaabloy.mobilekeys.common.tools.ArrayUtils;
import com.assaabloy.util.bytes.TlvWriter;

import java.util.Arrays;

/**
 * A data object with tag 7C that wraps a dynamic authentication data object.
 *
 * Used with the 1-byte tags of a challenge (81) or a mutual authentication response (82).
 */
class AuthenticationTemplate {
    /**
     * Wire layout is 7C, outer length, inner tag, inner length, then the content.
     */
    private final byte tag;
    public static final byte AUTHENTICATION_TEMPLATE_TAG = 0x7C;
    public static final byte CHALLENGE_TAG = (byte)0x81;
    public static final byte RESPONSE_TAG = (byte)0x82;
    private final byte[] content;

    public AuthenticationTemplate(byte tag) {
        this(tag, new byte[0]);
    }

    public AuthenticationTemplate(byte tag, byte[] data) {
        this.tag = tag;
        this.content = ArrayUtils.copy(data);
    }

    /**
     * Parses authentication template from binary format.
     * @param data Binary data in authentication template format
     * @throws IllegalArgumentException if the expected format is not valid
     * @return Parsed authentication template
     */
    public static AuthenticationTemplate parse(byte[] data) {
        // Input of 4 bytes or fewer is rejected, so a template needs at least 5 bytes.
        if (data.length <= 4) {
            throw new IllegalArgumentException("Data too short, expected at least 4 bytes");
        }
        if (data[0] != AUTHENTICATION_TEMPLATE_TAG) {
            throw new IllegalArgumentException("Expected authentication template (7c...), start: " + data[0]);
        }
        // The outer length at index 1 is never read; only the inner length decides how much
        // content is copied. If it runs past the end, copyOfRange pads with zero bytes.
        byte innerLength = data[3];
        return new AuthenticationTemplate(data[2], Arrays.copyOfRange(data, 4, innerLength + 4));
    }

    /**
     * Returns the data object type,
     * 1 byte long in response to Mutual Authentication: @see {@link AuthenticationTemplate#RESPONSE_TAG}, &
     * 1 byte long in response to Get Challenge: @see {@link AuthenticationTemplate#CHALLENGE_TAG}
     * @return 1 byte long data object type
     */
    public byte dataObjectType() {
        return tag;
    }

    /**
     * Returns the content of this authentication template.
     * @return Content bytes
     */
    public byte[] getContent() {
        return ArrayUtils.copy(content);
    }

    public byte[] toByteArray() {
        // Each length is a single byte, so content must stay within 253 bytes for the outer length
        // to fit. Example: 16 content bytes give 7C 12 tag 10.
        byte[] templateStart = {AUTHENTICATION_TEMPLATE_TAG, (byte)(content.length + 2), tag, (byte)content.length};
        return new TlvWriter().write(templateStart).write(content).toByteArray();
    }
}
