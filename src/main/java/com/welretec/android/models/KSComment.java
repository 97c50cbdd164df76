/*
 * Plain holder for one comment message, with public fields plus getters and setters. The JSON
 * constructor fills only the message, id, sender and creation time; receiver, profile picture and
 * deliveryId are left to the setters.
 */
package com.welretec.android.models;

import com.welretec.android.utils.KSUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class KSComment {
    
	public Date getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}

	public long getMessageId() {
		return messageId;
	}

	public void setMessageId(long messageId) {
		this.messageId = messageId;
	}

	public KSUser getReceiver() {
		return receiver;
	}

	public void setReceiver(KSUser receiver) {
		this.receiver = receiver;
	}

	public KSUser getSender() {
		return sender;
	}

	public void setSender(KSUser sender) {
		this.sender = sender;
	}

	public KSComment() {
    
    }
	
	/**
	 * All four keys are required; a missing key prints the stack trace and leaves the remaining
	 * fields null or 0.
	 */
	public KSComment(JSONObject jsonObject){
		try {
			this.message = jsonObject.getString("message");
			this.messageId = jsonObject.getLong("id");
			this.sender = new KSUser(jsonObject.getJSONObject("sender"));
			this.createdAt = KSUtils.getDateFromString(jsonObject.getString("created_at"));
		}catch(JSONException e){
			e.printStackTrace();
		}
	}
    
	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getUserProfilePic() {
		return userProfilePic;
	}

	public void setUserProfilePic(String userProfilePic) {
		this.userProfilePic = userProfilePic;
	}
    
	public long getDeliveryId() {
		return deliveryId;
	}

	/**
	 * Writes deliveryId, the value getDeliveryId returns.
	 */
	public void setDestinationId(long deliveryId) {
		this.deliveryId = deliveryId;
	}

	public String message;
	public long messageId;
	public long deliveryId;
	public KSUser receiver;
	public KSUser sender;
	public String userProfilePic;
	public Date createdAt;


    
}
