/*
 * Adds a single string Item to the base return code and description.
 */
package com.garnelor.breakdownservicedriverapp.model;

public class UploadImageResponse extends BaseResponse {
    public String Item;
}
