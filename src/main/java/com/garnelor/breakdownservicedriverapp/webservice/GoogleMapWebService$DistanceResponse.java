package com.garnelor.breakdownservicedriverapp.webservice;

import java.util.List;

/**
 * Fields bind to JSON keys by name; renaming one leaves it null.
 */
public class GoogleMapWebService$DistanceResponse {
    public List<GoogleMapWebService$Row> rows;
    public String status;
}
