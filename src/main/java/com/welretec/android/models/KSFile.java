/*
 * Describes a server-side file, parsed from a JSON object, with its size, name, location,
 * thumbnail base and download and watch URLs. The JSON constructor reads only the keys that are
 * present and turns the text "null" into a Java null. toJson writes the thumbnail base under the
 * prepended key, so parsing the output again keeps the full URL. getCustomSizeThumbnail builds
 * sized thumbnail URLs from that base. The Parcel methods copy all seven fields in one fixed
 * order.
 */
package com.welretec.android.models;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import com.welretec.android.utils.KSConstants;
import com.welretec.android.utils.KSLog;

import java.util.Arrays;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class KSFile implements Parcelable {
	private static final String TAG = KSFile.class.getSimpleName();
	
	private long id;
	private long fileSize;
	private String fileName;
	private String thumbUrlBase;
	private String mobileDownloadUrl;
	private String videoWatchMobile;
	private String locationName;
	
	public static final String MODE_CROP = "crop";
	public static final String MODE_FULL = "full";

	/**
	 * Appended as query parameters when the base already contains "thumb?url=".
	 */
	private static final String THUMB_FORMAT_OLD = "&thumb_size=%1$d&mode=%2$s";
	/**
	 * Appended as path segments for size and mode, followed by the token and u query parameters.
	 */
	private static final String THUMB_FORMAT = "%1$d/%2$s/?thumb_token=%3$s&u=%4$s";
	
	public KSFile() {
		
	}
	
	public KSFile(Parcel in) {
		readFromParcel(in);
	}
	
	/**
	 * Creates KSFile instance from provided JSON object.
	 * A JSON value of null is stored as a null field.
	 * @param jsonObject
	 */
	public KSFile(JSONObject jsonObject) {
		// A JSONException stops parsing at the failing key; fields read before it keep their
		// values and the rest stay at defaults.
		try {
			if(jsonObject.has("id")) {
				id = jsonObject.getLong("id");
			}
			if(jsonObject.has("file_file_size")) {
				fileSize = jsonObject.getLong("file_file_size");
			}
			if(jsonObject.has("file_file_name")) { 
				fileName = jsonObject.getString("file_file_name");
				// getString returns a JSON null as the text "null", so it is mapped back to null.
				// A real name of "null" is lost the same way.
				if(fileName.equals("null")) {
					fileName = null;
				}
			}
			if(jsonObject.has("location_name")) {
				locationName = jsonObject.getString("location_name");
				if(locationName.equals("null")) {
					locationName = null;
				}
			}
			if(jsonObject.has("thumbnail_url_base")) {
				String thumbPath = jsonObject.getString("thumbnail_url_base");
				// A relative base path is made absolute by prefixing a fixed host.
				thumbUrlBase = thumbPath.equals("null") ? null : "http://files.example" + thumbPath;
			}
			// This is checked after the relative key, so when both keys are present this already
			// complete URL wins.
			if(jsonObject.has("thumbnail_url_base_prepended")) {
				thumbUrlBase = jsonObject.getString("thumbnail_url_base_prepended");
				if(thumbUrlBase.equals("null")) {
					thumbUrlBase = null;
				}				
			}
			if(jsonObject.has("mobile_dl_url")) {
				mobileDownloadUrl = jsonObject.getString("mobile_dl_url");
				if(mobileDownloadUrl.equals("null")) {
					mobileDownloadUrl = null;
				}				
			}
			if(jsonObject.has("video_watch_mobile")) {
				videoWatchMobile = jsonObject.getString("video_watch_mobile");
				if(videoWatchMobile.equals("null")) {
					videoWatchMobile = null;
				}				
			}
		} catch (JSONException e) {
			KSLog.w(TAG, "JSON exception while creating KSFile from JSONObject", e);
		}
	}
	
	/**
	 * Converts KSFile to JSON object
	 * @return Constructed JSON Object
	 */
	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("file_file_size", fileSize);
        json.put("file_file_name", fileName);
        json.put("location_name", locationName);
        // Uses the prepended key so re-parsing does not add the host again. org.json's put with a
        // null value drops the key, so null fields are simply omitted.
        json.put("thumbnail_url_base_prepended", thumbUrlBase);
        json.put("mobile_dl_url", mobileDownloadUrl);
        json.put("video_watch_mobile", videoWatchMobile);
        return json;
	}

	/**
	 * Get file thumbnail
	 * @param size thumb size
	 * @param mode one of MODE_CROP, MODE_FULL
	 * @param thumbToken thumb token
	 * @param thumbUnique u param
	 * @return path to thumbnail, or an empty string if there is no thumbnail base
	 */
	public String getCustomSizeThumbnail(int size, String mode, String thumbToken, String thumbUnique) {
		// Callers get an empty string, never null, when there is no base.
		if (getThumbUrlBase() == null) {
			return "";
		}
		// Example: base ".../thumb?url=x", size 200, mode "crop" gives base +
		// "&thumb_size=200&mode=crop", and token and u are ignored. Any other base gives base +
		// "200/crop/?thumb_token=T&u=U".
		return getThumbUrlBase().contains("thumb?url=") ? getThumbUrlBase()+String.format(THUMB_FORMAT_OLD, size, mode): getThumbUrlBase()+String.format(THUMB_FORMAT, size, mode, thumbToken, thumbUnique);
	}
	
	public long getId() {
		return id;
	}
	
	public void setId(long id) {
		this.id = id;
	}
	
	public long getFileSize() {
		return fileSize;
	}
	
	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}
	
	public String getFileName() {
		return fileName;
	}
	
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	
	public String getThumbUrlBase() {
		return thumbUrlBase;
	}
	
	public void setThumbUrlBase(String thumbUrlBase) {
		this.thumbUrlBase = thumbUrlBase;
	}
	
	public String getMobileDownloadUrl() {
		return mobileDownloadUrl;
	}
	
	public void setMobileDownloadUrl(String mobileDownloadUrl) {
		this.mobileDownloadUrl = mobileDownloadUrl;
	}
	
	public String getVideoWatchMobile() {
		// Falls back to the download URL when no watch URL is set.
		return videoWatchMobile == null ? mobileDownloadUrl : videoWatchMobile;
	}
	
	public void setVideoWatchMobile(String videoWatchMobile) {
		this.videoWatchMobile = videoWatchMobile;
	}

	@SuppressLint("DefaultLocale")
	public boolean isVideo() {
		// Any name whose text after the last dot, lowercased, is not in KSConstants.IMAGE_TYPES
		// counts as video. For example, "a.b.PNG" is checked as "png". A name without a dot is
		// never video.
		if(fileName != null && fileName.contains(".")) {
			String extension = fileName.substring(fileName.lastIndexOf('.') + 1);
			return !Arrays.asList(KSConstants.IMAGE_TYPES).contains(extension.toLowerCase(Locale.ENGLISH));
		}
		return false;
	}
	
	public String getLocationName() {
		return locationName;
	}

	public void setLocationName(String locationName) {
		this.locationName = locationName;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Field order here must match readFromParcel exactly.
		out.writeLong(id);
		out.writeLong(fileSize);
		out.writeString(fileName);
		out.writeString(thumbUrlBase);
		out.writeString(mobileDownloadUrl);
		out.writeString(videoWatchMobile);
		out.writeString(locationName);
	}
	
	private void readFromParcel(Parcel in) {
		id = in.readLong();
		fileSize = in.readLong();
		fileName = in.readString();
		thumbUrlBase = in.readString();
		mobileDownloadUrl = in.readString();
		videoWatchMobile = in.readString();
		locationName = in.readString();
	}
	
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public KSFile createFromParcel(Parcel in) {
			return new KSFile(in);
		}

		public KSFile[] newArray(int i) {
			return new KSFile[i];
		}
	};
}
