// Stand-in for the Freshchat SDK's FreshchatConfig: app id, key, domain and the options Freshchat
// is initialised with.
package com.freshchat.consumer.sdk;

/**
 * Only stored here; the real SDK connects with this app id, key and domain.
 */
public class FreshchatConfig {

    private final String appId;
    private final String appKey;
    private String domain;
    private boolean cameraCaptureEnabled;
    private boolean gallerySelectionEnabled;
    private boolean responseExpectationEnabled;

    public FreshchatConfig(String appId, String appKey) {
        this.appId = appId;
        this.appKey = appKey;
    }

    public FreshchatConfig setDomain(String domain) {
        this.domain = domain;
        return this;
    }

    public FreshchatConfig setCameraCaptureEnabled(boolean enabled) {
        this.cameraCaptureEnabled = enabled;
        return this;
    }

    public FreshchatConfig setGallerySelectionEnabled(boolean enabled) {
        this.gallerySelectionEnabled = enabled;
        return this;
    }

    public FreshchatConfig setResponseExpectationEnabled(boolean enabled) {
        this.responseExpectationEnabled = enabled;
        return this;
    }
}
