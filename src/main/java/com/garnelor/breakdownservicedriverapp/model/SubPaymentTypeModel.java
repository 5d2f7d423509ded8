/*
 * A sub payment type with its parent payment type ID and name, plus a QR code URL.
 */
package com.garnelor.breakdownservicedriverapp.model;

public class SubPaymentTypeModel {
    public int SubPaymentTypeID;
    public String SubPaymentType;
    public int PaymentTypeID;
    public String PaymentType;
    public String QRCodeURL;
}
