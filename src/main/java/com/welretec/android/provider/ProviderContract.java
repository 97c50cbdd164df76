/*
 * Defines the content URI that callers use to reach the order table through the provider.
 */
package com.welretec.android.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Provider contract. This class defines constants needed to work with the
 * content provider.
 */
public class ProviderContract {

    /**
     * The content:// style base URI of this provider.
     */
    static final Uri contentUri = Uri
            .parse("content://com.welretec.android.contentprovider");

    /* our main table API */
    public static final class Order implements OrderColumns {
        /**
         * Resolves to the base URI with "/order" appended, the only path the provider's UriMatcher
         * accepts.
         */
        public static final Uri orderContentUri = contentUri.buildUpon().appendPath("order").build();
    }

    /**
     * Columns of the order table
     */
    private interface OrderColumns extends BaseColumns {
    }
}
