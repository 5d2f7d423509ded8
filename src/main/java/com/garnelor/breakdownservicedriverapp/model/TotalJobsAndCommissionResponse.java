/*
 * Adds job count, rated job count, an int total commission and a float average rating to the base
 * response.
 */
package com.garnelor.breakdownservicedriverapp.model;

public class TotalJobsAndCommissionResponse extends BaseResponse {
    public int TotalNumberOfJobs;
    public int TotalCommission;
    public int TotalNumberOfRatedJobs;
    public float AverageRating;
}
