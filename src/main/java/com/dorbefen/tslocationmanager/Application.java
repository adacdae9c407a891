/*
 * Three string helpers that all return their argument unchanged: decrypt and dpIlvIigdm both
 * forward to decode, so a null input comes back as null.
 */
package com.dorbefen.tslocationmanager;

/**
 * Stand-in for the library's hidden-string decoder, which is not part of this code base.
 * It decodes nothing: every call returns its argument as it is, so the hidden strings read as "".
 */
public class Application {

    public static String decode(String s) {
        return s;
    }

    public static String decrypt(String s) {
        return decode(s);
    }

    public static String dpIlvIigdm(String s) {
        return decode(s);
    }
}
