/*
 * Pairs a JobRequestID with a list of image strings.
 */
package com.garnelor.breakdownservicedriverapp.model;

import java.util.List;

public class DeleteJobImagesRequest {
    public int JobRequestID;
    public List<String> ImageList;
}
