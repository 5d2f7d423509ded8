/*
 * Adds a list of BatteryStore entries to the base return code and description.
 */
package com.garnelor.breakdownservicedriverapp.model;

import java.util.List;

public class BatteryStoreListResponse extends BaseResponse {
    public List<BatteryStore> List;
}
