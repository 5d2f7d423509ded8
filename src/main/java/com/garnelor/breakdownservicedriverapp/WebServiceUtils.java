/*
 * Builds and caches one Retrofit REST client per backend. A native library loaded when the class
 * initialises supplies the Authorization keys that three of the clients add to every request. Each
 * getter builds its client on the first call and returns the cached one after that. A Context is
 * used only during that first build, and only at API level 19 or below, where requests go through
 * an OkHttp client that trusts a certificate bundled as a raw resource. Endpoints can be
 * redirected through endpoint(), and uploadGpsData sends one GPS sample through the fleet client
 * and only logs the result.
 */
package com.garnelor.breakdownservicedriverapp;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.garnelor.breakdownservicedriverapp.model.BaseResponse;
import com.garnelor.breakdownservicedriverapp.model.GpsData;
import com.garnelor.breakdownservicedriverapp.webservice.BatteryStockWebService;
import com.garnelor.breakdownservicedriverapp.webservice.DriverAccountWebService;
import com.garnelor.breakdownservicedriverapp.webservice.JobRequestWebService;
import com.garnelor.breakdownservicedriverapp.webservice.MapboxWebService;
import com.garnelor.breakdownservicedriverapp.webservice.VersionCheckWebService;
import com.squareup.okhttp.OkHttpClient;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

public class WebServiceUtils {

	/**
	 * Each field stays null until its getter first runs and is never reset, so its endpoint,
	 * client and header setup are fixed from then on.
	 */
	private static DriverAccountWebService breakdownService=null;
	private static JobRequestWebService tssService = null;
	private static BatteryStockWebService fleetService = null;
	private static VersionCheckWebService versionCheckService = null;
	private static MapboxWebService mapboxService = null;

	static {
		// The library must be loaded before any native key method is called. If loading fails,
		// class initialisation fails, and every method here fails with it.
		System.loadLibrary("native-lib");
	}

	public static DriverAccountWebService getBreakdownService(Context context) {

		if (breakdownService != null) {
			return breakdownService;
		}

		RestAdapter restAdapter;
		// Above KitKat the adapter's default HTTP client is used. On KitKat and older, the client
		// built around the bundled certificate is plugged in instead.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {

			restAdapter = new RestAdapter.Builder()
					.setEndpoint(endpoint("https://bts.roadservice.example/v7/api"))
					.setRequestInterceptor(new RequestInterceptor() {
						@Override
						public void intercept(RequestFacade request) {
							// The key is fetched from native code for each request rather than
							// kept in a field.
							request.addHeader("Authorization", breakdownserviceApikeyFromJNI());
						}
					})
					.build();

		} else {

			restAdapter = new RestAdapter.Builder()
					.setEndpoint(endpoint("https://bts.roadservice.example/v7/api"))
					.setClient(new OkClient(createTrustedClient(context)))
					.setRequestInterceptor(new RequestInterceptor() {
						@Override
						public void intercept(RequestFacade request) {
							request.addHeader("Authorization", breakdownserviceApikeyFromJNI());
						}
					})
					.build();
		}

		breakdownService = restAdapter.create(DriverAccountWebService.class);
		return breakdownService;
	}

	public static VersionCheckWebService getVersionCheckService() {
		if (versionCheckService != null) {
			return versionCheckService;
		}

		// This client sends no Authorization header and uses no custom client on any API level.
		RestAdapter restAdapter = new RestAdapter.Builder()
				.setEndpoint(endpoint("https://roadservice.example"))
				.build();

		versionCheckService = restAdapter.create(VersionCheckWebService.class);
		return versionCheckService;
	}

	public static BatteryStockWebService getFleetService(Context context) {

		if (fleetService != null) {
			return fleetService;
		}

		RestAdapter restAdapter;
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
			restAdapter = new RestAdapter.Builder()
					.setEndpoint(endpoint("https://fleetapi.roadservice.example/v3/api"))
					.setRequestInterceptor(new RequestInterceptor() {
						@Override
						public void intercept(RequestFacade request) {
							request.addHeader("Authorization", fleetApikeyFromJNI());
						}
					})
					.build();
		} else {
			restAdapter = new RestAdapter.Builder()
					.setEndpoint(endpoint("https://fleetapi.roadservice.example/v3/api"))
					.setClient(new OkClient(createTrustedClient(context)))
					.setRequestInterceptor(new RequestInterceptor() {
						@Override
						public void intercept(RequestFacade request) {
							request.addHeader("Authorization", fleetApikeyFromJNI());
						}
					})
					.build();
		}

		// The fleet client is also the one uploadGpsData uses.
		fleetService = restAdapter.create(BatteryStockWebService.class);
		return fleetService;
	}

    public static JobRequestWebService getTssService(Context context) {

        if (tssService != null){
            return tssService;
        }

        GsonBuilder gsonBuilder = new GsonBuilder();
        // Dates in this service's JSON are read and written as year-month-day, a literal T, then
        // hours, minutes and seconds, with no time zone or fraction. The other clients use
        // Retrofit's default converter.
        gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        Gson gson = gsonBuilder.create();
		RestAdapter restAdapter;

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
			restAdapter = new RestAdapter.Builder()
					.setEndpoint(endpoint("https://tssapi.roadservice.example/v3/api"))
					.setConverter(new GsonConverter(gson))
					.setRequestInterceptor(new RequestInterceptor() {
						@Override
						public void intercept(RequestFacade request) {
							request.addHeader("Authorization", tssApikeyFromJNI());
						}
					})
					.build();
        } else {

        	restAdapter = new RestAdapter.Builder()
					.setEndpoint(endpoint("https://tssapi.roadservice.example/v3/api"))
					.setConverter(new GsonConverter(gson))
					.setClient(new OkClient(createTrustedClient(context)))
					.setRequestInterceptor(new RequestInterceptor() {
						@Override
						public void intercept(RequestFacade request) {
							request.addHeader("Authorization", tssApikeyFromJNI());
						}
					})
					.build();
        }

        tssService = restAdapter.create(JobRequestWebService.class);
        return tssService;
    }

    private static OkHttpClient createTrustedClient(Context context) {
        try {
            // Add custom certificate
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // The certificate is read from a raw resource, and the finally block closes the stream
            // even when parsing throws.
            InputStream caInput = context.getResources().openRawResource(R.raw.carputcrt);
            Certificate ca;

            try {
                ca = cf.generateCertificate(caInput);
            } finally {
                caInput.close();
            }

            // Create a KeyStore containing our trusted certificates
            KeyStore keyStore = KeyStore.getInstance("BKS");
            // Loading with nulls creates an empty in-memory store. It then holds only the bundled
            // certificate, so this client accepts only server chains that lead to it.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);

            // Create a TrustManager that trusts the CAs in our KeyStore
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(keyStore);

            // Create an SSLContext that uses our TrustManager
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, tmf.getTrustManagers(), null);

            // Build an OkHttp client that uses a SocketFactory from our SSLContext
			OkHttpClient okHttpClient = new OkHttpClient();
            okHttpClient.setSslSocketFactory(sslContext.getSocketFactory());
            // Connects and writes time out after 180 seconds; the read timeout stays at OkHttp's
            // default.
            okHttpClient.setConnectTimeout(180, TimeUnit.SECONDS);
            okHttpClient.setWriteTimeout(180, TimeUnit.SECONDS);

            return okHttpClient;

        } catch (Exception ex) {
            // Any failure, such as an unreadable resource, a bad certificate or an unsupported
            // algorithm, reaches the getter's caller as an unchecked exception.
            throw new RuntimeException("Could not create SSLSocketFactory", ex);
        }
    }

    /**
     * The call returns at once and the outcome is only logged, so callers get no signal of success
     * or failure. The millisecond timestamp becomes a Date inside GpsData.
     */
    public static void uploadGpsData(int driverId, String vehicleId, String vehicleType, double gpsLatitude, double gpsLongitude, long timeInMillis, String driverStatus,
									 int jobRequestId, String mobile, Context context) {

        BatteryStockWebService batteryStockWebService = WebServiceUtils.getFleetService(context);

        GpsData gpsData = new GpsData(driverId, vehicleId, vehicleType, gpsLatitude, gpsLongitude,
                new Date(timeInMillis), driverStatus, jobRequestId, mobile);
        batteryStockWebService.insertGpsData(gpsData, new Callback<BaseResponse>() {
            @Override
            public void success(BaseResponse baseResponse, Response response) {
                // A delivered response can still carry an application error; only return code 200
                // is logged as a success.
                if (baseResponse.getReturnCode() == 200) {
                    Log.d("WebServiceUtils", "Insert GPS data successful");
                } else {
                    Log.e("WebServiceUtils", "Error inserting GPS data: " + baseResponse.getReturnDesc());
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // Falls back to a fixed message when the error carries none.
                Log.e("WebServiceUtils", error.getMessage() != null ? error.getMessage() : "Error inserting GPS data");
            }
        });
    }

	public static MapboxWebService getMapboxService() {

		if (mapboxService != null){
			return mapboxService;
		}

		RestAdapter restAdapter;

		// This directions client sends no Authorization header and uses the default client on
		// every API level.
		restAdapter = new RestAdapter.Builder()
				.setEndpoint(endpoint("https://api.mapbox.com/directions/v5/"))
				.build();

		mapboxService = restAdapter.create(MapboxWebService.class);
		return mapboxService;
	}

	/**
	 * When the system property roadservice.backend is set (e.g. "http://127.0.0.1:8123"), it replaces
	 * the scheme and host of the endpoint; the path stays. Unset, the endpoint is used as written.
	 */
	private static String endpoint(String url) {
		String backend = System.getProperty("roadservice.backend");
		// The regex strips a leading http or https scheme and host and keeps the path. With the
		// property set to a local base, the fleet endpoint becomes that base followed by /v3/api.
		// A URL without a scheme matches nothing, so the base is prefixed to it whole.
		return backend == null ? url : backend + url.replaceFirst("^https?://[^/]+", "");
	}

	// native functions provided by the native-lib library
	public static native String breakdownserviceApikeyFromJNI();
	/**
	 * These are the header values that the interceptors above fetch on each request, one per
	 * service.
	 */
	public static native String tssApikeyFromJNI();
	public static native String fleetApikeyFromJNI();

}
