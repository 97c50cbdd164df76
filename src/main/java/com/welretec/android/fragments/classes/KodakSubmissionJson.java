/*
 * Models a nested JSON record as plain fields that Gson fills by reflection, with getters and
 * setters for each. The top-level record holds user, coupon and app version strings, one vendor
 * and one consumer details object, and lists of order lines and assets. Order lines nest product
 * code, attribute and price beans, and assets nest a URL bean and a key/value details bean. The
 * static factories parse JSON text either directly or, given a key, after org.json first pulls the
 * value stored under that key out of an outer object. Each factory call builds its own Gson
 * instance, and no state is shared between objects.
 */
package com.welretec.android.fragments.classes;

import com.google.gson.reflect.TypeToken;
import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gson sets the private fields directly through reflection, so parsing needs no setters. Each
 * field name, in its exact case, is the JSON key it is read from.
 */
public class KodakSubmissionJson {

    /**
     * A key whose case differs, such as userId for UserID, is not matched, and the field keeps its
     * default of null.
     */
    private String UserID;
    private String Coupon;
    private String AppVersion;
    /**
     * Built from a nested JSON object under the key VendorDetails; when that key is absent the
     * field stays null rather than holding an empty bean.
     */
    private VendorDetailsBean VendorDetails;
    private ConsumerDetailsBean ConsumerDetails;
    /**
     * Gson fills a List-typed field with an ArrayList of the element bean; a missing key leaves it
     * null, not empty, so code that iterates it needs a null check.
     */
    private List<OrderLineListBean> OrderLineList;
    private List<AssetListBean> AssetList;

    /**
     * Hands the whole string to Gson.fromJson with this class as the target. Nothing is caught here, so
     * any failure from that call reaches the caller.
     */
    public static KodakSubmissionJson objectFromData(String str) {

        return new Gson().fromJson(str, KodakSubmissionJson.class);
    }

    /**
     * Parses str as an outer org.json object, reads the value stored under key as a string, and
     * hands that text to Gson, so the value under key must itself parse into this class.
     */
    public static KodakSubmissionJson objectFromData(String str, String key) {

        try {
            JSONObject jsonObject = new JSONObject(str);

            // getString throws JSONException when key is missing, which sends control to the catch
            // below.
            return new Gson().fromJson(jsonObject.getString(key), KodakSubmissionJson.class);
        } catch (JSONException e) {
            // Only org.json errors are handled here: a malformed outer string or an absent key is
            // printed and becomes a null result, while a Gson parse error on the inner text is
            // unchecked and still reaches the caller.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Parses a top-level JSON array whose elements each have this class's shape.
     */
    public static List<KodakSubmissionJson> arrayKodakJSONFromData(String str) {

        // The anonymous TypeToken subclass keeps the generic element type that erasure would drop,
        // so Gson builds KodakSubmissionJson elements instead of generic maps.
        Type listType = new TypeToken<ArrayList<KodakSubmissionJson>>() {
        }.getType();

        return new Gson().fromJson(str, listType);
    }

    /**
     * The return type is a raw ArrayList, so the element type is unchecked at compile time and
     * callers must cast each element to KodakSubmissionJson themselves.
     */
    public static ArrayList arrayKodakJSONFromData(String str, String key) {

        try {
            JSONObject jsonObject = new JSONObject(str);
            Type listType = new TypeToken<ArrayList<KodakSubmissionJson>>() {
            }.getType();

            return new Gson().fromJson(jsonObject.getString(key), listType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Unlike objectFromData(str, key), which yields null on the same failure, this returns a
        // new empty list when the outer string is malformed or the key is missing.
        return new ArrayList();
    }

    /**
     * Returns the stored list itself rather than a copy, so changes made through it show up in
     * this object.
     */
    public List<OrderLineListBean> getOrderLineList() {
        return OrderLineList;
    }

    public void setOrderLineList(List<OrderLineListBean> OrderLineList) {
        this.OrderLineList = OrderLineList;
    }

    public List<AssetListBean> getAssetList() {
        return AssetList;
    }

    public void setAssetList(List<AssetListBean> AssetList) {
        this.AssetList = AssetList;
    }

    public VendorDetailsBean getVendorDetails() {
        return VendorDetails;
    }

    public void setVendorDetails(VendorDetailsBean VendorDetails) {
        this.VendorDetails = VendorDetails;
    }

    public ConsumerDetailsBean getConsumerDetails() {
        return ConsumerDetails;
    }

    public void setConsumerDetails(ConsumerDetailsBean ConsumerDetails) {
        this.ConsumerDetails = ConsumerDetails;
    }

    public String getUserID() {
        return UserID;
    }

    public void setUserID(String UserID) {
        this.UserID = UserID;
    }

    public String getCoupon() {
        return Coupon;
    }

    public void setCoupon(String Coupon) {
        this.Coupon = Coupon;
    }

    public String getAppVersion() {
        return AppVersion;
    }

    public void setAppVersion(String AppVersion) {
        this.AppVersion = AppVersion;
    }

    /**
     * Vendor block of the record, with the same four parsing factories as the outer class; each
     * behaves like its outer counterpart but targets this bean.
     */
    public static class VendorDetailsBean {

        private String VendorID;
        private String VendorEmailID;
        private String VendorOutletID;
        private String VendorOutletAddress;
        private String VendorCity;
        private String VendorState;
        private String VendorCountry;
        private String VendorZip;
        private String VendorPhone;

        public static VendorDetailsBean objectFromData(String str) {

            return new Gson().fromJson(str, VendorDetailsBean.class);
        }

        public static VendorDetailsBean objectFromData(String str, String key) {

            try {
                JSONObject jsonObject = new JSONObject(str);

                return new Gson().fromJson(jsonObject.getString(key), VendorDetailsBean.class);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        public static List<VendorDetailsBean> arrayVendorDetailsBeanFromData(String str) {

            Type listType = new TypeToken<ArrayList<VendorDetailsBean>>() {
            }.getType();

            return new Gson().fromJson(str, listType);
        }

        /**
         * Declared as List<VendorDetailsBean>, while the outer class and ConsumerDetailsBean
         * declare a raw ArrayList for the same keyed variant; the failure path still returns a new
         * empty list.
         */
        public static List<VendorDetailsBean> arrayVendorDetailsBeanFromData(String str, String key) {

            try {
                JSONObject jsonObject = new JSONObject(str);
                Type listType = new TypeToken<ArrayList<VendorDetailsBean>>() {
                }.getType();

                return new Gson().fromJson(jsonObject.getString(key), listType);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return new ArrayList();
        }

        public String getVendorID() {
            return VendorID;
        }

        public void setVendorID(String VendorID) {
            this.VendorID = VendorID;
        }

        public String getVendorEmailID() {
            return VendorEmailID;
        }

        public void setVendorEmailID(String VendorEmailID) {
            this.VendorEmailID = VendorEmailID;
        }

        public String getVendorOutletID() {
            return VendorOutletID;
        }

        public void setVendorOutletID(String VendorOutletID) {
            this.VendorOutletID = VendorOutletID;
        }

        public String getVendorOutletAddress() {
            return VendorOutletAddress;
        }

        public void setVendorOutletAddress(String VendorOutletAddress) {
            this.VendorOutletAddress = VendorOutletAddress;
        }

        public String getVendorCity() {
            return VendorCity;
        }

        public void setVendorCity(String VendorCity) {
            this.VendorCity = VendorCity;
        }

        public String getVendorState() {
            return VendorState;
        }

        public void setVendorState(String VendorState) {
            this.VendorState = VendorState;
        }

        public String getVendorCountry() {
            return VendorCountry;
        }

        public void setVendorCountry(String VendorCountry) {
            this.VendorCountry = VendorCountry;
        }

        public String getVendorZip() {
            return VendorZip;
        }

        public void setVendorZip(String VendorZip) {
            this.VendorZip = VendorZip;
        }

        public String getVendorPhone() {
            return VendorPhone;
        }

        public void setVendorPhone(String VendorPhone) {
            this.VendorPhone = VendorPhone;
        }
    }

    /**
     * Consumer block. ConsumerFirstName and ConsumerName are separate keys, and nothing here
     * derives one from the other.
     */
    public static class ConsumerDetailsBean {

        private String ConsumerID;
        private String ConsumerAddress;
        private String ConsumerFirstName;
        private String ConsumerName;
        private String ConsumerCity;
        private String ConsumerState;
        private String ConsumerCountry;
        private String ConsumerZip;
        private String ConsumerPhone;
        private String ConsumerEmail;

        public static ConsumerDetailsBean objectFromData(String str) {

            return new Gson().fromJson(str, ConsumerDetailsBean.class);
        }

        public static ConsumerDetailsBean objectFromData(String str, String key) {

            try {
                JSONObject jsonObject = new JSONObject(str);

                return new Gson().fromJson(jsonObject.getString(key), ConsumerDetailsBean.class);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        public static List<ConsumerDetailsBean> arrayConsumerDetailsBeanFromData(String str) {

            Type listType = new TypeToken<ArrayList<ConsumerDetailsBean>>() {
            }.getType();

            return new Gson().fromJson(str, listType);
        }

        /**
         * Returns a raw ArrayList, as the outer class's keyed array factory does, so elements come
         * back typed as Object at compile time.
         */
        public static ArrayList arrayConsumerDetailsBeanFromData(String str, String key) {

            try {
                JSONObject jsonObject = new JSONObject(str);
                Type listType = new TypeToken<ArrayList<ConsumerDetailsBean>>() {
                }.getType();

                return new Gson().fromJson(jsonObject.getString(key), listType);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return new ArrayList();
        }

        public String getConsumerID() {
            return ConsumerID;
        }

        public void setConsumerID(String ConsumerID) {
            this.ConsumerID = ConsumerID;
        }

        public String getConsumerAddress() {
            return ConsumerAddress;
        }

        public void setConsumerAddress(String ConsumerAddress) {
            this.ConsumerAddress = ConsumerAddress;
        }

        public String getConsumerFirstName() {
            return ConsumerFirstName;
        }

        public void setConsumerFirstName(String ConsumerFirstName) {
            this.ConsumerFirstName = ConsumerFirstName;
        }

        public String getConsumerName() {
            return ConsumerName;
        }

        public void setConsumerName(String ConsumerName) {
            this.ConsumerName = ConsumerName;
        }

        public String getConsumerCity() {
            return ConsumerCity;
        }

        public void setConsumerCity(String ConsumerCity) {
            this.ConsumerCity = ConsumerCity;
        }

        public String getConsumerState() {
            return ConsumerState;
        }

        public void setConsumerState(String ConsumerState) {
            this.ConsumerState = ConsumerState;
        }

        public String getConsumerCountry() {
            return ConsumerCountry;
        }

        public void setConsumerCountry(String ConsumerCountry) {
            this.ConsumerCountry = ConsumerCountry;
        }

        public String getConsumerZip() {
            return ConsumerZip;
        }

        public void setConsumerZip(String ConsumerZip) {
            this.ConsumerZip = ConsumerZip;
        }

        public String getConsumerPhone() {
            return ConsumerPhone;
        }

        public void setConsumerPhone(String ConsumerPhone) {
            this.ConsumerPhone = ConsumerPhone;
        }

        public String getConsumerEmail() {
            return ConsumerEmail;
        }

        public void setConsumerEmail(String ConsumerEmail) {
            this.ConsumerEmail = ConsumerEmail;
        }
    }

    /**
     * One order line. This bean and its nested beans have no static factories; they are filled
     * when Gson parses an enclosing object that contains them, or through the setters.
     */
    public static class OrderLineListBean {

        private String OrderLineID;
        /**
         * Primitive fields take Java defaults when their key is absent: Quantity reads as 0 and
         * Printable as false, with no way to tell a missing value from an explicit one.
         */
        private int Quantity;
        private ProductCodeBean ProductCode;
        private String ProductType;
        private boolean Printable;
        private ProductAttributesBean ProductAttributes;
        /**
         * A list of price records for this line; null when the key is missing.
         */
        private List<PriceableBean> Priceable;
        /**
         * Plain strings read from a JSON array under the key AssetItem.
         */
        private List<String> AssetItem;

        public String getOrderLineID() {
            return OrderLineID;
        }

        public void setOrderLineID(String OrderLineID) {
            this.OrderLineID = OrderLineID;
        }

        public int getQuantity() {
            return Quantity;
        }

        public void setQuantity(int Quantity) {
            this.Quantity = Quantity;
        }

        public ProductCodeBean getProductCode() {
            return ProductCode;
        }

        public void setProductCode(ProductCodeBean ProductCode) {
            this.ProductCode = ProductCode;
        }

        public String getProductType() {
            return ProductType;
        }

        public void setProductType(String ProductType) {
            this.ProductType = ProductType;
        }

        public boolean getPrintable() {
            return Printable;
        }

        public void setPrintable(boolean Printable) {
            this.Printable = Printable;
        }

        public ProductAttributesBean getProductAttributes() {
            return ProductAttributes;
        }

        public void setProductAttributes(ProductAttributesBean ProductAttributes) {
            this.ProductAttributes = ProductAttributes;
        }

        public List<PriceableBean> getPriceable() {
            return Priceable;
        }

        public void setPriceable(List<PriceableBean> Priceable) {
            this.Priceable = Priceable;
        }

        public List<String> getAssetItem() {
            return AssetItem;
        }

        public void setAssetItem(List<String> AssetItem) {
            this.AssetItem = AssetItem;
        }

        public static class ProductCodeBean {

            private String Description;
            /**
             * Read from the lowercase key text, while its sibling uses the capitalised key
             * Description; both must match the payload exactly.
             */
            private String text;

            public String getDescription() {
                return Description;
            }

            public void setDescription(String Description) {
                this.Description = Description;
            }

            public String getText() {
                return text;
            }

            public void setText(String text) {
                this.text = text;
            }
        }

        /**
         * A single key/value pair. ProductAttributes is one object, not a list, so a line carries
         * at most one attribute in this model.
         */
        public static class ProductAttributesBean {

            private String Key;
            private String Value;

            public String getKey() {
                return Key;
            }

            public void setKey(String Key) {
                this.Key = Key;
            }

            public String getValue() {
                return Value;
            }

            public void setValue(String Value) {
                this.Value = Value;
            }
        }

        /**
         * Price values for a line. Every amount is a double that defaults to 0.0 when absent, and
         * nothing in this class computes or checks Total against SubTotal or the per-unit amounts
         * against Quantity.
         */
        public static class PriceableBean {

            private double SubTotalEach;
            private double TotalEach;
            private double SubTotal;
            private double Total;
            /**
             * Read from the lowercase key currency, unlike the capitalised amount keys.
             */
            private String currency;

            public String getCurrency() {
                return currency;
            }

            public void setCurrency(String currency) {
                this.currency = currency;
            }

            public double getSubTotalEach() {
                return SubTotalEach;
            }

            public void setSubTotalEach(double SubTotalEach) {
                this.SubTotalEach = SubTotalEach;
            }

            public double getTotalEach() {
                return TotalEach;
            }

            public void setTotalEach(double TotalEach) {
                this.TotalEach = TotalEach;
            }

            public double getSubTotal() {
                return SubTotal;
            }

            public void setSubTotal(double SubTotal) {
                this.SubTotal = SubTotal;
            }

            public double getTotal() {
                return Total;
            }

            public void setTotal(double Total) {
                this.Total = Total;
            }
        }
    }

    /**
     * One asset entry. The URL sits one level down in AssetURLBean rather than being held as a
     * plain string, so the payload shape is an AssetURL object holding a URL key.
     */
    public static class AssetListBean {

        private String AssetID;
        private String TypeOfAsset;
        private AssetURLBean AssetURL;
        private OrderAssetDetailsBean OrderAssetDetails;

        public String getAssetID() {
            return AssetID;
        }

        public void setAssetID(String AssetID) {
            this.AssetID = AssetID;
        }

        public String getTypeOfAsset() {
            return TypeOfAsset;
        }

        public void setTypeOfAsset(String TypeOfAsset) {
            this.TypeOfAsset = TypeOfAsset;
        }

        public AssetURLBean getAssetURL() {
            return AssetURL;
        }

        public void setAssetURL(AssetURLBean AssetURL) {
            this.AssetURL = AssetURL;
        }

        public OrderAssetDetailsBean getOrderAssetDetails() {
            return OrderAssetDetails;
        }

        public void setOrderAssetDetails(OrderAssetDetailsBean OrderAssetDetails) {
            this.OrderAssetDetails = OrderAssetDetails;
        }

        public static class AssetURLBean {

            private String URL;

            public String getURL() {
                return URL;
            }

            public void setURL(String URL) {
                this.URL = URL;
            }
        }

        /**
         * Same key/value shape as ProductAttributesBean but a separate type, so an instance of one
         * cannot be assigned to a field of the other.
         */
        public static class OrderAssetDetailsBean {

            private String Key;
            private String Value;

            public String getKey() {
                return Key;
            }

            public void setKey(String Key) {
                this.Key = Key;
            }

            public String getValue() {
                return Value;
            }

            public void setValue(String Value) {
                this.Value = Value;
            }
        }
    }
}
