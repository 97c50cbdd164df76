/*
 * Holds one user's profile, contact and session fields and converts them between SharedPreferences
 * entries, a server JSON object, a JSON object built by toJson, and an Android Parcel. The JSON
 * constructor reads each key only when present, so absent keys leave fields at null, 0 or false.
 * toJson writes dates with the same pattern that getDateFromString parses. getFirstName,
 * getLastName and getMobileNumber rewrite null, empty or "null" text to "" in the field itself,
 * and isEmailOnly, isPhoneOnly, hasPhoneNumber and name rely on that. writeToParcel and
 * readFromParcel must list fields in the same order.
 */
package com.welretec.android.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import com.welretec.android.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class KSUser implements Parcelable
{
	public String firstName;
	public String lastName;
	public String fullName;
	public String email;
	public long userId;
	public long connectionId;
	public long connectionUserId;
	public String profilePicLarge;
	public String profilePicMedium;
	public String profilePicSmall;
	public String mobileNumber;
	public String mobileCountryCode;
	public String channel;
	public String authToken;
	public String thumbToken;
	public String thumbUnique;
	public String xmppUsername;
	public String xmppPassword;
	public Date emailConfirmedAt;
	public Date mobileConfirmedAt;
	public boolean showSMSAlbumInvite;
	public boolean shell;
	public String unique;
	public String uniqueInviteKey;
	/**
	 * isMobileUser compares channel to this value ignoring case, so "Mobile" or "MOBILE" also
	 * counts as a mobile user.
	 */
	public static final String CHANNEL_MOBILE = "mobile";
	public static final String CHANNEL_EMAIL = "email";

	/**
	 * A JSON null read through getString comes back as the text "null", so the JSON constructor
	 * and the normalizing getters compare against this value, ignoring case, to treat such values
	 * as absent.
	 */
	public final String nullString = "null";

	/**
	 * Leaves every field at its default (null, 0 or false); callers fill it through the setters.
	 */
	public KSUser()
	{

	}

	/**
	 * Preference keys are string resources, which is why a Context is needed. A missing userId
	 * reads as 0 and missing strings as null. Only profilePicLarge is restored, so getProfilePic
	 * returns it here.
	 */
	public KSUser(SharedPreferences sharedPrefs, Context context)
	{
		String name = sharedPrefs.getString(context.getString(R.string.kPrefsUserName), null);
		// Names are set only when the stored name has at least two space-separated words: "Ann
		// Lee" gives firstName "Ann", lastName "Lee", fullName "Ann Lee", while "Ann" leaves all
		// three null.
		if ((name != null) && (name.split(" ").length > 1))
		{
			this.firstName = name.split(" ")[0];
			this.lastName = name.split(" ")[1];
			this.fullName = name;
		}
		this.userId = sharedPrefs.getLong(context.getString(R.string.kPrefsUserId), 0);
		this.email = sharedPrefs.getString(context.getString(R.string.kPrefsUserEmail), null);
		this.authToken = sharedPrefs.getString(context.getString(R.string.kPrefsUserAccessToken), null);
		this.thumbToken = sharedPrefs.getString(context.getString(R.string.kPrefsUserThumbToken), null);
		this.thumbUnique = sharedPrefs.getString(context.getString(R.string.kPrefsUserThumbUnique), null);
		this.profilePicLarge = sharedPrefs.getString(context.getString(R.string.kPrefsUserProfilePicture), null);
		this.mobileNumber = sharedPrefs.getString(context.getString(R.string.kPrefsUserPhone), null);
		this.mobileCountryCode = sharedPrefs.getString(context.getString(R.string.kPrefsUserCountryCode), null);
		this.xmppUsername = sharedPrefs.getString(context.getString(R.string.kPrefsUserXMPPUsername), null);
		this.xmppPassword = sharedPrefs.getString(context.getString(R.string.kPrefsUserXMPPPassword), null);
	}

	public KSUser(Parcel in)
	{
		readFromParcel(in);
	}

	/**
	 * Each key is read only if present. The text "null" becomes "" for first name, last name and
	 * email, becomes null for unique, the invite key and the profile pictures, and leaves
	 * mobileNumber unset. Other strings are stored as given.
	 */
	public KSUser(JSONObject facebookResponse)
	{
		try
		{
			if (facebookResponse.has("first_name"))
			{
				this.firstName = facebookResponse.getString("first_name");
				if (this.firstName.equalsIgnoreCase("null"))
					this.firstName = "";
			}

			if (facebookResponse.has("last_name"))
			{
				this.lastName = facebookResponse.getString("last_name");
				if (this.lastName.equalsIgnoreCase("null"))
					this.lastName = "";
			}

			if (facebookResponse.has("email"))
			{
				this.email = facebookResponse.getString("email");
				if (this.email.equalsIgnoreCase("null"))
					this.email = "";
			}

			// getBoolean throws if the value is neither a boolean nor the text "true" or "false".
			// The catch below then skips every later key.
			if (facebookResponse.has("show_sms_album_invite"))
				this.showSMSAlbumInvite = facebookResponse.getBoolean("show_sms_album_invite");

			// The same "unique" key also fills thumbUnique further down, where the text "null" is
			// kept as is.
			if (facebookResponse.has("unique"))
			{
				this.unique = facebookResponse.getString("unique");
				if (this.unique.equalsIgnoreCase(nullString))
					this.unique = null;
			}

			if (facebookResponse.has("unique_invite_key"))
			{
				this.uniqueInviteKey = facebookResponse.getString("unique_invite_key");
				if (this.uniqueInviteKey.equalsIgnoreCase(nullString))
					this.uniqueInviteKey = null;
			}

			// getLong accepts a number or a numeric string. Anything else throws and ends parsing
			// at this point.
			if (facebookResponse.has("id"))
				this.userId = facebookResponse.getLong("id");

			if (facebookResponse.has("ks_auth_token"))
				this.authToken = facebookResponse.getString("ks_auth_token");

			if (facebookResponse.has("mobile_number"))
			{
				// When the value is "null", mobileNumber stays null. getMobileNumber later turns
				// that into "".
				if (!facebookResponse.getString("mobile_number").equalsIgnoreCase(nullString))
					this.mobileNumber = facebookResponse.getString("mobile_number");
			}

			if (facebookResponse.has("mobile_country_code"))
				this.mobileCountryCode = facebookResponse.getString("mobile_country_code");

			if (facebookResponse.has("channel"))
				this.channel = facebookResponse.getString("channel");

			if (facebookResponse.has("thumb_token"))
				this.thumbToken = facebookResponse.getString("thumb_token");

			if (facebookResponse.has("unique"))
				this.thumbUnique = facebookResponse.getString("unique");

			if (facebookResponse.has("xmpp_username"))
				this.xmppUsername = facebookResponse.getString("xmpp_username");

			if (facebookResponse.has("xmpp_password"))
				this.xmppPassword = facebookResponse.getString("xmpp_password");

			// This runs after first_name and last_name, so a name of two or more words overwrites
			// both. For example, "Ann Marie Lee" yields firstName "Ann" and lastName "Lee". A
			// one-word name leaves the separately read first and last names in place.
			if (facebookResponse.has("name"))
			{
				// Name may just be one word ie. just a first name
				this.fullName = facebookResponse.getString("name");

				String[] fullNameArray = this.fullName.split(" ");
				if (fullNameArray.length >= 2)
				{
					this.firstName = fullNameArray[0];

					// If there is a middle name, the last word is taken as the last name.
					this.lastName = fullNameArray[fullNameArray.length - 1];
				}
			}

			if (facebookResponse.has("confirmed_at"))
			{
				String date = facebookResponse.getString("confirmed_at");
				// Only the exact lowercase "null" is skipped here. Any other unparseable text
				// still leaves emailConfirmedAt null, because getDateFromString returns null on a
				// ParseException.
				if (!date.equals("null"))
					this.emailConfirmedAt = this.getDateFromString(date);
			}

			if (facebookResponse.has("mobile_confirmed_at"))
			{
				String date = facebookResponse.getString("mobile_confirmed_at");
				if (!date.equals("null"))
					this.mobileConfirmedAt = this.getDateFromString(date);
			}

			if (facebookResponse.has("profile_pic_large"))
			{
				this.profilePicLarge = facebookResponse.getString("profile_pic_large");
				if (this.profilePicLarge.equalsIgnoreCase(nullString))
					this.profilePicLarge = null;
			}

			if (facebookResponse.has("profile_pic_medium"))
			{
				this.profilePicMedium = facebookResponse.getString("profile_pic_medium");
				if (this.profilePicMedium.equalsIgnoreCase(nullString))
					this.profilePicMedium = null;
			}

			if (facebookResponse.has("profile_pic_small"))
			{
				this.profilePicSmall = facebookResponse.getString("profile_pic_small");
				if (this.profilePicSmall.equalsIgnoreCase(nullString))
					this.profilePicSmall = null;
			}
			
			if (facebookResponse.has("shell"))
				this.shell = facebookResponse.getBoolean("shell");
		}
		catch (JSONException e)
		{
			// All reads share one try block. The first JSONException therefore stops the remaining
			// assignments, and the object keeps only the fields set before it.
			e.printStackTrace();
		}
	}

	/**
	 * This method generates a JSON object from the user's field values.
	 * 
	 * @return thisUserInfoJson
	 */
	public JSONObject toJson() throws JSONException
	{
		// In org.json, put with a null value stores no key, so null string fields are absent from
		// the result rather than JSON null. The xmpp credentials and connectionUserId are not
		// written.
		JSONObject thisUserInfoJson = new JSONObject();

		thisUserInfoJson.put("first_name", this.firstName);
		thisUserInfoJson.put("last_name", this.lastName);
		thisUserInfoJson.put("name", this.fullName);
		thisUserInfoJson.put("email", this.email);
		thisUserInfoJson.put("id", this.userId);

		thisUserInfoJson.put("connection_id", this.connectionId);
		thisUserInfoJson.put("ks_auth_token", this.authToken);

		thisUserInfoJson.put("mobile_number", this.mobileNumber);
		thisUserInfoJson.put("mobile_country_code", this.mobileCountryCode);
		thisUserInfoJson.put("channel", this.channel);

		// This is the same pattern that getDateFromString parses. 'Z' is a quoted literal and no
		// time zone is set, so both formatting and parsing use the device's default zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);

		// Dates are emitted only when set. A user built from JSON without confirmation values
		// produces no confirmed_at keys.
		if (this.emailConfirmedAt != null)
		{
			String emailConfirmedAtString = sdf.format(this.emailConfirmedAt);
			thisUserInfoJson.put("confirmed_at", emailConfirmedAtString);
		}

		if (this.mobileConfirmedAt != null)
		{
			String mobileConfirmedAtString = sdf.format(this.mobileConfirmedAt);
			thisUserInfoJson.put("mobile_confirmed_at", mobileConfirmedAtString);
		}

		thisUserInfoJson.put("profile_pic_large", this.profilePicLarge);
		thisUserInfoJson.put("profile_pic_medium", this.profilePicMedium);
		thisUserInfoJson.put("profile_pic_small", this.profilePicSmall);

		thisUserInfoJson.put("thumb_token", this.thumbToken);
		thisUserInfoJson.put("thumbUnique", this.thumbUnique);
		
		thisUserInfoJson.put("shell", this.shell);
		thisUserInfoJson.put("show_sms_album_invite", this.showSMSAlbumInvite);
		thisUserInfoJson.put("unique", this.unique);
		thisUserInfoJson.put("unique_invite_key", this.uniqueInviteKey);
		return thisUserInfoJson;
	}

	/**
	 * Returns null for null input or text that does not match the pattern; a parse failure is only
	 * printed.
	 */
	private Date getDateFromString(String createdAtString)
	{
		Date createdAt = null;
		if (createdAtString != null)
		{
			SimpleDateFormat formatStartDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
			try
			{
				createdAt = formatStartDate.parse(createdAtString);
			}
			catch (ParseException e)
			{
				e.printStackTrace();
			}
		}
		return createdAt;
	}

	/**
	 * Prefers the largest available picture, falling back to medium and then small. Returns null
	 * when none is set.
	 */
	public String getProfilePic()
	{
		if (this.profilePicLarge != null)
			return this.profilePicLarge;
		else if (this.profilePicMedium != null)
			return this.profilePicMedium;
		else if (this.profilePicSmall != null)
			return this.profilePicSmall;
		else
			return null;
	}

	public boolean isMobileUser()
	{
		return (this.channel != null) && this.channel.equalsIgnoreCase(CHANNEL_MOBILE);
	}

	/**
	 * The getters used here write "" back into null or "null" fields as a side effect. Because &&
	 * short-circuits, getFirstName and getMobileNumber run only if the earlier checks pass. Email
	 * itself is not normalized, so any non-empty email counts.
	 */
	public boolean isEmailOnly()
	{
		return (this.getLastName().equals("") && this.getFirstName().equals("") && this.getMobileNumber().equals("") && this.email != null && this.email.length() > 0);
	}

	public boolean isPhoneOnly()
	{
		// Calling getMobileNumber normalizes mobileNumber, so this check never sees null.
		return (!this.getMobileNumber().equals("") && (this.email == null || this.email.length() == 0));
	}

	public boolean hasPhoneNumber()
	{
		// getMobileNumber never returns null, so the result depends only on whether the normalized
		// number is non-empty.
		return !this.getMobileNumber().equals("") && (this.getMobileNumber() != null);
	}

	public String name()
	{
		if (this.isPhoneOnly())
			return this.mobileNumber;
		else if (this.isEmailOnly())
			return this.email;
		else
			return this.firstName + " " + this.lastName;
	}

	public String getFirstName()
	{
		// The cleaned value is stored back, so later direct reads of firstName also see "" instead
		// of null or "null".
		if ((this.firstName == null) || ((this.firstName != null) && (this.firstName.equalsIgnoreCase(nullString) || (this.firstName.length() == 0))))
			this.firstName = "";
		return firstName;
	}

	public void setFirstName(String firstName)
	{
		this.firstName = firstName;
	}

	public String getLastName()
	{
		if ((this.lastName == null) || ((this.lastName != null) && (this.lastName.equalsIgnoreCase(nullString) || (this.lastName.length() == 0))))
			this.lastName = "";
		return lastName;
	}

	public void setLastName(String lastName)
	{
		this.lastName = lastName;
	}

	public String getEmail()
	{
		return email;
	}

	public void setEmail(String email)
	{
		this.email = email;
	}

	public long getUserId()
	{
		return userId;
	}

	public void setUserId(long userId)
	{
		this.userId = userId;
	}

	public long getConnectionId()
	{
		return connectionId;
	}

	public void setConnectionId(long connectionId)
	{
		this.connectionId = connectionId;
	}

	public long getConnectionUserId()
	{
		return connectionUserId;
	}

	public void setConnectionUserId(long connectionUserId)
	{
		this.connectionUserId = connectionUserId;
	}

	public String getProfilePicLarge()
	{
		return profilePicLarge;
	}

	public void setProfilePicLarge(String profilePicLarge)
	{
		this.profilePicLarge = profilePicLarge;
	}

	public Date getEmailConfirmedAt()
	{
		return emailConfirmedAt;
	}

	public void setEmailConfirmedAt(Date emailConfirmedAt)
	{
		this.emailConfirmedAt = emailConfirmedAt;
	}

	public String getProfilePicMedium()
	{
		return profilePicMedium;
	}

	public void setProfilePicMedium(String profilePicMedium)
	{
		this.profilePicMedium = profilePicMedium;
	}

	public String getFullName()
	{
		return fullName;
	}

	public void setFullName(String fullName)
	{
		this.fullName = fullName;
	}

	public Date getMobileConfirmedAt()
	{
		return mobileConfirmedAt;
	}

	public void setMobileConfirmedAt(Date mobileConfirmedAt)
	{
		this.mobileConfirmedAt = mobileConfirmedAt;
	}

	public String getMobileNumber()
	{
		// The same normalization as getFirstName: null, empty or any-case "null" becomes "" and is
		// kept in the field.
		if ((this.mobileNumber == null) || ((this.mobileNumber != null) && (this.mobileNumber.equalsIgnoreCase(nullString) || (this.mobileNumber.length() == 0))))
			this.mobileNumber = "";
		return mobileNumber;
	}

	public void setMobileNumber(String mobileNumber)
	{
		this.mobileNumber = mobileNumber;
	}

	public String getMobileCountryCode()
	{
		return mobileCountryCode;
	}

	public void setMobileCountryCode(String mobileCountryCode)
	{
		this.mobileCountryCode = mobileCountryCode;
	}

	public String getChannel()
	{
		return channel;
	}

	public void setChannel(String channel)
	{
		this.channel = channel;
	}

	public String getAuthToken()
	{
		return authToken;
	}

	public void setAuthToken(String authToken)
	{
		this.authToken = authToken;
	}

	public String getThumbToken()
	{
		return thumbToken;
	}

	public void setThumbToken(String thumbToken)
	{
		this.thumbToken = thumbToken;
	}

	public String getThumbUnique()
	{
		return thumbUnique;
	}

	public void setThumbUnique(String thumbUnique)
	{
		this.thumbUnique = thumbUnique;
	}

	public String getXmppUsername()
	{
		return xmppUsername;
	}

	public void setXmppUsername(String xmppUsername)
	{
		this.xmppUsername = xmppUsername;
	}

	public String getXmppPassword()
	{
		return xmppPassword;
	}

	public void setXmppPassword(String xmppPassword)
	{
		this.xmppPassword = xmppPassword;
	}

	public String getUnique()
	{
		return unique;
	}

	public void setUnique(String unique)
	{
		this.unique = unique;
	}

	public boolean shouldShowSMSAlbumInvite()
	{
		return showSMSAlbumInvite;
	}

	public void setShowSMSAlbumInvite(boolean showSMSAlbumInvite)
	{
		this.showSMSAlbumInvite = showSMSAlbumInvite;
	}
	
	public boolean isShell()
	{
		return this.shell;
	}

	public void setShell(boolean shell)
	{
		this.shell = shell;
	}

	public String getUniqueInviteKey()
	{
		return uniqueInviteKey;
	}

	public void setUniqueInviteKey(String uniqueInviteKey)
	{
		this.uniqueInviteKey = uniqueInviteKey;
	}

	@Override
	public int describeContents()
	{
		// 0 declares that the parcel holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int parcelableFlags)
	{
		// Booleans are written as int 1 or 0 because readFromParcel compares against 1. Any change
		// to this order must be mirrored there.
		out.writeLong(this.userId);
		out.writeLong(this.connectionId);
		out.writeString(this.fullName);
		out.writeString(this.firstName);
		out.writeString(this.channel);
		out.writeString(this.profilePicLarge);
		out.writeString(this.profilePicMedium);
		out.writeString(this.profilePicSmall);
		out.writeInt(this.shell?1:0);
		out.writeInt(this.showSMSAlbumInvite?1:0);
		out.writeString(this.unique);
		out.writeString(this.uniqueInviteKey);
		out.writeString(this.thumbToken);
		out.writeString(this.thumbUnique);
		out.writeString(this.lastName);
		out.writeString(this.email);
		out.writeString(this.authToken);
		out.writeString(this.mobileNumber);
		out.writeString(this.xmppUsername);
		out.writeString(this.xmppPassword);
	}

	/**
	 * Must read the fields in exactly the order writeToParcel writes them, since a Parcel has no
	 * keys and any shift misassigns every later value. Fields never written, such as
	 * connectionUserId, mobileCountryCode and the confirmation dates, keep their defaults (null or
	 * 0) after a round trip.
	 */
	private void readFromParcel(Parcel in)
	{
		userId = in.readLong();
		connectionId = in.readLong();
		fullName = in.readString();
		firstName = in.readString();
		channel = in.readString();
		profilePicLarge = in.readString();
		profilePicMedium = in.readString();
		profilePicSmall = in.readString();
		// Only the value 1 reads back as true; any other int becomes false.
		shell = in.readInt()==1;
		showSMSAlbumInvite = in.readInt()==1;
		unique = in.readString();
		uniqueInviteKey = in.readString();
		thumbToken = in.readString();
		thumbUnique = in.readString();
		lastName = in.readString();
		email = in.readString();
		authToken = in.readString();
		mobileNumber = in.readString();
		xmppUsername = in.readString();
		xmppPassword = in.readString();
	}

	/**
	 * Android locates this through the public static field named CREATOR to rebuild KSUser objects
	 * and arrays from parcels.
	 */
	public static final Parcelable.Creator<KSUser> CREATOR = new Parcelable.Creator<KSUser>()
	{
		public KSUser createFromParcel(Parcel in)
		{
			// Delegates to the Parcel constructor, which reads fields in writeToParcel's order.
			return new KSUser(in);
		}

		public KSUser[] newArray(int size)
		{
			return new KSUser[size];
		}
	};
}
