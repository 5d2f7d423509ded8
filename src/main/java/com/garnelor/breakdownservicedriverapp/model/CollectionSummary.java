/*
 * One dated summary of collected amounts with a status and slip image; the amounts are boxed
 * Double values, so each may be null.
 */
package com.garnelor.breakdownservicedriverapp.model;

import java.util.Date;

public class CollectionSummary {
    public Date Date;
    public Double Cash;
    public Double NP;
    public Double CC;
    public Double OT;
    public Double Collected;
    public String StatusDesc;
    public int StatusID;
    public String SlipImage;
}
