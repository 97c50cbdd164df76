package com.elsadex.libs.spa.listners;

import com.elsadex.libs.spa.FFImage;

/**
 * Interface used to have callbacks for completion of thumbnail task.
 */
public interface SPAThumbnailTaskListener {

    /**
     * Called on success and on failure alike, so check success before using path.
     */
    void onFinishedCreatingThumbnail(FFImage ffImage, String path, boolean success);

}
