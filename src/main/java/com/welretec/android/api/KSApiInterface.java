/*
 * Callback contract for API requests: each request kind has a success and a failure method, and
 * the success side carries the parsed models or raw JSON. Most failures carry no detail. A few
 * take a message string, an HttpResponseException, or the item the request was about. The
 * interface has no default bodies, so an implementer must define every method, even pairs it never
 * expects.
 */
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
 * The first callback, activityRetrievalSucceeded, has no matching failure method, unlike the other
 * requests.
 */
public interface KSApiInterface {

    /*
      * Activity Retrieval interfaces.
      * activityRetrievalSucceeded notifies listeners of successful activity retrieval.
      */
    void activityRetrievalSucceeded();

    /*
      * Authentication interface.
      */
    void authenticationRequestSuceeded(KSUser authenticatedUser);
    /**
     * The failure side carries neither a user nor a reason.
     */
    void authenticationRequestFailed();

    /**
     * Both outcomes carry the album, so the implementer knows which album the request was about
     * whichever way it ends.
     */
    void seenAlbumSucceeded(KSAlbum album);
    void seenAlbumFailed(KSAlbum album);

    /**
     * Same pattern for hearting: both success and failure pass the album.
     */
    void heartAlbumSucceded(KSAlbum album);
    void heartAlbumFailed(KSAlbum album);

    /*
      * Batch Completion interface.
      */
    void completeBatchesSucceeded();
    void completeBatchesFailed();

    /*
      * CTR Request interfaces.
      */
    void ctrRequestSucceeded(JSONObject response);
    /**
     * The success call above gets the raw JSONObject instead of a model, so the implementer reads
     * the fields itself; the coupon pair below works the same way.
     */
    void ctrRequestFailed();

    /*
      * Coupon Validation interfaces.
      */
    void couponValidationSucceeded(JSONObject response);
    void couponValidationFailed();


    /*
      * Create Print Order interfaces.
      */
    void createPrintOrderSucceeded();
    void createPrintOrderFailed();

    /*
      * Create Transient User interfaces.
      */
    void createTransientUserSucceeded(KSUser user);
    void createTransientUserFailed();


    /*
     * Get Files from a Batch interface.
     */
    void filesByBatchIdSucceeded(ArrayList<KSFile> files);
    void filesByBatchIdFailed();


    /*
     * Delete Delivery interface.
     */
    public void deleteDeliverySucceeded();
    /**
     * Declared public explicitly, but interface methods are public either way, so this pair is no
     * different from the rest.
     */
    public void deleteDeliveryFailed();

    /*
      * Latest Files Retrieval interfaces.
      */
    void latestFilesRetrievalSucceeded(ArrayList<KSFile> files, boolean hasMoreFiles);
    /**
     * The only failure here that carries an exception, from which the HTTP status code can be
     * read; the success call above adds hasMoreFiles to say whether another page exists.
     */
    void latestFilesRetrievalFailed(HttpResponseException exception);


    /*
      * Mobile Country Code interface.
      */
    void getMobileCountryCodeSucceeded(String countryCode);
    void getMobileCountryCodeFailed();

    //Mobile
    void addMobileNumberFailedWithMessage(String message);
    /**
     * Each mobile number request has two failure forms, one with a message string and one without.
     */
    void addMobileNumberFailed();
    void addMobileNumberForUnconfirmedUserFailedWithMessage(String message);
    void addMobileNumberForUnconfirmedUserFailed();

    /**
     * Mobile number, verification and code checks report success with no data.
     */
    void addMobileNumberSucceeded();

    void addMobileNumberForUnconfirmedUserSucceeded();

    void resendPhoneVerificationSucceeded();
    void resendPhoneVerificationFailed();

    void validateMobileCodeSucceeded();
    void validateMobileCodeFailed();

    /*
     * Address Book interfaces.
     */
    void addConnectionsSucceeded(List<KSDeviceContact> toAllDeviceContacts, ArrayList<KSRecipient> toFriendDeviceContacts);
    /**
     * Its success counterpart passes two collections in one call: a List of KSDeviceContact and a
     * separate ArrayList of KSRecipient.
     */
    void addConnectionsFailed();

    /*
     * File Retrieval interfaces.
     */
    void filesSentToUserRetrievalSucceeded(ArrayList<KSFile> files);
    void filesSentToUserRetrievalFailed();

    /*
     * File Retrieval interfaces.
     */
    void fileByDeliveryIdSucceeded(KSFile file);
    void fileByDeliveryIdFailed();

    /*
      * Files From User Retrieval interfaces.
      */
    void filesFromUserRetrievalSucceeded(ArrayList<KSFile> files);
    void filesFromUserRetrievalFailed();

    /*
     * Recipients for File Retrieval interfaces.
     */
    void recipientsForFileSucceeded(ArrayList<KSUser> friends);
    void recipientsForFileFailed();

    /*
     * Facebook Token Validation interfaces.
     */
    void validateFacebookRequestSucceeded();
    void validateFacebookRequestFailed();

    /*
     * Friend Search interfaces.
     */
    void friendSearchRetrievalSucceeded(ArrayList<KSUser> users);
    void friendSearchRetrievalFailed();

    /*
     * Add Friend Request interfaces
     */
    void sendFriendRequestSucceeded(KSUser friend);
    /**
     * Sending, approving and ignoring friend requests each pass the friend on both outcomes,
     * unlike adding an email as a friend, whose failure carries nothing.
     */
    void sendFriendRequestFailed(KSUser friend);

    /*
     * Approve Friend Request interfaces
     */
    void approveFriendRequestSucceeded(KSUser friend);
    void approveFriendRequestFailed(KSUser friend);

    /*
     * Ignore Friend Request interfaces
     */
    void ignoreFriendRequestSucceeded(KSUser friend);
    void ignoreFriendRequestFailed(KSUser friend);

    /*
     * Add Friend Request interface
     */
    void addEmailAsFriendSucceeded(KSUser friend);
    void addEmailAsFriendRequestFailed();

    /*
     * Friend Request Retrieval interfaces.
     */
    void friendRequestsRetrievalSucceeded(ArrayList<KSUser> friends);
    void friendRequestsRetrievalFailed();

    /*
     * User Friends interfaces.
     */
    void friendsRetrievalSucceeded(ArrayList<KSUser> friends);
    void friendsRetrievalFailed();

    /*
     * User Signup interfaces
     */
    void signupRequestSucceeded(KSUser registeredUser);
    void signupRequestFailed();
    /**
     * Signup follows the mobile number split: a plain failure plus one carrying a message.
     */
    void signupRequestFailedWithMessage(String message);

    /*
     * Invite via SMS interfaces.
     */
    void inviteSMSSucceeded();
    void inviteSMSFailed();

    /*
     * Invite via Email interfaces.
     */
    void inviteEmailSucceeded();
    void inviteEmailFailed();

    /*
     * Get all files sent to a list interfaces.
     */
    void filesSentToListRetrievalSucceeded(ArrayList<KSFile> files);
    void filesSentToListRetrievalFailed();

    /*
     * Get all of the lists for the current user.
     */
    void listsRetrievalSucceeded(ArrayList<KSList> lists);
    void listsRetrievalFailed();

    /*
     * Get all of the files that the current user has sent.
     */
    void sentFilesRetrievalSucceeded(ArrayList<KSFile> files, boolean hasMoreFiles);
    /**
     * Paged like latest files through hasMoreFiles, but this failure passes no exception.
     */
    void sentFilesRetrievalFailed();

    /*
     * Resend the confirmation email for the logged in user.
     */
    void resendConfirmationRequestSucceeded();
    void resendConfirmationRequestFailed();

    /*
     * Add recipients as friends.
     */
    void addRecipientsAsFriendsSucceeded(ArrayList<KSUser> recipientList);
    void addRecipientsAsFriendsFailed();

    void getStoresSucceeded(ArrayList<KSStore> stores);
    void getStoresFailed();

    void createAlbumSucceeded(KSAlbum album);

    void createAlbumFailed();

    /**
     * A false hasSentFiles still arrives through this success method; the failure below means only
     * that the request did not complete.
     */
    void hasSentFilesSucceeded(boolean hasSentFiles);

    void hasSentFilesFailed();

    /**
     * The boolean named more is the album counterpart of hasMoreFiles.
     */
    void getAlbumsSucceeded(ArrayList<KSAlbum> albums, boolean more);

    void getAlbumsFailed();

    /**
     * Success passes two strings, a store URL and a message.
     */
    void checkForPlatformUpdateSucceeded(String storeUrl, String message);

    void checkForPlatformUpdateFailed();

    /**
     * A negative answer comes through this success method as false, not through the failure one.
     */
    void accountLinkableSucceeded(boolean accountIsLinkable);

    void accountLinkableFailed();

    void linkAccountToCurrentUserSucceeded();

    void linkAccountToCurrentUserFailed();

    /**
     * Success returns the resulting people as users; the add and remove calls below instead pass
     * back the single user concerned.
     */
    void addPeopleYouLoveSucceeded(ArrayList<KSUser> people);

    void addPeopleYouLoveFailed();

    void getPeopleYouLoveSucceeded(ArrayList<KSUser> people);

    void getPeopleYouLoveFailed();

    void removeUserFromPeopleYouLoveSucceeded(KSUser user);

    void removeUserFromPeopleYouLoveFailed();

    void addUserToPeopleYouLoveSucceeded(KSUser user);

    void addUserToPeopleYouLoveFailed();

    /**
     * Takes a List of KSUser, not the ArrayList used by most other success calls.
     */
    void addDeviceContactToPeopleYouLoveSucceeded(List<KSUser> contacts);

    void addDeviceContactToPeopleYouLoveFailed();

    void getAlbumWithIdSucceeded(KSAlbum album);

    void getAlbumWithIdFailed();

    /**
     * File comments arrive through two separate pairs with the same ArrayList of KSComment
     * argument, this one and getCommentsForFile below, so an implementer must handle both.
     */
    void commentsForFileRetrievalSucceeded(ArrayList<KSComment> comments);

    void commentsForFileRetrievalFailed();

    /**
     * Adding a comment reports success without returning the new comment.
     */
    void addCommentForFileSucceeded();

    void addCommentForFileFailed();

    void getCommentsForFileSucceeded(ArrayList<KSComment> comments);

    void getCommentsForFileFailed();

    void getCommentsForAlbumSucceeded(ArrayList<KSComment> comments);

    void getCommentsForAlbumFailed();

    void addCommentForAlbumSucceeded();

    void addCommentForAlbumFailed();

    void getAlbumWithDeliveryIdSucceeded(KSAlbum album);

    void getAlbumWithDeliveryIdFailed();

    /**
     * Success passes back the delivery id as a long, identifying which album was left; the failure
     * carries no id.
     */
    void leaveAlbumWithDeliveryIdSucceeded(long deliveryId);

    void leaveAlbumWithDeliveryIdFailed();
}
