/*
 * Pairs a JobRequestID with a list of image strings, the same shape as DeleteJobImagesRequest.
 */
package com.garnelor.breakdownservicedriverapp.model;

import java.util.List;

public class UploadJobImagesRequest {
    public int JobRequestID;
    public List<String> ImageList;
}
