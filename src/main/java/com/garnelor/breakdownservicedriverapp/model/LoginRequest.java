/*
 * Login credentials with the app version name and code; the fields are private with no accessors,
 * so only the constructor sets them.
 */
package com.garnelor.breakdownservicedriverapp.model;

public class LoginRequest {
    public LoginRequest(String email, String password, String appVersionName, int appVersionCode) {
        this.Email = email;
        this.Password = password;
        this.AppVersionName = appVersionName;
        this.AppVersionCode = appVersionCode;
    }

    private String Email;
    private String Password;
    private String AppVersionName;
    private int AppVersionCode;
}
