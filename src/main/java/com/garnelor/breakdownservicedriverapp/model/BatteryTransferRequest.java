/*
 * Bundles a list of BatteryTransfer entries with an OptID and the creating user's name.
 */
package com.garnelor.breakdownservicedriverapp.model;

import java.util.List;

public class BatteryTransferRequest {
    public int OptID;
    public String CreatedUserName;
    public List<BatteryTransfer> StockList;

    public BatteryTransferRequest() {
    }

    /**
     * Argument order differs from field order: the list comes second and the user name third, and
     * each is stored in its matching field.
     */
    public BatteryTransferRequest(int OptID, List<BatteryTransfer> batteryTransfer, String userName) {
        this.OptID = OptID;
        this.CreatedUserName = userName;
        this.StockList = batteryTransfer;
    }
}
