/*
 * Short form of one job as held in JobHistoryResponse; it has a subset of the JobDetailResponse
 * fields plus an IsJobCancelled flag.
 */
package com.garnelor.breakdownservicedriverapp.model;

import java.util.Date;

public class JobSummary {
    public int JobRequestID;
    public String BreakdownType;
    public String Status;
    public double Charge;
    public boolean IsJobCancelled;
    public Date ScheduledTimestamp;
    public Date CreatedTimestamp;
    public boolean DoEarlier;
    public float Rating;
    public String PaymentType;
    public boolean IsNoPayment;
}
