// Stand-in for the Freshchat SDK's FreshchatCallbackStatus: the outcome of an asynchronous call.
package com.freshchat.consumer.sdk;

public enum FreshchatCallbackStatus {
    STATUS_SUCCESS
}
