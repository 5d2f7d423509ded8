package com.garnelor.breakdownservicedriverapp.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.garnelor.breakdownservicedriverapp.TestBackend;
import com.garnelor.breakdownservicedriverapp.WebServiceUtils;
import com.garnelor.breakdownservicedriverapp.model.LoginRequest;
import com.garnelor.breakdownservicedriverapp.model.LoginResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/** Login through the app's breakdown service against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginServiceTest {

    @Before
    public void setUp() {
        TestBackend.reset();
    }

    private static LoginResponse login(String email, String password) {
        AtomicReference<LoginResponse> answer = new AtomicReference<>();
        AtomicReference<RetrofitError> error = new AtomicReference<>();
        WebServiceUtils.getBreakdownService(RuntimeEnvironment.getApplication()).login(
                new LoginRequest(email, password, "1.7.1", 38), new Callback<LoginResponse>() {
                    @Override
                    public void success(LoginResponse loginResponse, Response response) {
                        answer.set(loginResponse);
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        error.set(retrofitError);
                    }
                });
        TestBackend.await(() -> answer.get() != null || error.get() != null);
        if (error.get() != null) throw error.get();
        return answer.get();
    }

    @Test
    public void rightPasswordGivesTheDriverAndVehicles() {
        LoginResponse response = login("mei@driver.test", "tow2024");

        assertEquals(200, response.getReturnCode());
        assertEquals(32, response.getDriverID());
        assertEquals("5002", response.getInfo().getUserID());
        assertEquals(2, response.getVehicleList().size());
        assertEquals("VBA 5678", response.getVehicleList().get(0).getVehicleID());
    }

    @Test
    public void wrongPasswordIsRefused() {
        LoginResponse response = login("mei@driver.test", "tow2025");

        assertEquals(401, response.getReturnCode());
        assertNull(response.getInfo());
    }
}
