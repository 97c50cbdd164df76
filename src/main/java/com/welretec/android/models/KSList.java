/*
 * Plain mutable record whose fields are public and also wrapped by getters and setters. listId and
 * userId start at 0 and name at null until set.
 */
package com.welretec.android.models;

/**
 * A named list of recipients belonging to a user, as stored by KSListsDataSource.
 */
public class KSList {

	public long listId;
	public long userId;
	public String name;

	public long getListId() {
		return listId;
	}

	public void setListId(long listId) {
		this.listId = listId;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
