/*
 * Describes a service: name, price as text, breakdown type, description, old battery ending type,
 * and battery selection and warranty ticket flags.
 */
package com.garnelor.breakdownservicedriverapp.model;

public class Service {
    public String ServiceName;
    public String Price;
    public String BreakdownType;
    public String ServiceDescription;
    public String OldBatteryEndingType;
    public boolean IsBatterySelectionEnabled;
    public boolean AutoCreateWarrantyTicket;
}
