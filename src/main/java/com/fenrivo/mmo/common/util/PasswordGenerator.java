/*
 * Builds random strings from the digit, lower-case and upper-case groups that a builder enables,
 * drawing each character with SecureRandom. Configure PasswordGeneratorBuilder, call build once,
 * then call generate for each string.
 */
package com.fenrivo.mmo.common.util;

import java.security.SecureRandom;

public final class PasswordGenerator {
    private static final String DIGITS = "0123456789";
    private static final String LOWER = "abcdefghijklmnopqrstuvwxyz";
    private static final String UPPER = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    private final String characters;
    private final SecureRandom random = new SecureRandom();

    private PasswordGenerator(String characters) {
        this.characters = characters;
    }

    /**
     * Every character is drawn independently from all the groups the builder enabled.
     */
    public String generate(int length) {
        // Capacity is the requested length; a length of 0 returns an empty string.
        StringBuilder password = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            password.append(characters.charAt(random.nextInt(characters.length())));
        }
        return password.toString();
    }

    public static class PasswordGeneratorBuilder {
        private boolean digits;
        private boolean lower;
        private boolean upper;

        public PasswordGeneratorBuilder useDigits(boolean digits) {
            this.digits = digits;
            return this;
        }

        public PasswordGeneratorBuilder useLower(boolean lower) {
            this.lower = lower;
            return this;
        }

        public PasswordGeneratorBuilder useUpper(boolean upper) {
            this.upper = upper;
            return this;
        }

        /**
         * Groups are joined in the order digits, lower, upper. With no group enabled the set is
         * empty, so generate throws IllegalArgumentException from nextInt(0) for any positive
         * length.
         */
        public PasswordGenerator build() {
            return new PasswordGenerator((digits ? DIGITS : "") + (lower ? LOWER : "") + (upper ? UPPER : ""));
        }
    }
}
