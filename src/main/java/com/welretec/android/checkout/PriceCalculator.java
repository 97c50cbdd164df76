/*
 * Keeps a running price that starts from AppState2's photo cost. add and accumulate behave the
 * same way. The internal total keeps full precision; only the returned values are rounded.
 */
package com.welretec.android.checkout;

import java.util.Locale;

public class PriceCalculator {

    private double total;

    public PriceCalculator() {
        total = AppState2.getInstance().getPhotoCost();
    }

    public double getPrice() {
        return round(total);
    }

    public double add(double value) {
        total += value;
        return round(total);
    }

    public double subtract(double value) {
        total -= value;
        return round(total);
    }

    public double accumulate(double value) {
        total += value;
        return round(total);
    }

    private double round(double value) {
        // Locale.US keeps a decimal point in the text, so Double.valueOf can parse it back; 3.456
        // gives "3.46" and then 3.46.
        return Double.valueOf(String.format(Locale.US,"%.2f", value));
    }
}
