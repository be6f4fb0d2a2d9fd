// Stand-in for the Facebook SDK (com.facebook, not served): a login or request failure.
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
