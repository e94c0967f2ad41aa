/*
 * Callers catch one subclass for one kind of refusal, as the example does with LoadFailed, or
 * catch the base type for all of them. Each message is fixed text except LimitExceeded's, which is
 * built from its arguments, and only SaveFailed and LoadFailed can carry a cause.
 */
package com.dranetor.common.keycode;

import java.io.IOException;

/**
 * Thrown when a keycode cannot be decoded, added, saved or loaded. Each kind of failure is a nested subclass.
 */
public class KeycodeException extends Exception {

    /**
     * The constructor is package-private, so subclasses can only be declared in this package;
     * outside code can catch them but cannot add new kinds.
     */
    KeycodeException(String message, Throwable cause) {
        super(message, cause);
    }

    public static class InvalidKeycode extends KeycodeException {
        public InvalidKeycode() { super("the keycode is not valid", null); }
    }

    public static class UnsupportedFormat extends KeycodeException {
        public UnsupportedFormat() { super("the keycode format is not supported", null); }
    }

    public static class PropertyNotFound extends KeycodeException {
        public PropertyNotFound() { super("no such property", null); }
    }

    public static class PropertyUnavailable extends KeycodeException {
        public PropertyUnavailable() { super("the property is known but has no merged value", null); }
    }

    public static class ProductConflict extends KeycodeException {
        public ProductConflict() { super("the keycode belongs to another product mixing group", null); }
    }

    public static class DuplicateKeycode extends KeycodeException {
        public DuplicateKeycode() { super("the keycode was already added", null); }
    }

    /**
     * @param which 1 if the value is below the feature's .Min, 2 if it is above its .Max
     */
    public static class LimitExceeded extends KeycodeException {
        public LimitExceeded(int which, String feature, long value, long limit) {
            // Any value of which other than 1 reads as the maximum. For example, which 1, feature
            // X, value -2 and limit 0 give "X would be -2, below its minimum 0".
            super(feature + " would be " + value + ", " + (which == 1 ? "below its minimum " : "above its maximum ") + limit, null);
        }
    }

    public static class SaveFailed extends KeycodeException {
        /**
         * Keeps the IOException as getCause, which the save test checks.
         */
        public SaveFailed(IOException cause) { super("the keycodes could not be saved", cause); }
    }

    public static class LoadFailed extends KeycodeException {
        public LoadFailed(IOException cause) { super("the keycodes could not be loaded", cause); }
        public LoadFailed() { super("the file holds no keycodes for this product", null); }
    }
}
