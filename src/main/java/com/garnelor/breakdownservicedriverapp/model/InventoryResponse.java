/*
 * Adds a list of Inventory lines and one BatteryStoreID to the base response.
 */
package com.garnelor.breakdownservicedriverapp.model;

import java.util.List;

public class InventoryResponse extends BaseResponse {
    public List<Inventory> List;
    public int BatteryStoreID;
}
