/*
 * Screen for returning battery inventory, built on BatteryStoreFragment with mode 2 set before the
 * base onCreate runs. Confirm needs at least one selected item and a destination store with an id
 * other than -1. It then opens CheckoutInventoryFragment with the items, the value 4, this store's
 * id and the destination id, and hands on this fragment's own target.
 */
package com.garnelor.breakdownservicedriverapp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.garnelor.breakdownservicedriverapp.R;
import com.garnelor.breakdownservicedriverapp.model.BatteryStore;

public class ReturnInventoryFragment extends BatteryStoreFragment {

    public static ReturnInventoryFragment newInstance(final int batteryStoreId) {
        ReturnInventoryFragment fragment = new ReturnInventoryFragment();

        Bundle bundle = new Bundle();
        bundle.putInt("batteryStoreId", batteryStoreId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setMode(2);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_add_or_return_inventory, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no items selected, the tap does nothing.
                if (selectedItems.isEmpty()) {
                    return;
                }
                else {
                    BatteryStore store = storeAdapter.getItem(storeSpinner.getSelectedItemPosition());
                    // A null store, or one whose id is -1, is not accepted as a destination; focus
                    // moves to the store spinner instead.
                    if (store == null || store.BatteryStoreID == -1) {
                        storeSpinner.requestFocus();
                        return;
                    }
                    Fragment fragment = CheckoutInventoryFragment.newInstance(selectedItems, 4
                            , batteryStoreId, store.BatteryStoreID);
                    // Passes on this fragment's own target with request code 1, so the checkout
                    // screen gets the same target.
                    fragment.setTargetFragment(getTargetFragment(), 1);
                    activity.showFragment(fragment, true);
                }
            }
        });
    }

}
