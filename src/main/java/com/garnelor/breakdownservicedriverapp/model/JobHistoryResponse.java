/*
 * One page of JobSummary entries with its page number and a total count.
 */
package com.garnelor.breakdownservicedriverapp.model;

import java.util.List;

public class JobHistoryResponse extends BaseResponse {
    public int PageNumber;
    public int TotalCount;
    public List<JobSummary> List;
}
