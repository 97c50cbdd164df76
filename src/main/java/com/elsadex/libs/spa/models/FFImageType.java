/*
 * Tells SPAThumbnailTask whether to decode an image's path or fetch its URL.
 */
package com.elsadex.libs.spa.models;

public enum FFImageType {
    LOCAL, URL
}
