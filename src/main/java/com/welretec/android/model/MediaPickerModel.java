/*
 * Keeps picked images as a map from Id to data plus a list of Ids in insertion order, along with a
 * separate device image count. The getters return the live collections, not copies.
 */
package com.welretec.android.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MediaPickerModel {

    private int deviceQuantity;
    private HashMap<Integer, String> imageHashMap = new HashMap<>();
    private List<Integer> keys = new ArrayList<>();

    public void AddImageData(Integer Id, String Data) {

        imageHashMap.put(Id, Data);
        // An Id added twice overwrites its map entry but appears twice in keys.
        keys.add(Id);

    }

    public void RemoveImageData(Integer Key) {

        if (keys.contains(Key)) {

            // Key is an Integer, so this calls remove(Object) and deletes that value, not the
            // element at that index.
            keys.remove(Key);
            imageHashMap.remove(Key);

        }

    }

    public HashMap<Integer, String> GetImageHashMap() {
        return imageHashMap;
    }

    public List<Integer> GetKeys() {
        return keys;
    }

    public int getDeviceImageQuantity() {
        return deviceQuantity;
    }

    public void setDeviceImageQuantity(int quantity) {
        this.deviceQuantity = quantity;
    }

}
