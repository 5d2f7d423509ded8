/*
 * Slip upload for one date given as text, with the collected amount and image strings.
 */
package com.garnelor.breakdownservicedriverapp.model;

import java.util.List;

public class UploadCollectionSlipRequest {
    public int CreatedBy;
    public String Date;
    public Double Collected;
    public List<String> ImageList;
}
