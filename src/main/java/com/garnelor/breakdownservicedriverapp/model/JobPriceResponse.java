/*
 * Adds price quote fields to the base response, every one held as text.
 */
package com.garnelor.breakdownservicedriverapp.model;

public class JobPriceResponse extends BaseResponse {
    public String Discount;
    public String MarkupType;
    public String Markup;
    public String BeforeMarkupPrice;
    public String Price;
    public String DiscountType;

    /**
     * These two are private and have no accessors, so nothing in this class exposes them.
     */
    private String DistanceInKM;
    private String DurationText;
}
