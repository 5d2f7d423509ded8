/*
 * Declares one asynchronous route request whose JSON reply is mapped into the nested
 * DistanceResponse and Row classes.
 */
package com.garnelor.breakdownservicedriverapp.webservice;

import java.util.List;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Path;
import retrofit.http.Query;

public interface MapboxWebService {

    /**
     * longLats fills a path segment rather than a query pair. Each returned Row holds one route's
     * distance and duration, matched to the JSON keys by field name.
     */
    @GET("/mapbox/driving-traffic/{longLats}.json")
    void getDrivingTrafficRoute(
            @Path("longLats") String longLats,
            @Query("access_token") String accessToken,
            Callback<DistanceResponse> callback
    );

    class DistanceResponse {
        public String code;
        public List<Row> routes;
    }

    class Row {
        public double distance;
        public double duration;
    }

}
