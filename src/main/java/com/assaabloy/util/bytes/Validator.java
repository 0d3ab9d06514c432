/*
 * Provides static argument checks that throw IllegalArgumentException when a number, string, byte
 * array or collection breaks a rule. Each message is built from the name the caller passes in.
 */
package com.assaabloy.util.bytes;

import java.util.Collection;

public final class Validator {
    /**
     * Both bounds are inclusive, so between(10, 0, 10, "x") passes and 11 fails.
     */
    public static void between(int value, int min, int max, String name) {
        if (value < min || value > max) {
            throw new IllegalArgumentException(name + " must be between " + min + " and " + max + ", got value: " + value);
        }
    }

    /**
     * Reports only the first required value that is missing; membership uses the contains method
     * of values, and an empty required collection always passes.
     */
    public static void containsAll(Collection<?> values, Collection<?> required, String name) {
        for (Object requiredValue : required) {
            if (!values.contains(requiredValue)) {
                throw new IllegalArgumentException(name + " is missing required value " + requiredValue.toString());
            }
        }
    }

    /**
     * Compares backwards from the last byte, so {1,2,3} ends with {2,3}; an empty tail always
     * passes.
     */
    public static void endsWith(byte[] data, byte[] tail, String name) {
        for (int i = 1; i <= tail.length; ++i) {
            if (data[data.length - i] != tail[tail.length - i]) {
                throw new IllegalArgumentException(name + " data invalid");
            }
        }
    }

    public static void length(byte[] data, int lengthMin, int lengthMax, String name) {
        // A null array is reported as "is required" before any length is checked, and both length
        // bounds are inclusive.
        notNull(data, name);
        if (data.length > lengthMax || data.length < lengthMin) {
            throw new IllegalArgumentException(name + " must be between " + lengthMin + " and " + lengthMax + " bytes");
        }
    }

    public static void length(byte[] data, int length, String name) {
        notNull(data, name);
        if (data.length != length) {
            throw new IllegalArgumentException(name + " must be " + length + " bytes");
        }
    }

    public static void notEmpty(String value, String name) {
        // Null and "" are treated the same and are both rejected as empty.
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException(name + " is empty");
        }
    }

    public static void notEmpty(byte[] data, String name) {
        notNull(data, name);
        if (data.length == 0) {
            throw new IllegalArgumentException(name + " is empty");
        }
    }

    public static void notNegative(long value, String name) {
        // Zero passes; only values below zero are rejected.
        if (value < 0) {
            throw new IllegalArgumentException(name + " must be a positive number");
        }
    }

    public static void notNull(Object object, String name) {
        if (object == null) {
            throw new IllegalArgumentException(name + " is required");
        }
    }

    public static void startsWith(byte[] data, byte[] header, String name) {
        // Compares the leading bytes of data with header; an empty header always passes.
        for (int i = 0; i < header.length; ++i) {
            if (data[i] != header[i]) {
                throw new IllegalArgumentException(name + " data invalid");
            }
        }
    }

    public static void validateLength(String value, int minLength, int maxLength, String name) {
        // Because notEmpty runs first, null or empty strings are rejected even when minLength is
        // 0.
        notEmpty(value, name);
        if (value.length() > maxLength || value.length() < minLength) {
            throw new IllegalArgumentException(name + " must be between " + minLength +  " and " + maxLength + " characters");
        }
    }

    /**
     * Stops at the first element missing from validValues; an empty values collection passes.
     * Unlike the other checks, these two are instance methods.
     */
    public <T> void elementsInCollection(Collection<T> values, Collection<T> validValues, String name) {
        for (T value : values) {
            inCollection(value, validValues, name);
        }
    }

    public <T> void inCollection(T value, Collection<T> validValues, String name) {
        if (!validValues.contains(value)) {
            throw new IllegalArgumentException(name + " is invalid. Valid values are " + validValues.toString());
        }
    }
}
