package com.welretec.android.utils;

import android.util.Patterns;

public class InputValidator {

    public static boolean isNotEmpty(String text) {
        return text != null && text.length() > 0;
    }

    public static boolean isNotBlank(String text) {
        return text != null && text.trim().length() > 0;
    }

    public static boolean isFilled(String text) {
        return isNotBlank(text);
    }

    public static boolean isAlphabetic(String text) {
        return text != null && text.matches("[A-Za-z][A-Za-z ]*");
    }

    public static boolean isValidName(String text) {
        return isNotBlank(text) && isAlphabetic(text.trim());
    }

    public static boolean isValidEmail(String text) {
        return text != null && Patterns.EMAIL_ADDRESS.matcher(text).matches();
    }

    public static boolean isValidPhone(String text) {
        return text != null && text.matches("\\+?[0-9]{10,12}");
    }

    public static boolean isValidPhoneNumber(String text) {
        return text != null && text.matches("[0-9]{10}");
    }

    public static boolean isValidZipcode(String text) {
        return text != null && text.matches("[0-9]{5,6}");
    }

    public static boolean isValidPostalCode(String text) {
        return isValidZipcode(text);
    }

    public static boolean isPasswordLengthValid(String text) {
        return text != null && text.length() >= 8;
    }

    public static boolean isValidPassword(String text) {
        return isPasswordLengthValid(text);
    }

    public static boolean passwordsMatch(String password, String confirmation) {
        return password != null && password.equals(confirmation);
    }
}
