package com.welretec.android.api;

import com.welretec.android.models.KSAlbum;
import com.welretec.android.models.KSComment;
import com.welretec.android.models.KSDeviceContact;
import com.welretec.android.models.KSFile;
import com.welretec.android.models.KSList;
import com.welretec.android.models.KSRecipient;
import com.welretec.android.models.KSStore;
import com.welretec.android.models.KSUser;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.HttpResponseException;
import org.json.JSONObject;

/**
 * KSApiListener.java
 * 
 * Helper utility class which implements the KSApiInterface.
 * This allows us to use the KSApiInterface while only overriding specific methods that interest
 * us and avoiding having empty implementations of every method in the KSApiInterface implementing
 * classes.
 */
public class KSApiListener implements KSApiInterface {

	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#authenticationRequestSuceeded(com.welretec.android.models.KSUser)
	 */
	public void authenticationRequestSuceeded(KSUser user) {}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#authenticationRequestFailed()
	 */
	public void authenticationRequestFailed() {}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#signupRequestSucceeded(com.welretec.android.models.KSUser)
	 */
	public void signupRequestSucceeded(KSUser user) {}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#signupRequestFailed()
	 */
	public void signupRequestFailed() {}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#signupRequestFailedWithMessage(java.lang.String)
	 */
	public void signupRequestFailedWithMessage(String message) {}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#activityRetrievalSucceeded()
	 */
	public void activityRetrievalSucceeded() {}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#latestFilesRetrievalSucceeded(java.util.ArrayList, boolean)
	 */
	public void latestFilesRetrievalSucceeded(ArrayList<KSFile> filesArrayList, boolean prepend) {}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#latestFilesRetrievalFailed(org.apache.http.client.HttpResponseException)
	 */
	public void latestFilesRetrievalFailed(HttpResponseException e) {}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#friendsRetrievalSucceeded(java.util.ArrayList)
	 */
	public void friendsRetrievalSucceeded(ArrayList<KSUser> friendsArrayList) {}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#friendsRetrievalFailed()
	 */
	public void friendsRetrievalFailed() {}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#listsRetrievalSucceeded(java.util.ArrayList)
	 */
	public void listsRetrievalSucceeded(ArrayList<KSList> listsArrayList) {}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#listsRetrievalFailed()
	 */
	public void listsRetrievalFailed() {}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#resendConfirmationRequestSucceeded()
	 */
	public void resendConfirmationRequestSucceeded() {}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#resendConfirmationRequestFailed()
	 */
	public void resendConfirmationRequestFailed() {}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#validateFacebookRequestSucceeded()
	 */
	public void validateFacebookRequestSucceeded() {}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#validateFacebookRequestFailed()
	 */
	public void validateFacebookRequestFailed() {}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#filesSentToListRetrievalSucceeded(java.util.ArrayList)
	 */
	public void filesSentToListRetrievalSucceeded(ArrayList<KSFile> filesArrayList) {}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#filesSentToListRetrievalFailed()
	 */
	public void filesSentToListRetrievalFailed() {}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#filesFromUserRetrievalSucceeded(java.util.ArrayList)
	 */
	public void filesFromUserRetrievalSucceeded(ArrayList<KSFile> filesArrayList) {}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#filesFromUserRetrievalFailed()
	 */
	public void filesFromUserRetrievalFailed() {}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#addEmailAsFriendSucceeded(com.welretec.android.models.KSUser)
	 */
	public void addEmailAsFriendSucceeded(KSUser user) {}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#addEmailAsFriendRequestFailed()
	 */
	public void addEmailAsFriendRequestFailed() {}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#commentsForFileRetrievalSucceeded(java.util.ArrayList)
	 */
	public void commentsForFileRetrievalSucceeded(ArrayList<KSComment> commentsArrayList) {}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#commentsForFileRetrievalFailed()
	 */
	public void commentsForFileRetrievalFailed() {}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#addCommentForFileSucceeded()
	 */
	public void addCommentForFileSucceeded() {}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#addCommentForFileFailed()
	 */
	public void addCommentForFileFailed() {}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#recipientsForFileSucceeded(java.util.ArrayList)
	 */
	public void recipientsForFileSucceeded(ArrayList<KSUser> recipientsForFileSucceeded) {}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#recipientsForFileFailed()
	 */
	public void recipientsForFileFailed() {}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#hasSentFilesSucceeded(boolean)
	 */
	public void hasSentFilesSucceeded(boolean hasSentFiles) {}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#hasSentFilesFailed()
	 */
	public void hasSentFilesFailed() {}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#sentFilesRetrievalSucceeded(java.util.ArrayList, boolean)
	 */
	public void sentFilesRetrievalSucceeded(ArrayList<KSFile> sentFilesGroups, boolean prepend) {}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#sentFilesRetrievalFailed()
	 */
	public void sentFilesRetrievalFailed() {}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#filesSentToUserRetrievalSucceeded(java.util.ArrayList)
	 */
	public void filesSentToUserRetrievalSucceeded(ArrayList<KSFile> sentFilesArrayList) {}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#filesSentToUserRetrievalFailed()
	 */
	public void filesSentToUserRetrievalFailed() {}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#inviteEmailSucceeded()
	 */
	public void inviteEmailSucceeded() {}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#inviteEmailFailed()
	 */
	public void inviteEmailFailed() {}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#inviteSMSSucceeded()
	 */
	public void inviteSMSSucceeded() {}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#inviteSMSFailed()
	 */
	public void inviteSMSFailed() {}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#friendRequestsRetrievalSucceeded(java.util.ArrayList)
	 */
	public void friendRequestsRetrievalSucceeded(ArrayList<KSUser> friendsArrayList) {}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#friendRequestsRetrievalFailed()
	 */
	public void friendRequestsRetrievalFailed() {}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#approveFriendRequestSucceeded(com.welretec.android.models.KSUser)
	 */
	public void approveFriendRequestSucceeded(KSUser user) {}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#approveFriendRequestFailed(com.welretec.android.models.KSUser)
	 */
	public void approveFriendRequestFailed(KSUser user) {}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#ignoreFriendRequestSucceeded(com.welretec.android.models.KSUser)
	 */
	public void ignoreFriendRequestSucceeded(KSUser user) {}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#ignoreFriendRequestFailed(com.welretec.android.models.KSUser)
	 */
	public void ignoreFriendRequestFailed(KSUser user) {}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#friendSearchRetrievalSucceeded(java.util.ArrayList)
	 */
	public void friendSearchRetrievalSucceeded(ArrayList<KSUser> usersArrayList) {}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#friendSearchRetrievalFailed()
	 */
	public void friendSearchRetrievalFailed() {}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#sendFriendRequestSucceeded(com.welretec.android.models.KSUser)
	 */
	public void sendFriendRequestSucceeded(KSUser user) {}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#sendFriendRequestFailed(com.welretec.android.models.KSUser)
	 */
	public void sendFriendRequestFailed(KSUser user) {}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#completeBatchesSucceeded()
	 */
	public void completeBatchesSucceeded() {}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#completeBatchesFailed()
	 */
	public void completeBatchesFailed() {}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#deleteDeliverySucceeded()
	 */
	public void deleteDeliverySucceeded() {}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#deleteDeliveryFailed()
	 */
	public void deleteDeliveryFailed() {}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#validateMobileCodeSucceeded()
	 */
	public void validateMobileCodeSucceeded() {}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#validateMobileCodeFailed()
	 */
	public void validateMobileCodeFailed() {}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#filesByBatchIdSucceeded(java.util.ArrayList)
	 */
	public void filesByBatchIdSucceeded(ArrayList<KSFile> files) {}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#filesByBatchIdFailed()
	 */
	public void filesByBatchIdFailed() {}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#addRecipientsAsFriendsSucceeded(java.util.ArrayList)
	 */
	public void addRecipientsAsFriendsSucceeded(ArrayList<KSUser> users) {}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#addRecipientsAsFriendsFailed()
	 */
	public void addRecipientsAsFriendsFailed() {}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#getMobileCountryCodeSucceeded(java.lang.String)
	 */
	public void getMobileCountryCodeSucceeded(String response) {}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#getMobileCountryCodeFailed()
	 */
	public void getMobileCountryCodeFailed() {}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#resendPhoneVerificationSucceeded()
	 */
	public void resendPhoneVerificationSucceeded() {}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#resendPhoneVerificationFailed()
	 */
	public void resendPhoneVerificationFailed() {}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#addMobileNumberForUnconfirmedUserSucceeded()
	 */
	public void addMobileNumberForUnconfirmedUserSucceeded() {}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#addMobileNumberForUnconfirmedUserFailed()
	 */
	public void addMobileNumberForUnconfirmedUserFailed() {}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#addMobileNumberForUnconfirmedUserFailedWithMessage(java.lang.String)
	 */
	public void addMobileNumberForUnconfirmedUserFailedWithMessage(String errorMsg) {}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#addMobileNumberFailedWithMessage(java.lang.String)
	 */
	public void addMobileNumberFailedWithMessage(String errorMsg) {}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#addMobileNumberSucceeded()
	 */
	public void addMobileNumberSucceeded() {}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#addMobileNumberFailed()
	 */
	public void addMobileNumberFailed() {}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#accountLinkableSucceeded(boolean)
	 */
	public void accountLinkableSucceeded(boolean isLinkable) {}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#accountLinkableFailed()
	 */
	public void accountLinkableFailed() {}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#linkAccountToCurrentUserSucceeded()
	 */
	public void linkAccountToCurrentUserSucceeded() {}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#linkAccountToCurrentUserFailed()
	 */
	public void linkAccountToCurrentUserFailed() {}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#createTransientUserFailed()
	 */
	public void createTransientUserFailed() {}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#createTransientUserSucceeded(com.welretec.android.models.KSUser)
	 */
	public void createTransientUserSucceeded(KSUser ksUser) {}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#fileByDeliveryIdFailed()
	 */
	public void fileByDeliveryIdFailed() {}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#fileByDeliveryIdSucceeded(com.welretec.android.models.KSFile)
	 */
	public void fileByDeliveryIdSucceeded(KSFile file) {}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#checkForPlatformUpdateSucceeded(java.lang.String, java.lang.String)
	 */
	public void checkForPlatformUpdateSucceeded(String updatedAt, String restart) {}
	
	
	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#checkForPlatformUpdateFailed()
	 */
	public void checkForPlatformUpdateFailed() {}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#addConnectionsSucceeded(java.util.List, java.util.ArrayList)
	 */
	public void addConnectionsSucceeded(List<KSDeviceContact> contacts, ArrayList<KSRecipient> friendRequestUsers) {}
	
	
	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#addConnectionsFailed()
	 */
	public void addConnectionsFailed() {}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#createAlbumSucceeded(com.welretec.android.models.KSAlbum)
	 */
	public void createAlbumSucceeded(KSAlbum album) {}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#createAlbumFailed()
	 */
	public void createAlbumFailed() {}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#getAlbumsFailed()
	 */
	public void getAlbumsFailed() {}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#getAlbumsSucceeded(java.util.ArrayList, boolean)
	 */
	public void getAlbumsSucceeded(ArrayList<KSAlbum> albumsArrayList, boolean prepend) {}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#getAlbumWithIdFailed()
	 */
	public void getAlbumWithIdFailed() {}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#getAlbumWithIdSucceeded(com.welretec.android.models.KSAlbum)
	 */
	public void getAlbumWithIdSucceeded(KSAlbum album) {}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#heartAlbumFailed(com.welretec.android.models.KSAlbum)
	 */
	public void heartAlbumFailed(KSAlbum album) {}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#heartAlbumSucceded(com.welretec.android.models.KSAlbum)
	 */
	public void heartAlbumSucceded(KSAlbum album) {}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#addUserToPeopleYouLoveSucceeded(com.welretec.android.models.KSUser)
	 */
	public void addUserToPeopleYouLoveSucceeded(KSUser lovedUser) {}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#addUserToPeopleYouLoveFailed()
	 */
	public void addUserToPeopleYouLoveFailed() {}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#addDeviceContactToPeopleYouLoveSucceeded(java.util.List)
	 */
	public void addDeviceContactToPeopleYouLoveSucceeded(List<KSUser> users) {}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#addDeviceContactToPeopleYouLoveFailed()
	 */
	public void addDeviceContactToPeopleYouLoveFailed() {}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#getPeopleYouLoveSucceeded(java.util.ArrayList)
	 */
	public void getPeopleYouLoveSucceeded(ArrayList<KSUser> users) {}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#getPeopleYouLoveFailed()
	 */
	public void getPeopleYouLoveFailed() {}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#getCommentsForAlbumFailed()
	 */
	public void getCommentsForAlbumFailed() {}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#getCommentsForAlbumSucceeded(java.util.ArrayList)
	 */
	public void getCommentsForAlbumSucceeded(ArrayList<KSComment> commentsArrayList) {}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#getCommentsForFileFailed()
	 */
	public void getCommentsForFileFailed() {}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#getCommentsForFileSucceeded(java.util.ArrayList)
	 */
	public void getCommentsForFileSucceeded(ArrayList<KSComment> commentsArrayList) {}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#addCommentForAlbumSucceeded()
	 */
	public void addCommentForAlbumSucceeded() {}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#addCommentForAlbumFailed()
	 */
	public void addCommentForAlbumFailed() {}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#addPeopleYouLoveSucceeded(java.util.ArrayList)
	 */
	public void addPeopleYouLoveSucceeded(ArrayList<KSUser> users) {
	}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#addPeopleYouLoveFailed()
	 */
	public void addPeopleYouLoveFailed() {
	}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#getStoresFailed()
	 */
	public void getStoresFailed() {
	}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#getStoresSucceeded(java.util.ArrayList)
	 */
	public void getStoresSucceeded(ArrayList<KSStore> stores) {
	}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#createPrintOrderFailed()
	 */
	public void createPrintOrderFailed() {
	}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#createPrintOrderSucceeded()
	 */
	public void createPrintOrderSucceeded() {
	}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#getAlbumWithDeliveryIdFailed()
	 */
	public void getAlbumWithDeliveryIdFailed() {
	}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#getAlbumWithDeliveryIdSucceeded(com.welretec.android.models.KSAlbum)
	 */
	public void getAlbumWithDeliveryIdSucceeded(KSAlbum album) {
	}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#seenAlbumFailed(com.welretec.android.models.KSAlbum)
	 */
	public void seenAlbumFailed(KSAlbum album) {
	}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#seenAlbumSucceeded(com.welretec.android.models.KSAlbum)
	 */
	public void seenAlbumSucceeded(KSAlbum album) {
	}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#leaveAlbumWithDeliveryIdFailed()
	 */
	public void leaveAlbumWithDeliveryIdFailed() {
	}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#leaveAlbumWithDeliveryIdSucceeded(long)
	 */
	public void leaveAlbumWithDeliveryIdSucceeded(long deliveryId) {
	}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#ctrRequestSucceeded(org.json.JSONObject)
	 */
	public void ctrRequestSucceeded(JSONObject jsobObject) {
	}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#ctrRequestFailed()
	 */
	public void ctrRequestFailed() {
	}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#couponValidationSucceeded(org.json.JSONObject)
	 */
	public void couponValidationSucceeded(JSONObject jsonObject) {
	}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#couponValidationFailed()
	 */
	public void couponValidationFailed() {
	}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#removeUserFromPeopleYouLoveSucceeded(com.welretec.android.models.KSUser)
	 */
	public void removeUserFromPeopleYouLoveSucceeded(KSUser deletedUser) {
	}


	/* (non-Javadoc)
	 * @see com.welretec.android.api.KSApiInterface#removeUserFromPeopleYouLoveFailed()
	 */
	public void removeUserFromPeopleYouLoveFailed() {
	}

}
