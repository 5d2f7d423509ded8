/*
 * Keeps the logged-in driver's session in a process-wide static instance and saves it as JSON in
 * the default SharedPreferences under "userSession". getInstance restores the session from
 * preferences on first use, or starts an empty logged-out one if nothing usable is stored.
 * saveSession writes the current state back, and clearSession drops both the memory copy and the
 * stored copy. Instance methods read and write the static instance rather than this, so they act
 * on whichever session is current, and changes survive a restart only after saveSession runs.
 */
package com.garnelor.breakdownservicedriverapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.garnelor.breakdownservicedriverapp.model.CompanyInfo;
import com.garnelor.breakdownservicedriverapp.model.LoginResponse;
import com.garnelor.breakdownservicedriverapp.model.MemberInfo;
import com.garnelor.breakdownservicedriverapp.model.Vehicle;

import java.util.Collection;
import java.util.LinkedHashMap;

public class UserSession {

    private static UserSession instance = null;

    private int driverId;
    private MemberInfo info;
    private String selectedVehicleId;
    private LinkedHashMap<String, Vehicle> vehicles = new LinkedHashMap<>();
    /**
     * Starts as "ONLINE", which is also what applyLogin uses when the response carries an empty
     * status.
     */
    private String driverStatus = "ONLINE";
    private boolean loggedIn = false;
    /**
     * Stays at -1 until setActiveJobIndex is called.
     */
    private int activeJobIndex = -1;
    private boolean available;
    private boolean viewCustomerInfo = false;
    private boolean viewBatteryStores = false;
    private CompanyInfo company;

    public static UserSession getInstance(Context context) {
        if (instance == null) {
            loadSession(context);
            // A missing key or JSON that fails to parse leaves instance null at this point.
            if (instance == null) {      // Loading from previously saved UserSession does not produce an instance
                instance = new UserSession();
            }
        }
        return instance;
    }

    public static void loadSession(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // The empty default stands for a missing key, so parsing is skipped.
        String json = prefs.getString("userSession", "");

        if (!json.isEmpty()) {
            try {
                Gson gson = new Gson();
                // Gson skips static fields, so only the per-session state is restored. A parse
                // exception is swallowed and getInstance falls back to a fresh session.
                instance = gson.fromJson(json, UserSession.class);
            } catch (Exception ignored) {
            }
        }
    }

    public static void saveSession(Context context) {
        // Does nothing when no session is held in memory.
        if (instance != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();

            Gson gson = new Gson();
            String json = gson.toJson(instance);

            editor.putString("userSession", json);
            // apply updates the in-memory preferences at once and writes to disk in the
            // background.
            editor.apply();
        }
    }

    public static void clearSession(Context context) {
        // After this call the next getInstance finds nothing stored and builds a fresh, logged-out
        // session.
        instance = null;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("userSession");
        editor.apply();
    }

    /**
     * Vehicles are merged by VehicleID: an entry with the same id is replaced, and vehicles
     * missing from the response stay in the map. A vehicle is auto-selected only when the response
     * lists exactly one; otherwise the earlier selection is kept.
     */
    public void applyLogin(LoginResponse loginResponse) {
        instance.driverId = loginResponse.getDriverID();
        instance.info = loginResponse.getInfo();
        instance.company = loginResponse.Company;
        instance.viewCustomerInfo = loginResponse.isViewCustomerInfo();
        instance.viewBatteryStores = loginResponse.isViewBatteryStores();

        if(loginResponse.DriverStatus.isEmpty()) {
            instance.driverStatus = "ONLINE";
        } else {
            instance.driverStatus = loginResponse.DriverStatus;
        }

        for (Vehicle vehicle : loginResponse.getVehicleList()) {
            instance.vehicles.put(vehicle.getVehicleID(), vehicle);
        }

        if (loginResponse.getVehicleList().size() == 1) {
            instance.selectedVehicleId = loginResponse.getVehicleList().get(0).getVehicleID();
        }

        instance.loggedIn = true;
    }

    public String getFreshchatRestoreId() {
        return instance.info.getFreshchatRestoreID();
    }

    /**
     * Refreshes only the member info and company, leaving login state, vehicles and status
     * untouched.
     */
    public void updateProfile(LoginResponse loginResponse) {
        instance.info = loginResponse.getInfo();
        instance.company = loginResponse.Company;
    }

    public int getActiveJobIndex() {
        return instance.activeJobIndex;
    }

    public CompanyInfo getCompany() {return instance.company; }
    public boolean isLoggedIn() { return instance.loggedIn; }
    public int getDriverId() { return instance.driverId; }
    public String getDriverStatus() {
        return instance.driverStatus;
    }
    public boolean isViewCustomerInfo() {
        return instance.viewCustomerInfo;
    }

    public boolean isViewBatteryStores() {
        return instance.viewBatteryStores;
    }

    public MemberInfo getInfo() { return instance.info; }
    /**
     * Returns null when no id is selected or the id is not among the stored vehicles.
     */
    public Vehicle getSelectedVehicle() { return instance.vehicles.get(selectedVehicleId); }

    public void setSelectedVehicleId(String selectedVehicleId) {
        instance.selectedVehicleId = selectedVehicleId;
    }
    public void setActiveJobIndex(int activeJobIndex) {
        instance.activeJobIndex = activeJobIndex;
    }

    public void setDriverStatus(String driverStatus) {
        instance.driverStatus = driverStatus;
    }
    /**
     * Returns the vehicles in insertion order, as a live view of the map's values.
     */
    public Collection<Vehicle> getVehicles() {
        return instance.vehicles.values();
    }
    public void setAvailable(boolean available) {
        instance.available = available;
    }
}
