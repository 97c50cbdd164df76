/*
 * Plain data holder for one user account, filled by Gson in ApiCalls.GetUserDetails. Gson matches
 * JSON keys to field names, so the capitalised names such as FullName and the lowercase key are
 * the expected JSON keys. The class has a no-argument constructor, so the field initialisers run
 * and any field missing from the JSON keeps its initial value.
 */
package com.welretec.android.fragments.classes;

/**
 * Holds the account details of a user
 */
public class Account_Details {
   private String FullName = "";
   private String EmailAddress = "";
   private String PhoneNumber = "";
   /**
    * A primitive boolean, so it is false unless the JSON sets it.
    */
   private boolean Activated;
   private String key = "";
   private String Password = "";
   private String FacebookID = "";
   private String ProfilePicture = "";

   public String getFullName() {
      return FullName;
   }

   public void setFullName(String fullName) {
      FullName = fullName;
   }

   public String getEmailAddress() {
      return EmailAddress;
   }

   public void setEmailAddress(String emailAddress) {
      EmailAddress = emailAddress;
   }

   public String getPhoneNumber() {
      return PhoneNumber;
   }

   public void setPhoneNumber(String phoneNumber) {
      PhoneNumber = phoneNumber;
   }

   public boolean isActivated() {
      return Activated;
   }

   public void setActivated(boolean activated) {
      Activated = activated;
   }

   public String getKey() {
      return key;
   }

   /**
    * The parameter is named id but is written to the key field.
    */
   public void setKey(String id) {
      key = id;
   }

   public String getPassword() {
      return Password;
   }

   public void setPassword(String password) {
      Password = password;
   }

   public String getFacebookID() {
      return FacebookID;
   }

   public void setFacebookID(String facebookID) {
      FacebookID = facebookID;
   }

   public String getProfilePicture() {
      return ProfilePicture;
   }

   public void setProfilePicture(String profilePicture) {
      ProfilePicture = profilePicture;
   }

}
