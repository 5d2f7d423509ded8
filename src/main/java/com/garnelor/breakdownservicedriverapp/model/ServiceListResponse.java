/*
 * Adds a list of Service entries to the base response fields.
 */
package com.garnelor.breakdownservicedriverapp.model;

import java.util.List;

public class ServiceListResponse extends BaseResponse {
    public List<Service> List;
}
