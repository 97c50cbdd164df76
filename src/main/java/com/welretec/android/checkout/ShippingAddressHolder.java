/*
 * Holds the single shipping address set during checkout; the address stays null until set.
 */
package com.welretec.android.checkout;

import com.welretec.android.model.ShippingAddressModel;

public class ShippingAddressHolder {
    private ShippingAddressModel address;

    public void setAddress(ShippingAddressModel address) {
        this.address = address;
    }

    public ShippingAddressModel getAddress() {
        return address;
    }
}
