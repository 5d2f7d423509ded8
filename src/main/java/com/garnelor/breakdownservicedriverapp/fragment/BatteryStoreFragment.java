/*
 * Lets the driver pick a battery store, shows that store's available stock grouped under brand
 * headers, filters it through a brand spinner, and gathers the rows whose quantity the driver
 * raises into selectedItems. loadStores fills the store spinner behind a placeholder row.
 * loadInventory then fetches stock and rebuilds the brand list only when the answering store
 * differs from lastStoreId. The mode given through setMode is handed to InventoryAdapter in
 * onCreate, so it must be set before then. Mode 1 follows the store spinner; mode 2 always loads
 * the batteryStoreId argument. Each spinner listener ignores its first selection callback after
 * view creation.
 */
package com.garnelor.breakdownservicedriverapp.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garnelor.breakdownservicedriverapp.InventoryAdapter;
import com.garnelor.breakdownservicedriverapp.R;
import com.garnelor.breakdownservicedriverapp.UserSession;
import com.garnelor.breakdownservicedriverapp.WebServiceUtils;
import com.garnelor.breakdownservicedriverapp.model.BatteryStore;
import com.garnelor.breakdownservicedriverapp.model.BatteryStoreListResponse;
import com.garnelor.breakdownservicedriverapp.model.Inventory;
import com.garnelor.breakdownservicedriverapp.model.InventoryResponse;
import com.garnelor.breakdownservicedriverapp.util.WrapContentLinearLayoutManager;
import com.garnelor.breakdownservicedriverapp.view.BrandHeaderDecoration;
import com.garnelor.breakdownservicedriverapp.webservice.BatteryStockWebService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class BatteryStoreFragment extends BaseFragment {

    public BatteryStockWebService webService;

    private TextView titleView;
    public Spinner storeSpinner;
    public Spinner brandSpinner;

    private RecyclerView recyclerView;
    public ArrayAdapter<BatteryStore> storeAdapter;
    public ArrayAdapter<String> brandAdapter;
    private List<Inventory> inventories;
    public InventoryAdapter inventoryAdapter;
    public View confirmButton;

    /**
     * Store id from the fragment arguments. In mode 2 it is the only store whose stock is loaded,
     * whatever the store spinner shows.
     */
    public int batteryStoreId;
    public boolean storesLoaded = false;
    /**
     * Rows the driver has added quantity to, keyed by BatteryID as text, so adding to the same
     * battery twice keeps one entry.
     */
    public HashMap<String, Inventory> selectedItems = new HashMap<>();
    /**
     * Set once mode 2 has loaded the argument store's stock, so a later store selection does not
     * load it again.
     */
    public boolean storeDefaulted = false;
    private int mode;
    /**
     * Selection callbacks seen since the view was created. A listener acts only once its count
     * passes 1.
     */
    private int brandSelectionCount = 0;
    private int storeSelectionCount = 0;
    /**
     * Store whose stock was last answered, 0 before any answer. loadInventory compares against it
     * to decide whether the brand list must be rebuilt.
     */
    private int lastStoreId = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle b = getArguments();
        // getInt yields 0 when the key is absent.
        batteryStoreId = b.getInt("batteryStoreId");

        webService = WebServiceUtils.getFleetService(getContext());

        // Position 0 holds the placeholder added by loadStores, so it is shown in the dropdown but
        // cannot be picked.
        storeAdapter = new ArrayAdapter<BatteryStore>(activity, R.layout.layout_spinner_item){

            public boolean isEnabled(int position) {
                return position != 0;
            }
        };
        storeAdapter.setDropDownViewResource(R.layout.layout_spinner_dropdown_item);

        // mode is copied here as it stands, so a later setMode does not reach this adapter.
        inventoryAdapter = new InventoryAdapter(new InventoryAdapter.InventoryActionListener() {
            @Override
            public void onAddQty(Inventory item) {
                selectedItems.put(String.valueOf(item.BatteryID), item);
                confirmButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onDeductQty(Inventory item) {
                // A row leaves the selection only once its RequestedQty is back to 0. The confirm
                // button hides when the last row leaves; INVISIBLE keeps its layout space.
                if(selectedItems.containsKey(String.valueOf(item.BatteryID))){
                    if(item.RequestedQty == 0){
                        selectedItems.remove(String.valueOf(item.BatteryID));
                        if(selectedItems.isEmpty()){
                            confirmButton.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            }
        }, mode);

        brandAdapter = new ArrayAdapter<String>(activity, R.layout.layout_spinner_item);
        brandAdapter.setDropDownViewResource(R.layout.layout_spinner_dropdown_item);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // A spinner that had already handled a selection restarts at -1, so the rebuilt view's
        // listener skips two callbacks. One that never passed its first stays at 0 and skips one.
        // Example: 3 becomes -1; callbacks then raise it to 0, 1 and 2, and only the third is
        // handled.
        storeSelectionCount = storeSelectionCount > 0 ? -1 : 0;
        brandSelectionCount = brandSelectionCount > 0 ? -1 : 0;
    }

    @Override
    public void onResume() {
        super.onResume();

        storeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(++storeSelectionCount > 1){
                    Object obj = parent.getItemAtPosition(position);
                    if(obj != null){
                        BatteryStore item = (BatteryStore)obj;
                        // Mode 1: picking a real store (id above 0, so not the -1 placeholder)
                        // reloads stock for that store. It also empties the selection and hides
                        // confirm, because the chosen rows came from the previous store.
                        if(mode == 1) {
                            if(item.BatteryStoreID > 0) {
                                loadInventory(item.BatteryStoreID);
                                confirmButton.setVisibility(View.INVISIBLE);
                                selectedItems.clear();
                            }
                        }
                        else if(mode == 2){
                            // Mode 2: the spinner choice never changes which stock is shown. It
                            // only restores the confirm button, and loads batteryStoreId if
                            // loadStores has not already done so.
                            if(item.BatteryStoreID > 0) {
                                if(!selectedItems.isEmpty()){
                                    confirmButton.setVisibility(View.VISIBLE);
                                }
                                if(!storeDefaulted){
                                    if(item.BatteryStoreID > 0) {
                                        loadInventory(batteryStoreId);
                                        storeDefaulted = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        brandSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(++brandSelectionCount > 1){

                    Object storeObj = storeSpinner.getSelectedItem();
                    if(storeObj != null){
                        BatteryStore store = (BatteryStore)storeObj;

                        String brandName = null;
                        // Position 0 is the display-all entry added by loadInventory, so brandName
                        // stays null and the full inventory is shown.
                        if(position > 0){
                            Object obj = parent.getItemAtPosition(position);
                            if(obj != null){
                                brandName = obj.toString();
                            }
                        }

                        if(mode == 1){
                            // In mode 1 the brand applies only when the selected store is the one
                            // whose stock last answered, so a brand is never applied to another
                            // store's list.
                            if(store.BatteryStoreID > 0 && lastStoreId == store.BatteryStoreID) {
                                if(brandName != null) {
                                    if(inventories != null && inventories.size() > 0){
                                        filterByBrand(brandName);
                                    }
                                }
                                else {
                                    showInventories(inventories);
                                }
                            }
                        }
                        else if(mode == 2){
                            if(brandName != null) {
                                if(inventories != null && inventories.size() > 0){
                                    filterByBrand(brandName);
                                }
                            }
                            else {
                                showInventories(inventories);
                            }
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        titleView = view.findViewById(R.id.textViewTitle);
        // Mode 1 titles the screen with label_from; any other mode uses label_to.
        titleView.setText(getString(mode == 1 ? R.string.label_from : R.string.label_to));

        storeSpinner = view.findViewById(R.id.spinnerBatteryStore);
        storeSpinner.setAdapter(storeAdapter);

        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(inventoryAdapter);
        recyclerView.setNestedScrollingEnabled(false);

        brandSpinner = view.findViewById(R.id.spinnerBatteryBrand);
        brandSpinner.setAdapter(brandAdapter);

        confirmButton = view.findViewById(R.id.buttonConfirm);

        // On first creation the brand spinner stays disabled until loadInventory has stock to
        // filter. On a rebuilt view, the adapters from onCreate still hold the stores and brands,
        // so only the confirm button is restored.
        if(!storesLoaded){
            brandSpinner.setEnabled(false);
            loadStores();
        }
        else {
            confirmButton.setVisibility(selectedItems.isEmpty() ? View.INVISIBLE : View.VISIBLE);
        }
    }

    public void setMode(int mode){
        this.mode = mode;
    }

    public void loadStores(){
        webService.getBatteryStoresByDriver(
                9,
                String.valueOf(UserSession.getInstance(activity).getDriverId()),
                new Callback<BatteryStoreListResponse>() {
                    @Override
                    public void success(BatteryStoreListResponse resp, Response response) {

                        if (!isSafeToUse()) return;

                        // Nothing is added unless the code is 200 and a list came back; on any
                        // other answer the spinner stays empty.
                        if (resp.getReturnCode() == 200) {
                            if(resp.List != null){
                                storesLoaded = true;

                                // The placeholder gets id -1 at position 0; the id checks against
                                // 0 elsewhere skip it.
                                BatteryStore storeSelect = new BatteryStore(-1, getString(R.string.select_store_text));
                                storeAdapter.add(storeSelect);

                                int defaultSelected = 0;
                                int defaultId = 0;

                                // index is the adapter position of each added store, with the
                                // placeholder at 0. Example: [A IsDefault, B, C
                                // IsDefaultSelection] yields [placeholder, B, C], and C is at
                                // index 2. Position 2 is then selected, and mode 1 loads C's id.
                                // IsDefault stores are left out. With several IsDefaultSelection
                                // stores the last wins; with none, position 0 stays and mode 1
                                // loads nothing.
                                int index = 0;
                                for(BatteryStore store : resp.List){
                                    if(!store.IsDefault){
                                        storeAdapter.add(store);
                                        index++;

                                        if(store.IsDefaultSelection){
                                            defaultSelected = index;
                                            defaultId = store.BatteryStoreID;
                                        }
                                    }
                                }
                                storeSpinner.setAdapter(storeAdapter);
                                storeSpinner.setSelection(defaultSelected);

                                if(mode == 1){
                                    if(defaultId > 0){
                                        loadInventory(defaultId);
                                    }
                                }
                                else if(mode == 2){
                                    // Mode 2 loads the argument store at once and marks it
                                    // defaulted, so the store listener does not load it again.
                                    loadInventory(batteryStoreId);
                                    storeDefaulted = true;
                                }
                            }
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        if (!isSafeToUse()) return;

                        MessageDialogFragment.newInstance("", "Error getting battery stores.")
                                .show(activity.getSupportFragmentManager(), "batteryStoreError");
                    }
                }
        );
    }

    public void loadInventory(int batteryStoreId){
        // Progress is shown before the request. The failure path and every answer that gets past
        // the checks below hide it.
        activity.showProgress(true);
        webService.getAvailableBatteryStockByStore(
                9,
                batteryStoreId,
                new Callback<InventoryResponse>() {
                    @Override
                    public void success(InventoryResponse resp, Response response) {

                        if(!isSafeToUse()) return;
                        // In mode 1 a reply for a store no longer selected is dropped; the reply
                        // for the selected store is still to come.
                        BatteryStore selected = (BatteryStore) storeSpinner.getSelectedItem();
                        if(mode == 1 && selected != null && selected.BatteryStoreID != batteryStoreId) return;

                        // Rows are cleared for every answer kept, even when it is empty.
                        inventoryAdapter.clearInventories();
                        activity.showProgress(false);

                        // Old brand-header decorations are removed before a new one is added, so
                        // headers never stack.
                        while (recyclerView.getItemDecorationCount() > 0) {
                            recyclerView.removeItemDecorationAt(0);
                        }

                        // A new store starts with an empty brand list and inventory; an answer for
                        // the same store keeps its brand list.
                        if(lastStoreId != batteryStoreId){
                            brandAdapter.clear();
                            inventories = new ArrayList<>();
                        }

                        if(resp.getReturnCode() == 200 && resp.List != null && resp.List.size() > 0){
                            recyclerView.addItemDecoration(new BrandHeaderDecoration(activity, resp.List));
                            inventoryAdapter.addInventories(resp.List);
                            inventoryAdapter.notifyDataSetChanged();

                            if(lastStoreId != batteryStoreId){
                                // Update Brand Filter
                                brandAdapter.add(getString(R.string.display_all));

                                // Brands are listed in first-seen order without duplicates, after
                                // the display-all entry at position 0.
                                ArrayList<String> brands = new ArrayList<>();
                                for(Inventory inventory : resp.List){
                                    if(!brands.contains(inventory.Brand)){
                                        brands.add(inventory.Brand);
                                    }
                                }
                                brandAdapter.addAll(brands);

                            }
                            // filterByBrand and the brand listener read this list later.
                            inventories = resp.List;
                            // Returning to position 0 shows all brands; the brand listener may
                            // receive this as a selection.
                            brandSpinner.setSelection(0);
                            brandSpinner.setEnabled(true);
                        }
                        else {
                            // No rows or a non-200 code: the adapter shows its empty row and brand
                            // filtering is disabled.
                            inventoryAdapter.setShowEmptyRow(true);
                            brandSpinner.setEnabled(false);
                        }
                        // Recorded for every answer that reaches here, empty or not.
                        lastStoreId = batteryStoreId;
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        if(!isSafeToUse()) return;

                        activity.showProgress(false);
                    }
                }
        );
    }

    private void showInventories(List<Inventory> items){
        // An empty list only turns on the adapter's empty row; rows already on screen are not
        // cleared here.
        if(items.size() > 0){
            inventoryAdapter.clearInventories();

            while (recyclerView.getItemDecorationCount() > 0) {
                recyclerView.removeItemDecorationAt(0);
            }

            recyclerView.addItemDecoration(new BrandHeaderDecoration(activity, items));
            inventoryAdapter.addInventories(items);
            inventoryAdapter.notifyDataSetChanged();
        }
        else {
            inventoryAdapter.setShowEmptyRow(true);
        }
    }

    /**
     * Case-insensitive match on Brand over the last loaded inventory. The result goes through
     * showInventories, so a brand with no rows shows the empty row.
     */
    private void filterByBrand(String brandName){

        ArrayList<Inventory> items = new ArrayList<>();
        for(Inventory inventory : inventories){
            if(inventory.Brand.equalsIgnoreCase(brandName)){
                items.add(inventory);
            }
        }
        showInventories(items);
    }

    @Override
    protected boolean shouldEnableDrawer() {
        return false;
    }
}
