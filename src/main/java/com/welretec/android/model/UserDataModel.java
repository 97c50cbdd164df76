/*
 * Mutable record of one user's stored profile: name, contact details, password, a boolean
 * activation flag and an account ID for each of six services, a postal address, and three strings
 * for a key and creation and update stamps. No field has an initializer, so strings read as null
 * and flags as false until they are set. Every accessor reads or replaces one field without
 * checks. The sign-up model in this package stores its flags as ints, while this one uses
 * booleans, so copying between them needs an explicit int-to-boolean mapping chosen by the caller.
 */
package com.welretec.android.model;

/*
 * this Model class is used to save user data
 * 
 */

public class UserDataModel
{
	/**
	 * Left uninitialized, so each string getter returns null until its setter has run.
	 */
	private String FirstName;
	private String LastName;
	private String Email;
	private String Phone;
	/**
	 * Boolean flags default to false, so an unset flag reads the same as one that was turned off
	 * on purpose.
	 */
	private boolean FacebookActivated;
	private boolean InstagramActivated;
	private boolean FlickrActivated;
	private boolean PinterestActivated;
	private boolean TwitterActivated;
	private boolean DropboxActivated;
	
	private String Password;
	
	/**
	 * One ID per service, matched to the flags above by name. Nothing ties whether an ID is
	 * present to the value of its flag.
	 */
	private String FacebookID;
	private String InstagramID;
	private String FlickrID;
	private String PinterestID;
	private String TwitterID;
	private String DropboxID;
	
	/**
	 * Address of User
	 */
	private String Address1;
	private String Address2;
	private String City;
	private String State;
	private String Country;
	private String Zipcode;
	
	/**
	 * Key is held as an opaque string; this class neither creates it nor checks it.
	 */
	private String Key;
	/**
	 * Creation and update stamps are plain strings with no parsing or format check. Any ordering
	 * or comparison must be done by the caller on the raw text.
	 */
	private String DateOfCreation;

	private String DateOfUpdation;
	
	
	
	public String getFirstName()
	{
		return FirstName;
	}
	/**
	 * Setters replace the field outright. Null is accepted for every string, and there is no range
	 * or format check.
	 */
	public void setFirstName(String firstName)
	{
		FirstName = firstName;
	}
	public String getLastName()
	{
		return LastName;
	}
	public void setLastName(String lastName)
	{
		LastName = lastName;
	}
	public String getEmail()
	{
		return Email;
	}
	public void setEmail(String email)
	{
		Email = email;
	}
	public String getPhone()
	{
		return Phone;
	}
	public void setPhone(String phone)
	{
		Phone = phone;
	}
	
	public boolean getFacebookActivated()
	{
		return FacebookActivated;
	}
	public void setFacebookActivated(boolean facebookActivated)
	{
		FacebookActivated = facebookActivated;
	}
	public boolean getInstagramActivated()
	{
		return InstagramActivated;
	}
	public void setInstagramActivated(boolean instagramActivated)
	{
		InstagramActivated = instagramActivated;
	}
	public boolean getFlickrActivated()
	{
		return FlickrActivated;
	}
	public void setFlickrActivated(boolean flickrActivated)
	{
		FlickrActivated = flickrActivated;
	}
	public boolean getPinterestActivated()
	{
		return PinterestActivated;
	}
	public void setPinterestActivated(boolean pinterestActivated)
	{
		PinterestActivated = pinterestActivated;
	}
	public boolean getTwitterActivated()
	{
		return TwitterActivated;
	}
	public void setTwitterActivated(boolean twitterActivated)
	{
		TwitterActivated = twitterActivated;
	}
	public boolean getDropboxActivated()
	{
		return DropboxActivated;
	}
	public void setDropboxActivated(boolean dropboxActivated)
	{
		DropboxActivated = dropboxActivated;
	}
	public String getPassword()
	{
		return Password;
	}
	public void setPassword(String password)
	{
		Password = password;
	}
	public String getFacebookID()
	{
		return FacebookID;
	}
	public void setFacebookID(String facebookID)
	{
		FacebookID = facebookID;
	}
	public String getInstagramID()
	{
		return InstagramID;
	}
	public void setInstagramID(String instagramID)
	{
		InstagramID = instagramID;
	}
	public String getFlickrID()
	{
		return FlickrID;
	}
	public void setFlickrID(String flickrID)
	{
		FlickrID = flickrID;
	}
	public String getPinterestID()
	{
		return PinterestID;
	}
	public void setPinterestID(String pinterestID)
	{
		PinterestID = pinterestID;
	}
	public String getTwitterID()
	{
		return TwitterID;
	}
	public void setTwitterID(String twitterID)
	{
		TwitterID = twitterID;
	}
	public String getDropboxID()
	{
		return DropboxID;
	}
	public void setDropboxID(String dropboxID)
	{
		DropboxID = dropboxID;
	}
	public String getAddress1()
	{
		return Address1;
	}
	public void setAddress1(String address1)
	{
		Address1 = address1;
	}
	public String getAddress2()
	{
		return Address2;
	}
	public void setAddress2(String address2)
	{
		Address2 = address2;
	}
	public String getCity()
	{
		return City;
	}
	public void setCity(String city)
	{
		City = city;
	}
	public String getState()
	{
		return State;
	}
	public void setState(String state)
	{
		State = state;
	}
	public String getCountry()
	{
		return Country;
	}
	public void setCountry(String country)
	{
		Country = country;
	}
	public String getZipcode()
	{
		return Zipcode;
	}
	public void setZipcode(String zipcode)
	{
		Zipcode = zipcode;
	}
	public String getKey() {
		return Key;
	}
	public void setKey(String key) {
		Key = key;
	}
	public String getDateOfCreation() {
		return DateOfCreation;
	}
	public void setDateOfCreation(String dateOfCreation) {
		DateOfCreation = dateOfCreation;
	}
	public String getDateOfUpdation() {
		return DateOfUpdation;
	}
	public void setDateOfUpdation(String dateOfUpdation) {
		DateOfUpdation = dateOfUpdation;
	}

	
}
