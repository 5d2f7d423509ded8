/*
 * Fetches a static JSON file of driver-app versions and maps it into latest and minimum version
 * strings per platform.
 */
package com.garnelor.breakdownservicedriverapp.webservice;

import retrofit.Callback;
import retrofit.http.GET;

public interface VersionCheckWebService {

    @GET("/version_driver.json")
    void getVersion(Callback<VersionResponse> callback);

    class VersionResponse {
        public Version android;
        public Version ios;
    }

    /**
     * Both values stay Strings here; comparing them is left to the caller.
     */
    class Version {
        public String latestVersion;
        public String minVersion;
    }

}
