// Stand-in for the Freshchat SDK's FreshchatUser: the chat user's name, email, phone and ids.
package com.freshchat.consumer.sdk;

public class FreshchatUser {

    String firstName;
    String email;
    String phoneCountryCode;
    String phone;
    String externalId;
    String restoreId;

    FreshchatUser() {
    }

    FreshchatUser copy() {
        FreshchatUser c = new FreshchatUser();
        c.firstName = firstName;
        c.email = email;
        c.phoneCountryCode = phoneCountryCode;
        c.phone = phone;
        c.externalId = externalId;
        c.restoreId = restoreId;
        return c;
    }

    public FreshchatUser setFirstName(String firstName) {
        this.firstName = firstName;
        return this;
    }

    public FreshchatUser setEmail(String email) {
        this.email = email;
        return this;
    }

    public FreshchatUser setPhone(String countryCode, String phone) {
        this.phoneCountryCode = countryCode;
        this.phone = phone;
        return this;
    }

    public String getRestoreId() {
        return restoreId;
    }
}
