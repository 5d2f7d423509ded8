/*
 * Adds to the base response a driver ID, member info, vehicle list, driver status, two view flags
 * and company info.
 */
package com.garnelor.breakdownservicedriverapp.model;

import java.util.List;

public class LoginResponse extends BaseResponse {
    private int DriverID;
    private MemberInfo Info;
    private List<Vehicle> VehicleList;
    /**
     * DriverStatus and Company are public with no getters, while the other fields are private and
     * read through the getters below; none has a setter.
     */
    public String DriverStatus;
    private boolean ViewCustomerInfo;
    private boolean ViewBatteryStores;
    public CompanyInfo Company;

    public int getDriverID() {
        return DriverID;
    }

    public MemberInfo getInfo() {
        return Info;
    }

    public List<Vehicle> getVehicleList() {
        return VehicleList;
    }

    public boolean isViewCustomerInfo() {
        return this.ViewCustomerInfo;
    }

    public boolean isViewBatteryStores() {
        return ViewBatteryStores;
    }
}
