/*
 * Moves a list of Inventory lines from one store ID to another store ID. The three-argument
 * constructor keeps the caller's list reference, so later changes to that list show here.
 */
package com.garnelor.breakdownservicedriverapp.model;

import java.util.List;

public class BatteryTransfer {
    public int FromStoreID;
    public int ToStoreID;
    public List<Inventory> BatteryList;

    public BatteryTransfer() {
    }

    public BatteryTransfer(int fromStore, int toStore, List<Inventory> batteryList) {
        this.FromStoreID = fromStore;
        this.ToStoreID = toStore;
        this.BatteryList = batteryList;
    }
}
