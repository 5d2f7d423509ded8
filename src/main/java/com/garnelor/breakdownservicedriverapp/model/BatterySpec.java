/*
 * One key and value pair of a battery's specification, linked by BatteryID.
 */
package com.garnelor.breakdownservicedriverapp.model;

public class BatterySpec {
    public int BatteryID;
    public int SpecID;
    public String Key;
    public String Value;
}
