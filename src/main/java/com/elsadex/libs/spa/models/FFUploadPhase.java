/*
 * The phases of a batched upload run, including pauses between batches.
 */
package com.elsadex.libs.spa.models;

public enum FFUploadPhase {
    NOT_STARTED, IN_PROGRESS, PAUSED, READY_FOR_NEXT_BATCH, COMPLETE
}
