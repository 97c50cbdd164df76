/*
 * Lazily created singleton holding a current shipping address, a saved address and a list of
 * addresses. getinstance builds the instance on its first call and returns that same instance
 * afterwards, so every caller shares these fields. It only stores the references it is given, and
 * all fields stay null until their setters run.
 */
package com.welretec.android.fragments.classes;

import java.util.List;

/**
 * Address manager class holds onto shipping addresses temporarily
 */
public class AddressManager {
   private static AddressManager _mInstance = null;
   private Shipping_Address currentShippingAddress;
   private Shipping_Address savedAddress;
   private List<Shipping_Address> shippingAddressList;

   /**
    * The lowercase name getinstance is what callers must use.
    */
   public static AddressManager getinstance() {

      if (_mInstance == null) {
         _mInstance = new AddressManager();
      }
      return _mInstance;
   }

   /**
    * Returns null until setShippingAddressList has been called.
    */
   public List<Shipping_Address> getShippingAddressList() {
      return shippingAddressList;
   }

   public void setShippingAddressList(List<Shipping_Address> shippingAddressList) {
      this.shippingAddressList = shippingAddressList;
   }

   public Shipping_Address getCurrentShippingAddress() {
      return currentShippingAddress;
   }

   public void setCurrentShippingAddress(Shipping_Address currentShippingAddress) {
      this.currentShippingAddress = currentShippingAddress;
   }

   public void setsavedAddress(Shipping_Address shippingAddress) {
      this.savedAddress = shippingAddress;
   }

   public Shipping_Address getsavedAddress() {
      return savedAddress;
   }

}
