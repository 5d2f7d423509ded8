/*
 * Adds one boxed Boolean, AcceptJobWithoutBatteryStock, which may be null, to the base response.
 */
package com.garnelor.breakdownservicedriverapp.model;

public class VerifyBatteryStockResponse extends BaseResponse {
    public Boolean AcceptJobWithoutBatteryStock;
}
