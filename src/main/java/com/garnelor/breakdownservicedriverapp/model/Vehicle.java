package com.garnelor.breakdownservicedriverapp.model;

/**
 * One vehicle of the driver, as LoginResponse's VehicleList sends it; also kept in the session JSON.
 */
public class Vehicle {
    private String VehicleID;
    private String Manufacturer;
    private String Model;
    private String Type;

    public String getVehicleID() {
        return VehicleID;
    }

    public String getManufacturer() {
        return Manufacturer;
    }

    public String getModel() {
        return Model;
    }

    public String getType() {
        return Type;
    }
}
