/*
 * Carries one stored order record as a mutable bean: a file index and a store index, a payment
 * flag, a numeric status, the total cost and quantity, a date string and a street name. Each field
 * has a plain getter and setter that store and return the value unchanged. No range checks are
 * made, and the fields are not checked against each other.
 */
package com.welretec.android.fragments.classes;

public class StoreJsonFile {
        private int JsonFileIndex;
        private boolean PaymentSuccessful;
        private int StoreIndex;
        /**
         * Status is a bare int with no named values here. A new instance starts it at 0, as it
         * does both indices and TotalQuantity, while PaymentSuccessful starts false.
         */
        private int Status;
        private double TotalCost;
        private int TotalQuantity;
        /**
         * The date is kept as text and never parsed here; date and streetName start null.
         */
        private String date;
        private String streetName;

        public StoreJsonFile() {
        }
        public int getJsonFileIndex() {
            return JsonFileIndex;
        }

        public void setJsonFileIndex(int JsonFileIndex) {
            this.JsonFileIndex = JsonFileIndex;
        }
        public boolean isPaymentSuccessful() {
            return PaymentSuccessful;
        }

        public void setPaymentSuccessful(boolean PaymentSuccessful) {
            this.PaymentSuccessful = PaymentSuccessful;
        }
        public int getStoreIndex() {
            return StoreIndex;
        }

        public void setStoreIndex(int StoreIndex) {
            this.StoreIndex = StoreIndex;
        }
        public int getStatus() {
            return Status;
        }

        public void setStatus(int Status) {
            this.Status = Status;
        }
        public double getTotalCost() {
            return TotalCost;
        }

        public void setTotalCost(double TotalCost) {
            this.TotalCost = TotalCost;
        }

        public String getDate() {
            return date;
        }

        public void setDate(String date) {
            this.date = date;
        }
        public int getTotalQuantity() {
            return TotalQuantity;
        }

        public void setTotalQuantity(int TotalQuantity) {
            this.TotalQuantity = TotalQuantity;
        }
        public String getStreetName() {
            return streetName;
        }

        public void setStreetName(String streetName) {
            this.streetName = streetName;
        }
    }
