package com.elsadex.libs.spa.models;

public class CartItemDetails {

    /**
     * Stays 0 until setmCartItemCount is called.
     */
    private int mCartItemCount;

    /**
     * Returns the count of the print items in the cart
     */
    public int getmCartItemCount() {
        return mCartItemCount;
    }

    /**
     * Updates the count of the print items in the cart
     */
    public void setmCartItemCount(int mCartItemCount) {
        this.mCartItemCount = mCartItemCount;
    }
}
