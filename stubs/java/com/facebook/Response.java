// Stand-in for the Facebook Android SDK 3.x Response (3.x cannot share the class path with the
// real 4.26.0 SDK): the HTTP status and body of a Graph request.
package com.facebook;

/**
 * Holds only status and body; no getError.
 */
public class Response {
    private final int code;
    private final String body;

    Response(int code, String body) {
        this.code = code;
        this.body = body;
    }

    @Override
    public String toString() {
        return "{Response: responseCode: " + code + ", body: " + body + "}";
    }
}
