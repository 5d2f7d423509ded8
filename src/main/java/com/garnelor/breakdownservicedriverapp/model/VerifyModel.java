/*
 * Verification state: country code, phone number, request ID, an in-progress flag and a countdown
 * start time held as a long.
 */
package com.garnelor.breakdownservicedriverapp.model;

public class VerifyModel {
    public String CountryCode;
    public String PhoneNumber;
    public String RequestID;
    public boolean IsVerificationInProgress;
    public long MlilisCountDownStartTime;
}
