package com.elsadex.libs.spa;

import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import com.elsadex.libs.spa.models.FFImageType;
import com.elsadex.libs.spa.models.FFImageUploadStatus;
import com.elsadex.libs.spa.utils.SPAHelper;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.Serializable;
import java.net.URL;

/**
 * FFImage
 * <p/>
 * Class to generically pass local or remote images to SPA (regardless of whatever library is being used under the hood)
 */
public class FFImage implements Serializable {
    private static final String TAG = "fujifilm.spa.sdk";
    private static final long serialVersionUID = 1L;

    @Expose(serialize = false, deserialize = false)
    public long id;
    @Expose(serialize = true, deserialize = false)
    public Integer orderBy;

    @Expose(serialize = true, deserialize = false)
    @SerializedName(value = "active")
    public Boolean isEnabled = true;
    @Expose(serialize = false, deserialize = false)
    public int imageUploadStatusCode;
    @Expose(serialize = true, deserialize = false)
    private FFImageType imageType;

    @Expose(serialize = false, deserialize = false)
    protected String mimeType;
    @Expose(serialize = false, deserialize = false)
    int uploadTryCount;
    /**
     * One options object is shared by every instance. The path constructor switches it to
     * bounds-only decoding and reads its out-fields right after each decode.
     */
    private static final BitmapFactory.Options mBitmapOptions = new BitmapFactory.Options();

    @Expose(serialize = true, deserialize = false)
    @SerializedName(value = "imageId")
    int index;

    @Expose(serialize = true, deserialize = false)
    @SerializedName(value = "url")
    private String mSPAUrl;
    @Expose(serialize = true, deserialize = false)
    private String thumbnail;
    @Expose(serialize = false, deserialize = false)
    private String authorizationHeader;

    @Expose(serialize = false, deserialize = false)
    public String path;
    @Expose(serialize = false, deserialize = false)
    public URL url;

    @Expose(serialize = true, deserialize = false)
    private String uniqueIdentifier;
    @Expose(serialize = true, deserialize = false)
    private Boolean isCustomIdentifier;

    @Expose(serialize = true, deserialize = false)
    long imageWidth;
    @Expose(serialize = true, deserialize = false)
    long imageHeight;

    @Expose(serialize = false, deserialize = false)
    private Boolean isValid;

    @Expose(serialize = true, deserialize = false)
    private Boolean isInCloud = false;

    /**
     * Local and URL images are accepted only with either of these two mime types.
     */
    private static final String JPEG_MIME_TYPE = MimeTypeMap.getSingleton().getMimeTypeFromExtension("jpeg");
    private static final String JPG_MIME_TYPE = MimeTypeMap.getSingleton().getMimeTypeFromExtension("jpg");
    @Expose(serialize = true, deserialize = false)
    int orientation;

    @Expose(serialize = false, deserialize = false)
    public FFImageUploadStatus imageUploadStatus;

    // This library supports images smaller than 20 MiB
    private static final long SPA_MAX_FILE_SIZE_LIMIT = 20971520;
    /**
     * Both limits use strict comparisons in checkIfValid, so an empty file is rejected. A file of
     * exactly 20971520 bytes (20 × 1024 × 1024) is rejected too.
     */
    private static final long SPA_MIN_FILE_SIZE_LIMIT = 0;

    public FFImage() {

    }

    /**
     * Creates a new instance of FFImage from a path to an image on the local device
     *
     * @param path - path to local image
     */
    public FFImage(String path) {
        this.path = path;
        // The path doubles as the identifier, so two local images with the same path are equal and
        // hash alike.
        this.uniqueIdentifier = path;
        this.isCustomIdentifier = false;
        this.imageType = FFImageType.LOCAL;
        this.imageUploadStatus = FFImageUploadStatus.NOT_STARTED;
        // Determine image dimensions
        mBitmapOptions.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only the header is read and no pixels are allocated. If the
        // file cannot be decoded, the out-fields report -1 and a null mime type, which makes
        // checkIfValid return false.
        BitmapFactory.decodeFile(path, mBitmapOptions);
        imageHeight = mBitmapOptions.outHeight;
        imageWidth = mBitmapOptions.outWidth;
        mimeType = mBitmapOptions.outMimeType;
        mSPAUrl = "";
        thumbnail = "";
        uploadTryCount = 0;
        orientation = SPAHelper.GetExifOrientationInDegrees(path);
        Log.d(TAG, String.format("Image dimensions: %d x %d ", imageWidth, imageHeight));
    }

    /**
     * Creates an FFImage object from a remote image URL
     *
     * @param url - the remote image URL
     */
    public FFImage(URL url) {
        // A null URL leaves uniqueIdentifier, mimeType, mSPAUrl and thumbnail null, and
        // checkIfValid then returns false.
        this.url = url;
        this.isCustomIdentifier = false;
        this.imageType = FFImageType.URL;
        this.imageUploadStatus = FFImageUploadStatus.NOT_STARTED;
        if (url != null) {
            this.uniqueIdentifier = url.toString();
            this.mimeType = SPAHelper.GetMimeTypeFromUri(Uri.parse(url.toString()));
            this.mSPAUrl = url.toString();
        }
        // A remote image starts with its own URL as its thumbnail.
        this.thumbnail = this.mSPAUrl;
        this.orientation = 0;
        this.uploadTryCount = 0;
    }

    void setIsCustomIdentifier(Boolean isCustomIdentifier) {
        this.isCustomIdentifier = isCustomIdentifier;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getmSPAUrl() {
        return mSPAUrl;
    }

    public void setmSPAUrl(String mSPAUrl) {
        this.mSPAUrl = mSPAUrl;
    }

    public int getIndex() {
        return index;
    }

    public String getAuthorizationHeader() {
        return authorizationHeader;
    }

    public void setAuthorizationHeader(String authorizationHeader) {
        this.authorizationHeader = authorizationHeader;
        // Clearing mSPAUrl makes getUrl fall back to getThumbnailUrl until setmSPAUrl is called
        // again.
        mSPAUrl = null;
    }

    public String getUniqueIdentifier() {
        return uniqueIdentifier;
    }

    public void setUniqueIdentifier(String uniqueIdentifier) {
        this.uniqueIdentifier = uniqueIdentifier;
        // Any explicit identifier is flagged as custom, even one equal to the path or URL.
        this.isCustomIdentifier = true;
    }

    public Boolean getIsCustomIdentifier() {
        return this.isCustomIdentifier;
    }

    public long getImageWidth() {
        return imageWidth;
    }

    public void setImageWidth(long imageWidth) {
        this.imageWidth = imageWidth;
    }

    public long getImageHeight() {
        return imageHeight;
    }

    public void setImageHeight(long imageHeight) {
        this.imageHeight = imageHeight;
    }

    public void setThumbnailUrl(String thumbnail) {
        if (thumbnail != null) {
            this.thumbnail = thumbnail;
        } else {
            // Null is stored as empty so that getThumbnailUrl falls through to the image URL when
            // no authorization header is set.
            this.thumbnail = "";
        }
    }

    /**
     * Get the URL for the FFImage, which depends on what was input while creating the object
     *
     * @return the SPA url or thumbnail url if an authorization header is set, otherwise the image URL
     */
    public String getUrl() {
        if (authorizationHeader != null) {
            return mSPAUrl != null ? mSPAUrl : getThumbnailUrl();
        } else {
            // Without an authorization header, url must be non-null. Images built from a local
            // path have no url.
            return url.toString();
        }
    }

    /**
     * Provides the correct thumbnail for the supplied image.
     * <p/>
     * If the image is local, its path will be provided.
     * <p/>
     * If an authorization header or a non-empty thumbnail is set, the thumbnail will be provided;
     * otherwise the URL of the image.
     *
     * @return the path or URL to load the thumbnail from
     */
    public String getThumbnailUrl() {
        // A local file, so return its path
        if (imageType == FFImageType.LOCAL) {
            return path;
        } else if ((authorizationHeader != null) || (thumbnail != null && !thumbnail.isEmpty())) {
            return thumbnail;
        } else {
            return url.toString();
        }
    }

    public FFImageType getImageType() {
        return this.imageType;
    }

    public void setUrl(URL url) {
        this.url = url;
    }

    public int getOrientation() {
        return this.orientation;
    }

    public void setOrientation(int exifOrientation) {
        // Takes a raw EXIF orientation code but stores degrees, the same unit getOrientation
        // returns and the path constructor computes.
        this.orientation = SPAHelper.ConvertExifOrientationToDegrees(exifOrientation);
    }

    public FFImage(int imageId, String uniqueIdentifier) {
        // This delegates to the path constructor, so uniqueIdentifier is decoded as a local file
        // path and the image type is LOCAL.
        this(uniqueIdentifier);
        this.id = imageId;
        this.uniqueIdentifier = uniqueIdentifier;
        this.isCustomIdentifier = false;
    }

    // super.equals checks for reference equality
    @Override
    public boolean equals(Object object) {
        boolean result = false;
        if (super.equals(object)) {
            result = true; // Same instance
        } else if (object != null && object instanceof FFImage && this.imageType == ((FFImage) object).imageType) {
            // Identifiers are compared only when both sides have a non-empty one. If only this
            // side has one, the result stays false.
            if (this.uniqueIdentifier != null && this.uniqueIdentifier.length() > 0) {
                if (((FFImage) object).uniqueIdentifier != null && ((FFImage) object).uniqueIdentifier.length() > 0) {
                    result = this.uniqueIdentifier.equals(((FFImage) object).uniqueIdentifier);
                }
            } else {
                if (this.imageType == FFImageType.LOCAL) {
                    result = this.path == ((FFImage) object).path; // Even faster than .equals
                } else {
                    result = !(this.url.toString() != ((FFImage) object).url.toString());
                }
            }
        }

        return result;
    }

    @Override
    public int hashCode() {
        // This picks the key in the same order as equals: identifier first, then path or URL by
        // image type.
        if (this.uniqueIdentifier != null && this.uniqueIdentifier.length() > 0) {
            return this.uniqueIdentifier.hashCode();
        } else {
            if (imageType == FFImageType.LOCAL) {
                return this.path.hashCode();
            } else {
                return this.url.hashCode();
            }
        }
    }

    /**
     * Provides whether the FFImage is valid.
     * <p/>
     * For local images, true denotes that the file exists, has a jpg/jpeg mime type, is actually
     * an image file and is within the filesize limits (SPA_MIN_FILE_SIZE_LIMIT < file size < SPA_MAX_FILE_SIZE_LIMIT).
     * <p/>
     * For remote images, true denotes a jpg/jpeg mime type with a valid URL, or a set authorization header with a URL.
     *
     * @return true if the FFImage is valid for use in SPA, false if not.
     */
    public Boolean getIsValid() {
        // The result is computed once and cached. Later changes such as setAuthorizationHeader or
        // setUrl do not re-run checkIfValid.
        this.isValid = (isValid == null) ? checkIfValid() : isValid;
        Log.d(TAG, "FFImage is Valid: " + Boolean.toString(isValid));
        return this.isValid;
    }

    /**
     * Enforces image validation by checking the mime type and checking if file size is within limits of SDK
     *
     * @return Boolean flag representing whether this FFImage object is valid to be used in the SDK
     */
    private Boolean checkIfValid() {
        if (imageType == FFImageType.URL) {
            // String.valueOf turns a null url into "null", which is not a valid URL, so a null url
            // falls into the authorization branch.
            if ((mimeType == null ||
                    !(mimeType.equals(JPEG_MIME_TYPE) || mimeType.equals(JPG_MIME_TYPE))) ||
                    !URLUtil.isValidUrl(String.valueOf(url))) {
                // An authorized URL is accepted regardless of its mime type
                if (authorizationHeader != null && url != null) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return true;
            }
        } else {
            /*
            Check to see if this is a valid image file that has valid mimetype and is within SPA limits
             */
            File imageFile = new File(path);
            // The null mime type check comes first so the later equals calls cannot throw. The
            // size is taken from the file on disk, not from the decoded bounds.
            if (mimeType == null ||
                    !imageFile.exists() ||
                    !SPAHelper.IsImageFile(path) ||
                    !(mimeType.equals(JPEG_MIME_TYPE) || mimeType.equals(JPG_MIME_TYPE)) ||
                    imageFile.length() <= SPA_MIN_FILE_SIZE_LIMIT ||
                    imageFile.length() >= SPA_MAX_FILE_SIZE_LIMIT) {
                return false;
            } else {
                Log.d(TAG, "Size: " + SPAHelper.FormatToReadableFileSize(imageFile.length()));
                return true;
            }
        }
    }
}
