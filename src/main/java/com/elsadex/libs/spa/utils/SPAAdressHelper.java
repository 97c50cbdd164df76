/*
 * Both entry points run one content query over contact data rows and fold the rows into a single
 * FFUserInfo. They differ only in the URI and the lookup-key filter. Each row carries a MIME type
 * that says which of its generic columns hold a name, email, phone or postal address. A null
 * cursor or a contact with no rows yields an FFUserInfo of empty strings.
 */
package com.elsadex.libs.spa.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;

import com.elsadex.libs.spa.models.FFUserInfo;

/**
 * Reads a name, email, phone and postal address from the contacts: the device owner's profile
 * or a picked contact. Fields that the contact lacks stay empty.
 */
public class SPAAdressHelper {

    public static FFUserInfo getProfileInfo(Context context) {
        // Appending the data directory gives every data row of the owner's profile, so no
        // selection is needed.
        Uri uri = Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI, ContactsContract.Contacts.Data.CONTENT_DIRECTORY);
        return read(context, uri, null, null);
    }

    public static FFUserInfo getContactInfo(String lookupKey, Context context) {
        // The lookup key is bound to the "?" placeholder. The query matches every data row stored
        // under that key.
        return read(context, Data.CONTENT_URI, Data.LOOKUP_KEY + " = ?", new String[]{lookupKey});
    }

    private static FFUserInfo read(Context context, Uri uri, String selection, String[] args) {
        // Starting from empty strings means absent kinds reach FFUserInfo as "" rather than null.
        String email = "", street = "", city = "", region = "", postalCode = "", phone = "", firstName = "", lastName = "";
        Cursor cursor = context.getContentResolver().query(uri, null, selection, args, null);
        if (cursor != null) {
            // Later rows of the same kind overwrite earlier ones. A contact with both a home and a
            // work email yields whichever row comes last.
            while (cursor.moveToNext()) {
                String mime = value(cursor, Data.MIMETYPE);
                // The MIME type decides what the shared data columns mean in this row, so each
                // kind reads its own column names.
                if (StructuredName.CONTENT_ITEM_TYPE.equals(mime)) {
                    firstName = value(cursor, StructuredName.GIVEN_NAME);
                    lastName = value(cursor, StructuredName.FAMILY_NAME);
                } else if (Email.CONTENT_ITEM_TYPE.equals(mime)) {
                    email = value(cursor, Email.ADDRESS);
                } else if (Phone.CONTENT_ITEM_TYPE.equals(mime)) {
                    phone = value(cursor, Phone.NUMBER);
                } else if (StructuredPostal.CONTENT_ITEM_TYPE.equals(mime)) {
                    street = value(cursor, StructuredPostal.STREET);
                    city = value(cursor, StructuredPostal.CITY);
                    region = value(cursor, StructuredPostal.REGION);
                    postalCode = value(cursor, StructuredPostal.POSTCODE);
                }
            }
            // The cursor is closed only after every row has been read.
            cursor.close();
        }
        return new FFUserInfo(email, street, city, region, postalCode, phone, firstName, lastName);
    }

    private static String value(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        // A column missing from the cursor gives index -1, and a null cell also becomes "".
        String value = index < 0 ? null : cursor.getString(index);
        return value == null ? "" : value;
    }
}
