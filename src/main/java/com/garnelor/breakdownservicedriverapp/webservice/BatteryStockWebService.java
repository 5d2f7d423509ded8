/*
 * Declares asynchronous Retrofit calls for a driver's battery stock, battery stores, service
 * pricing, driver availability, profile image upload and GPS reporting. Each method returns void
 * and hands its parsed result or failure to the Callback in its last argument, so callers carry on
 * inside that callback rather than after the call. GET methods turn every argument into a query
 * pair keyed by the annotation text. POST methods send a single model object as the request body
 * through the adapter's converter. The methods share no state; every GET call here takes the same
 * optid value first.
 */
package com.garnelor.breakdownservicedriverapp.webservice;

import com.garnelor.breakdownservicedriverapp.model.BaseResponse;
import com.garnelor.breakdownservicedriverapp.model.BatteryListResponse;
import com.garnelor.breakdownservicedriverapp.model.BatteryStoreListResponse;
import com.garnelor.breakdownservicedriverapp.model.BatteryTransferRequest;
import com.garnelor.breakdownservicedriverapp.model.DriverStatus;
import com.garnelor.breakdownservicedriverapp.model.GpsData;
import com.garnelor.breakdownservicedriverapp.model.InventoryResponse;
import com.garnelor.breakdownservicedriverapp.model.InventorySummaryResponse;
import com.garnelor.breakdownservicedriverapp.model.JobPriceResponse;
import com.garnelor.breakdownservicedriverapp.model.SelectDriverCashCollectionOutstandingResponse;
import com.garnelor.breakdownservicedriverapp.model.ServiceListResponse;
import com.garnelor.breakdownservicedriverapp.model.UploadImageRequest;
import com.garnelor.breakdownservicedriverapp.model.UploadImageResponse;
import com.garnelor.breakdownservicedriverapp.model.VerifyBatteryStockResponse;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

public interface BatteryStockWebService {

    /**
     * Query keys go out exactly as written, so the mixed casing (optid, BatterystoreID, driverID)
     * must match what the server expects; int arguments are sent as their decimal text.
     */
    @GET("/setting/SelectAvailableBatteryStockByStoreId")
    void getAvailableBatteryStockByStore(
            @Query("optid") int optId,
            @Query("BatterystoreID") int batteryStoreId,
            Callback<InventoryResponse> callback
    );

    @GET("/setting/SelectAvailableBatteryStockByDriverID")
    void getAvailableBatteryStockByDriver(
            @Query("optid") int optId,
            @Query("driverID") String driverID,
            Callback<InventoryResponse> callback
    );

    @GET("/setting/SelectBatteryStockCountByDriverId")
    void getBatteryStockCountByDriver(
            @Query("optid") int optId,
            @Query("driverID") String driverID,
            Callback<InventorySummaryResponse> callback
    );

    @GET("/setting/SelectBatteryStoreByDriverID")
    void getBatteryStoresByDriver(
            @Query("optid") int optId,
            @Query("driverID") String driverID,
            Callback<BatteryStoreListResponse> callback
    );

    /**
     * Model and Brand are capitalised keys, unlike the lowercase model in the next call. A null
     * String argument is left out of the URL entirely rather than sent as an empty value.
     */
    @GET("/setting/VerifyBatteryStock")
    void verifyBatteryStock(
            @Query("optid") int optId,
            @Query("driverID") String driverID,
            @Query("Model") String model,
            @Query("Brand") String brand,
            Callback<VerifyBatteryStockResponse> callback
    );

    @GET("/setting/SelectAvailableAndNotRecommendedBattery")
    void getAvailableAndNotRecommendedBatteries(
            @Query("optid") int optId,
            @Query("manufacturer") String manufacturer,
            @Query("model") String model,
            @Query("pricingtier") String pricingTier,
            Callback<BatteryListResponse> callback
    );

    @GET("/setting/SelectDriverCashCollectionOutstanding")
    void getDriverCashCollectionOutstanding(
            @Query("optid") int optId,
            @Query("manjalinkID") String manjalinkId,
            Callback<SelectDriverCashCollectionOutstandingResponse> callback
    );

    @GET("/setting/SelectBreakdownService")
    void getBreakdownServices(
            @Query("optid") int optId,
            @Query("BreakdownType") String breakdownType,
            Callback<ServiceListResponse> callback
    );

    /**
     * The four coordinates are primitive doubles, so they are always sent and cannot be dropped
     * the way a null String argument is. Each is written with Double.toString, which sends 3.1390
     * as 3.139 but switches to exponent form below 0.001, so 0.0005 is sent as 5.0E-4.
     */
    @GET("/setting/SelectBreakdownServicePricingWithTier")
    void getBreakdownServicePricing(
            @Query("optid") int optId,
            @Query("BreakdownType") String breakdownType,
            @Query("BreakdownService") String breakdownService,
            @Query("VehicleBrand") String vehicleBrand,
            @Query("VehicleModel") String vehicleModel,
            @Query("BreakdownLocationLat") double breakdownLat,
            @Query("BreakdownLocationLong") double breakdownLong,
            @Query("TowLocationLat") double towLat,
            @Query("TowLocationLong") double towLong,
            @Query("PricingTier") String pricingTier,
            @Query("BatteryBrand") String batteryBrand,
            @Query("BatteryModel") String batteryModel,
            @Query("VehicleID") String vehicleID,
            Callback<JobPriceResponse>callback
    );

    /**
     * The three status calls below take the same DriverStatus body, and the endpoint called is
     * what picks the target state: busy, online or offline.
     */
    @POST("/setting/UpdateDriverToBusy")
    void setDriverBusy(
            @Body DriverStatus driverStatus,
            Callback<BaseResponse> callback
    );

    @POST("/setting/UpdateDriverToOnline")
    void setDriverOnline(
            @Body DriverStatus driverStatus,
            Callback<BaseResponse> callback
    );

    @POST("/setting/UpdateDriverToOffline")
    void setDriverOffline(
            @Body DriverStatus driverStatus,
            Callback<BaseResponse> callback
    );

    @POST("/setting/UpdateDriverImage")
    void uploadDriverImage(
            @Body UploadImageRequest uploadImageRequest,
            Callback<UploadImageResponse> callback
    );

    /**
     * Posts under /Vehicle instead of /setting like the rest of this interface; the GpsData body
     * goes out as given and only a BaseResponse comes back.
     */
    @POST("/Vehicle/InsertAndBroadcastGpsData")
    void insertGpsData(
            @Body GpsData gpsData,
            Callback<BaseResponse> callback
    );

    /**
     * The transfer is described entirely by the request body; no query parameters are added.
     */
    @POST("/setting/TransferBatteryStock")
    void transferBatteryStock(
            @Body BatteryTransferRequest request,
            Callback<BaseResponse> callback
    );

}
