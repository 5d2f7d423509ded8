/*
 * Sign-up details: name, mobile, email, company name and services as one string. The fields are
 * private with no accessors, so only the constructor sets them.
 */
package com.garnelor.breakdownservicedriverapp.model;

public class SignUpRequest {
    public SignUpRequest(String fullName, String mobile, String email, String companyName, String services) {
        this.FullName = fullName;
        this.Mobile = mobile;
        this.Email = email;
        this.CompanyName = companyName;
        this.Services = services;
    }

    private String FullName;
    private String Mobile;
    private String Email;
    private String CompanyName;
    private String Services;
}
