/*
 * Read-only Gson target. The response JSON fills the private fields by name, and callers walk
 * stores, then each store's coords and timings, through getters. Nothing here sets values, so
 * missing keys leave objects and lists null and distance 0.
 */
package com.welretec.android.fragments.classes;

import java.util.List;

/**
 * One block of the store service's answer (Gson target): the stores near the asked point.
 */
public class Store_Detail {
    /**
     * Null when the response carries no stores key, so check it before iterating.
     */
    private List<StoresBean> stores;

    public List<StoresBean> getStores() {
        return stores;
    }

    public static class StoresBean {
        private String name;
        private String storeNum;
        private String storeType;
        private String emailID;
        private String streetName;
        private String city;
        private String state;
        private String zip;
        private String phone;
        private String promiseTime;
        /**
         * Parsed as a number, unlike the other store fields, which are all text.
         */
        private double distance;
        private CoordsBean coords;
        private List<TimingsBean> timings;

        public String getName() {
            return name;
        }

        public String getStoreNum() {
            return storeNum;
        }

        public String getStoreType() {
            return storeType;
        }

        public String getEmailID() {
            return emailID;
        }

        public String getStreetName() {
            return streetName;
        }

        public String getCity() {
            return city;
        }

        public String getState() {
            return state;
        }

        public String getZip() {
            return zip;
        }

        public String getPhone() {
            return phone;
        }

        public String getPromiseTime() {
            return promiseTime;
        }

        public double getDistance() {
            return distance;
        }

        public CoordsBean getCoords() {
            return coords;
        }

        public List<TimingsBean> getTimings() {
            return timings;
        }

        public static class CoordsBean {
            private String latitude;
            /**
             * The JSON key must be spelled lonigtude for Gson to fill this field. Both coordinates
             * arrive as strings, so callers must parse them.
             */
            private String lonigtude;

            public String getLatitude() {
                return latitude;
            }

            public String getLonigtude() {
                return lonigtude;
            }
        }

        /**
         * One open/close pair per list entry; the times stay as the strings the service sent.
         */
        public static class TimingsBean {
            private String open;
            private String close;

            public String getOpen() {
                return open;
            }

            public String getClose() {
                return close;
            }
        }
    }
}
