/*
 * Represents a photo or video to list, select or upload. It is built either from local media
 * fields or from a KSAlbumFile, whose KSFile supplies the URI and file id. Callers track upload
 * status and progress through setters, and selection through the KSSelectable methods. The Parcel
 * methods write and read the same fields in the same order; the URI and the file travel as
 * strings.
 */
package com.welretec.android.models;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.welretec.android.interfaces.KSSelectable;

import java.io.File;

public class KSMediaItem implements KSSelectable, Parcelable {

	/**
	 * Values for type. The KSAlbumFile constructor leaves type at 0, which matches neither of them
	 * until setType is called.
	 */
	public static final int PHOTO = 1;
	public static final int VIDEO = 2;
	/**
	 * Values for status. A new item has status 0, which matches none of them.
	 */
	public static final int STARTED = 33;
	public static final int UPLOADING = 44;
	public static final int FINISHED = 55;
	public static final int FAILED = 66;

	private int type;
	private long mediaId;
	private Uri uri;
	private File file;
	private long size;
	private long dateTaken;
	private long dateModified;
	private double latitude;
	private double longitude;
	private String mimeType;
	private String thumbPath;
	private boolean selected;
	private int status;
	private int progress;
	private long ksFileId;
	private String uniqueKey;
	private KSAlbumFile albumFile;
	private int groupId;

	public KSMediaItem(int type, long mediaId, Uri uri, File file, long size, long dateTaken,
			long dateModified, double latitude, double longitude, String mimeType,
			String thumbPath, int groupId) {
		this.type = type;
		this.mediaId = mediaId;
		this.uri = uri;
		this.file = file;
		this.size = size;
		this.dateTaken = dateTaken;
		this.dateModified = dateModified;
		this.latitude = latitude;
		this.longitude = longitude;
		this.mimeType = mimeType;
		this.thumbPath = thumbPath;
		this.groupId = groupId;
	}

	/**
	 * Only albumFile, uri and ksFileId are set here. Size, dates, file, thumbPath and groupId stay
	 * at their defaults.
	 */
	public KSMediaItem(KSAlbumFile albumFile) {
		this.albumFile = albumFile;
		this.uri = Uri.parse(albumFile.getFile().getMobileDownloadUrl());
		this.ksFileId = albumFile.getFile().getId();
	}

	public KSMediaItem(Parcel in) {
		readFromParcel(in);
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	public int getGroupId() {
		return groupId;
	}

	public long getDateTaken() {
		return dateTaken;
	}

	public long getMediaId() {
		return mediaId;
	}

	public Uri getUri() {
		return uri;
	}

	public File getFile() {
		return file;
	}

	public long getSize() {
		return size;
	}

	public String getMimeType() {
		return mimeType;
	}

	public String getThumbPath() {
		return thumbPath;
	}

	public int getStatus() {
		return status;
	}

	public int getProgress() {
		return progress;
	}

	public String getUniqueKey() {
		return uniqueKey;
	}

	public long getKsFileId() {
		return ksFileId;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public void setUniqueKey(String uniqueKey) {
		this.uniqueKey = uniqueKey;
	}

	public void setKsFileId(long ksFileId) {
		this.ksFileId = ksFileId;
	}

	@Override
	public boolean isSelected() {
		return selected;
	}

	@Override
	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	@Override
	public void toggle() {
		setSelected(!selected);
	}

	public KSAlbumFile getAlbumFile() {
		return albumFile;
	}

	public void setAlbumFile(KSAlbumFile albumFile) {
		this.albumFile = albumFile;
	}

	/**
	 * uniqueKey, albumFile and groupId are left out of this text.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("KSMediaItem [type=").append(type).append(", mediaId=").append(mediaId)
				.append(", uri=").append(uri).append(", file=").append(file).append(", size=")
				.append(size).append(", dateTaken=").append(dateTaken).append(", dateModified=")
				.append(dateModified).append(", latitude=").append(latitude).append(", longitude=")
				.append(longitude).append(", mimeType=").append(mimeType).append(", thumbPath=")
				.append(thumbPath).append(", selected=").append(selected).append(", status=")
				.append(status).append(", progress=").append(progress).append(", ksFileId=")
				.append(ksFileId).append("]");
		return builder.toString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(type);
		out.writeLong(mediaId);
		// uri must be set before parcelling, because toString is called on it directly.
		out.writeString(uri.toString());
		// A missing file is written as a null string and read back as a null file.
		out.writeString(file != null ? file.getAbsolutePath() : null);
		out.writeLong(size);
		out.writeLong(dateTaken);
		out.writeLong(dateModified);
		out.writeDouble(latitude);
		out.writeDouble(longitude);
		out.writeString(mimeType);
		out.writeString(thumbPath);
		out.writeInt(selected ? 1 : 0);
		out.writeInt(status);
		out.writeInt(progress);
		out.writeLong(ksFileId);
		out.writeString(uniqueKey);
		out.writeInt(groupId);
	}

	/**
	 * albumFile is not in the Parcel, so a rebuilt item always has a null albumFile.
	 */
	private void readFromParcel(Parcel in) {
		type = in.readInt();
		mediaId = in.readLong();
		uri = Uri.parse(in.readString());
		// The file path is carried in the Parcel; it may be absent.
		String filePath = in.readString();
		file = filePath != null ? new File(filePath) : null;
		size = in.readLong();
		dateTaken = in.readLong();
		dateModified = in.readLong();
		latitude = in.readDouble();
		longitude = in.readDouble();
		mimeType = in.readString();
		thumbPath = in.readString();
		selected = in.readInt() == 1;
		status = in.readInt();
		progress = in.readInt();
		ksFileId = in.readLong();
		uniqueKey = in.readString();
		groupId = in.readInt();
	}

	public static final Parcelable.Creator<KSMediaItem> CREATOR = new Parcelable.Creator<KSMediaItem>() {
		public KSMediaItem createFromParcel(Parcel in) {
			return new KSMediaItem(in);
		}

		public KSMediaItem[] newArray(int i) {
			return new KSMediaItem[i];
		}
	};

	/**
	 * A ksFileId of 0 means no server file is linked. The KSAlbumFile constructor and setKsFileId
	 * are what set it.
	 */
	public boolean hasKsFileId() {
		return ksFileId != 0;
	}
}
