/*
 * Mutable holder for the values collected at sign-up: name, contact details, password, an
 * activation flag and an account ID for each of six linked services, and a postal address. Every
 * field starts non-null, with strings as empty text and flags as 0, so a new instance can be read
 * before any setter runs. Each getter and setter reads or replaces exactly one field, with no
 * checks or conversions.
 */
package com.welretec.android.model;

public class SignupModel
{
	/**
	 * Starts as empty text rather than null, so string methods can be called on any getter result
	 * until a setter stores null.
	 */
	private String FirstName="";
	private String LastName="";
	private String Email="";
	private String Phone="";
	/**
	 * Activation flags are ints starting at 0. No setter limits the range, so any int passed in is
	 * kept as given.
	 */
	private int FacebookActivated=0;
	private int InstagramActivated=0;
	private int FlickrActivated=0;
	private int PinterestActivated=0;
	private int TwitterActivated=0;
	private int DropboxActivated=0;
	/**
	 * Kept exactly as passed to the setter; nothing in this class changes it.
	 */
	private String Password ="";
	/**
	 * One account ID per service, paired by name with the flags above. The class never links an ID
	 * to its flag or checks that they agree.
	 */
	private String FacebookID="";
	private String InstagramID="";
	private String FlickrID="";
	private String PinterestID="";
	private String TwitterID="";
	private String DropboxID="";
	/**
	 * Address parts are separate strings, each starting as empty text.
	 */
	private String Address1="";
	private String Address2="";
	private String City="";
	private String State="";
	private String Country="";
	private String Zipcode="";	
	
	
	
	public String getFirstName()
	{
		return FirstName;
	}
	/**
	 * Setters do no validation. Passing null replaces the empty default, and from then on the
	 * matching getter returns null.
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
	/**
	 * Returns the raw int flag, not a boolean, so each caller decides which values count as
	 * active.
	 */
	public int getInstagramActivated()
	{
		return InstagramActivated;
	}
	public void setInstagramActivated(int instagramActivated)
	{
		InstagramActivated = instagramActivated;
	}
	public int getFlickrActivated()
	{
		return FlickrActivated;
	}
	public void setFlickrActivated(int flickrActivated)
	{
		FlickrActivated = flickrActivated;
	}
	public int getPinterestActivated()
	{
		return PinterestActivated;
	}
	public void setPinterestActivated(int pinterestActivated)
	{
		PinterestActivated = pinterestActivated;
	}
	public int getTwitterActivated()
	{
		return TwitterActivated;
	}
	public void setTwitterActivated(int twitterActivated)
	{
		TwitterActivated = twitterActivated;
	}
	public int getDropboxActivated()
	{
		return DropboxActivated;
	}
	public void setDropboxActivated(int dropboxActivated)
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
	/**
	 * Follows the same read-and-replace pattern as the other flag accessors, even though it sits
	 * at the end of the class.
	 */
	public int getFacebookActivated() {
		return FacebookActivated;
	}
	public void setFacebookActivated(int facebookActivated) {
		FacebookActivated = facebookActivated;
	}

	
	
}
