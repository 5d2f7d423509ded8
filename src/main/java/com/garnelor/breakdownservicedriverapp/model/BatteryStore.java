/*
 * Describes a store by ID and name, with a target ID and three selection flags.
 */
package com.garnelor.breakdownservicedriverapp.model;

public class BatteryStore {
    public BatteryStore() {
    }

    public BatteryStore(int id, String name) {
        this.BatteryStoreID = id;
        this.BatteryStoreName = name;
    }

    public int BatteryStoreID;
    public String BatteryStoreName;
    public String TargetID;
    public boolean IsDefault;
    public boolean IsSelected;
    public boolean IsDefaultSelection;

    /**
     * Prints only the name, so showing the object shows the store name; this is null after the
     * no-argument constructor until a name is set.
     */
    @Override
    public String toString() {
        return this.BatteryStoreName;
    }
}
