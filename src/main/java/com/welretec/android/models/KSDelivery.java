/*
 * One delivery record from the server, carrying either an uploaded file or a comment message. The
 * JSON constructor reads the id, destination type and creation time, then uses item_type to choose
 * which item to build; the other item stays null.
 */
package com.welretec.android.models;

import com.welretec.android.utils.KSUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class KSDelivery {
   
	public Date getCreatedAt() {
		return createdAt;
	}

	public void setCreated_at(Date created_at) {
		this.createdAt = created_at;
	}

	public long getDestinationId() {
		return destinationId;
	}

	public void setDestinationId(long destinationId) {
		this.destinationId = destinationId;
	}

	public String getDestinationType() {
		return destinationType;
	}

	public void setDestinationType(String destinationType) {
		this.destinationType = destinationType;
	}

	public long getDeliveryId() {
		return deliveryId;
	}

	public void setDeliveryId(long deliveryId) {
		this.deliveryId = deliveryId;
	}

	public KSFile getFile() {
		return file;
	}

	public void setFile(KSFile file) {
		this.file = file;
	}

	public KSComment getComment() {
		return comment;
	}

	public void setComment(KSComment comment) {
		this.comment = comment;
	}

	/**
	 * id, destination_type, created_at and item_type are required. item_type "UploadedFile" fills
	 * file and "Message" fills comment, both compared ignoring case; any other value leaves both
	 * null. destinationId is not read here.
	 */
	public KSDelivery(JSONObject jsonObject) {
		try{
			this.deliveryId = jsonObject.getLong("id");
			this.destinationType = jsonObject.getString("destination_type");
			this.createdAt = KSUtils.getDateFromString(jsonObject.getString("created_at"));
			
			if(jsonObject.getString("item_type").equalsIgnoreCase("UploadedFile")){
				this.file = new KSFile(jsonObject.getJSONObject("item"));
			}
			if(jsonObject.getString("item_type").equalsIgnoreCase("Message")){
				this.comment = new KSComment(jsonObject.getJSONObject("item"));
			}
			
		}catch(JSONException e){
			e.printStackTrace();
		}
	}

	public KSFile file;
	public KSComment comment;
	public long deliveryId;
	public String destinationType;
	public long destinationId;
	public Date createdAt;


	/**
	 * Writes the same field as setCreated_at.
	 */
	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
		
	}

    
}
