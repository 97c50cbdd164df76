/*
 * Why no location fix was had, separating denied permission from disabled services.
 */
package com.elsadex.libs.spa.models;

public enum LocationFixFailReason {
    ERROR, SERVICES_DISABLED, PERMISSION_DENIED, PERMISSION_DENIED_NEVER_ASK_AGAIN
}
