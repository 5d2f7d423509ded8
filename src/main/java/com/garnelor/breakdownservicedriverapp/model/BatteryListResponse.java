/*
 * Adds a list of Battery entries to the base return code and description.
 */
package com.garnelor.breakdownservicedriverapp.model;

import java.util.List;

public class BatteryListResponse extends BaseResponse {
    public List<Battery> List;
}
