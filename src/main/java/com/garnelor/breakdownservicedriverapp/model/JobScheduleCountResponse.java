/*
 * Adds one integer job count to the base return code and description.
 */
package com.garnelor.breakdownservicedriverapp.model;

public class JobScheduleCountResponse extends BaseResponse {
    public int JobCount;
}
