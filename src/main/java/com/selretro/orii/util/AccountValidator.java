package com.selretro.orii.util;

/**
 * Local checks of the account form. The server applies the same rules.
 */
public class AccountValidator {

    public static final int MIN_PASSWORD_LENGTH = 6;

    /**
     * An "@" after at least one character and a dot after the "@" with a character between.
     */
    public static boolean isEmailValid(String email) {
        int at = email.indexOf('@');
        return at > 0 && email.lastIndexOf('.') > at + 1;
    }

    public static boolean isPasswordValid(String password) {
        return password.length() >= MIN_PASSWORD_LENGTH;
    }
}
