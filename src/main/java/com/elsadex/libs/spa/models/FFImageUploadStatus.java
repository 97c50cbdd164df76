/*
 * The states that a single image's upload can be in.
 */
package com.elsadex.libs.spa.models;

public enum FFImageUploadStatus {
    NOT_STARTED, IN_PROGRESS, FINISHED, FAILED, SKIPPED
}
