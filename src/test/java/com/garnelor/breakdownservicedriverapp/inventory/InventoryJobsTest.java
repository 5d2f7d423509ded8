/*
 * Runs the battery-stock screens from the drawer and checks both what the screens show and the
 * stock counts the backend holds afterwards. setUp gives each test a logged-in driver and the
 * server returned by TestBackend.start(). openInventory opens the stock list, and pick raises the
 * quantities on the add or return screen. The flows go list, then add or return screen, then
 * checkout, then confirm. The tests then compare server.stock(store, item) for the own store 100
 * and store 200, where one store gains exactly what the other loses.
 */
package com.garnelor.breakdownservicedriverapp.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.garnelor.breakdownservicedriverapp.R;
import com.garnelor.breakdownservicedriverapp.TestBackend;
import com.garnelor.breakdownservicedriverapp.fragment.AddOrReturnInventoryFragment;
import com.garnelor.breakdownservicedriverapp.fragment.CheckoutInventoryFragment;
import com.garnelor.breakdownservicedriverapp.fragment.InventoryFragment;
import com.garnelor.breakdownservicedriverapp.fragment.JobFragment;
import com.garnelor.breakdownservicedriverapp.fragment.ReturnInventoryFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/** Stock list and add / return stock, from the drawer's battery-store item, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class InventoryJobsTest {
    // ali's default store is 100 (Amaron NS40ZL x2, Varta NS40ZL x1); store 200 is preselected for adding
    private Driver driver;
    private BackendServer server;

    @Before
    public void setUp() {
        driver = Driver.loggedIn();
        server = TestBackend.start();
    }

    /**
     * Taps the drawer item, requires InventoryFragment to be shown, and returns the list once it
     * holds two rows, one per brand in store 100.
     */
    private RecyclerView openInventory() {
        driver.tap(R.id.menuItemInventory);
        assertTrue(driver.screen() instanceof InventoryFragment);
        return driver.rows(R.id.recyclerView, 2);
    }

    /** Picks `times` of the row at `position` with +, on the add or return screen, once its stock has loaded. */
    private RecyclerView pick(int rows, int position, int times) {
        // rows is the count the list must reach before any tap: store 200's add screen shows four
        // rows, and the return screen shows the own store's two.
        RecyclerView list = driver.rows(R.id.recyclerView, rows);
        // Each tap on the + control of that row raises its requested quantity by one, capped at
        // the row's stock, as plusStopsAtTheStockAndMinusAtZero checks.
        for (int i = 0; i < times; i++) Driver.tapIn(list, position, R.id.textViewAddQty);
        return list;
    }

    /**
     * Copies each adapter item as a string, in adapter order, so the brand choices can be compared
     * as one array.
     */
    private static String[] entries(Spinner spinner) {
        String[] s = new String[spinner.getAdapter().getCount()];
        for (int i = 0; i < s.length; i++) s[i] = spinner.getAdapter().getItem(i).toString();
        return s;
    }

    @Test
    public void stockListWithBrandFilterAndCount() {
        RecyclerView list = openInventory();
        View screen = driver.screen().getView();

        // Row 0 is the first brand, holding 2 of the store's batteries.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Amaron", Driver.text(list.findViewHolderForAdapterPosition(0).itemView, R.id.textViewBrand));
        assertEquals("2", Driver.text(list.findViewHolderForAdapterPosition(0).itemView, R.id.textViewRequestedQty));
        // The stock total is awaited rather than read at once, and is 2 + 1 = 3 over both rows.
        TestBackend.await(() -> Driver.text(screen, R.id.textViewInventory).equals("3"));
        Spinner brands = screen.findViewById(R.id.spinnerBatteryBrand);
        org.junit.Assert.assertArrayEquals(new String[] {"Display all", "Amaron", "Varta"}, entries(brands));

        // Position 2 is the second brand. Idling the main looper lets the selection's filtering
        // run before the count is read, which leaves 1 row. Position 0, "Display all", brings both
        // rows back.
        brands.setSelection(2);
        ShadowLooper.idleMainLooper();
        assertEquals(1, list.getAdapter().getItemCount());
        brands.setSelection(0);
        ShadowLooper.idleMainLooper();
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void driverWithoutDefaultStoreGets417AndNoAddOrReturn() {
        // A DefaultStoreID of 0 on the server's driver record makes the inventory load fail, so
        // the test waits for the error dialog's tag instead of for rows.
        server.driver("ali@driver.test").addProperty("DefaultStoreID", 0);
        driver.tap(R.id.menuItemInventory);
        TestBackend.await(() -> driver.main.getSupportFragmentManager().findFragmentByTag("inventoryeror") != null);

        View screen = driver.screen().getView();
        // With no store, both add and return stay disabled, and the dialog's arguments carry the
        // server's message.
        assertFalse(screen.findViewById(R.id.buttonAdd).isEnabled());
        assertFalse(screen.findViewById(R.id.buttonReturn).isEnabled());
        DialogFragment dialog = (DialogFragment) driver.main.getSupportFragmentManager().findFragmentByTag("inventoryeror");
        assertTrue(dialog.getArguments().toString().contains("Current account doesn't link to a default store."));
    }

    @Test
    public void addFromAStoreMovesTheStock() {
        openInventory();
        driver.tap(R.id.buttonAdd);
        assertTrue(driver.screen() instanceof AddOrReturnInventoryFragment);
        // Two taps on row 0 of store 200's four rows.
        pick(4, 0, 2); // store 200, first row Amaron NS40ZL (10 in stock)

        driver.tap(R.id.buttonConfirm);
        assertTrue(driver.screen() instanceof CheckoutInventoryFragment);
        // Confirm on the checkout sends the transfer, and success brings the app back to
        // JobFragment with a toast.
        driver.tap(R.id.btnConfirm);

        TestBackend.await(() -> driver.screen() instanceof JobFragment);
        assertEquals("Successful, 2 batteries added to your inventory", ShadowToast.getTextOfLatestToast());
        // Worked: item 1 goes from 2 to 4 in store 100 and from 10 to 8 in store 200.
        assertEquals(4, server.stock(100, 1));
        assertEquals(8, server.stock(200, 1));
    }

    @Test
    public void returnToAStoreMovesTheStock() {
        openInventory();
        driver.tap(R.id.buttonReturn);
        assertTrue(driver.screen() instanceof ReturnInventoryFragment);
        pick(2, 1, 1); // own store 100, Varta NS40ZL (1 in stock)

        driver.tap(R.id.buttonConfirm);
        driver.tap(R.id.btnConfirm);

        TestBackend.await(() -> driver.screen() instanceof JobFragment);
        assertEquals("Successful, 1 battery returned from your inventory", ShadowToast.getTextOfLatestToast());
        // Worked: item 3 goes from 1 to 0 in store 100, and store 200 ends at 6.
        assertEquals(0, server.stock(100, 3));
        assertEquals(6, server.stock(200, 3));
    }

    @Test
    public void plusStopsAtTheStockAndMinusAtZero() {
        openInventory();
        driver.tap(R.id.buttonReturn);
        // Three + taps against a stock of 2 leave the quantity at 2.
        RecyclerView list = pick(2, 0, 3); // Amaron NS40ZL: 2 in stock
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        View confirm = driver.screen().getView().findViewById(R.id.buttonConfirm);

        assertEquals("2", Driver.text(row, R.id.textViewRequestedQty));
        assertEquals(View.VISIBLE, confirm.getVisibility());
        // Three − taps go 2 → 1 → 0, and the third, already at zero, changes nothing. A zero
        // quantity shows as an empty field and hides confirm, so checkout can't start with nothing
        // picked.
        for (int i = 0; i < 3; i++) Driver.tapIn(list, 0, R.id.textViewDeductQty);
        assertEquals("", Driver.text(row, R.id.textViewRequestedQty));
        assertEquals(View.INVISIBLE, confirm.getVisibility());
    }

    @Test
    public void returnScreenAsksForItsStockOnce() {
        openInventory();
        // settle lets the inventory list's own requests finish first, so the counter read next
        // covers only what the return screen asks for.
        TestBackend.settle();
        int served = server.served();
        driver.tap(R.id.buttonReturn);
        driver.rows(R.id.recyclerView, 2);
        assertEquals(served + 2, server.served()); // the driver's stores, then the own store's stock
    }

    @Test
    public void refusedTransferReleasesTheCheckoutAndReloadsTheListOnce() {
        openInventory();
        driver.tap(R.id.buttonAdd);
        pick(4, 0, 2);
        driver.tap(R.id.buttonConfirm);
        CheckoutInventoryFragment checkout = (CheckoutInventoryFragment) driver.screen();
        // Stock of item 1 in store 200 drops to 1, below the 2 already picked, after checkout
        // opened but before confirm.
        server.setStock(200, 1, 1); // the store has lost stock meanwhile: the server refuses
        // The click goes through the kept checkout reference, because later assertions need this
        // same instance.
        checkout.getView().findViewById(R.id.btnConfirm).performClick();

        // while the request runs, back is blocked
        driver.main.onBackPressed();
        // Back pressed during the request leaves the same checkout on screen, and its cancel stays
        // disabled while the request runs.
        assertSame(checkout, driver.main.currentFragment());
        assertFalse(checkout.getView().findViewById(R.id.btnCancel).isEnabled());

        TestBackend.await(() -> driver.main.getSupportFragmentManager().findFragmentByTag("inventoryError") != null);
        // After the refusal, the checkout's submitting flag is cleared and the app returns to the
        // inventory list.
        assertFalse(checkout.isSubmitting());
        assertTrue(driver.screen() instanceof InventoryFragment);
        // Nothing moved: store 200 keeps the 1 set above and store 100 keeps its 2.
        assertEquals(10 - 9, server.stock(200, 1));
        assertEquals(2, server.stock(100, 1));
        // the reloaded list brings its brands once
        driver.rows(R.id.recyclerView, 2);
        Spinner brands = driver.screen().getView().findViewById(R.id.spinnerBatteryBrand);
        // Each brand appears once after the reload, not duplicated by loading twice.
        org.junit.Assert.assertArrayEquals(new String[] {"Display all", "Amaron", "Varta"}, entries(brands));
    }
}
