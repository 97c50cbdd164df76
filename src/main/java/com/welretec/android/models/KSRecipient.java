/*
 * Represents one entry in a recipient list: a known user, a device contact, or a row identified
 * only by its type code. The type decides which of user or contact is set, how the JSON form is
 * laid out, and how compareTo orders entries. The selected flag backs the KSSelectable toggling
 * and travels in the Parcel but not in JSON.
 */
package com.welretec.android.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.welretec.android.interfaces.KSSelectable;

import org.json.JSONException;
import org.json.JSONObject;

public class KSRecipient implements KSSelectable, Parcelable, Comparable<KSRecipient> {

    /**
     * Type codes stored in type; in JSON only PEOPLE_YOU_LOVE and MOST_RECENT carry a user, and
     * the other codes carry neither a user nor a contact.
     */
    public static final int PEOPLE_YOU_LOVE = 1;
    public static final int MOST_RECENT = 2;
    public static final int DEVICE_CONTACT = 3;

    public static final int PYL_CTA = 4;

    public static final int PRINTS_FOR_YOU = 5;
    public static final int ADD_PYL = 6;
    public static final int SOMEONE_ELSE = 7;

    private int type;
    private KSUser user;
    private KSDeviceContact contact;

    private boolean selected;

    public KSRecipient(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Requires a "type" key; a user is parsed only for the two user-backed types, under "user" or
     * "recentUser" respectively, so every other type comes back with user and contact null and
     * selected false.
     */
    public KSRecipient(JSONObject object) throws JSONException {
        this.type = object.getInt("type");

        switch (this.type) {
            case PEOPLE_YOU_LOVE:
                this.user = new KSUser(object.getJSONObject("user"));
                break;
            case MOST_RECENT:
                this.user = new KSUser(object.getJSONObject("recentUser"));
                break;
        }
    }

    /**
     * Mirrors the JSON constructor's key choice; for the two user-backed types the user must be
     * non-null here, since its toJson is called directly.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("type", this.type);

        switch (this.type) {
            case PEOPLE_YOU_LOVE:
                object.put("user", this.user.toJson());
                break;
            case MOST_RECENT:
                object.put("recentUser", this.user.toJson());
                break;
        }

        return object;
    }

    public KSRecipient(int type) {
        this.type = type;
    }

    public KSRecipient(KSUser user, int type) {
        this.type = type;
        this.user = user;
        this.contact = null;

        this.selected = false;
    }

    public KSRecipient(KSDeviceContact contact) {
        this.type = DEVICE_CONTACT;
        this.user = null;
        this.contact = contact;

        this.selected = false;
    }

    public KSRecipient(int type, KSUser user, KSRecentUser recent, KSDeviceContact contact) {
        this.type = type;
        this.user = user;
        this.contact = contact;

        this.selected = false;
    }

    public void setUser(KSUser user) {
        this.user = user;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public KSUser getUser() {
        return user;
    }

    public KSDeviceContact getDeviceContact() {
        return contact;
    }

    @Override
    public boolean isSelected() {
        return this.selected;
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public void toggle() {
        this.setSelected(!selected);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(this.type);
        out.writeParcelable(this.user, 0);
        out.writeParcelable(this.contact, 0);

        out.writeInt(this.selected ? 1 : 0);
    }

    private void readFromParcel(Parcel in) {
        this.type = in.readInt();
        this.user = in.readParcelable(KSUser.class.getClassLoader());
        this.contact = in.readParcelable(KSDeviceContact.class.getClassLoader());

        this.selected = in.readInt() == 1;
    }

    public static final Creator<KSRecipient> CREATOR = new Creator<KSRecipient>() {

        public KSRecipient createFromParcel(Parcel in) {
            return new KSRecipient(in);
        }

        public KSRecipient[] newArray(int size) {
            return new KSRecipient[size];
        }
    };

    @Override
    public int compareTo(KSRecipient other) {
        if (type == PEOPLE_YOU_LOVE &&
                this.getUser() != null &&
                other.getUser() != null) {

            return this.getUser().getFullName().compareTo(other.getUser().getFullName());
        } else if (type == DEVICE_CONTACT &&
                this.getDeviceContact() != null &&
                other.getDeviceContact() != null) {

            return this.getDeviceContact().getDisplayName().compareTo(other.getDeviceContact().getDisplayName());
        }

        return 0;
    }
}
