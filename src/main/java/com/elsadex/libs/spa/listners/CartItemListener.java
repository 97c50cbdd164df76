/*
 * Callback contract through which a CartItemDetails result is handed back to its caller.
 */
package com.elsadex.libs.spa.listners;

import com.elsadex.libs.spa.models.CartItemDetails;

public interface CartItemListener {

    void onCartItemDetailsFinished(CartItemDetails itemDetails);
}
