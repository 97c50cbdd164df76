/*
 * Album model that is built from a server JSON object, written back to JSON, and passed between
 * components as a Parcelable. The JSON constructor fills the dates, files, members and sender, and
 * toJson writes the same keys back, using the millisecond "_long" date keys the constructor
 * prefers. generateTitle builds display text from the title or from the mix of photos and videos,
 * adds the sender's first name, and caches the result in generatedTitle, which barTitle reuses.
 * changeHearted and markSeen edit member state in place, and broadcastUpdated announces a change
 * within the app process.
 */
package com.welretec.android.models;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import com.welretec.android.R;
import com.welretec.android.utils.KSLog;
import com.welretec.android.utils.KSUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KSAlbum implements Parcelable {

	/**
	 * Intent actions for local broadcasts; broadcastUpdated sends ALBUM_UPDATED with the album
	 * under the "album" extra.
	 */
	public static final String ALBUM_UPDATED = "com.welretec.android.action.ALBUM_UPDATED";
	public static final String ALBUM_REMOVED = "com.welretec.android.action.ALBUM_REMOVED";

    public static final Parcelable.Creator<KSAlbum> CREATOR =
            new Parcelable.Creator<KSAlbum>() {
        public KSAlbum createFromParcel(Parcel in) {
            return new KSAlbum(in);
        }

        public KSAlbum[] newArray(int size) {
            return new KSAlbum[size];
        }
    };

    public KSAlbum(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Keys "id", "message_count" and "members" are read with getters that throw when the key is
     * missing. The throw is caught below, so the album comes back partly filled, with later fields
     * left at their defaults (empty lists, null sender).
     */
    public KSAlbum(JSONObject itemObject) {
        try {
            albumId = itemObject.getLong("id");
            
            if (itemObject.has("title")) {
            	title = itemObject.getString("title");
            	// Android's org.json returns the text "null" for a JSON null, so that text is
            	// mapped back to a real null.
            	if (title.equals("null")) title = null;
            }
            
            // Each timestamp prefers the epoch-millisecond "_long" key, which toJson writes, over
            // the string form parsed by KSUtils.getDateFromString. If neither key is present the
            // date stays null.
            if (itemObject.has("created_at_long")) {
                createdAt = new Date(itemObject.getLong("created_at_long"));
            } else if (itemObject.has("created_at")) {
                createdAt = KSUtils.getDateFromString(itemObject.getString("created_at"));
            }
            if (itemObject.has("delivery_created_at_long")) {
                deliveryCreatedAt = new Date(itemObject.getLong("delivery_created_at_long"));
            } else if (itemObject.has("delivery_created_at")) {
                deliveryCreatedAt = KSUtils.getDateFromString(itemObject.getString("delivery_created_at"));
            }
            if (itemObject.has("updated_at_long")) {
                updatedAt = new Date(itemObject.getLong("updated_at_long"));
            } else if (itemObject.has("updated_at")) {
                updatedAt = KSUtils.getDateFromString(itemObject.getString("updated_at"));
            }

            albumCommentCount = itemObject.getInt("message_count");
            
            // Files are parsed before members, so a missing "members" key still leaves the files
            // in place.
            if (itemObject.has("album_files")) {
                JSONArray albumFilesJsonArray = itemObject.getJSONArray("album_files");
                for (int i = 0; i < albumFilesJsonArray.length(); i++) {
                    KSAlbumFile albumFile = new KSAlbumFile(albumFilesJsonArray.getJSONObject(i));
                    albumFiles.add(albumFile);
                }
            }
            
            JSONArray membersJsonArray = itemObject.getJSONArray("members");
            for (int i = 0; i < membersJsonArray.length(); i++) {
                KSAlbumReceiver albumReceiver = new KSAlbumReceiver(membersJsonArray.getJSONObject(i));
                members.add(albumReceiver);
            }
            
            if (itemObject.has("deliveryId")) {
                deliveryId = itemObject.getLong("deliveryId");
            }
            
            if (itemObject.has("xmpp_node")) {
            	xmppNode = itemObject.getString("xmpp_node");
            }
        	
        	// Without an explicit "sender", the first member's user is used; with no members the
        	// sender stays null, and generateTitle needs a sender.
        	if (itemObject.has("sender")) {
        		sender = new KSUser(itemObject.getJSONObject("sender"));
        	} else {
        		if (members != null && members.size() > 0) {
        			sender = members.get(0).getUser();
        		}
        	}
            
        } catch (JSONException e) {
            KSLog.w("KSAlbum", "JSONException during object creation from JSONObject", e);
        }
    }
    
    /**
     * Writes the fields back under the keys the JSON constructor reads. createdAt and updatedAt
     * must be non-null because getTime is called on them unchecked. On Android, put with a null
     * value removes the key, so a null title or xmppNode is absent and reads back as null.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();

        json.put("id", albumId);
        json.put("title", title);
        if (deliveryCreatedAt != null)
        	json.put("delivery_created_at_long", deliveryCreatedAt.getTime());
        json.put("created_at_long", createdAt.getTime());
        json.put("updated_at_long", updatedAt.getTime());
        json.put("message_count", albumCommentCount);
        
        JSONArray albumFilesJsonArray = new JSONArray();
        for (KSAlbumFile albumFile : albumFiles) {
            albumFilesJsonArray.put(albumFile.toJson());
        }
        json.put("album_files", albumFilesJsonArray);
        
        JSONArray membersJsonArray = new JSONArray();
        for (KSAlbumReceiver albumReceiver : members) {
            membersJsonArray.put(albumReceiver.toJson());
        }
        json.put("members", membersJsonArray);
        
        // A deliveryId of 0 counts as unset and is omitted; reading the JSON back leaves it 0
        // again.
        if (deliveryId != 0) {
        	json.put("deliveryId", deliveryId);
        }
        
        if (sender != null) {
        	json.put("sender", sender.toJson());
        }
        json.put("xmpp_node", xmppNode);
        
        return json;
    }
	
	/**
	 * The result is cached in generatedTitle and returned unchanged on later calls, even after the
	 * title or files change, until setGeneratedTitle(null) clears it. The title, or for an
	 * untitled album a description of its files, goes with the sender's first name into the
	 * album_info_single format string.
	 */
	public String generateTitle(Context context) {
		if (generatedTitle != null) {
			return generatedTitle;
		}
		
		String genTitle;
		if (title == null || title.equals("")) {
			// One pass sets both flags and stops once both are true. Example: photo, video, photo
			// stops after the second file.
			boolean hasPhotos = false, hasVideos = false;
    		for (KSAlbumFile albumFile : albumFiles) {
    			if (!hasPhotos && !albumFile.getFile().isVideo()) {
    				hasPhotos = true;
    			}
    			
    			if (!hasVideos && albumFile.getFile().isVideo()) {
    				hasVideos = true;
    			}
    			
    			if (hasPhotos &&  hasVideos) {
    				break;
    			}
    		}
    		
    		// A single file gets the single-photo or single-video text and, when it has a
    		// non-empty location name, the from_location suffix; that name is also stored in
    		// locationTitle as a side effect.
    		if (albumFiles.size() == 1) {
    			if (hasVideos) {
    				genTitle = context.getString(R.string.album_single_video);
    			} else {
    				genTitle = context.getString(R.string.album_single_photo);
    			}
    			
    			KSAlbumFile file = albumFiles.get(0);
        		if (file.getFile().getLocationName() != null && file.getFile().getLocationName().length() > 0) {
        			locationTitle = file.getFile().getLocationName();
        			genTitle += " "+context.getString(R.string.from_location, locationTitle);
        		}
    		} else if (hasPhotos && !hasVideos) {
    			genTitle = context.getString(R.string.album_multi_photos);
    		} else if (!hasPhotos && hasVideos) {
    			genTitle = context.getString(R.string.album_multi_videos);
    		} else {
    			// Mixed photos and videos land here, and so does an empty file list, since both
    			// flags are then false and the size is 0.
    			genTitle = context.getString(R.string.album_photos_videos);
    		}
		} else {
			// A user-set title is shown in double quotes in place of the file description.
			genTitle = "\""+title+"\"";
		}
		
		genTitle = context.getString(R.string.album_info_single, sender.getFirstName(), genTitle);
		
		setGeneratedTitle(genTitle);
    	
		return generatedTitle;
	}
	
	/**
	 * Drops a leading "a " in either case, then capitalises the first character with English
	 * rules. Example: "a new photo" becomes "new photo", then "New photo". Exactly "a " is kept,
	 * because the length test needs more than two characters.
	 */
	public String barTitle(Context context) {
		String genTitle = generateTitle(context);

		if (genTitle.length() > 2 && genTitle.substring(0, 2).equalsIgnoreCase("a ")) {
			genTitle = genTitle.substring(2);
		}
		
		if (genTitle.length() > 0) {
			genTitle = genTitle.substring(0, 1).toUpperCase(Locale.ENGLISH)+genTitle.substring(1);
		}
		
		return genTitle;
	}

	/**
	 * Whole seconds since the epoch; integer division drops the milliseconds, so 1500 ms gives 1.
	 * The UTC calendar does not change the result, as getTimeInMillis is zone-independent.
	 * deliveryCreatedAt must be set.
	 */
	public long secondsSinceEpochWithDeliveryCreatedAt() {
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		calendar.clear();
		calendar.setTime(getDeliveryCreatedAt());
		return calendar.getTimeInMillis() / 1000;
	}

	/**
	 * Only the first member whose user id matches is changed, and hearting also marks it seen. No
	 * match changes nothing. A member with a null user is skipped.
	 */
	public void changeHearted(boolean hearted, long userId) {
		for (KSAlbumReceiver receiver: members) {
			if (receiver.getUser() != null && receiver.getUser().userId == userId) {
				receiver.setSeen(true);
				receiver.setHearted(hearted);
				break;
			}
		}
	}
	
	/**
	 * Same lookup as changeHearted, but only sets seen; it never clears it or touches hearted.
	 */
	public void markSeen(long userId) {
		for (KSAlbumReceiver receiver: members) {
			if (receiver.getUser() != null && receiver.getUser().userId == userId) {
				receiver.setSeen(true);
				break;
			}
		}
	}
	
	/**
	 * LocalBroadcastManager delivers only to receivers registered in this app process.
	 */
	public void broadcastUpdated(Context context) {
		Intent intent = new Intent(ALBUM_UPDATED);
		intent.putExtra("album", this);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	public long getDeliveryId() {
        return deliveryId;
    }

    public void setDeliveryId(long deliveryId) {
        this.deliveryId = deliveryId;
    }

    public long getAlbumId() {
		return albumId;
	}

	public void setAlbumId(long albumId) {
		this.albumId = albumId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getGeneratedTitle() {
		return generatedTitle;
	}

	public void setGeneratedTitle(String generatedTitle) {
		this.generatedTitle = generatedTitle;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}

	public Date getUpdatedAt() {
		return updatedAt;
	}

	public void setUpdatedAt(Date updatedAt) {
		this.updatedAt = updatedAt;
	}

	public KSUser getSender() {
		return sender;
	}

	public void setSender(KSUser sender) {
		this.sender = sender;
	}

	/**
	 * Returns the live list, so changes made through it alter this album.
	 */
	public ArrayList<KSAlbumReceiver> getMembers() {
		return members;
	}

	public void setMembers(ArrayList<KSAlbumReceiver> membersArrayList) {
		this.members = membersArrayList;
	}

	public int getAlbumCommentCount() {
		return albumCommentCount;
	}

	public void setAlbumCommentCount(int albumCommentCount) {
		this.albumCommentCount = albumCommentCount;
	}

	public ArrayList<KSAlbumFile> getAlbumFiles() {
		return albumFiles;
	}

	public void setAlbumFiles(ArrayList<KSAlbumFile> albumFilesArrayList) {
		this.albumFiles = albumFilesArrayList;
	}

	public Date getDeliveryCreatedAt() {
		return deliveryCreatedAt;
	}

	public void setDeliveryCreatedAt(Date deliveryCreatedAt) {
		this.deliveryCreatedAt = deliveryCreatedAt;
	}

	public String getLocationTitle() {
		return locationTitle;
	}

	public void setLocationTitle(String locationTitle) {
		this.locationTitle = locationTitle;
	}

	public String getXmppNode() {
		return xmppNode;
	}

	public void setXmppNode(String xmppNode) {
		this.xmppNode = xmppNode;
	}

	public int describeContents() {
        return 0;
    }

    /**
     * Order must match readFromParcel exactly, since a Parcel has no keys. Writing also changes
     * this object: a null deliveryCreatedAt becomes the current time and a null updatedAt becomes
     * createdAt; createdAt must be non-null.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(deliveryId);
        out.writeLong(albumId);
        out.writeString(title);
        out.writeString(generatedTitle);

        if (deliveryCreatedAt == null) {
        	deliveryCreatedAt = new Date();
        }
        out.writeLong(deliveryCreatedAt.getTime());

        out.writeLong(createdAt.getTime());
        if (updatedAt == null) {
            updatedAt = createdAt;
        }
        out.writeLong(updatedAt.getTime());
        out.writeInt(albumCommentCount);
        out.writeParcelable(sender, 0);

        out.writeTypedList(albumFiles);
        out.writeTypedList(members);
        out.writeString(locationTitle);

        out.writeString(xmppNode);
    }
    
    /**
     * Reads in the order writeToParcel wrote; all three dates come back non-null because a number
     * was always written.
     */
    private void readFromParcel(Parcel in) {
    	deliveryId = in.readLong();
    	albumId = in.readLong();
    	title = in.readString();
    	generatedTitle = in.readString();
    	deliveryCreatedAt = new Date(in.readLong());
        createdAt = new Date(in.readLong());
        updatedAt = new Date(in.readLong());
        albumCommentCount = in.readInt();
        sender = in.readParcelable(KSUser.class.getClassLoader());

        // Field initializers run before the constructor body, so the lists normally exist; the
        // checks ensure readTypedList never gets a null list.
        if (albumFiles == null) {
        	albumFiles = new ArrayList<KSAlbumFile>();
        }
        in.readTypedList(albumFiles, KSAlbumFile.CREATOR);
        if (members == null) {
        	members = new ArrayList<KSAlbumReceiver>();
        }
        in.readTypedList(members, KSAlbumReceiver.CREATOR);

        locationTitle = in.readString();
        xmppNode = in.readString();
    }

    private long deliveryId;
    private long albumId;
    private String title;
    /**
     * Cache for generateTitle, where null means not yet built. It is parceled, so a received album
     * keeps the cached text.
     */
    private String generatedTitle;
    private Date createdAt;
    private Date updatedAt;
    private KSUser sender;
    private ArrayList<KSAlbumFile> albumFiles = new ArrayList<KSAlbumFile>();
    private ArrayList<KSAlbumReceiver> members = new ArrayList<KSAlbumReceiver>();
    private int albumCommentCount;
    private Date deliveryCreatedAt;
    /**
     * Set by generateTitle only for single-file albums with a location, or through its setter.
     */
    private String locationTitle;
    private String xmppNode;
}
