package com.garnelor.breakdownservicedriverapp.webservice;

/**
 * value is an int; unlike the Mapbox doubles, it cannot hold fractions.
 */
public class GoogleMapWebService$TextValue {
    public String text;
    public int value;
}
