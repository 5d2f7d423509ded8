/*
 * Adds one boxed Float, Item, which may be null, to the base response.
 */
package com.garnelor.breakdownservicedriverapp.model;

public class SelectDriverCashCollectionOutstandingResponse extends BaseResponse {
    public Float Item;
}
