package com.welretec.android.fragments.classes;

/**
 * The card payment's details for the payment form; the form creates it and sets nothing on it.
 */
public class Stripe_Details {
}
