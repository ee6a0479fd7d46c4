/*
 * Recognises two specific map files, Poker Defense 7.14 and 7.17, by exact byte length and then by
 * SHA-256 digest, and maps anything else to DEFAULT. The returned profile id is the input that
 * options and timing turn into a mode value.
 */
package org.welvitec.androidtest;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

final class EudMapProfile171 {
    static final int DEFAULT=0, POKER_DEFENSE_714=1, POKER_DEFENSE_717=2;
    private static final int POKER_714_BYTES=24_406_592, POKER_717_BYTES=34_931_216;
    private static final String POKER_714_SHA256=
            "4f47dd8a6ce3f500f17b6c9df5dc0a3463c877608e32c2a5a095c45de2cfea90";
    private static final String POKER_717_SHA256=
            "9587e8f448cdcb064d3af3adb1f0d0c3c1d0b6c19a66a8e21265be34a53371ca";

    private EudMapProfile171() {}

    /**
     * The length check runs first so that only files of the two known sizes are ever hashed. A
     * null array, any other size, or a digest mismatch falls through to DEFAULT.
     */
    static int identify(byte[] bytes) {
        if (bytes!=null && (bytes.length==POKER_714_BYTES || bytes.length==POKER_717_BYTES)) {
            try {
                byte[] hash=MessageDigest.getInstance("SHA-256").digest(bytes);
                StringBuilder hex=new StringBuilder(64);
                for (byte b:hash) {
                    // Each byte is written as two lowercase hex digits, high nibble first. This
                    // gives the 64-character string that the stored digests are compared against.
                    hex.append(Character.forDigit((b&255)>>>4,16));
                    hex.append(Character.forDigit(b&15,16));
                }
                String actual=hex.toString();
                if (bytes.length==POKER_714_BYTES && POKER_714_SHA256.equals(actual))
                    return POKER_DEFENSE_714;
                if (bytes.length==POKER_717_BYTES && POKER_717_SHA256.equals(actual))
                    return POKER_DEFENSE_717;
            } catch (NoSuchAlgorithmException ignored) {}
        }
        return DEFAULT;
    }

    /**
     * Both poker profiles yield 2, and every other id, including unknown ones, yields 1.
     */
    static int options(int data) { return data==POKER_DEFENSE_714||data==POKER_DEFENSE_717 ? 2 : 1; }
    static int timing(int data) { return data==POKER_DEFENSE_714||data==POKER_DEFENSE_717 ? 2 : 1; }
}
