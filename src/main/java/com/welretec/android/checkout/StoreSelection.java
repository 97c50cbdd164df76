/*
 * Holds the list of stores and the chosen store, starting with an empty list and a blank store so
 * both getters return non-null values until a setter is given null; setters keep the passed
 * reference.
 */
package com.welretec.android.checkout;

import com.welretec.android.fragments.classes.Store_Detail;

import java.util.ArrayList;
import java.util.List;

public class StoreSelection {
    private Store_Detail.StoresBean selectedStore = new Store_Detail.StoresBean();
    private List<Store_Detail.StoresBean> stores = new ArrayList<>();

    public List<Store_Detail.StoresBean> getStores() {
        return stores;
    }
    public void setStores(List<Store_Detail.StoresBean> stores) {
        this.stores = stores;
    }

    public Store_Detail.StoresBean getSelectedStore() {
        return this.selectedStore;
    }
    public void setSelectedStore(Store_Detail.StoresBean store) {
        this.selectedStore = store;
    }
}
