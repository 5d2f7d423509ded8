package com.garnelor.breakdownservicedriverapp.webservice;

import java.util.List;

/**
 * elements is null, not empty, when the response has no such key.
 */
public class GoogleMapWebService$Row {
    public List<GoogleMapWebService$Element> elements;
}
