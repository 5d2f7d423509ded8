/*
 * Lets the user pick battery items and a second battery store, then opens the checkout screen with
 * both. It reuses the selection list, store spinner, confirm button and store id that
 * BatteryStoreFragment provides. It adds only its own layout and confirm action.
 */
package com.garnelor.breakdownservicedriverapp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.garnelor.breakdownservicedriverapp.R;
import com.garnelor.breakdownservicedriverapp.model.BatteryStore;

public class AddOrReturnInventoryFragment extends BatteryStoreFragment {
    public static AddOrReturnInventoryFragment newInstance(int batteryStoreId) {
        AddOrReturnInventoryFragment fragment = new AddOrReturnInventoryFragment();
        Bundle args = new Bundle();
        // The store id goes in the arguments so the framework can rebuild the fragment with it.
        args.putInt("batteryStoreId", batteryStoreId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The mode is set before super.onCreate so it is already in place while the superclass's
        // onCreate runs.
        setMode(1);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_add_or_return_inventory, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedItems.isEmpty()) {
                    return;
                }

                BatteryStore store = storeAdapter.getItem(storeSpinner.getSelectedItemPosition());

                // A missing store or an id of -1 counts as no store chosen. Focus moves to the
                // spinner and no screen opens.
                if ((store == null) || store.BatteryStoreID == -1) {
                    storeSpinner.requestFocus();
                    return;
                }

                Fragment fragment = CheckoutInventoryFragment.newInstance(selectedItems, 3, store.BatteryStoreID, AddOrReturnInventoryFragment.this.batteryStoreId);
                // This fragment's own target is passed on, so checkout results reach that fragment
                // with request code 1.
                fragment.setTargetFragment(getTargetFragment(), 1);
                AddOrReturnInventoryFragment.this.activity.showFragment(fragment, true);
            }
        });
    }
}
