/*
 * Drives the vehicle picker shown after login. SelectVehicleActivity is built from the intent that
 * Phone.started yields for an account with two vehicles. Its rows are checked before one is
 * tapped. The tap must start MainActivity and finish the picker. It must also persist the choice,
 * which the test verifies by reloading the session from storage rather than reading memory.
 */
package com.garnelor.breakdownservicedriverapp.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import com.garnelor.breakdownservicedriverapp.R;
import com.garnelor.breakdownservicedriverapp.TestPhone;
import com.garnelor.breakdownservicedriverapp.UserSession;
import com.garnelor.breakdownservicedriverapp.activity.MainActivity;
import com.garnelor.breakdownservicedriverapp.activity.SelectVehicleActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Choosing the vehicle after login (the drawer's ChooseCarFragment is covered by main/DrawerTest). */
@RunWith(RobolectricTestRunner.class)
public class SelectVehicleTest {

    @Before
    public void setUp() {
        Phone.fresh();
    }

    /**
     * Reads the text of the view with the given id inside one list row; the cast fails if that
     * view is not a TextView.
     */
    private static String text(ViewGroup row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void vehiclesAreListedAndATapSelectsOneSavesItAndOpensMain() {
        SelectVehicleActivity select = Robolectric.buildActivity(SelectVehicleActivity.class,
                Phone.started(TestPhone.login("mei@driver.test", "tow2024"), SelectVehicleActivity.class)).setup().get();
        ViewGroup list = (ViewGroup) select.findViewById(R.id.layoutVehicleList);
        // The account has exactly two vehicles, one row each, in this order. Each row's title is
        // the vehicle ID and its description joins make and model with a comma and a space.
        assertEquals(2, list.getChildCount());
        assertEquals("VBA 5678", text((ViewGroup) list.getChildAt(0), R.id.textViewTitle));
        assertEquals("Hino, 300", text((ViewGroup) list.getChildAt(0), R.id.textViewDesc));
        assertEquals("VCC 9012", text((ViewGroup) list.getChildAt(1), R.id.textViewTitle));
        assertEquals("Isuzu, NPR", text((ViewGroup) list.getChildAt(1), R.id.textViewDesc));

        // Tapping the second row selects that vehicle.
        list.getChildAt(1).performClick();
        // The tap must have started MainActivity.
        Phone.started(select, MainActivity.class);
        assertTrue(select.isFinishing());
        // Reloading the session from storage before reading proves the choice was saved, not only
        // held in memory.
        UserSession.loadSession(Phone.app());
        assertEquals("VCC 9012", UserSession.getInstance(Phone.app()).getSelectedVehicle().getVehicleID());
    }
}
