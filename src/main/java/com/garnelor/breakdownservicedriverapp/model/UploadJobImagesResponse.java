/*
 * Adds a list of strings, Item, to the base response.
 */
package com.garnelor.breakdownservicedriverapp.model;

import java.util.List;

public class UploadJobImagesResponse extends BaseResponse {
    public List<String> Item;
}
