/*
 * One album member: a user with hearted and seen flags and the member record's id. It is built
 * from JSON, written back by toJson and parceled in a fixed order, and KSAlbum edits the flags
 * through its setters. getRelativeName turns the member into display text relative to the viewing
 * user and the album sender.
 */
package com.welretec.android.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.welretec.android.R;
import com.welretec.android.utils.KSLog;

import org.json.JSONException;
import org.json.JSONObject;

public class KSAlbumReceiver implements Parcelable {
	
	public static final Parcelable.Creator<KSAlbumReceiver> CREATOR =
            new Parcelable.Creator<KSAlbumReceiver>() {
        public KSAlbumReceiver createFromParcel(Parcel in) {
            return new KSAlbumReceiver(in);
        }

        public KSAlbumReceiver[] newArray(int size) {
            return new KSAlbumReceiver[size];
        }
    };
	
	public KSAlbumReceiver(Parcel in) {
		readFromParcel(in);
	}
	
	/**
	 * All four keys are required; if one is missing, the exception is logged and the fields after
	 * it keep their defaults (null, false, 0).
	 */
	public KSAlbumReceiver(JSONObject jsonObject) {
		try {
	        user = new KSUser(jsonObject.getJSONObject("user"));
	        hearted = jsonObject.getBoolean("hearted");
	        seen = jsonObject.getBoolean("seen");
	        receiverId = jsonObject.getLong("id");
		} catch (JSONException e) {
            KSLog.w("KSAlbumReceiver", "JSONException during object creation from JSONObject", e);
        }
	}
    
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        
        if (user != null) {
            json.put("user", user.toJson());
        }
        json.put("hearted", hearted);
        json.put("seen", seen);
        json.put("id", receiverId);
        
        return json;
    }
    
    /**
     * Example with the member's user id 5: viewer 5 and sender 5 gives the yourself text, viewer 5
     * and sender 7 gives you_lc, and viewer 9 gives the first name. A null user yields the literal
     * "(deleted)", not a string resource.
     */
    public String getRelativeName(Context context, long senderId, long userId) {
    	if (user != null) {
    		if (user.getUserId() == userId) {
    			if (senderId == user.getUserId()) {
    				return context.getString(R.string.yourself);
    			} else {
    				return context.getString(R.string.you_lc);
    			}
    		}
    		
    		return user.getFirstName();
    	} else {
    		return "(deleted)";
    	}
    }
    
    public boolean isSender(long senderId) {
    	return user != null && senderId == user.userId;
    }
    
    public KSUser getUser() {
		return user;
	}

	public void setUser(KSUser user) {
		this.user = user;
	}

	public boolean hasHearted() {
		return hearted;
	}

	public void setHearted(boolean hearted) {
		this.hearted = hearted;
	}

	public boolean hasSeen() {
		return seen;
	}

	public void setSeen(boolean seen) {
		this.seen = seen;
	}

	public long getReceiverId() {
		return receiverId;
	}

	public void setReceiverId(long receiverId) {
		this.receiverId = receiverId;
	}

	public int describeContents() {
        return 0;
    }

    /**
     * Booleans are stored as ints, with 1 for true; readFromParcel treats any value other than 1
     * as false.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(user, 0);
        out.writeInt(hearted ? 1 : 0);
        out.writeInt(seen ? 1 : 0);
        out.writeLong(receiverId);
    }

    private void readFromParcel(Parcel in) {
    	user = in.readParcelable(KSUser.class.getClassLoader());
    	hearted = in.readInt() == 1;
    	seen = in.readInt() == 1;
    	receiverId = in.readLong();
    }

    private KSUser user;
    private boolean hearted;
    private boolean seen;
    private long receiverId;
}
