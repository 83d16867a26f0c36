/*
 * Each nextString call refills one shared buffer and copies it into a new String, so calls on one
 * instance must not run at the same time.
 */
package uk.co.elririx.cphelpers.objects;

import java.security.SecureRandom;

/**
 * Random text of a fixed length from upper-case letters and digits.
 */
public class RandomString {

    private static final char[] SYMBOLS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".toCharArray();

    private final SecureRandom random = new SecureRandom();
    private final char[] buffer;

    public RandomString(int length) {
        buffer = new char[length];
    }

    public String nextString() {
        for (int i = 0; i < buffer.length; i++) {
            // nextInt(36) gives 0 to 35, so each symbol is equally likely; a length of 0 gives an
            // empty string.
            buffer[i] = SYMBOLS[random.nextInt(SYMBOLS.length)];
        }
        return new String(buffer);
    }
}
