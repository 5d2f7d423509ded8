/*
 * Holds a registration token, device ID, an int ID and a restore ID string.
 */
package com.garnelor.breakdownservicedriverapp.model;

public class GcmRegistrationRequest {
    public String regToken;
    public String deviceId;
    public int manjalinkId;
    public String freshchatRestoreID;
}
