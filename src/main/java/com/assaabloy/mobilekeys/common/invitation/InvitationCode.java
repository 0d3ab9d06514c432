/*
 * validateCodeFormat checks the whole text against the pattern and answers false for null.
 * environmentFromCode runs that check first and only then reads the first character. The class
 * holds no state and cannot be instantiated.
 */
package com.assaabloy.mobilekeys.common.invitation;

import java.util.regex.Pattern;

/**
 * An invitation code is four groups of four letters or digits joined by '-', such as
 * "2ABC-DEF1-2345-6789". Its first character, read as a base-36 digit, carries the code of the
 * environment (0 to 15) in its low four bits.
 */
public final class InvitationCode {

    /**
     * matches() must cover the whole string, so leading or trailing spaces or a fifth group make a
     * code fail.
     */
    private static final Pattern FORMAT = Pattern.compile("[0-9A-Za-z]{4}(-[0-9A-Za-z]{4}){3}");
    private static final int LOW_BITS_FILTER = 15;

    private InvitationCode() {
    }

    public static boolean validateCodeFormat(String code) {
        return code != null && FORMAT.matcher(code).matches();
    }

    /**
     * @throws IllegalArgumentException if the code is not well formed
     */
    public static int environmentFromCode(String code) {
        if (!validateCodeFormat(code)) {
            throw new IllegalArgumentException("Invalid invitation code: " + code);
        }
        // Character.digit in radix 36 maps digits to 0-9 and letters of either case to 10-35.
        // Keeping the low four bits gives '2' as 2, 'A' as 10, 'K' (20) as 4 and 'z' (35) as 3.
        return Character.digit(code.charAt(0), Character.MAX_RADIX) & LOW_BITS_FILTER;
    }
}
