/*
 * One file entry of an album, a KSFile plus its comment count, built from JSON, written back by
 * toJson and parceled in a fixed order. The JSON constructor tolerates missing keys by falling
 * back to a count of 0 and an empty KSFile.
 */
package com.welretec.android.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.welretec.android.utils.KSLog;

import org.json.JSONException;
import org.json.JSONObject;

public class KSAlbumFile implements Parcelable {
	
    public static final Parcelable.Creator<KSAlbumFile> CREATOR =
            new Parcelable.Creator<KSAlbumFile>() {
        public KSAlbumFile createFromParcel(Parcel in) {
            return new KSAlbumFile(in);
        }

        public KSAlbumFile[] newArray(int size) {
            return new KSAlbumFile[size];
        }
    };

    public KSAlbumFile(Parcel in) {
        readFromParcel(in);
    }

    /**
     * A missing "message_count" gives 0 and a missing "file" gives an empty KSFile, so getFile is
     * non-null after this constructor unless parsing throws.
     */
    public KSAlbumFile(JSONObject jsonObject) {
        try {
	        if (jsonObject.has("message_count")) {
	        	commentCount = jsonObject.getInt("message_count");
	        } else {
	            commentCount = 0;
	        }
	
	        if (jsonObject.has("file")) {
	        	file = new KSFile(jsonObject.getJSONObject("file"));
	        } else {
	            file = new KSFile();
	        }
        } catch (JSONException e) {
            KSLog.w("KSAlbumFile", "JSONException during object creation from JSONObject", e);
        }
    }
    
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();

        // Counts of 0 or below are written as 0, so a negative count reads back as 0.
        if (commentCount > 0) {
            json.put("message_count", commentCount);
        } else {
            json.put("message_count", 0);
        }
        if (file != null) {
            json.put("file", file.toJson());
        }

        return json;
    }

    public KSFile getFile() {
		return file;
	}

	public void setFile(KSFile file) {
		this.file = file;
	}

	public int getCommentCount() {
		return commentCount;
	}

	public void setCommentCount(int commentCount) {
		this.commentCount = commentCount;
	}

	public int describeContents() {
        return 0;
    }

    /**
     * Order must match readFromParcel: the file first, then the count.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(file, 0);
        out.writeInt(commentCount);
    }

    private void readFromParcel(Parcel in) {
    	file = in.readParcelable(KSFile.class.getClassLoader());
        commentCount = in.readInt();
    }

    private KSFile file;
    private int commentCount;
}
