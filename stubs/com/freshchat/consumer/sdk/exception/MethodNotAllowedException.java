// Stand-in for the Freshchat SDK's MethodNotAllowedException: a user call made before
// Freshchat.init or not allowed for the user.
package com.freshchat.consumer.sdk.exception;

public class MethodNotAllowedException extends Exception {

    public MethodNotAllowedException(String message) {
        super(message);
    }
}
