/*
 * Receives the results of server API calls, grouped by feature: friends, lists, files, comments,
 * auth, account linking, invitations, mobile verification, updates and localization. Most calls
 * report through a succeeded/failed pair. Success methods carry the parsed models or values, while
 * most failure methods carry nothing. Every implementer must provide all of these methods, even
 * for calls it never makes.
 */
package com.welretec.android.interfaces;

import com.welretec.android.models.KSComment;
import com.welretec.android.models.KSFile;
import com.welretec.android.models.KSList;
import com.welretec.android.models.KSUser;

import java.util.ArrayList;

import org.apache.http.client.HttpResponseException;

public interface KSApiCallback {

	//MARK: Friends
	void friendsRetrievalSucceeded(ArrayList<KSUser> friends);
	void friendsRetrievalFailed();
	void friendRequestsRetrievalSucceeded(ArrayList<KSUser> friendRequests);
	void friendRequestsRetrievalFailed();
	void friendSearchRetrievalSucceeded(ArrayList<KSUser> friendSearch);
	void friendSearchRetrievalFailed();
	/**
	 * The friend-request actions pass the affected user to both outcomes, so the caller can tell
	 * which row succeeded or failed.
	 */
	void approveFriendRequestSucceeded(KSUser user);
	void approveFriendRequestFailed(KSUser user);
	void ignoreFriendRequestSucceeded(KSUser user);
	void ignoreFriendRequestFailed(KSUser user);
	void sendFriendRequestSucceeded(KSUser user);
	void sendFriendRequestFailed(KSUser user);
	
	//MARK: Friend Recipients
	void addRecipientsAsFriendsSucceeded(ArrayList<KSUser> users);
	void addRecipientsAsFriendsFailed();
	void addEmailAsFriendSucceeded(KSUser user);
	void addEmailAsFriendRequestFailed();

	//MARK: Lists
	void listsRetrievalSucceeded(ArrayList<KSList> lists);
	void listsRetrievalFailed();

	//MARK: File Retrieval
	void filesByBatchIdSucceeded(ArrayList<KSFile> files);
	void filesByBatchIdFailed();
	void completeBatchesSucceeded();
	void completeBatchesFailed();
	void activityRetrievalSucceeded();
	void fileByDeliveryIdSucceeded(KSFile file);
	void fileByDeliveryIdFailed();
	void deleteDeliverySucceeded();
	void deleteDeliveryFailed();
	void recipientsForFileSucceeded(ArrayList<KSUser> recipients);
	void recipientsForFileFailed();
	void filesFromUserRetrievalSucceeded(ArrayList<KSFile> sentFiles);
	void filesFromUserRetrievalFailed();
	void filesSentToUserRetrievalSucceeded(ArrayList<KSFile> sentFiles);
	void filesSentToUserRetrievalFailed();
	void filesSentToListRetrievalSucceeded(ArrayList<KSFile> sentFiles);
	void filesSentToListRetrievalFailed();
	/**
	 * The boolean comes with the file list. The sent-files success carries the same shape.
	 */
	void latestFilesRetrievalSucceeded(ArrayList<KSFile> latestFiles, boolean more);
	/**
	 * This is the only failure callback that receives the HTTP exception, so the caller can
	 * inspect the response status.
	 */
	void latestFilesRetrievalFailed(HttpResponseException e);
	void sentFilesRetrievalSucceeded(ArrayList<KSFile> sentFiles, boolean more);
	void sentFilesRetrievalFailed();
	void hasSentFilesSucceeded(boolean has);
	void hasSentFilesFailed();
	
	//MARK: Comments
	void addCommentForFileSucceeded();
	void addCommentForFileFailed();
	void commentsForFileRetrievalSucceeded(ArrayList<KSComment> comments);
	void commentsForFileRetrievalFailed();
	
	//MARK: Auth/Signup
	void authenticationRequestSuceeded(KSUser user);
	void authenticationRequestFailed();
	void createTransientUserSucceeded(KSUser user);
	void createTransientUserFailed();
    void signupRequestSucceeded(KSUser user);
    /**
     * Signup, adding a mobile number and the unconfirmed-user variant each have two failure forms,
     * one carrying a server text and one without.
     */
    void signupRequestFailedWithMessage(String message);
    void signupRequestFailed();
	
	//MARK: Facebook
	void validateFacebookRequestSucceeded();
	void validateFacebookRequestFailed();
	
	//MARK: Account Linking
	void accountLinkableSucceeded(boolean linkable);
	void accountLinkableFailed();
	void linkAccountToCurrentUserSucceeded();
	void linkAccountToCurrentUserFailed();
	
	//MARK: Invitation
	void inviteEmailSucceeded();
	void inviteEmailFailed();
	void inviteSMSSucceeded();
	void inviteSMSFailed();
    
    //MARK: User Validation
    void resendConfirmationRequestFailed();
    void resendConfirmationRequestSucceeded();

    //MARK: Mobile
    void addMobileNumberFailed();
    void addMobileNumberFailedWithMessage(String message);
    void addMobileNumberSucceeded();
    void resendPhoneVerificationFailed();
    void resendPhoneVerificationSucceeded();
    void validateMobileCodeFailed();
    void validateMobileCodeSucceeded();

    //MARK: Mobile for Unconfirmed User
    void addMobileNumberForUnconfirmedUserFailed();
    void addMobileNumberForUnconfirmedUserFailedWithMessage(String message);
    void addMobileNumberForUnconfirmedUserSucceeded();
    
    //MARK: Platform Updates
    void checkForPlatformUpdateSucceeded(String latestVersion, String message);
    void checkForPlatformUpdateFailed();
    
    //MARK: Localization
    void getMobileCountryCodeSucceeded(String countryCode);
    void getMobileCountryCodeFailed();
}
