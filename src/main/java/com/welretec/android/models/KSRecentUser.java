/*
 * Holds one recently contacted user, built from a server JSON object and passed between Android
 * components as a Parcelable. The JSON constructor reads each key only when it is present and
 * turns JSON null into Java null, and toJson writes the fields back under the same key names.
 * writeToParcel and readFromParcel must keep exactly the same field order. getProfilePic and
 * hasNullValues derive display choices from the loaded fields.
 */
package com.welretec.android.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class KSRecentUser implements Parcelable {

    /**
     * Stays 0 when the JSON has no "id" key, and hasNullValues reads 0 as missing.
     */
    private long id;
    private boolean mobileUser;
    private String name;
    private String profilePicLarge;
    private String profilePicMedium;
    private String profilePicSmall;

    private String unique;
    private boolean shouldShowSMSAlbumInvite;

    private String firstName;

    private String xmppUsername;

    /**
     * Used by CREATOR; fields are filled in the order writeToParcel wrote them.
     */
    public KSRecentUser(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Every key is optional: each is read only if has() finds it, so absent keys leave fields at
     * false, 0 or null instead of throwing.
     */
    public KSRecentUser(JSONObject jsonObject) throws JSONException {
        if (jsonObject.has("id"))
            this.id = jsonObject.getLong("id");

        if (jsonObject.has("mobile_user"))
            this.mobileUser = jsonObject.getBoolean("mobile_user");

        if (jsonObject.has("should_show_sms_album_invite"))
            this.shouldShowSMSAlbumInvite = jsonObject.getBoolean("should_show_sms_album_invite");

        if (jsonObject.has("unique")) {
            // A JSON null comes back from getString as the text "null", so this case-insensitive
            // check maps it, and any string spelled that way, to Java null; the same pattern
            // repeats for each string field below.
            this.unique = jsonObject.getString("unique");
            if (unique.equalsIgnoreCase("null"))
                this.unique = null;
        }

        if (jsonObject.has("name")) {
            this.name = jsonObject.getString("name");
            if (name.equalsIgnoreCase("null"))
                this.name = null;
        }

        if (jsonObject.has("first_name")) {
            this.firstName = jsonObject.getString("first_name");
            if (firstName.equalsIgnoreCase("null"))
                this.firstName = null;
        }

        if (jsonObject.has("xmpp_username")) {
            this.xmppUsername = jsonObject.getString("xmpp_username");
            if (xmppUsername.equalsIgnoreCase("null"))
                this.xmppUsername = null;
        }

        if (jsonObject.has("profile_pic_large")) {
            this.profilePicLarge = jsonObject.getString("profile_pic_large");
            if (profilePicLarge.equalsIgnoreCase("null"))
                this.profilePicLarge = null;
        }

        if (jsonObject.has("profile_pic_medium")) {
            this.profilePicMedium = jsonObject.getString("profile_pic_medium");
            if (profilePicMedium.equalsIgnoreCase("null"))
                this.profilePicMedium = null;
        }

        if (jsonObject.has("profile_pic_small")) {
            this.profilePicSmall = jsonObject.getString("profile_pic_small");
            if (profilePicSmall.equalsIgnoreCase("null"))
                this.profilePicSmall = null;
        }
    }

    /**
     * Writes eight keys; Android's JSONObject removes a key when put gets a null value, so null
     * strings come out as absent keys, which the JSON constructor then reads back as null.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("id", id);
        object.put("mobile_user", mobileUser);
        object.put("name", name);
        object.put("profile_pic_large", profilePicLarge);
        object.put("profile_pic_medium", profilePicMedium);
        object.put("profile_pic_small", profilePicSmall);
        object.put("should_show_sms_album_invite", shouldShowSMSAlbumInvite);
        object.put("unique", unique);
        return object;
    }

    /**
     * True when the id is 0 or the name is null, e.g. an object parsed from {"id": 5, "name":
     * null} counts as incomplete.
     */
    public boolean hasNullValues() {
        return id == 0 || name == null;
    }

    /**
     * Picks the largest picture available: with only medium and small set it returns medium, and
     * it returns null when none is set.
     */
    public String getProfilePic() {
        if (profilePicLarge != null)
            return profilePicLarge;
        else if (profilePicMedium != null)
            return profilePicMedium;
        else if (profilePicSmall != null)
            return profilePicSmall;
        else
            return null;
    }

    public long getId() {
        return id;
    }

    public boolean isMobileUser() {
        return mobileUser;
    }

    public void setMobileUser(boolean isMobileUser) {
        this.mobileUser = isMobileUser;
    }

    public String getName() {
        return name;
    }

    public String getProfilePicLarge() {
        return profilePicLarge;
    }

    public String getProfilePicMedium() {
        return profilePicMedium;
    }

    public String getProfilePicSmall() {
        return profilePicSmall;
    }

    public boolean shouldShowSMSAlbumInvite() {
        return shouldShowSMSAlbumInvite;
    }

    public void setShouldShowSMSAlbumInvite(boolean shouldShowSMSAlbumInvite) {
        this.shouldShowSMSAlbumInvite = shouldShowSMSAlbumInvite;
    }

    public String getUnique() {
        return unique;
    }

    public void setUnique(String unique) {
        this.unique = unique;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(this.id);

        out.writeString(this.name);
        out.writeString(this.profilePicLarge);
        out.writeString(this.profilePicMedium);
        out.writeString(this.profilePicSmall);

        out.writeString(this.unique);
        out.writeInt(shouldShowSMSAlbumInvite ? 1 : 0);
        out.writeInt(mobileUser ? 1 : 0);
        out.writeString(this.firstName);
        out.writeString(this.xmppUsername);
    }

    private void readFromParcel(Parcel in) {
        this.id = in.readLong();

        this.name = in.readString();
        this.profilePicLarge = in.readString();
        this.profilePicMedium = in.readString();
        this.profilePicSmall = in.readString();

        this.unique = in.readString();
        // Any int other than 1 reads as false.
        this.shouldShowSMSAlbumInvite = in.readInt() == 1;
        this.mobileUser = in.readInt() == 1;
        this.firstName = in.readString();
        this.xmppUsername = in.readString();
    }

    /**
     * Lets Parcel rebuild instances, e.g. when a KSRecentUser is put into an Intent or Bundle.
     */
    public static final Creator<KSRecentUser> CREATOR = new Creator<KSRecentUser>() {

        public KSRecentUser createFromParcel(Parcel in) {
            return new KSRecentUser(in);
        }

        public KSRecentUser[] newArray(int size) {
            return new KSRecentUser[size];
        }
    };
}
