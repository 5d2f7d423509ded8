/*
 * Adds a list of brand names as plain strings to the base response.
 */
package com.garnelor.breakdownservicedriverapp.model;

import java.util.List;

public class BatteryBrandListResponse extends BaseResponse {
    public List<String> List;
}
