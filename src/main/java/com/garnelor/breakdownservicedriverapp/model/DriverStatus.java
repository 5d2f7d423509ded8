/*
 * Carries a Status for the given ID string; the only constructor always sets OptID from the
 * constant 9, and Status is 0 until assigned.
 */
package com.garnelor.breakdownservicedriverapp.model;

public class DriverStatus {

    private static final int OPERATOR_ID = 9;

    public DriverStatus(String manjalinkID) {
        this.ManjalinkID = manjalinkID;
        this.OptID = OPERATOR_ID;
    }

    public String ManjalinkID;
    public int OptID;

    public int Status;
}
