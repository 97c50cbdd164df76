/*
 * Static helpers used across the app for analytics events, stored account and onboarding state,
 * network checks, UTC date strings, address-book lookups, phone-number parsing with
 * libphonenumber, contact and media thumbnails, and per-language fonts. Analytics events go first
 * to a KISSmetrics client and, for resource-id events, also to a Google Analytics tracker. Account
 * flags are read from the same preference file, either through an ObscuredSharedPreferences
 * wrapper or through KSPrefs. The onboarding check and the onboarding router read the same mobile
 * and email flags, so a change to one usually needs the same change in the other. The only state
 * kept between calls is the lazily created KISSmetrics client in the nested holder class.
 */
package com.welretec.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.MediaStore;
import android.provider.MediaStore.MediaColumns;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.eightysteve.KISSmetrics.KISSmetricsAPI;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat;
import com.google.i18n.phonenumbers.Phonenumber;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.welretec.android.R;
import com.welretec.android.activities.KSMainActivity;
import com.welretec.android.activities.KSTourActivity;
import com.welretec.android.fragments.KSAddPhoneFragment;
import com.welretec.android.fragments.KSConfirmEmailFragment;
import com.welretec.android.fragments.KSConfirmPhoneFragment;
import com.welretec.android.models.KSMediaItem;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds no instance state; every member is static and takes the Context, ContentResolver or
 * TelephonyManager it needs as an argument.
 */
public class KSUtils {
	
	/**
	 * Tag passed to every Log and KSLog call in this class.
	 */
	private static final String TAG = "KSUtils";
	
	////////////////////
	// Analytics
	public static GoogleAnalyticsTracker getGAInstanceAndStartSession(Context context) {
		// Starts a new tracker session on each call, with a dispatch interval of 20, so callers
		// that log several events should keep and reuse the returned tracker.
		GoogleAnalyticsTracker gaTracker = GoogleAnalyticsTracker.getInstance();
		gaTracker.startNewSession("UA-XXXXXXXX-X", 20, context);
		return gaTracker;
	}
	
	/**
	 * When ga is null a fresh session is started for this one event. Null category, action or
	 * label become empty strings, so the tracker never gets a null argument.
	 */
	public static void recordGAEvent(Context context, GoogleAnalyticsTracker ga, String category, String action, String label, int value) {
		GoogleAnalyticsTracker gaTracker = null;
		if (ga == null) {
			gaTracker = getGAInstanceAndStartSession(context);
		} else {
			gaTracker = ga;
		}
		if (category == null) { category = ""; }
		if (action == null) { action = ""; }
		if (label == null) { label = ""; }
		gaTracker.trackEvent(category, action, label, value);
	}
	
	/**
	 * Lazy holder for one shared KISSmetrics client; the API key is read from the string resource
	 * on the first call only.
	 */
	private static class KISSmetricsAPIInstance {
		public static KISSmetricsAPI km = null;
		public static KISSmetricsAPI getInstance(Context context) {
			// Only the first caller's Context is used; later calls return the cached client
			// whatever context they pass.
			if (km == null) {
				km = KISSmetricsAPI.sharedAPI(context.getString(R.string.kissmetricsApiKey), context);
			}
			return km;
		}
	}
	
	public static KISSmetricsAPI getKMInstance(Context context) {
		return KISSmetricsAPIInstance.getInstance(context);
	}
	
	/**
	 * Sends an event to KISSmetrics with the app version and device model attached; any exception,
	 * including a failed client setup, is printed and swallowed, so analytics never breaks the
	 * caller.
	 */
	public static void recordEvent(String event, Context context, HashMap<String, String> extras) {
		try {
			KISSmetricsAPI km = getKMInstance(context);
			
			// Fixed Data
			HashMap<String, String> defaultExtras = KSUtils.userProperties(context.getApplicationContext());
			
			// Extra Data
			if (extras != null) {
				// Caller extras are merged last, so an extra with the same key, for example
				// "Model", replaces the default value.
				defaultExtras.putAll(extras);
			}
			
			km.recordEvent(event, defaultExtras);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Resolves the string resource once for KISSmetrics and again as the GA category, with no
	 * action or label and value 0.
	 */
	public static void recordEvent(int event, Context context, HashMap<String, String> extras) {
		recordEvent(context.getString(event), context, extras);
		recordGAEvent(context, null, context.getString(event), null, null, 0);
	}
	
	/**
	 * Unlike the three-argument overload, this one sends the event to KISSmetrics only, not to
	 * Google Analytics.
	 */
	public static void recordEvent(int event, Context context) {
		recordEvent(context.getString(event), context, null);
	}
	
	/**
	 * Returns whatever was filled in before a failure; if the package lookup throws, the map is
	 * empty rather than null.
	 */
	public static HashMap<String, String> userProperties(Context context) {
		HashMap<String, String> properties = new HashMap<String, String>();
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			properties.put("Version Name", pInfo.versionName);
			// versionCode is stored as text because every value in the map is a String.
			properties.put("Version Number", String.valueOf(pInfo.versionCode));
			properties.put("Model", android.os.Build.MODEL);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return properties;
	}
	
	/**
	 * Turns the extra-privacy flag on; any other keys in the file are kept, since the editor only
	 * adds this one key.
	 */
	public static void setupDefaultPreferences(Context context) {
		// Mode 0 is Context.MODE_PRIVATE, so the file is readable only by this app.
		SharedPreferences prefs = new ObscuredSharedPreferences(
			context, context.getSharedPreferences(context.getString(R.string.kPrefsStorage), 0)
		);
		prefs.edit().putBoolean(context.getString(R.string.kPrefsExtraPrivacy), true).commit();
	}
	
	public static long getCurrentUserId(Context context) {
		// Returns 0 when no user id has been stored, which callers can treat as no logged-in user.
		return KSPrefs.getInstance(context).getLongForKey(R.string.kPrefsUserId, 0);
	}
	
	public static String getThumbToken(Context context) {
		SharedPreferences prefs = new ObscuredSharedPreferences(
			context, context.getSharedPreferences(context.getString(R.string.kPrefsStorage), 0)
		);
		// An empty string, not null, is returned when no token has been saved.
		return prefs.getString(context.getString(R.string.kPrefsUserThumbToken), "");
	}
	
	public static String getThumbUnique(Context context) {
		SharedPreferences prefs = new ObscuredSharedPreferences(
			context, context.getSharedPreferences(context.getString(R.string.kPrefsStorage), 0)
		);
		return prefs.getString(context.getString(R.string.kPrefsUserThumbUnique), "");
	}
	
	/**
	 * The logged-in flag defaults to false, so a fresh install or a cleared file reads as logged
	 * out.
	 */
	public static boolean isUserLoggedIn(Context context) {
		SharedPreferences prefs = new ObscuredSharedPreferences(
			context, context.getSharedPreferences(context.getString(R.string.kPrefsStorage), 0)
		);
		return prefs.getBoolean(context.getString(R.string.kPrefsUserLoggedIn), false);
	}
	
	public static boolean hasConfirmedEmail(Context context) {
		SharedPreferences prefs = new ObscuredSharedPreferences(
			context, context.getSharedPreferences(context.getString(R.string.kPrefsStorage), 0)
		);
		String confirmedEmailPref = context.getString(R.string.kPrefsUserConfirmedEmail);
		boolean emailConfirmed = prefs.getBoolean(confirmedEmailPref, false);
		return emailConfirmed;
	}
	
	/**
	 * Result starts true and each branch only clears it. For a Facebook login the user counts as
	 * confirmed only with a stored number and a confirmed mobile; otherwise a confirmed mobile is
	 * enough and the email flag only changes what is logged.
	 */
	public static boolean isUserConfirmed(Context context) {
		boolean result = true;
		
		SharedPreferences prefs = new ObscuredSharedPreferences(
			context, context.getSharedPreferences(context.getString(R.string.kPrefsStorage), 0)
		);
		String confirmedEmailPref = context.getString(R.string.kPrefsUserConfirmedEmail);
		String confirmedMobilePref = context.getString(R.string.kPrefsUserConfirmedMobile);
		String facebookLoggedInPref = context.getString(R.string.kPrefsUserFacebookLoggedIn);
		String userMobileNumberPref = context.getString(R.string.kPrefsUserPhone);
		boolean mobileConfirmed = prefs.getBoolean(confirmedMobilePref, false);
		boolean emailConfirmed = prefs.getBoolean(confirmedEmailPref, false);
		boolean facebookLoggedIn = prefs.getBoolean(facebookLoggedInPref, false);
		String userMobileNumber = prefs.getString(userMobileNumberPref, "");
		// An empty stored number or the literal text "null" is treated as no number at all.
		if (userMobileNumber != null) {
			if (userMobileNumber.equals("") || userMobileNumber.equals("null")) {
				userMobileNumber = null;
			}
		}
		
		// The four Facebook cases cover every combination of number present and mobile confirmed,
		// and only number present plus confirmed keeps the result true.
		if (facebookLoggedIn) {
			if (userMobileNumber != null && mobileConfirmed) { // T - T - T
				Log.d(TAG, "isUserLoggedInAndConfirmed - facebook[true] num[" + userMobileNumber + "] mobile[true]");
			} else if (userMobileNumber != null && !mobileConfirmed) { // T - T - F
				Log.d(TAG, "isUserLoggedInAndConfirmed - facebook[true] num[" + userMobileNumber + "] mobile[false]");
				result = false;
			} else if (userMobileNumber == null && !mobileConfirmed) { // F - F - F
				Log.d(TAG, "isUserLoggedInAndConfirmed - facebook[true] num[NA] mobile[false]");
				result = false;
			} else if (userMobileNumber == null && mobileConfirmed) { // F - F - T
				Log.d(TAG, "isUserLoggedInAndConfirmed - facebook[true] num[NA] mobile[true]");
				result = false;
			}
		} else {
			// Example: mobileConfirmed true and emailConfirmed false takes the second branch,
			// which logs but leaves result true.
			if (mobileConfirmed && emailConfirmed) { // T - T
				Log.d(TAG, "isUserLoggedInAndConfirmed mobile[true] email[true]");
			} else if (mobileConfirmed && !emailConfirmed) { // T - F
				Log.d(TAG, "isUserLoggedInAndConfirmed mobile[true] email[false]");
			} else if (!mobileConfirmed && emailConfirmed) { // F - T
				Log.d(TAG, "isUserLoggedInAndConfirmed mobile[false] email[true]");
				Log.d(TAG, "  and userMobileNumber = " + userMobileNumber);
				result = false;
			} else if (!mobileConfirmed && !emailConfirmed) { // F - F
				Log.d(TAG, "isUserLoggedInAndConfirmed mobile[false] email[false]");
				result = false;
			}
		}
		return result;
	}
	
	/**
	 * A device with no telephony radio reports PHONE_TYPE_NONE; such devices follow the email path
	 * in the onboarding checks below.
	 */
	public static boolean isPhone(Context context) {
		TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			return false;
		} else {
			return true;
		}
	}
	
	
	/**
	 * On a phone, onboarding is complete only with a stored mobile number that is confirmed; on
	 * other devices only the email confirmation counts. The number check here is just not-null,
	 * while the router below also requires a valid number.
	 */
	public static boolean hasUserCompletedOnboarding(Context context) {
		boolean result = true;
		// If user is missing: mobile number, confirmation of the number, or email
		// user is not confirmed and will be routed to properly validate
		boolean hasMobileNumber = KSPrefs.getInstance(context).getUser().mobileNumber != null;
		boolean isMobileConfirmed = KSPrefs.getInstance(context).isMobileConfirmed();
		boolean isEmailConfirmed = KSPrefs.getInstance(context).isEmailConfirmed();
		
		if (isPhone(context)) {
			if (!hasMobileNumber || !isMobileConfirmed) {
				result = false;
			}
		} else {
			result = isEmailConfirmed;
		}
		return result;
	}
	
	/**
	 * Chooses the next onboarding screen with the same rules as hasUserCompletedOnboarding: add a
	 * phone, then confirm it on phones, or confirm the email elsewhere; when nothing is missing it
	 * opens the main screen instead.
	 */
	public static void routeUserToOnboardingStep(FragmentActivity activity) {
		SherlockFragment fragment = null;
		Context context = activity.getApplicationContext();
		
		String mobileNumber = KSPrefs.getInstance(context).getStringForKey(R.string.kPrefsUserPhone, null);
		// The stored number must also parse as valid, so a saved but malformed number sends the
		// user back to the add-phone screen.
		boolean hasMobileNumber = mobileNumber != null && isValidPhone(mobileNumber);
		boolean isMobileConfirmed = KSPrefs.getInstance(context).isMobileConfirmed();
		boolean isEmailConfirmed = KSPrefs.getInstance(context).isEmailConfirmed();
		
		if (isPhone(context)) {
			if (!hasMobileNumber) {
				KSLog.d(TAG, "No mobile number - take to add phone");
				fragment = new KSAddPhoneFragment();
			} else if (!isMobileConfirmed) {
				KSLog.d(TAG, "Mobile number - take to confirm phone");
				fragment = new KSConfirmPhoneFragment();
			}
		} else {
			if (!isEmailConfirmed) {
				fragment = new KSConfirmEmailFragment();
			}
		}
		
		// The fragment replaces the activity's whole content view under the tag "onboarding", with
		// slide animations for both forward and back navigation.
		if (fragment != null) {
			FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
			ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
			ft.replace(android.R.id.content, fragment, "onboarding");
			ft.commit();
		} else {
			KSLog.d(TAG, "Onboarded - take to timeline");
			Intent intent = new Intent(context, KSMainActivity.class);
			intent.addCategory(Intent.CATEGORY_HOME);
			// NEW_TASK together with CLEAR_TASK drops the current task, so Back from the main
			// screen cannot return to onboarding.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
			activity.startActivity(intent);
			// Passing 0 and 0 turns off the activity transition, matching the NO_ANIMATION flag on
			// the intent.
			activity.overridePendingTransition(0, 0);
		}
	}
	
	/**
	 * Clears stored preferences through KSPrefs.reset before starting the tour screen in a new,
	 * cleared task, so no earlier screen of the logged-in session stays on the back stack.
	 */
	public static void logout(Activity activity, Context context) {
		KSPrefs.getInstance(context).reset();
		
		Intent intent = new Intent(context, KSTourActivity.class);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		activity.startActivity(intent);
	}
	
	/**
	 * A network that is still connecting counts as available; a missing ConnectivityManager or no
	 * active network gives false.
	 */
	public static boolean isNetworkAvailable(Context context) {
		boolean result = false;
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null) {
			NetworkInfo info = connectivityManager.getActiveNetworkInfo();
			if (info != null) {
				result = info.isConnectedOrConnecting();
			}
		}
		return result;
	}
	
	/**
	 * The builder needs an Activity context for the dialog window; with another kind of context
	 * show throws, and that is caught and logged rather than passed to the caller.
	 */
	public static void showNoNetworkAlert(Context context) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.oops);
			builder.setMessage(R.string.need_active_connection_to_continue);
			AlertDialog alert = builder.create();
			alert.show();
		} catch (Exception ex) {
			KSLog.i(TAG, "Error showing no network alert: " + ex.getLocalizedMessage());
			ex.printStackTrace();
		}
	}
	
	/**
	 * Parses text in the form yyyy-MM-ddTHH:mm:ss with a literal trailing Z, read as UTC. Null
	 * input or text that does not match returns null, and the parse error is only printed.
	 */
	public static Date getDateFromString(String dateString) {
		Date date = null;
		if (dateString != null) {
			try {
				// A new formatter is built on each call because SimpleDateFormat instances are not
				// thread-safe to share.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
				sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
				date = sdf.parse(dateString);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return date;
	}
	
	/**
	 * The reverse of getDateFromString, writing the same UTC pattern; null input returns null.
	 */
	public static String getTimestampFromDate(Date date) {
		String timestamp = null;
		if (date != null) {
			try {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
				sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
				timestamp = sdf.format(date);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return timestamp;
	}
	
	/**
	 * Calendar.getInstance with a locale still uses the default time zone, so this returns the
	 * system default zone either way; the catch falls back to that same default if the settings
	 * read fails.
	 */
	public static TimeZone getUserTimeZone(ContentResolver contentResolver) {
		TimeZone timeZone = null;
		
		try {
			Configuration userConfig = new Configuration();
			Settings.System.getConfiguration(contentResolver, userConfig);
			Calendar calendar = Calendar.getInstance(userConfig.locale);
			timeZone = calendar.getTimeZone();
		} catch (Exception e) {
			timeZone = TimeZone.getDefault();
		}
		return timeZone;
	}
	
	/**
	 * Returns milliseconds east of UTC at the current instant, so daylight saving in effect now is
	 * included.
	 */
	public static int getUserTimeZoneOffset(ContentResolver contentResolver) {
		TimeZone timeZone = getUserTimeZone(contentResolver);
		return timeZone.getOffset((new Date()).getTime());
	}
	
	/**
	 * Converts the time elapsed since a date into short words such as "3d".
	 * @param from_date the date to measure from
	 * @param offset milliseconds added to the date before measuring
	 * @return the elapsed time in words, or an empty string for a future date
	 */
	public static String timeAgoInWords(Date from_date, int offset) {
		// The elapsed time is in seconds, since milliseconds are divided by 1000, so each
		// KSConstants bound below is compared as a count of seconds. Example, assuming
		// KSConstants.MINUTE is 60: a gap of 150 seconds passes the two-minute bound and gives 150
		// / 60 = 2, so "2m".
		Calendar today = Calendar.getInstance();
		long from_time = from_date.getTime();
		from_time += offset;
 		// Integer division by 1000 already drops the fraction for a positive gap, so floor and
 		// round leave that value unchanged.
 		long distance_in_seconds = Math.round(Math.floor((today.getTimeInMillis() - from_time) / 1000));
 		
		// A date in the future, after adding the offset, gives an empty string rather than a
		// negative count.
		if (distance_in_seconds < 0) {
			return "";
		}
		else if (distance_in_seconds < KSConstants.MINUTE * 1) {
			return "now";
		}
		else if (distance_in_seconds < KSConstants.MINUTE * 2) {
			return "1m";
		}
		else if (distance_in_seconds < KSConstants.MINUTE * 45) {
			return (String.valueOf((int)Math.floor(distance_in_seconds / KSConstants.MINUTE)) + "m");
		}
		else if (distance_in_seconds < KSConstants.MINUTE * 90) {
			return "1h";
		}
		else if (distance_in_seconds < KSConstants.HOUR * 18) {
			return (String.valueOf((int)Math.floor(distance_in_seconds / KSConstants.HOUR)) + "h");
		}
		else if (distance_in_seconds < KSConstants.HOUR * 48) {
			return "1d";
		}
		else if (distance_in_seconds < KSConstants.DAY * 7) {
			return (String.valueOf((int)Math.floor(distance_in_seconds / KSConstants.DAY)) + "d");
		}
		else if (distance_in_seconds < KSConstants.WEEK * 5 && distance_in_seconds < KSConstants.MONTH) {
			return (String.valueOf((int)Math.floor(distance_in_seconds / KSConstants.WEEK)) + "w");
		}
		else if (distance_in_seconds < KSConstants.MONTH * 12) {
			// Months are counted as whole days divided by 30, and a result of 0 or 1 is shown as
			// "1mo".
			int monthsOfDist = (int)Math.floor((distance_in_seconds / KSConstants.DAY) / 30);
			if (monthsOfDist <= 1) {
				return "1mo";
			} else {
				return (String.valueOf(monthsOfDist) + "mos");
			}
		}
		else {
			// Years are counted as whole days divided by 365, and a result of 0 or 1 is shown as
			// "1yr".
			int yearsOfDist = (int)Math.floor((distance_in_seconds / KSConstants.DAY) / 365);
			if (yearsOfDist <= 1) {
				return "1yr";
			} else {
				return (String.valueOf(yearsOfDist) + "yrs");
			}
		}
	}
	
	/**
	 * Returns the first non-loopback address in interface enumeration order, which may be IPv4 or
	 * IPv6. The "%p2p0" scope suffix is stripped from the text; null comes back when no such
	 * address exists or the interface list cannot be read.
	 */
	public static String getIPAddress() {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					
					if (!inetAddress.isLoopbackAddress()) {
						return inetAddress.getHostAddress().toString().replace("%p2p0", "");
					}
				}
			}
		} catch (SocketException ex) {
			ex.printStackTrace();
		}
		return null;
	}
	
	/**
	 * True from API level 11 upward; getContactProjection uses the same level to decide whether to
	 * ask for PHOTO_URI.
	 */
	public static boolean isHoneycombOrAbove() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Looks up the first contact whose phone matches the number and returns its display name and
	 * contact id. Null or empty input returns null, and so does a contact whose display name is
	 * itself an email address or phone number.
	 */
	public static HashMap<String, String> getContactInfoWithNumber(Context context, String number) {
		if (number == null || number.length() == 0) {
			return null;
		}
		
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		String name = null;
		long id = -1;
		HashMap<String, String> map = null;
		map = new HashMap<String, String>();
		ContentResolver contentResolver = context.getContentResolver();
		Cursor contactLookup = contentResolver.query(uri, new String[] {BaseColumns._ID, ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
		try {
			// Only the first matching row is read; later matches are ignored.
			if (contactLookup != null && contactLookup.getCount() > 0) {
				contactLookup.moveToNext();
				name = contactLookup.getString(contactLookup.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
				id = contactLookup.getLong(contactLookup.getColumnIndex(BaseColumns._ID));
			}
		} finally {
			if (contactLookup != null) {
				contactLookup.close();
			}
		}
		
		// Filter out the number
		if (isValidEmail(name) || isValidPhone(name)) {
			map = null;
		} else {
			map.put("name", name);
			if (id != -1) {
				map.put("id", Long.toString(id));
			}
		}
		
		return map;
	}
	
	/**
	 * Same lookup as getContactInfoWithNumber but by email. Besides name and id it adds the
	 * contact's first phone number and photo when found, so map values are a mix of String, Long
	 * and Bitmap.
	 */
	public static HashMap<String, Object> getContactInfoWithEmail(Context context, String email) {
		if (email == null || email.length() == 0) {
			return null;
		}
		
		Uri uri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_LOOKUP_URI, Uri.encode(email));
		String name = null;
		long contact_id = -1;
		long photo_id = -1;
		HashMap<String, Object> map = new HashMap<String, Object>();
		ContentResolver contentResolver = context.getContentResolver();
		// The contact-id and photo-id columns are named through the Phone data kind constants;
		// they resolve to the shared contact columns, so they apply to the email lookup too.
		Cursor contactLookup = contentResolver.query(
			uri,
			new String[] {CommonDataKinds.Phone.CONTACT_ID, CommonDataKinds.Phone.PHOTO_ID, ContactsContract.Data.DISPLAY_NAME},
			null, null, null);
		try {
			if (contactLookup != null && contactLookup.getCount() > 0) {
				contactLookup.moveToNext();
				name = contactLookup.getString(contactLookup.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
				contact_id = contactLookup.getLong(contactLookup.getColumnIndex(CommonDataKinds.Phone.CONTACT_ID));
				photo_id = contactLookup.getLong(contactLookup.getColumnIndex(CommonDataKinds.Phone.PHOTO_ID));
			}
		} finally {
			if (contactLookup != null) {
				contactLookup.close();
			}
		}
		
		// Filter out the number
		if (isValidEmail(name) || isValidPhone(name)) {
			map = null;
		} else {
			map.put("name", name);
			if (contact_id != -1) {
				map.put("id", contact_id);
				
				// This runs a second query per call, and the phone key is left out when the
				// contact has no number.
				String phone = getPhoneNumberByContactId(contentResolver, contact_id);
				if (phone != null) {
					map.put("phone", phone);
				}
			}
			
			// The photo id is stored under the key "phone_id" as the code has it; the bitmap is
			// added only when one of the two photo queries below succeeds.
			if (contact_id != -1 && photo_id != -1) {
				map.put("phone_id", photo_id);
				Bitmap bitmap = getPhotoByContactIdAndPhotoId(contentResolver, contact_id, photo_id);
				if (bitmap != null) {
					map.put("photo", bitmap);
				}
			}
		}
		
		return map;
	}
	
	/**
	 * Finds the first phone row whose display name contains the given text anywhere, through a
	 * LIKE pattern with % on both sides. Returns an empty map when nothing matches and null only
	 * for null or empty input.
	 */
	public static HashMap<String, Object> getContactNumberWithName(Context context, String name) {
		if (name == null || name.length() == 0) {
			return null;
		}
		
		HashMap<String, Object> map = new HashMap<String, Object>();
		
		String selection = CommonDataKinds.Phone.DISPLAY_NAME + " like ?";
		// The name goes in as a bound argument, so quote characters in it cannot change the SQL,
		// but % or _ in the name still act as LIKE wildcards.
		String[] selectionArgs = new String[] { "%" + name + "%" };
		String[] projection = new String[] { CommonDataKinds.Phone.NUMBER };
		ContentResolver cr = context.getContentResolver();
		Cursor cursor = cr.query(CommonDataKinds.Phone.CONTENT_URI, projection, selection, selectionArgs, null);
		try {
			if (cursor.moveToFirst()) {
				String phone = cursor.getString(0);
				map.put("phone", phone);
			}
		} finally {
			cursor.close();
		}
		
		return map;
	}
	
	/**
	 * Returns the normalized form of the contact's first phone number, or null when the contact
	 * has none.
	 */
	public static String getPhoneNumberByContactId(ContentResolver cr, long contact_id) {
		String phone = null;
		
		Cursor phoneCursor = cr.query(
			CommonDataKinds.Phone.CONTENT_URI, null, CommonDataKinds.Phone.CONTACT_ID + " = ?",
			new String[] {Long.toString(contact_id)}, null);
		try {
			if (phoneCursor != null && phoneCursor.getCount() > 0) {
				phoneCursor.moveToNext();
				phone = phoneCursor.getString(phoneCursor.getColumnIndex(CommonDataKinds.Phone.NORMALIZED_NUMBER));
			}
		} finally {
			if (phoneCursor != null) {
				phoneCursor.close();
			}
		}
		
		return phone;
	}
	
	/**
	 * Tries the contact's main photo stream first and, only if that is null, reads the raw PHOTO
	 * blob from the data row with the given photo id. Returns null when both fail or the bytes
	 * cannot be decoded.
	 */
	public static Bitmap getPhotoByContactIdAndPhotoId(ContentResolver cr, long contact_id, long photo_id) {
		Bitmap bitmap = null;
		
		Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact_id);
		InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(cr, uri);
		//-----------------------------------------------------------------------
		if (input != null) {
			bitmap = BitmapFactory.decodeStream(input);
		} else {
			// Try getting the thumbnail from the other method
			KSLog.d(TAG, "getPhotoByContactId() Failed to load photo with CONTACT_ID");
			
			byte[] photoBytes = null;
			Uri photoUri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, photo_id);
			Cursor c = cr.query(photoUri, new String[] {
				CommonDataKinds.Photo.PHOTO
			}, null, null, null);
			try {
				if (c.moveToFirst()) {
					photoBytes = c.getBlob(0);
				}
			} catch (Exception e) {
				photoBytes = null;
				KSLog.e(TAG, "getPhotoByContactId() Exception while dumping blob into byte array");
			} finally {
				c.close();
			}
			if (photoBytes != null) {
				bitmap = BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length);
			} else {
				KSLog.d(TAG, "getPhotoByContactId() Failed to load photo with PHOTO_ID");
			}
		}
		//-----------------------------------------------------------------------
		
		return bitmap;
	}
	
	/**
	 * Writes each byte as two lowercase hex digits, high nibble first. Example: 0x3C gives "3c";
	 * the byte -1 gives "ff", because the unsigned shift and the 0x0F mask keep only the four bits
	 * wanted.
	 */
	private static String convertToHex(byte[] data) {
		StringBuffer buf = new StringBuffer();
		for (byte element : data) {
			int halfbyte = (element >>> 4) & 0x0F;
			int two_halfs = 0;
			// The do-while body runs exactly twice per byte: first for the high nibble, then,
			// after halfbyte is reset to the low nibble, for the low one.
			do {
				if ((0 <= halfbyte) && (halfbyte <= 9))
					buf.append((char) ('0' + halfbyte));
				else
					buf.append((char) ('a' + (halfbyte - 10)));
				halfbyte = element & 0x0F;
			} while (two_halfs++ < 1);
		}
		return buf.toString();
	}
	
	/**
	 * Hashes the text with SHA-1 and returns 40 lowercase hex characters, since the 20-byte digest
	 * gives two characters per byte.
	 */
	public static String toSHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		MessageDigest md;
		md = MessageDigest.getInstance("SHA-1");
		// ISO-8859-1 maps each char to one byte, so the byte count matches text.length() only when
		// every char is in that set.
		md.update(text.getBytes("iso-8859-1"), 0, text.length());
		byte[] sha1hash = md.digest();
		return convertToHex(sha1hash);
	}
	
	/**
	 * Matches the whole string against Android's EMAIL_ADDRESS pattern; null input makes the
	 * matcher throw NullPointerException, which is caught so the result is false.
	 */
	public static boolean isValidEmail(String emailAddress) {
		boolean result = false;
		CharSequence inputStr = emailAddress;
		try {
			Pattern pattern = Patterns.EMAIL_ADDRESS;
			Matcher matcher = pattern.matcher(inputStr);
			if (matcher.matches()) {
				result = true;
			}
		} catch (NullPointerException e) { }
		return result;
	}
	
	/**
	 * The network operator string is the mobile country code (first three digits) followed by the
	 * network code. Example: "12345" gives "123", and anything shorter than five characters gives
	 * null.
	 */
	public static String getMCC(TelephonyManager telephonyManager) {
		String networkOperator = telephonyManager.getNetworkOperator();
		KSLog.d(TAG, "getMCC networkOperator = " + networkOperator);
		String mcc = null;
		if (networkOperator != null && !networkOperator.equals("") && networkOperator.length() >= 5) {
			mcc = networkOperator.substring(0, 3);
		}
		KSLog.d(TAG, "getMCC = " + mcc);
		return mcc;
	}
	
	/**
	 * Takes everything after the first three characters, so "12345" gives "45" and a six-digit
	 * operator gives a three-digit network code.
	 */
	public static String getMNC(TelephonyManager telephonyManager) {
		String networkOperator = telephonyManager.getNetworkOperator();
		String mnc = null;
		if (networkOperator != null && !networkOperator.equals("") && networkOperator.length() >= 5) {
			mnc = networkOperator.substring(3);
		}
		KSLog.d(TAG, "getMNC = " + mnc);
		return mnc;
	}
	
	/**
	 * Numbers starting with "+" carry their own country code and are parsed with no default
	 * region. Others are parsed as numbers of the device locale's country, so the same local
	 * digits can be valid on one device and invalid on another.
	 */
	public static boolean isValidPhone(String number) {
		boolean result = false;
		
		if (number != null) {
			com.google.i18n.phonenumbers.PhoneNumberUtil phoneUtil = com.google.i18n.phonenumbers.PhoneNumberUtil.getInstance();
			if (number.startsWith("+")) {
				// Use default region
				try {
					PhoneNumber numberParsedWithoutRegion = phoneUtil.parse(number, null);
					boolean valid = phoneUtil.isValidNumber(numberParsedWithoutRegion);
					if (valid) {
						result = true;
					}
				} catch (NumberParseException e) { }
			} else {
				// Use specified region
				try {
					PhoneNumber numberParsedWithDefaultLocale = phoneUtil.parse(number, Locale.getDefault().getCountry());
					boolean valid = phoneUtil.isValidNumber(numberParsedWithDefaultLocale);
					if (valid) {
						result = true;
					}
				} catch (NumberParseException e) { }
			}
		}
		
		return result;
	}
	
	/**
	 * Returns the number in E.164 form, a "+" then the country code and national digits with no
	 * spaces, or null when the number is null, cannot be parsed or is not valid. It uses the same
	 * region rule as isValidPhone.
	 */
	public static String formatE164(String number) {
		String formatted = null;
		
		if (number != null) {
			com.google.i18n.phonenumbers.PhoneNumberUtil phoneUtil = com.google.i18n.phonenumbers.PhoneNumberUtil.getInstance();
			if (number.startsWith("+")) {
				// Use default region
				try {
					PhoneNumber numberParsedWithoutRegion = phoneUtil.parse(number, null);
					boolean valid = phoneUtil.isValidNumber(numberParsedWithoutRegion);
					if (valid) {
						formatted = phoneUtil.format(numberParsedWithoutRegion, PhoneNumberFormat.E164);
					}
				} catch (NumberParseException e) { }
			} else {
				// Use specified region
				try {
					PhoneNumber numberParsedWithDefaultLocale = phoneUtil.parse(number, Locale.getDefault().getCountry());
					boolean valid = phoneUtil.isValidNumber(numberParsedWithDefaultLocale);
					if (valid) {
						formatted = phoneUtil.format(numberParsedWithDefaultLocale, PhoneNumberFormat.E164);
					}
				} catch (NumberParseException e) { }
			}
		}
		
		return formatted;
	}
	
	/**
	 * Returns the parsed number only when it passes isValidNumber, so callers never get a parsed
	 * but invalid number; the region rule matches isValidPhone.
	 */
	public static Phonenumber.PhoneNumber getPhoneNumberObject(String number) {
		Phonenumber.PhoneNumber result = null;
		if (number != null) {
			com.google.i18n.phonenumbers.PhoneNumberUtil phoneUtil = com.google.i18n.phonenumbers.PhoneNumberUtil.getInstance();
			if (number.startsWith("+")) {
				// Use default region
				try {
					PhoneNumber numberParsedWithoutRegion = phoneUtil.parse(number, null);
					boolean valid = phoneUtil.isValidNumber(numberParsedWithoutRegion);
					if (valid) {
						result = numberParsedWithoutRegion;
					}
				} catch (NumberParseException e) { }
			} else {
				// Use specified region
				try {
					PhoneNumber numberParsedWithDefaultLocale = phoneUtil.parse(number, Locale.getDefault().getCountry());
					boolean valid = phoneUtil.isValidNumber(numberParsedWithDefaultLocale);
					if (valid) {
						result = numberParsedWithDefaultLocale;
					}
				} catch (NumberParseException e) { }
			}
		}
		return result;
	}
	
	/**
	 * Returns the numeric country calling code as text, for example "44" for a valid "+44" number;
	 * it is null in the same cases as formatE164.
	 */
	public static String getCountryCode(String number) {
		String countryCode = null;
		
		if (number != null) {
			com.google.i18n.phonenumbers.PhoneNumberUtil phoneUtil = com.google.i18n.phonenumbers.PhoneNumberUtil.getInstance();
			if (number.startsWith("+")) {
				// Use default region
				try {
					PhoneNumber numberParsedWithoutRegion = phoneUtil.parse(number, null);
					boolean valid = phoneUtil.isValidNumber(numberParsedWithoutRegion);
					if (valid) {
						countryCode = String.valueOf(numberParsedWithoutRegion.getCountryCode());
					}
				} catch (NumberParseException e) { }
			} else {
				// Use specified region
				try {
					PhoneNumber numberParsedWithDefaultLocale = phoneUtil.parse(number, Locale.getDefault().getCountry());
					boolean valid = phoneUtil.isValidNumber(numberParsedWithDefaultLocale);
					if (valid) {
						countryCode = String.valueOf(numberParsedWithDefaultLocale.getCountryCode());
					}
				} catch (NumberParseException e) { }
			}
		}
		
		return countryCode;
	}
	
	/**
	 * The language code is compared, not the full locale, so every regional variant of a listed
	 * language gets the Source Sans face. "in" is the code Java uses for Indonesian.
	 */
	public static void setCustomTypefaceOnTextView(Context context, TextView textView) {
		String currentLocale = Locale.getDefault().getLanguage();
		if (currentLocale.equals("da")
				|| currentLocale.equals("de")
				|| currentLocale.equals("en")
				|| currentLocale.equals("es")
				|| currentLocale.equals("fr")
				|| currentLocale.equals("in")
				|| currentLocale.equals("it")
				|| currentLocale.equals("nl")
				|| currentLocale.equals("pt")) {
			// Both faces are loaded through KSTypefaces.get from an asset path, and the style
			// stays NORMAL.
			textView.setTypeface(KSTypefaces.get(context, "font/SourceSansPro-Regular.otf"), Typeface.NORMAL);
		} else {
			textView.setTypeface(KSTypefaces.get(context, "font/Roboto-Regular.ttf"), Typeface.NORMAL);
		}
	}
	
	/**
	 * Same language list as setCustomTypefaceOnTextView, but it uses the heavier weights: Source
	 * Sans Semibold or Roboto Medium.
	 */
	public static void setMediumCustomTypefaceOnTextView(Context context, TextView textView) {
		String currentLocale = Locale.getDefault().getLanguage();
		if (currentLocale.equals("da")
				|| currentLocale.equals("de")
				|| currentLocale.equals("en")
				|| currentLocale.equals("es")
				|| currentLocale.equals("fr")
				|| currentLocale.equals("in")
				|| currentLocale.equals("it")
				|| currentLocale.equals("nl")
				|| currentLocale.equals("pt")) {
			textView.setTypeface(KSTypefaces.get(context, "font/SourceSansPro-Semibold.otf"), Typeface.NORMAL);
		} else {
			textView.setTypeface(KSTypefaces.get(context, "font/Roboto-Medium.ttf"), Typeface.NORMAL);
		}
	}
	
	/**
	 * Returns a new ARGB_8888 copy of the bitmap with corners rounded by the given radius in
	 * pixels; the input bitmap is left unchanged.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int roundApprossimator) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final int color = 0xff424242;
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);
		final float roundPx = roundApprossimator;
		paint.setAntiAlias(true);
		// The canvas is cleared to fully transparent so everything outside the rounded rectangle
		// stays see-through.
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		// The rounded rectangle works only as a mask; its color never shows, because SRC_IN then
		// replaces those pixels with the source bitmap.
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
		// SRC_IN keeps source pixels only where the mask was drawn, which cuts the picture to the
		// rounded shape.
		paint.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}
	
	public static String getFilePathFromContentUri(ContentResolver cr, Uri contentUri) {
		String filePath = null;
		if (contentUri != null && cr != null) {
			if ("content".equals(contentUri.getScheme())) {
				Cursor cursor = cr.query(contentUri, 
					new String[] { 
						MediaColumns.DATA,
						MediaColumns.DISPLAY_NAME
					}, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					// Gallery3d providers only expose the display name, not a file path.
					if (contentUri.getHost().startsWith("com.google.android.gallery3d.provider")
							|| contentUri.getHost().startsWith("com.android.gallery3d.provider")) {
						int columnIndex = cursor.getColumnIndex(MediaColumns.DISPLAY_NAME);
						filePath = cursor.getString(columnIndex);
					} else {
						int columnIndex = cursor.getColumnIndex(MediaColumns.DATA);
						String dataPath = cursor.getString(columnIndex);
						File file = dataPath != null ? new File(dataPath) : null;
						// A DATA path that no longer exists on disk is dropped, so the result is
						// null rather than a stale path.
						if (file != null && file.exists()) {
							filePath = "file://" + file.getAbsolutePath();
						}
					}
				}
				
				if (cursor != null) {
					cursor.close();
				}
			} else if ("file".equals(contentUri.getScheme())) {
				filePath = contentUri.toString();
			}
		}
		KSLog.d(TAG, "getFilePathFromContentUri() Chosen path = " + filePath);
		return filePath;
	}
	
	/**
	 * Appends the last path segment of the image URI to the external thumbnails URI; for example,
	 * an image URI ending in 42 gives the thumbnails URI ending in 42.
	 */
	public static Uri getThumbnailContentUriFromImageContentUri(Uri contentUri) {
		return Uri.withAppendedPath(
			MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
			contentUri.getLastPathSegment());
	}
	
	@SuppressWarnings("deprecation")
	public static Bitmap getThumbnailFromImageContentUri(ContentResolver cr, Uri contentUri) {
		// The last path segment must be numeric; otherwise Long.parseLong throws
		// NumberFormatException to the caller.
		return MediaStore.Images.Thumbnails.getThumbnail(
			cr,
			Long.parseLong(contentUri.getLastPathSegment()),
			MediaStore.Images.Thumbnails.MINI_KIND,
			null);
	}
	
	public static String getThumbnailPathFromImageContentUri(ContentResolver cr, Uri contentUri) {
		String thumbnailPath = null;
		
		List<String> segments = contentUri.getPathSegments();
		// As in getThumbnailFromImageContentUri, a non-numeric last segment throws
		// NumberFormatException.
		long id = Long.parseLong(segments.get(segments.size() - 1));
		KSLog.d(TAG, "getBitmapThumbnailFromImageContentUri() contentUri ID = " + id);
		
		Cursor cursor = MediaStore.Images.Thumbnails.queryMiniThumbnail(cr, id, MediaStore.Images.Thumbnails.MINI_KIND, new String[] { MediaStore.Images.Thumbnails.DATA });
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			String filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA));
			KSLog.d(TAG, "getBitmapThumbnailFromImageContentUri() Thumbnail path = " + filePath);
			cursor.close();
			thumbnailPath = "file://" + filePath;
		} else {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return thumbnailPath;
	}
	
	/**
	 * Returns contact columns for a contacts query; PHOTO_URI is included only from API level 11,
	 * the level where that column exists. Column positions therefore differ between the two
	 * arrays, for example TIMES_CONTACTED is at index 3 or 4, so readers should use getColumnIndex
	 * rather than fixed indexes.
	 */
	public static String[] getContactProjection() {
		String projection[] = null;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			projection = new String[] {
				ContactsContract.Contacts._ID,
				ContactsContract.Contacts.LOOKUP_KEY,
				ContactsContract.Contacts.DISPLAY_NAME,
				ContactsContract.Contacts.TIMES_CONTACTED,
				ContactsContract.Contacts.STARRED,
			};
		} else {
			projection = new String[] {
				ContactsContract.Contacts._ID,
				ContactsContract.Contacts.LOOKUP_KEY,
				ContactsContract.Contacts.DISPLAY_NAME,
				ContactsContract.Contacts.PHOTO_URI,
				ContactsContract.Contacts.TIMES_CONTACTED,
				ContactsContract.Contacts.STARRED,
			};
		}
		return projection;
	}
	
	/**
	 * A read-only mount also counts as available, so a true result does not mean the storage can
	 * be written.
	 */
	public static boolean isExternalStorageAvailable() {
		String externalStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(externalStorageState)
				|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Writes the list id under the same key that getPylListId reads, through the same obscured
	 * preference file.
	 */
	public static void setPyldListId(Context context, long pylId) {
		SharedPreferences prefs = new ObscuredSharedPreferences(
			context, context.getSharedPreferences(context.getString(R.string.kPrefsStorage), 0)
		);
		prefs.edit().putLong(context.getString(R.string.kPrefsPeopleYouLoveListId), pylId).commit();
	}
	
	public static long getPylListId(Context context) {
		SharedPreferences prefs = new ObscuredSharedPreferences(
			context, context.getSharedPreferences(context.getString(R.string.kPrefsStorage), 0)
		);
		// Returns 0 when no list id has been saved.
		return prefs.getLong(context.getString(R.string.kPrefsPeopleYouLoveListId), 0);
	}
	
	/**
	 * Converts the target width and height from dp to pixels, then crops and scales the media
	 * store's mini thumbnail to that size. Example: 100 dp at a display density of 2.0 gives 200
	 * px. Returns null for a null item, an unknown type or a missing thumbnail.
	 */
	public static Bitmap getThumbnailForMediaItem(Context context, KSMediaItem mediaItem, int baseTargetWidth, int baseTargetHeight) {
		Bitmap thumbnail = null;
		Bitmap thumb = null;
		
		Resources res = context.getResources();
		float pxWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, baseTargetWidth, res.getDisplayMetrics());
		int targetWidth = Math.round(pxWidth);
		float pxHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, baseTargetHeight, res.getDisplayMetrics());
		int targetHeight = Math.round(pxHeight);
		
		if (mediaItem != null) {
			// Type 1 reads the image thumbnail and type 2 the video thumbnail; any other type
			// leaves thumbnail null.
			switch (mediaItem.getType()) {
				case 1: // photo
					thumbnail = MediaStore.Images.Thumbnails.getThumbnail(
						context.getContentResolver(), mediaItem.getMediaId(), MediaStore.Images.Thumbnails.MINI_KIND, null);
					break;
				case 2: // video
					thumbnail = MediaStore.Video.Thumbnails.getThumbnail(
						context.getContentResolver(), mediaItem.getMediaId(), MediaStore.Video.Thumbnails.MINI_KIND, null);
					break;
			}
		}
		
		if (thumbnail != null) {
			// extractThumbnail scales the image to cover the target size and crops it at the
			// center, so the aspect ratio is kept.
			thumb = ThumbnailUtils.extractThumbnail(thumbnail, targetWidth, targetHeight);
		}
		
		return thumb;
	}
	
}
