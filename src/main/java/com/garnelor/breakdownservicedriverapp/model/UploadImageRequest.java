/*
 * Driver identity and contact fields, with the image held as raw bytes in DriverImageByte.
 */
package com.garnelor.breakdownservicedriverapp.model;

public class UploadImageRequest {
    public int OptID;
    public int DriverID;
    public String UserName;
    public String Email;
    public String DriverName;
    public String ContactNumber;
    public String ManjalinkID;
    public byte[] DriverImageByte;
}
