/*
 * Process-wide holder, created on first use, for the current store JSON file, another store JSON
 * file, a list of them and a list of order strings. Fields stay null until their setters run, and
 * the getters return the stored references.
 */
package com.welretec.android.fragments.classes;

import java.util.List;

public class OrderManager {

    private  static OrderManager _mInstance = null;
    private StoreJsonFile currentStoreJsonFile;
    private StoreJsonFile storeJsonFile;
    private List<StoreJsonFile> storeJsonFileList;
    private List<String> orderList;

    /**
     * Creates the single instance on the first call and returns the same object afterwards.
     */
    public static OrderManager getinstance() {

        if (_mInstance == null) {
            _mInstance = new OrderManager();
        }
        return _mInstance;
    }

    public List<StoreJsonFile> getStoreJsonFileList() {
        return storeJsonFileList;
    }

    public void setStoreJsonFileList(List<StoreJsonFile> storeJsonFileList) {
        this.storeJsonFileList = storeJsonFileList;
    }

    public StoreJsonFile getCurrentStoreJsonFile() {
        return currentStoreJsonFile;
    }

    public void setCurrentStoreJsonFile(StoreJsonFile currentStoreJsonFile) {
        this.currentStoreJsonFile = currentStoreJsonFile;
    }

    public StoreJsonFile getStoreJsonFile() {
        return storeJsonFile;
    }

    public void setStoreJsonFile(StoreJsonFile storeJsonFile) {
        this.storeJsonFile = storeJsonFile;
    }

    public List<String> getOrderList() {
        return orderList;
    }

    public void setOrderList(List<String> orderList) {
        this.orderList = orderList;
    }

}
