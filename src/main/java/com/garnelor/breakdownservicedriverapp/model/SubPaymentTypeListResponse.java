/*
 * Adds a list of SubPaymentTypeModel entries to the base response fields.
 */
package com.garnelor.breakdownservicedriverapp.model;

import java.util.List;

public class SubPaymentTypeListResponse extends BaseResponse {
    public List<SubPaymentTypeModel> List;
}
