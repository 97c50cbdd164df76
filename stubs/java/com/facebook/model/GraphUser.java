// Stand-in for the Facebook Android SDK 3.x GraphUser (3.x cannot share the class path with the
// real 4.26.0 SDK): the user that Graph /me answers.
package com.facebook.model;

/**
 * Only id and name.
 */
public interface GraphUser {
    public String getId();

    public String getName();
}
