/*
 * Wraps a JobStatusRequest with two KeyValue lists, ListKeyValue and ListKeyValueRemove, and a
 * RemovePromoCodeUsage flag.
 */
package com.garnelor.breakdownservicedriverapp.model;

import java.util.List;

public class JobStatusAndDetails {
    /**
     * The lists are stored as passed, without copying, so the caller's changes show here, and a
     * null list stays null.
     */
    public JobStatusAndDetails(JobStatusRequest jobRequestStatus, List<KeyValue> listKeyValue, List<KeyValue> listKeyValueRemove, boolean removePromoCodeUsage) {
        this.JobRequestStatus = jobRequestStatus;
        this.ListKeyValue = listKeyValue;
        this.ListKeyValueRemove = listKeyValueRemove;
        this.RemovePromoCodeUsage = removePromoCodeUsage;
    }

    public JobStatusRequest JobRequestStatus;
    public List<KeyValue> ListKeyValue;
    public List<KeyValue> ListKeyValueRemove;
    public boolean RemovePromoCodeUsage;
}
