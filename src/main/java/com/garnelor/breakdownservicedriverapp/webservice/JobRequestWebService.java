/*
 * Declares asynchronous Retrofit calls for a driver's jobs: paged schedule, history and collection
 * lists, counts and monthly totals, one job's details and images, payment SMS sends, status
 * updates, slip and image uploads, promotion code checks and sub-payment types. Reads are GETs
 * with query arguments and changes are POSTs with one model body. Each result or error arrives in
 * the Callback passed last. Several reads identify the driver by the manjalinkid int, while the
 * detail and image calls key on a job request ID instead.
 */
package com.garnelor.breakdownservicedriverapp.webservice;

import com.garnelor.breakdownservicedriverapp.model.BaseResponse;
import com.garnelor.breakdownservicedriverapp.model.DeleteJobImagesRequest;
import com.garnelor.breakdownservicedriverapp.model.JobDetailResponse;
import com.garnelor.breakdownservicedriverapp.model.JobHistoryResponse;
import com.garnelor.breakdownservicedriverapp.model.JobScheduleCountResponse;
import com.garnelor.breakdownservicedriverapp.model.JobStatusAndDetails;
import com.garnelor.breakdownservicedriverapp.model.JobStatusRequest;
import com.garnelor.breakdownservicedriverapp.model.SelectCollectionSummaryResponse;
import com.garnelor.breakdownservicedriverapp.model.SubPaymentTypeListResponse;
import com.garnelor.breakdownservicedriverapp.model.TotalJobsAndCommissionResponse;
import com.garnelor.breakdownservicedriverapp.model.UploadCollectionSlipRequest;
import com.garnelor.breakdownservicedriverapp.model.UploadCollectionSlipResponse;
import com.garnelor.breakdownservicedriverapp.model.UploadJobImagesRequest;
import com.garnelor.breakdownservicedriverapp.model.UploadJobImagesResponse;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

public interface JobRequestWebService {
    /**
     * pageNumber and pageSize are sent exactly as given, with no check here, so their valid range
     * is whatever the server accepts; the history and collection calls below use the same pair.
     */
    @GET("/jobrequest/SelectScheduledJobs")
    void getScheduledJobs(@Query("manjalinkid") int manjalinkid,
                          @Query("pageNumber") int pageNumber,
                          @Query("pageSize") int pageSize,
                          Callback<JobHistoryResponse> historyResponseCallback);

    @GET("/jobrequest/SelectScheduledJobsCount")
    void getScheduledJobsCount(@Query("manjalinkid") int manjalinkid,
                               Callback<JobScheduleCountResponse> callback);

    /**
     * Retrofit expands the status array into one status pair per element, so an array of A and B
     * becomes status=A&status=B. An empty array adds no status pair at all, and a null array is
     * omitted.
     */
    @GET("/jobrequest/SelectJobRequestHistory")
    void getJobRequestHistory(@Query("manjalinkid") int manjalinkid,
                              @Query("pageNumber") int pageNumber,
                              @Query("pageSize") int pageSize,
                              @Query("status") String[] status,
                              Callback<JobHistoryResponse> jobDetailResponseCallback);

    @GET("/jobrequest/SelectCollectionSummary")
    void getCollectionSummary(@Query("manjalinkid") int manjalinkid,
                              @Query("pageNumber") int pageNumber,
                              @Query("pageSize") int pageSize,
                              Callback<SelectCollectionSummaryResponse> callback);

    @GET("/jobrequest/SelectNoOfJobsAndCommissionInTheMonth")
    void getTotalJobsAndCommissionInMonth(@Query("manjalinkid") int manjalinkid,
                                          Callback<TotalJobsAndCommissionResponse> callback
    );

    /**
     * Uses snake-case keys user_id and job_request_id, unlike the JobRequestID key in the image
     * and SMS calls.
     */
    @GET("/jobrequest/SelectJobRequestDetail")
    void getJobRequestDetail(@Query("user_id") int userId,
                           @Query("job_request_id") int jobRequestId,
                           Callback<JobDetailResponse> jobDetailResponseCallback);

    @GET("/jobrequest/SelectJobRequestImages")
    void getJobRequestImages(@Query("JobRequestID") int jobRequestId,
                             Callback<UploadJobImagesResponse> jobImagesResponseCallback);

    /**
     * This and the next call take the same three arguments and differ only in endpoint. The phone
     * number travels as plain query text, so it appears in the request URL.
     */
    @GET("/jobrequest/SendSMSHoolah")
    void sendHoolahSms(@Query("PhoneNumber") String phoneNumber,
                       @Query("JobRequestID") int jobRequestId,
                       @Query("ManjalinkID") int manjalinkid,
                       Callback<BaseResponse> smsResponseCallback);

    @GET("/jobrequest/CreditCardSendSMS")
    void sendCreditCardSms(@Query("PhoneNumber") String phoneNumber,
                       @Query("JobRequestID") int jobRequestId,
                       @Query("ManjalinkID") int manjalinkid,
                       Callback<BaseResponse> smsResponseCallback);

    @POST("/jobrequest/UpdateJobRequestStatus")
    void updateJobStatus(@Body JobStatusRequest jobStatusRequest,
                         Callback<BaseResponse> updateJobStatus);

    @POST("/jobrequest/UpdateJobRequestStatusAndDetails")
    void updateJobStatusAndDetails(@Body JobStatusAndDetails jobStatusAndDetails,
                                   Callback<BaseResponse> updateJobStatusAndDetailsResponseCallback);

    @POST("/jobrequest/UploadCollectionSlip")
    void uploadCollectionSlip(@Body UploadCollectionSlipRequest request,
                              Callback<UploadCollectionSlipResponse> callback);

    @POST("/jobrequest/UploadJobRequestImages")
    void uploadJobRequestImages(@Body UploadJobImagesRequest uploadJobImagesRequests,
                             Callback<UploadJobImagesResponse> jobImagesResponseCallback);

    @POST("/jobrequest/DeleteJobRequestImages")
    void deleteJobRequestImages(@Body DeleteJobImagesRequest deleteJobImagesRequest,
                             Callback<BaseResponse> deleteImageResponseCallback);

    /**
     * The whole JobDetailResponse object is serialized as the request body, so every field set on
     * it is sent, not just the promotion code.
     */
    @POST("/jobrequest/VerifyPromotionCodeByDriverApp")
    void verifyPromotionCode(@Body JobDetailResponse promotionVerificationRequest,
                             Callback<BaseResponse> verifyPromotionCodeResponse);

    /**
     * The Callback is the only parameter, so this request carries no query string.
     */
    @GET("/jobrequest/SelectAllSubPaymentType")
    void getAllSubPaymentTypes(
            Callback<SubPaymentTypeListResponse> getAllSubPaymentTypesCallback
    );
}
