/*
 * Shows the driver's available battery stock under brand headers, with a spinner that narrows the
 * list to one brand. loadInventory fetches stock from the fleet service and hands the reply to
 * handleResponse. handleResponse caches the reply, fills the list through showInventoryList and
 * builds the brand entries, and the spinner listener later reuses that cached reply instead of
 * fetching again. The brandsLoaded flag is shared by onResume, onActivityResult and the response
 * handling, and decides whether a fetch is still needed. The add and return buttons open child
 * screens under request code 1, and their results clear that flag so stock is reloaded.
 */
package com.garnelor.breakdownservicedriverapp.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.garnelor.breakdownservicedriverapp.InventoryAdapter;
import com.garnelor.breakdownservicedriverapp.R;
import com.garnelor.breakdownservicedriverapp.UserSession;
import com.garnelor.breakdownservicedriverapp.WebServiceUtils;
import com.garnelor.breakdownservicedriverapp.model.Inventory;
import com.garnelor.breakdownservicedriverapp.model.InventoryResponse;
import com.garnelor.breakdownservicedriverapp.util.WrapContentLinearLayoutManager;
import com.garnelor.breakdownservicedriverapp.view.BrandHeaderDecoration;
import com.garnelor.breakdownservicedriverapp.view.EndlessRecyclerView;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class InventoryFragment extends BaseFragment {
    private InventoryAdapter adapter;
    /**
     * Full reply from the last fetch; the spinner's display-all entry redraws it, and brand
     * filtering scans its List.
     */
    private InventoryResponse inventoryResponse;
    /**
     * Becomes true once a 200 reply with items or a 417 reply has been handled. While it is false,
     * onResume fetches again, and the next reply rebuilds the spinner entries and replaces the
     * cached reply.
     */
    private boolean brandsLoaded = false;
    /**
     * Counts spinner selection callbacks for the current view, so the first one, fired when the
     * spinner gets its adapter rather than by the user, is ignored.
     */
    private int selectionCount = 0;

    private TextView inventoryCountText;
    private EndlessRecyclerView inventoryList;
    private View addButton;
    private View returnButton;
    public Spinner brandSpinner;
    public ArrayAdapter<String> brandAdapter;

    /**
     * Store id from the last 200 reply, passed to the add and return screens; it stays 0 until
     * such a reply arrives.
     */
    private int batteryStoreId;

    public static InventoryFragment newInstance() {
        return new InventoryFragment();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the code both button handlers register with setTargetFragment; other
        // request codes and other result codes, such as RESULT_OK, change nothing.
        switch (requestCode) {
            // Request code used by the add and return inventory screens
            case 1: {
                // A cancelled child screen only clears the flag, so the following onResume
                // refetches; RESULT_FIRST_USER also refetches at once.
                if (resultCode == Activity.RESULT_CANCELED) {
                    brandsLoaded = false;
                } else if (resultCode == Activity.RESULT_FIRST_USER) {
                    brandsLoaded = false;
                    loadInventory();
                }

                break;
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The list adapter and brand adapter are made once per fragment instance, so they outlive
        // view recreation and are reattached in onViewCreated.
        adapter = new InventoryAdapter(0);

        brandAdapter = new ArrayAdapter<>(activity, R.layout.layout_spinner_item);
        brandAdapter.setDropDownViewResource(R.layout.layout_spinner_dropdown_item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_inventory, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // A new view brings a new spinner that fires its own initial selection, so the counter
        // starts over and that selection is skipped again.
        selectionCount = 0;
    }

    @Override
    public void onResume() {
        super.onResume();
        selectNavigationItem(7);

        // Load inventory list on first view if not yet.
        if (!brandsLoaded) {
            loadInventory();
        }

        // The listener is set again on every resume; only the second and later callbacks act.
        brandSpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectionCount++;

                // Prevent auto calls that come up.
                if (selectionCount > 1) {
                    // Position 0 is the display-all entry that handleResponse puts first.
                    // brandsLoaded is already true by then, so handleResponse redraws the cached
                    // list without rebuilding the entries.
                    if (position == 0) {
                        // All
                        handleResponse(inventoryResponse);

                    } else {
                        Object selected = parent.getItemAtPosition(position);
                        if (selected != null) {
                            if (inventoryResponse != null && inventoryResponse.List != null) {
                                // Filter only for selected brand
                                if (!inventoryResponse.List.isEmpty()) {
                                    ArrayList<Inventory> filteredInventories = new ArrayList<>();
                                    String brand = selected.toString();
                                    for (Inventory inventory: inventoryResponse.List) {
                                        // The match ignores case, so selecting "Acme" keeps items
                                        // whose Brand is "ACME" or "acme".
                                        if (inventory.Brand.equalsIgnoreCase(brand)) {
                                            filteredInventories.add(inventory);
                                        }
                                    }

                                    showInventoryList(filteredInventories);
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

        // The inventory summary is reloaded only for sessions allowed to view battery stores.
        if (UserSession.getInstance(activity).isViewBatteryStores()) {
            activity.loadInventorySummary();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        inventoryCountText = (TextView) view.findViewById(R.id.textViewInventory);
        // The int is turned into a String first, because TextView.setText(int) would take the
        // number as a string resource id.
        inventoryCountText.setText("" + activity.getInventoryCount());

        inventoryList = (EndlessRecyclerView) view.findViewById(R.id.recyclerView);
        inventoryList.setHasFixedSize(true);
        inventoryList.setLayoutManager(new WrapContentLinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        inventoryList.setAdapter(adapter);
        inventoryList.setNestedScrollingEnabled(false);

        // Handle the button listeners
        addButton = view.findViewById(R.id.buttonAdd);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment = AddOrReturnInventoryFragment.newInstance(batteryStoreId);
                // Registers this fragment as target with request code 1, so the child's result
                // reaches onActivityResult.
                fragment.setTargetFragment(InventoryFragment.this, 1);
                showFragment(fragment, true);
            }
        });

        returnButton = view.findViewById(R.id.buttonReturn);
        returnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment = ReturnInventoryFragment.newInstance(batteryStoreId);
                fragment.setTargetFragment(InventoryFragment.this, 1);
                showFragment(fragment, true);
            }
        });

        brandSpinner = (Spinner) view.findViewById(R.id.spinnerBatteryBrand);
        brandSpinner.setAdapter(brandAdapter);
    }

    /**
     * Needs the view to exist, since inventoryCountText is only set in onViewCreated; the int
     * becomes a String for the same reason as there.
     */
    public void setInventoryCount(int inventory) {
        inventoryCountText.setText("" + inventory);
    }

    private void loadInventory() {
        // Old rows are cleared before the request, so earlier stock is not shown while the
        // progress indicator runs.
        adapter.clearInventories();

        activity.showProgress(true);

        WebServiceUtils.getFleetService(getContext())
                .getAvailableBatteryStockByDriver(9, String.valueOf(UserSession.getInstance(activity).getDriverId()),
                new retrofit.Callback<InventoryResponse>() {
            @Override
            public void success(InventoryResponse inventoryResponse, Response response) {
                // The callback may arrive after the fragment has left its activity, so it returns
                // before touching the activity or the views.
                if (!isSafeToUse()) {
                    return;
                }

                activity.showProgress(false);

                // The reply is cached only while brands are not loaded. That is the same condition
                // under which handleResponse rebuilds the spinner, so the cached list and the
                // spinner entries come from the same reply.
                if (!brandsLoaded) {
                    InventoryFragment.this.inventoryResponse = inventoryResponse;
                }
                handleResponse(inventoryResponse);
            }

            @Override
            public void failure(RetrofitError error) {
                if (!isSafeToUse()) {
                    return;
                }

                activity.showProgress(false);
                MessageDialogFragment.newInstance("", "Error getting inventory.").
                        show(activity.getSupportFragmentManager(), "inventoryeror");
            }
        });
    }

    private void handleResponse(InventoryResponse inventoryResponse) {
        adapter.clearInventories();

        if (inventoryResponse.getReturnCode() == 200) {
            batteryStoreId = inventoryResponse.BatteryStoreID;

            // A 200 reply with no items leaves brandsLoaded false, so the next onResume fetches
            // again; the buttons are still enabled.
            if (inventoryResponse.List != null && inventoryResponse.List.size() > 0) {
                showInventoryList(inventoryResponse.List);

                if (!brandsLoaded) {
                    // Add select all option to Spinner, after the entries of an earlier load
                    brandAdapter.clear();
                    brandAdapter.add(getString(R.string.display_all));

                    // Brands keep their first-seen order, and duplicates are dropped by exact,
                    // case-sensitive match. For example, items with brands B, A, B give the
                    // spinner entries all, B, A.
                    ArrayList<String> brands = new ArrayList<>();
                    for (Inventory inventory: inventoryResponse.List) {
                        if (!brands.contains(inventory.Brand)) {
                            brands.add(inventory.Brand);
                        }
                    }
                    brandAdapter.addAll(brands);
                }

                // Set flag so it prevents another loaded from onResume.
                brandsLoaded = true;
            }

            addButton.setEnabled(true);
            returnButton.setEnabled(true);

        } else if (inventoryResponse.getReturnCode() == 417) {
            brandsLoaded = true; // Set flag so that 417 is only shown once.

            // The list shows its empty row and both buttons are disabled, so neither child screen
            // can be opened after this reply.
            adapter.setShowEmptyRow(true);

            addButton.setEnabled(false);
            returnButton.setEnabled(false);

            MessageDialogFragment.newInstance("", "Current account doesn't link to a default store.").
                    show(activity.getSupportFragmentManager(), "inventoryeror");
        } else {
            // Other codes leave brandsLoaded unchanged, so if it was false the next onResume tries
            // again.
            MessageDialogFragment.newInstance("", "Error getting inventory.").
                    show(activity.getSupportFragmentManager(), "inventoryeror");
        }
    }

    private void showInventoryList(List<Inventory> inventories) {
        if (inventories.size() > 0) {
            adapter.clearInventories();

            // Every existing decoration is removed before adding one built from this list. This
            // keeps the headers in line with the rows shown and stops them stacking up across
            // filters.
            while (inventoryList.getItemDecorationCount() > 0) {
                inventoryList.removeItemDecorationAt(0);
            }
            inventoryList.addItemDecoration(new BrandHeaderDecoration(activity, inventories));
            adapter.addInventories(inventories);
            adapter.notifyDataSetChanged();

        } else {
            // An empty list leaves the rows and decorations as they are and only turns on the
            // empty row.
            adapter.setShowEmptyRow(true);
        }
    }

}
