/*
 * One battery's stock line in a store, holding the quantity held, the quantity requested and
 * display data; BatteryTransfer moves lists of these.
 */
package com.garnelor.breakdownservicedriverapp.model;

public class Inventory {
    public int BatteryStoreID;
    public String BatteryStoreName;
    public int BatteryID;
    public String Brand;
    public String Model;
    public int Qty;
    public int RequestedQty;

    public String Image;
}
