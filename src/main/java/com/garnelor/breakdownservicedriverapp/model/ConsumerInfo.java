/*
 * User name, phone number and email of a consumer, as held in JobDetailResponse.
 */
package com.garnelor.breakdownservicedriverapp.model;

public class ConsumerInfo {
    public String UserName;
    public String PhoneNumber;
    public String Email;
}
