/*
 * Maps SDK outcomes to integer codes and caller-facing text. getValue gives a code's number, and
 * getErrorFromInt turns a number back into a code. GetMessage builds the text for a code, adding
 * an optional suffix.
 */
package com.elsadex.libs.spa;

import android.content.Context;

/**
 * Status codes that the SDK returns to the caller in STATUS_CODE, with the text sent in
 * STATUS_MESSAGE. The value of each code is its position, as handleError reads it.
 */
public enum FFSDKStatusCode {
    /**
     * Each code's number is its position in this list. Reordering or inserting a constant
     * renumbers every code after it, so new codes belong at the end.
     */
    NO_VALID_IMAGES("No valid images"),
    USERID_INVALID_FORMAT("User id has an invalid format"),
    PROMOCODE_INVALID_FORMAT("Promo code has an invalid format"),
    FATAL_ERROR("Fatal error"),
    USER_CANCELED("User canceled"),
    NO_INTERNET("No internet connection"),
    SERVER_UNAVAILABLE("Server unavailable"),
    ORDER_COMPLETE("Order Complete"),
    INVALID_API_KEY("Invalid API key");

    private final String message;

    FFSDKStatusCode(String message) {
        this.message = message;
    }

    public int getValue() {
        return ordinal();
    }

    public static FFSDKStatusCode getErrorFromInt(int value) {
        // Any number outside 0 to 8, such as -1 or 9, falls back to FATAL_ERROR instead of
        // throwing.
        return value >= 0 && value < values().length ? values()[value] : FATAL_ERROR;
    }

    /**
     * The status text, followed by the optional message (the order id for ORDER_COMPLETE:
     * "Order Complete: 1234").
     */
    public static String GetMessage(FFSDKStatusCode status, Context context, String optionalMessage) {
        // A null or empty suffix gives the bare text, with no trailing colon.
        return optionalMessage == null || optionalMessage.isEmpty() ? status.message : status.message + ": " + optionalMessage;
    }
}
