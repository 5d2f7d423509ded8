/*
 * Declares asynchronous Retrofit calls for driver login, profile lookup, sign-up enquiry, the
 * phone verification bypass check and push registration, each delivering its result or failure to
 * the trailing Callback.
 */
package com.garnelor.breakdownservicedriverapp.webservice;

import com.garnelor.breakdownservicedriverapp.model.BaseResponse;
import com.garnelor.breakdownservicedriverapp.model.GcmRegistrationRequest;
import com.garnelor.breakdownservicedriverapp.model.LoginRequest;
import com.garnelor.breakdownservicedriverapp.model.LoginResponse;
import com.garnelor.breakdownservicedriverapp.model.SignUpRequest;
import com.garnelor.breakdownservicedriverapp.model.VerifyModel;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

public interface DriverAccountWebService {

    @POST("/driver/driverapplogin")
    void login(
            @Body LoginRequest request,
            Callback<LoginResponse> loginResponseCallback
    );

    /**
     * Returns the same LoginResponse type as login, so one model serves both replies; the key is
     * ManjaLinkID here, cased differently from other files.
     */
    @GET("/driver/SelectDriverProfile")
    void getDriverProfile(
            @Query("ManjaLinkID") String manjaLinkId,
            Callback<LoginResponse> loginResponseCallback
    );

    @POST("/driver/SubmitEnquiry")
    void submitEnquiry(
            @Body SignUpRequest request,
            Callback<BaseResponse> callback
    );

    @POST("/driver/IsBypassPhoneNumberVerification")
    void verifyBypassPhoneNumber(
            @Body VerifyModel verifyModel,
            Callback<BaseResponse> callback
    );

    /**
     * The username=user1 pair is fixed in the path, so it is sent with every registration whatever
     * the request body holds.
     */
    @POST("/gcm/register?username=user1")
    void registerGcm(
            @Body GcmRegistrationRequest request,
            Callback<BaseResponse> callback
    );

}
