/*
 * Status change for one job: job ID, status text, reason and the CreatedBy ID.
 */
package com.garnelor.breakdownservicedriverapp.model;

public class JobStatusRequest {
    public int JobRequestID;
    public String Status;
    public String Reason;
    public int CreatedBy;
}
