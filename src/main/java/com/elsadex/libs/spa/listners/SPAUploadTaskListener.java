package com.elsadex.libs.spa.listners;

import com.elsadex.libs.spa.FFImage;

/**
 * Interface used to have callbacks for completion of upload task.
 */
public interface SPAUploadTaskListener {

    /**
     * Success and failure arrive through separate methods, each naming the image concerned.
     */
    void onSuccessUploadingImage(FFImage ffImage);

    void onErrorUploadingImage(FFImage ffImage);

}
