/*
 * Every public method follows one path: it packs its arguments with params, query, object or
 * multipart, names an endpoint relative to the API base, and passes both to send along with a
 * Result. send adds the auth token and makes the HTTP call on a worker thread. It calls ok with
 * the body for statuses 200 to 206 and failed otherwise. Most ok handlers parse the body into
 * KSUser, KSAlbum, KSComment or KSStore models. Account calls store the user in KSPrefs before
 * telling the listener, so the listener can already read the prefs.
 */
package com.welretec.android.api;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;

import com.welretec.android.R;
import com.welretec.android.interfaces.KSApiCallback;
import com.welretec.android.models.KSAlbum;
import com.welretec.android.models.KSComment;
import com.welretec.android.models.KSContactDetail;
import com.welretec.android.models.KSDeviceContact;
import com.welretec.android.models.KSRecipient;
import com.welretec.android.models.KSStore;
import com.welretec.android.models.KSUser;
import com.welretec.android.utils.KSConstants;
import com.welretec.android.utils.KSLog;
import com.welretec.android.utils.KSPrefs;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The sharing app's REST client. Each request runs in an AsyncTask (on the pool, so the screens'
 * own sleeping tasks don't hold it up) against KSConstants.API_URL_BASE, sending the stored
 * user's auth token, and reports its result on the main thread through the KSApiInterface
 * callback named after the method.
 */
public class KSApi {
	private static final String TAG = "KSApi";

	/**
	 * Never null: the constructor substitutes a KSApiListener, so Result handlers call it without
	 * checks.
	 */
	private final KSApiInterface listener;
	/**
	 * Used for KSPrefs and for turning string resource ids into parameter names.
	 */
	private final Context context;

	public KSApi(KSApiInterface listener, Context context, KSApiCallback callback) {
		this.listener = listener != null ? listener : new KSApiListener();
		this.context = context;
	}

	/** Adds the stored user's auth token to a URL of the API or of its upload service. */
	public String adjustUrlForRequest(String url) {
		// The token is read on every call, so a token stored by an earlier sign-in applies to all
		// later requests.
		String token = KSPrefs.getInstance(context).getStringForKey(R.string.kPrefsUserAccessToken, null);
		if (token == null) {
			// With no stored token the URL is unchanged, and the request goes without auth.
			return url;
		}
		// A path such as "albums/3.json" gains "?auth_token=t1". A path already carrying "?page=1"
		// gains "&auth_token=t1". Uri.encode escapes characters like "+" and "/" in the token.
		return url + (url.contains("?") ? "&" : "?") + "auth_token=" + Uri.encode(token);
	}

	//>> Account
	//====================================================
	public void authenticate(String email, String phone, final String password) {
		// A null email or phone is dropped by params, so the body carries only the identifier that
		// was given.
		post("authenticate.json", params("email", email, "mobile_number", phone, "password", password), new Result() {
			void ok(String body) throws JSONException {
				KSUser user = new KSUser(new JSONObject(body));
				// The user and password are stored before the listener hears, so the listener
				// finds them in the prefs.
				KSPrefs.getInstance(context).setupFromUser(user, password);
				listener.authenticationRequestSuceeded(user);
			}

			void failed(int status, String body) {
				// Every failure, including a rejected password and no network, gives the same
				// message-less callback.
				listener.authenticationRequestFailed();
			}
		});
	}

	public void signup(String firstName, String lastName, String email, String countryCode, String phone,
			final String password, boolean emailPreverified, File profilePic) {
		// Multipart is used so an optional profile picture can ride along. The boolean is sent as
		// the text "true" or "false".
		send("POST", "users.json", multipart(params("first_name", firstName, "last_name", lastName, "email", email,
				"mobile_country_code", countryCode, "mobile_number", phone, "password", password,
				"email_preverified", String.valueOf(emailPreverified)), profilePic), userResult(password));
	}

	public void updateUser(String firstName, String lastName, String email, String countryCode, String phone,
			final String password, boolean emailPreverified, File profilePic, HashMap<Integer, Boolean> notifications) {
		Map<String, String> params = params("first_name", firstName, "last_name", lastName, "email", email,
				"mobile_country_code", countryCode, "mobile_number", phone, "password", password,
				"email_preverified", String.valueOf(emailPreverified));
		// Each key is a string resource id whose text is a form field name. An entry mapping such
		// an id to true adds that field with the value "true".
		if (notifications != null) {
			for (Map.Entry<Integer, Boolean> entry : notifications.entrySet()) {
				params.put(context.getString(entry.getKey()), String.valueOf(entry.getValue()));
			}
		}
		// Updates share the sign-up Result, so a successful update also reaches
		// signupRequestSucceeded.
		send("PUT", "current_user.json", multipart(params, profilePic), userResult(password));
	}

	/** Sign-up and user updates both answer the user, stored before the listener hears of it. */
	private Result userResult(final String password) {
		return new Result() {
			void ok(String body) throws JSONException {
				KSUser user = new KSUser(new JSONObject(body));
				KSPrefs.getInstance(context).setupFromUser(user, password);
				listener.signupRequestSucceeded(user);
			}

			void failed(int status, String body) {
				// A body such as {"error":"Email taken"} gives the message. Any other body gives
				// the message-less callback.
				String message = errorMessage(body);
				if (message != null) {
					listener.signupRequestFailedWithMessage(message);
				} else {
					listener.signupRequestFailed();
				}
			}
		};
	}

	public void validateFacebookToken(String facebookId, String accessToken) {
		post("facebook_authenticate.json", params("facebook_id", facebookId, "access_token", accessToken), new Result() {
			void ok(String body) throws JSONException {
				KSUser user = new KSUser(new JSONObject(body));
				// The external-login flag is set before the user is stored. The password is stored
				// as null because none was used.
				KSPrefs.getInstance(context).setsFacebookLoggedIn(true);
				KSPrefs.getInstance(context).setupFromUser(user, null);
				listener.validateFacebookRequestSucceeded();
			}

			void failed(int status, String body) {
				listener.validateFacebookRequestFailed();
			}
		});
	}

	public void createTransientUser(String email, String phone) {
		post("users/transient.json", params("email", email, "mobile_number", phone), new Result() {
			void ok(String body) throws JSONException {
				// A transient user is passed on without being stored in the prefs.
				listener.createTransientUserSucceeded(new KSUser(new JSONObject(body)));
			}

			void failed(int status, String body) {
				listener.createTransientUserFailed();
			}
		});
	}

	public void isAccountLinkable(String phone, String email) {
		get("users/linkable.json" + query("mobile_number", phone, "email", email), new Result() {
			void ok(String body) throws JSONException {
				// A body without "linkable" throws here, and send then reports
				// accountLinkableFailed.
				listener.accountLinkableSucceeded(new JSONObject(body).getBoolean("linkable"));
			}

			void failed(int status, String body) {
				listener.accountLinkableFailed();
			}
		});
	}

	public void linkAccountToCurrentUser(String userId, String userAuthToken) {
		post("current_user/link.json", params("user_id", userId, "user_auth_token", userAuthToken), new Result() {
			void ok(String body) throws JSONException {
				// The linked account's user replaces the stored user, with no password.
				KSPrefs.getInstance(context).setupFromUser(new KSUser(new JSONObject(body)), null);
				listener.linkAccountToCurrentUserSucceeded();
			}

			void failed(int status, String body) {
				listener.linkAccountToCurrentUserFailed();
			}
		});
	}

	public void addMobileNumber(String countryCode, String phone) {
		post("current_user/mobile_number.json", params("mobile_country_code", countryCode, "mobile_number", phone), new Result() {
			void ok(String body) {
				listener.addMobileNumberSucceeded();
			}

			void failed(int status, String body) {
				listener.addMobileNumberFailed();
			}
		});
	}

	/**
	 * Sends the same request as addMobileNumber, but on success also stores the number and country
	 * code locally.
	 */
	public void addMobileNumberForUnconfirmedUser(final String countryCode, final String phone) {
		post("current_user/mobile_number.json", params("mobile_country_code", countryCode, "mobile_number", phone), new Result() {
			void ok(String body) {
				// The phone and country code are stored only once the server has accepted them.
				KSPrefs.getInstance(context).setStringForKey(R.string.kPrefsUserPhone, phone);
				KSPrefs.getInstance(context).setStringForKey(R.string.kPrefsUserCountryCode, countryCode);
				listener.addMobileNumberForUnconfirmedUserSucceeded();
			}

			void failed(int status, String body) {
				listener.addMobileNumberForUnconfirmedUserFailed();
			}
		});
	}

	public void resendPhoneVerification(String phone) {
		post("users/resend_mobile_code.json", params("mobile_number", phone), new Result() {
			void ok(String body) {
				listener.resendPhoneVerificationSucceeded();
			}

			void failed(int status, String body) {
				listener.resendPhoneVerificationFailed();
			}
		});
	}

	public void validateMobileCode(String userId, String code) {
		post("users/" + userId + "/confirm_mobile.json", params("code", code), new Result() {
			void ok(String body) throws JSONException {
				KSUser user = new KSUser(new JSONObject(body));
				// The mobile number counts as confirmed only when the answer carries a
				// confirmation time.
				KSPrefs.getInstance(context).setMobileConfirmed(user.mobileConfirmedAt != null);
				listener.validateMobileCodeSucceeded();
			}

			void failed(int status, String body) {
				listener.validateMobileCodeFailed();
			}
		});
	}

	public void resendConfirmationEmail(String email) {
		post("users/resend_confirmation.json", params("email", email), new Result() {
			void ok(String body) {
				listener.resendConfirmationRequestSucceeded();
			}

			void failed(int status, String body) {
				listener.resendConfirmationRequestFailed();
			}
		});
	}

	/** Fetches the SMS invite text ("TAG" stands for the invite key) into the prefs. */
	public void smsInviteTestCopy() {
		get("sms_invite_copy.json", new Result() {
			void ok(String body) throws JSONException {
				// There is no failed handler, so a failure leaves the stored text unchanged.
				KSPrefs.getInstance(context).setStringForKey(R.string.kPrefsSMSInviteText, new JSONObject(body).getString("text"));
			}
		});
	}

	//>> Albums and comments
	//====================================================
	public void getAlbums(long since, int page, final boolean prepend) {
		get("albums.json" + query("since", String.valueOf(since), "page", String.valueOf(page),
				"per_page", String.valueOf(KSConstants.ALBUMS_PER_PAGE)), new Result() {
			// since, page and per_page become query parameters. prepend is never sent and only
			// tells the listener where to put the albums.
			void ok(String body) throws JSONException {
				ArrayList<KSAlbum> albums = new ArrayList<KSAlbum>();
				JSONArray array = new JSONArray(body);
				for (int i = 0; i < array.length(); i++) {
					albums.add(new KSAlbum(array.getJSONObject(i)));
				}
				listener.getAlbumsSucceeded(albums, prepend);
			}

			void failed(int status, String body) {
				listener.getAlbumsFailed();
			}
		});
	}

	public void getAlbumWithId(long albumId) {
		get("albums/" + albumId + ".json", new Result() {
			void ok(String body) throws JSONException {
				listener.getAlbumWithIdSucceeded(new KSAlbum(new JSONObject(body)));
			}

			void failed(int status, String body) {
				listener.getAlbumWithIdFailed();
			}
		});
	}

	public void getAlbumWithDeliveryId(long deliveryId) {
		get("deliveries/" + deliveryId + "/album.json", new Result() {
			void ok(String body) throws JSONException {
				listener.getAlbumWithDeliveryIdSucceeded(new KSAlbum(new JSONObject(body)));
			}

			void failed(int status, String body) {
				listener.getAlbumWithDeliveryIdFailed();
			}
		});
	}

	public void seenAlbum(final KSAlbum album) {
		// Empty params post the body "{}". The album is handed back so the listener knows which
		// album was marked.
		post("deliveries/" + album.getDeliveryId() + "/seen.json", params(), new Result() {
			void ok(String body) {
				listener.seenAlbumSucceeded(album);
			}

			void failed(int status, String body) {
				listener.seenAlbumFailed(album);
			}
		});
	}

	public void heartAlbum(final KSAlbum album, boolean hearted) {
		// The flag is sent as the text "true" or "false".
		post("deliveries/" + album.getDeliveryId() + "/heart.json", params("hearted", String.valueOf(hearted)), new Result() {
			void ok(String body) {
				listener.heartAlbumSucceded(album);
			}

			void failed(int status, String body) {
				listener.heartAlbumFailed(album);
			}
		});
	}

	public void leaveAlbumWithDeliveryId(final long deliveryId) {
		// A DELETE carries no body. The listener gets the delivery id back, since the answer is
		// not parsed.
		send("DELETE", "deliveries/" + deliveryId + ".json", null, new Result() {
			void ok(String body) {
				listener.leaveAlbumWithDeliveryIdSucceeded(deliveryId);
			}

			void failed(int status, String body) {
				listener.leaveAlbumWithDeliveryIdFailed();
			}
		});
	}

	/**
	 * A null test name is dropped by params, so the request then goes without the test parameter.
	 */
	public void startTestForAlbum(long albumId, String testName) {
		get("albums/" + albumId + "/cta.json" + query("test", testName), new Result() {
			void ok(String body) throws JSONException {
				listener.ctrRequestSucceeded(new JSONObject(body));
			}

			void failed(int status, String body) {
				listener.ctrRequestFailed();
			}
		});
	}

	public void getCommentsForFile(long fileId, long albumId) {
		get("albums/" + albumId + "/files/" + fileId + "/comments.json", new Result() {
			void ok(String body) throws JSONException {
				ArrayList<KSComment> comments = new ArrayList<KSComment>();
				JSONArray array = new JSONArray(body);
				for (int i = 0; i < array.length(); i++) {
					comments.add(new KSComment(array.getJSONObject(i)));
				}
				listener.getCommentsForFileSucceeded(comments);
			}

			void failed(int status, String body) {
				listener.getCommentsForFileFailed();
			}
		});
	}

	public void addCommentForAlbum(long albumId, long fileId, String message) {
		post("albums/" + albumId + "/files/" + fileId + "/comments.json", params("message", message), new Result() {
			void ok(String body) {
				listener.addCommentForAlbumSucceeded();
			}

			void failed(int status, String body) {
				listener.addCommentForAlbumFailed();
			}
		});
	}

	public void createAlbum(String title, List<Long> fileIds, List<Long> recipientIds, List<Long> mobileRecipientIds,
			ArrayList<String> silentUserIds, boolean notify) {
		// The JSON is built by hand because the id lists must become arrays, which params cannot
		// express.
		JSONObject json = new JSONObject();
		try {
			json.put("title", title);
			json.put("file_ids", new JSONArray(fileIds));
			json.put("recipient_ids", new JSONArray(recipientIds));
			json.put("mobile_recipient_ids", new JSONArray(mobileRecipientIds));
			// A null silent list is sent as an empty array rather than left out.
			json.put("silent_user_ids", new JSONArray(silentUserIds == null ? new ArrayList<String>() : silentUserIds));
			json.put("notify", notify);
		} catch (JSONException e) {
			// A failed put is only logged; the request still goes with the fields put so far.
			KSLog.w(TAG, "createAlbum", e);
		}
		post("albums.json", json, new Result() {
			void ok(String body) throws JSONException {
				listener.createAlbumSucceeded(new KSAlbum(new JSONObject(body)));
			}

			void failed(int status, String body) {
				listener.createAlbumFailed();
			}
		});
	}

	//>> People you love and connections
	//====================================================
	public void getPeopleYouLove() {
		get("people_you_love.json", new Result() {
			void ok(String body) throws JSONException {
				// users keeps each answer's connection_id alongside its user.
				listener.getPeopleYouLoveSucceeded(users(new JSONArray(body)));
			}

			void failed(int status, String body) {
				listener.getPeopleYouLoveFailed();
			}
		});
	}

	public void addPeopleYouLove(ArrayList<KSRecipient> recipients) {
		JSONArray ids = new JSONArray();
		JSONArray contacts = new JSONArray();
		// A recipient with a known user id above 0 goes by id. Otherwise its device contact goes
		// by name and detail. A recipient with neither is left out.
		for (KSRecipient recipient : recipients) {
			if (recipient.getUser() != null && recipient.getUser().getUserId() > 0) {
				ids.put(recipient.getUser().getUserId());
			} else if (recipient.getDeviceContact() != null) {
				contacts.put(contactJson(recipient.getDeviceContact()));
			}
		}
		// Both arrays are sent even when empty.
		post("people_you_love.json", object("user_ids", ids, "contacts", contacts), new Result() {
			void ok(String body) throws JSONException {
				listener.addPeopleYouLoveSucceeded(users(new JSONArray(body)));
			}

			void failed(int status, String body) {
				listener.addPeopleYouLoveFailed();
			}
		});
	}

	public void addUserToPeopleYouLove(long userId) {
		post("people_you_love/" + userId + ".json", params(), new Result() {
			void ok(String body) throws JSONException {
				listener.addUserToPeopleYouLoveSucceeded(new KSUser(new JSONObject(body)));
			}

			void failed(int status, String body) {
				listener.addUserToPeopleYouLoveFailed();
			}
		});
	}

	public void addDeviceContactToPeopleYouLove(KSDeviceContact contact) {
		// Sends the same request as addPeopleYouLove, with one contact and no user ids.
		post("people_you_love.json", object("user_ids", new JSONArray(), "contacts", new JSONArray().put(contactJson(contact))), new Result() {
			void ok(String body) throws JSONException {
				listener.addDeviceContactToPeopleYouLoveSucceeded(users(new JSONArray(body)));
			}

			void failed(int status, String body) {
				listener.addDeviceContactToPeopleYouLoveFailed();
			}
		});
	}

	public void removeUserFromPeopleYouLove(long userId) {
		send("DELETE", "people_you_love/" + userId + ".json", null, new Result() {
			void ok(String body) throws JSONException {
				// The answer is the removed user, parsed for the listener.
				listener.removeUserFromPeopleYouLoveSucceeded(new KSUser(new JSONObject(body)));
			}

			void failed(int status, String body) {
				listener.removeUserFromPeopleYouLoveFailed();
			}
		});
	}

	/** Connects the user to device contacts; the server answers one user per contact, in order. */
	public void addConnections(final List<KSDeviceContact> contacts) {
		JSONArray array = new JSONArray();
		for (KSDeviceContact contact : contacts) {
			array.put(contactJson(contact));
		}
		post("connections.json", object("contacts", array), new Result() {
			void ok(String body) throws JSONException {
				ArrayList<KSRecipient> recipients = new ArrayList<KSRecipient>();
				for (KSUser user : users(new JSONArray(body))) {
					// Each user becomes a MOST_RECENT recipient. The listener also gets the
					// original contacts so it can pair them with the recipients by position.
					recipients.add(new KSRecipient(user, KSRecipient.MOST_RECENT));
				}
				listener.addConnectionsSucceeded(contacts, recipients);
			}

			void failed(int status, String body) {
				listener.addConnectionsFailed();
			}
		});
	}

	public void setSMSShownForConnection(long connectionId) {
		// The base Result ignores both outcomes, so this is fire and forget.
		post("connections/" + connectionId + "/sms_shown.json", params(), new Result());
	}

	public void invitedUserWithSMS(long userId) {
		post("users/" + userId + "/invited_with_sms.json", params(), new Result() {
			void ok(String body) {
				listener.inviteSMSSucceeded();
			}

			void failed(int status, String body) {
				listener.inviteSMSFailed();
			}
		});
	}

	//>> Printing
	//====================================================
	public void getPrintStores(Location location) {
		get("stores.json" + query("lat", String.valueOf(location.getLatitude()), "lng", String.valueOf(location.getLongitude())), new Result() {
			// The coordinates go as decimal strings, for example lat=51.5 and lng=-0.12.
			void ok(String body) throws JSONException {
				ArrayList<KSStore> stores = new ArrayList<KSStore>();
				JSONArray array = new JSONArray(body);
				for (int i = 0; i < array.length(); i++) {
					stores.add(new KSStore(array.getJSONObject(i)));
				}
				listener.getStoresSucceeded(stores);
			}

			void failed(int status, String body) {
				listener.getStoresFailed();
			}
		});
	}

	/**
	 * The raw JSON answer goes to the listener unparsed.
	 */
	public void validateCoupon(String code, String company, long productId, int count) {
		get("coupons/validate.json" + query("code", code, "company", company, "product_id", String.valueOf(productId),
				"count", String.valueOf(count)), new Result() {
			void ok(String body) throws JSONException {
				listener.couponValidationSucceeded(new JSONObject(body));
			}

			void failed(int status, String body) {
				listener.couponValidationFailed();
			}
		});
	}

	public void createPrintOrder(ArrayList fileIds, ArrayList recipientIds, String albumId, String storeId,
			String productId, String couponCode) {
		// A null album, store, product or coupon is left out, because JSONObject.put with null
		// removes the name.
		post("print_orders.json", object("file_ids", new JSONArray(fileIds), "recipient_ids", new JSONArray(recipientIds),
				"album_id", albumId, "store_id", storeId, "product_id", productId, "coupon_code", couponCode), new Result() {
			void ok(String body) {
				listener.createPrintOrderSucceeded();
			}

			void failed(int status, String body) {
				listener.createPrintOrderFailed();
			}
		});
	}

	//>> Requests
	//====================================================
	/** What a request does with its answer; runs on the main thread. */
	private static class Result {
		/**
		 * Both hooks default to doing nothing, so a request can override only the outcomes it
		 * cares about.
		 */
		void ok(String body) throws JSONException {
		}

		void failed(int status, String body) {
		}
	}

	/**
	 * Arguments alternate key, value, so an odd count throws at pairs[i + 1]. Null values are
	 * dropped. For example, ("email", null, "mobile_number", "555") gives {mobile_number=555}.
	 */
	private static Map<String, String> params(String... pairs) {
		Map<String, String> params = new HashMap<String, String>();
		for (int i = 0; i < pairs.length; i += 2) {
			if (pairs[i + 1] != null) {
				params.put(pairs[i], pairs[i + 1]);
			}
		}
		return params;
	}

	/**
	 * Returns a string such as "?page=1&since=0" to append to a path. The parameters follow
	 * HashMap order, not argument order.
	 */
	private static String query(String... pairs) {
		Uri.Builder builder = new Uri.Builder();
		for (Map.Entry<String, String> entry : params(pairs).entrySet()) {
			builder.appendQueryParameter(entry.getKey(), entry.getValue());
		}
		return builder.build().toString();
	}

	/**
	 * Keys must be Strings and values may be any JSON value. A null value removes its key.
	 */
	private static JSONObject object(Object... pairs) {
		JSONObject json = new JSONObject();
		try {
			for (int i = 0; i < pairs.length; i += 2) {
				json.put((String) pairs[i], pairs[i + 1]);
			}
		} catch (JSONException e) {
			KSLog.w(TAG, "object", e);
		}
		return json;
	}

	private static JSONObject contactJson(KSDeviceContact contact) {
		// The chosen detail wins; otherwise the first detail is used; with no details there is
		// none.
		KSContactDetail detail = contact.getSelectedDetail();
		if (detail == null) {
			ArrayList<KSContactDetail> details = contact.getContactDetails();
			detail = details.isEmpty() ? null : details.get(0);
		}
		// With no detail, the "detail" key is absent and only the name is sent.
		return object("name", contact.getDisplayName(), "detail", detail == null ? null : detail.getData());
	}

	/** Users answered by the server; a connection's id comes along with its user. */
	private static ArrayList<KSUser> users(JSONArray array) throws JSONException {
		ArrayList<KSUser> users = new ArrayList<KSUser>();
		for (int i = 0; i < array.length(); i++) {
			KSUser user = new KSUser(array.getJSONObject(i));
			// optLong gives 0 when an entry has no connection_id.
			user.connectionId = array.getJSONObject(i).optLong("connection_id");
			users.add(user);
		}
		return users;
	}

	private static String errorMessage(String body) {
		try {
			// Any failure, including a null body after a connection error, gives null.
			return new JSONObject(body).getString("error");
		} catch (Exception e) {
			return null;
		}
	}

	private static MultipartEntity multipart(Map<String, String> params, File file) {
		// BROWSER_COMPATIBLE writes parts the way browser forms do, with only disposition and type
		// headers.
		MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		try {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				entity.addPart(entry.getKey(), new StringBody(entry.getValue(), Charset.forName("UTF-8")));
			}
		} catch (java.io.UnsupportedEncodingException e) {
			KSLog.w(TAG, "multipart", e);
		}
		if (file != null) {
			// The picture is the only file part, under the field name profile_pic.
			entity.addPart("profile_pic", new FileBody(file));
		}
		return entity;
	}

	private void get(String path, Result result) {
		send("GET", path, null, result);
	}

	private void post(String path, Map<String, String> params, Result result) {
		// Every value is a String, so the JSON body holds only string fields.
		post(path, new JSONObject(params), result);
	}

	private void post(String path, JSONObject json, Result result) {
		StringEntity entity;
		try {
			entity = new StringEntity(json.toString(), "utf-8");
		} catch (Exception e) {
			// The checked encoding exception becomes unchecked, so callers need no catch.
			throw new IllegalStateException(e);
		}
		send("POST", path, entity, result);
	}

	private void send(final String method, String path, final org.apache.http.HttpEntity entity, final Result result) {
		// The URL and token are fixed on the calling thread, before the task runs.
		final String url = adjustUrlForRequest(KSConstants.API_URL_BASE + path);
		new AsyncTask<Void, Void, String>() {
			// Stays 0 when execute throws, so failed then receives status 0.
			int status;

			@Override
			protected String doInBackground(Void... none) {
				HttpUriRequest request;
				if (method.equals("GET")) {
					request = new HttpGet(url);
				} else if (method.equals("DELETE")) {
					request = new HttpDelete(url);
				} else {
					// Any method other than GET, DELETE or PUT is sent as POST.
					HttpEntityEnclosingRequestBase withBody = method.equals("PUT") ? new HttpPut(url) : new HttpPost(url);
					// Only JSON string bodies need this header. A multipart entity supplies its
					// own type with its boundary.
					if (entity instanceof StringEntity) {
						withBody.setHeader("Content-Type", "application/json");
					}
					withBody.setEntity(entity);
					request = withBody;
				}
				// The platform's http.agent property identifies the device and OS version.
				request.setHeader("User-Agent", System.getProperty("http.agent"));
				try {
					// A new client is made for each request, so no connections or cookies carry
					// over between calls.
					HttpResponse response = new DefaultHttpClient().execute(request);
					status = response.getStatusLine().getStatusCode();
					// A reply with no entity becomes "". A 204 therefore reaches ok with "", and
					// handlers that parse JSON then throw and fall through to failed.
					return response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "utf-8");
				} catch (Exception e) {
					KSLog.w(TAG, method + " " + Uri.parse(url).getPath(), e);
					// A null body marks a network or protocol error, as opposed to an HTTP error
					// status.
					return null;
				}
			}

			@Override
			protected void onPostExecute(String body) {
				// Only statuses 200 to 206 with a body count as success. A JSONException thrown
				// from ok falls through to failed, with that success status.
				if (body != null && status >= 200 && status <= 206) {
					try {
						result.ok(body);
						return;
					} catch (JSONException e) {
						KSLog.w(TAG, "Unexpected answer to " + Uri.parse(url).getPath(), e);
					}
				}
				KSLog.w(TAG, method + " " + Uri.parse(url).getPath() + " -> " + status);
				// A connection error reaches failed with status 0 and a null body.
				result.failed(status, body);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
