/*
 * Builds and edits a photo order held in one VendorOrderModel. addOrderItems turns each picked
 * image into a row of four products, built with the district or Walgreen builders depending on the
 * ID, and appends that row to the order list. The indexed getters and setters then read or change
 * single products by row and column, and getOrderTotals sums quantities per column. Every row is
 * built in the same column order, 4x6, 5x7, 8x10, 4x4, and the totals rely on that order.
 */
package com.welretec.android.checkout;

import com.welretec.android.model.DistrictPhotosEightTen;
import com.welretec.android.model.DistrictPhotosFiveSeven;
import com.welretec.android.model.DistrictPhotosFourFour;
import com.welretec.android.model.DistrictPhotosFourSix;
import com.welretec.android.model.MediaPickerModel;
import com.welretec.android.model.ProductModel;
import com.welretec.android.model.VendorOrderModel;
import com.welretec.android.model.WalgreenEightTen;
import com.welretec.android.model.WalgreenFiveSeven;
import com.welretec.android.model.WalgreenFourFour;
import com.welretec.android.model.WalgreenFourSix;

import java.util.ArrayList;
import java.util.List;

public class OrderManager2 {

    /**
     * The one order that every method here reads and writes; rows are added by addOrderItems and
     * dropped only by removeOrder or clearOrders.
     */
    final VendorOrderModel order = new VendorOrderModel();

    /**
     * An ID other than "DP" or "WAG" matches no case and adds nothing; grads is read only on the
     * "WAG" path.
     */
    public void addOrderItems(MediaPickerModel model, String disID, List<String> grads) {
        switch (disID) {
            case "DP":
                addDistrictPhotos(model);
                break;
            case "WAG":
                addWalgreenPhotos(model, grads);
                break;
        }
    }

    private void addDistrictPhotos(MediaPickerModel model) {
        // One row per key, in key order, so row i holds the image for key i and its four products
        // share the file name i + ".jpg".
        for (int i = 0; i < model.GetKeys().size(); i++) {

            // The URL is looked up by key; a key with no entry in the map gives a null URL, which
            // is passed to all four builders as is.
            String photoURL = model.GetImageHashMap().get(model.GetKeys().get(i));

            List<ProductModel> listModel = new ArrayList<>();

            listModel.add(new DistrictPhotosFourSix.DistrictPhotosFourSixBuilder(photoURL, photoFileName(i))
                    .build());

            listModel.add(new DistrictPhotosFiveSeven.DistrictPhotosFiveSevenBuilder(photoURL, photoFileName(i))
                    .build());

            listModel.add(new DistrictPhotosEightTen.DistrictPhotosEightTenBuilder(photoURL, photoFileName(i))
                    .build());

            listModel.add(new DistrictPhotosFourFour.DistrictPhotosFourFourBuilder(photoURL, photoFileName(i))
                    .build());

            // The row is appended, so calling addOrderItems twice with the same model adds the
            // same images twice.
            order.getOrderList().add(listModel);
        }
    }

    /**
     * grads must hold at least 15 entries, since indexes 0 to 14 go in order to each builder; a
     * shorter list makes List.get throw before the row is appended.
     */
    private void addWalgreenPhotos(MediaPickerModel model, List<String> grads) {
        for (int i = 0; i < model.GetKeys().size(); i++) {

            String photoURL = model.GetImageHashMap().get(model.GetKeys().get(i));

            List<ProductModel> listModel = new ArrayList<>();

            listModel.add(new WalgreenFourSix.WalgreenFourSixBuilder(photoURL, photoFileName(i), grads.get(0), grads.get(1), grads.get(2),
                    grads.get(3), grads.get(4), grads.get(5), grads.get(6), grads.get(7), grads.get(8), grads.get(9),
                    grads.get(10), grads.get(11), grads.get(12), grads.get(13), grads.get(14)).build());

            listModel.add(new WalgreenFiveSeven.WalgreenFiveSevenBuilder(photoURL, photoFileName(i), grads.get(0), grads.get(1), grads.get(2),
                    grads.get(3), grads.get(4), grads.get(5), grads.get(6), grads.get(7), grads.get(8), grads.get(9),
                    grads.get(10), grads.get(11), grads.get(12), grads.get(13), grads.get(14)).build());

            listModel.add(new WalgreenEightTen.WalgreenEightTenBuilder(photoURL, photoFileName(i), grads.get(0), grads.get(1), grads.get(2),
                    grads.get(3), grads.get(4), grads.get(5), grads.get(6), grads.get(7), grads.get(8), grads.get(9),
                    grads.get(10), grads.get(11), grads.get(12), grads.get(13), grads.get(14)).build());

            listModel.add(new WalgreenFourFour.WalgreenFourFourBuilder(photoURL, photoFileName(i), grads.get(0), grads.get(1), grads.get(2),
                    grads.get(3), grads.get(4), grads.get(5), grads.get(6), grads.get(7), grads.get(8), grads.get(9),
                    grads.get(10), grads.get(11), grads.get(12), grads.get(13), grads.get(14)).build());

            order.getOrderList().add(listModel);
        }
    }

    /**
     * Removes by index, so every later row moves down one place and its index changes.
     */
    public void removeOrder(int orderNumber) { order.getOrderList().remove(orderNumber);}

    public ArrayList<List<ProductModel>> getOrderList() { return order.getOrderList(); }

    /**
     * Row a, column b (0 to 3, in the 4x6, 5x7, 8x10, 4x4 order) gets quantity c.
     */
    public void setProductQuantity2(int a, int b, int c) { order.getOrderList().get(a).get(b).setProductQuantity(c); }

    /**
     * Only the first product of the row, the 4x6 column, receives the URL.
     */
    public void setProductUrl2(int order, String url) {this.order.getOrderList().get(order).get(0).setProductUrl(url);}

    public int getProductQuantity2(int a, int b) { return order.getOrderList().get(a).get(b).getProductQuantity(); }

    /**
     * Always reads from row 0, so a selects only the column; with an empty order the get throws.
     */
    public double getProductPrice2(int a) { return order.getOrderList().get(0).get(a).getProductPrice(); }

    public String getProductDescription2(int a) { return order.getOrderList().get(0).get(a).getProductDescription(); }

    public String getProductCode2(int a) { return order.getOrderList().get(0).get(a).getProductCode(); }

    public String getProductUploadUrl2(int a, int b) { return order.getOrderList().get(a).get(b).getProductUploadUrl(); }

    /**
     * Walks every row and adds each column's quantity to its total; for example two rows with 4x6
     * quantities 2 and 3 give fourBySix 5. An empty order gives all zeros, and a row with fewer
     * than four products makes get throw.
     */
    public OrderTotals getOrderTotals(){

        OrderTotals totals = new OrderTotals();

        for (int i = 0; i <order.getOrderList().size(); i ++) {
            totals.fourBySix = totals.fourBySix
                    + order.getOrderList().get(i).get(0).getProductQuantity();
            totals.fiveBySeven = totals.fiveBySeven
                    + order.getOrderList().get(i).get(1).getProductQuantity();
            totals.eightByTen = totals.eightByTen
                    + order.getOrderList().get(i).get(2).getProductQuantity();
            totals.fourByFour = totals.fourByFour
                    + order.getOrderList().get(i).get(3).getProductQuantity();
        }
        return totals;
    }


    /**
     * Inner class, so each instance belongs to an OrderManager2; its counters start at zero and
     * are filled only by getOrderTotals, which can reach the private fields.
     */
    public class OrderTotals {
        private int fourBySix = 0;
        private int fiveBySeven = 0;
        private int eightByTen = 0;
        private int fourByFour = 0;

        OrderTotals(){
        }

        public int getFourBySix() {
            return fourBySix;
        }

        public int getFiveBySeven() {
            return fiveBySeven;
        }

        public int getEightByTen() {
            return eightByTen;
        }

        public int getFourByFour() {
            return fourByFour;
        }

        /**
         * Width and height are fixed at 4 and 6 whatever the totals hold.
         */
        public int getWidth() {
            return 4;
        }

        public int getHeight() {
            return 6;
        }
    }

    /**
     * Plain multiplication, for example price 2.5 and quantity 3 give 7.5.
     */
    public double scalePrice(double price, int quantity) { return price * quantity; }

    /**
     * The row index becomes the file name, so row 3 gets "3.jpg".
     */
    String photoFileName(int fileName){
        return fileName + ".jpg";
    }

    public void clearOrders() { order.ResetOrderList();}
}
