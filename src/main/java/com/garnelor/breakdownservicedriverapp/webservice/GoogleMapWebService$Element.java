package com.garnelor.breakdownservicedriverapp.webservice;

/**
 * duration and distance stay null when omitted, so check status first.
 */
public class GoogleMapWebService$Element {
    public String status;
    public GoogleMapWebService$TextValue duration;
    public GoogleMapWebService$TextValue distance;
}
