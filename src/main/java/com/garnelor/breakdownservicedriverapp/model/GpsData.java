/*
 * Captures a driver's position and state at one timestamp, tied to a vehicle and a job request.
 * All fields are private, and this class has no getters or setters. The constructor is therefore
 * the only place in this class that sets them.
 */
package com.garnelor.breakdownservicedriverapp.model;

import java.util.Date;

public class GpsData {
    private static final int OPERATOR_ID = 9;

    public GpsData(int driverID, String vehicleID, String vehicleType, double latitude, double longitude, Date timeStamp, String driverStatus, int jobRequestID, String mobile) {
        this.DriverID = driverID;
        this.VehicleID = vehicleID;
        this.VehicleType = vehicleType;
        this.Latitude = latitude;
        this.Longitude = longitude;
        this.TimeStamp = timeStamp;
        // This is a String field and is separate from the DriverStatus class in this package.
        this.DriverStatus = driverStatus;
        this.JobRequestID = jobRequestID;
        this.Mobile = mobile;
    }

    /**
     * OperatorID is not a constructor argument; this initializer gives every instance the constant
     * 9.
     */
    private int OperatorID = OPERATOR_ID;
    private int DriverID;
    private String VehicleID;
    private String VehicleType;
    private double Latitude;
    private double Longitude;
    private Date TimeStamp;
    private String DriverStatus;
    private int JobRequestID;
    private String Mobile;
}
