/*
 * Adds one integer, Item, to the base return code and description.
 */
package com.garnelor.breakdownservicedriverapp.model;

public class InventorySummaryResponse extends BaseResponse {
    public int Item;
}
