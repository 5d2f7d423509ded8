/*
 * Shows the battery rows chosen for a transfer and lets the driver confirm or cancel; the rows are
 * read from arguments built by newInstance. Confirm passes the map, mode and both store ids to
 * MainActivity.transferBatteries and sets submitting. While submitting is set,
 * popBackStackIfPossible refuses to close the screen. onSubmitFinished re-enables the buttons,
 * notifies the target fragment, returns to the inventory screen and clears submitting.
 */
package com.garnelor.breakdownservicedriverapp.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.garnelor.breakdownservicedriverapp.InventoryAdapter;
import com.garnelor.breakdownservicedriverapp.R;
import com.garnelor.breakdownservicedriverapp.activity.MainActivity;
import com.garnelor.breakdownservicedriverapp.model.Inventory;
import com.garnelor.breakdownservicedriverapp.util.WrapContentLinearLayoutManager;
import com.garnelor.breakdownservicedriverapp.view.EndlessRecyclerView;

import java.util.HashMap;

public class CheckoutInventoryFragment extends BaseFragment {

    private InventoryAdapter inventoryAdapter;
    private HashMap<String, Inventory> selectedItems;

    /**
     * Argument keys shared by newInstance and onViewCreated.
     */
    private static String keyList = "LIST";
    private static String keyType = "TYPE";
    private static String keyFrom = "FROM";
    private static String keyTo = "TO";

    private View cancelButton;
    private View confirmButton;
    private ProgressBar progressBar;

    private int mode;
    private int fromStoreId;
    private int toStoreId;
    private boolean submitting = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_checkout_inventory, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle b = getArguments();
        // Without a list in the arguments nothing is wired: the buttons get no listeners and the
        // list stays empty.
        if(b != null && b.getSerializable(keyList) != null){

            selectedItems = (HashMap<String, Inventory>)b.getSerializable(keyList);
            mode = b.getInt(keyType);
            fromStoreId = b.getInt(keyFrom);
            toStoreId = b.getInt(keyTo);

            // The adapter is built from the map's values only; the keys are kept for the transfer
            // call.
            inventoryAdapter = new InventoryAdapter(mode);
            inventoryAdapter.addInventories(selectedItems.values());
            inventoryAdapter.notifyDataSetChanged();

            confirmButton = view.findViewById(R.id.btnConfirm);
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    submit();
                }
            });

            cancelButton = view.findViewById(R.id.btnCancel);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popBackStackIfPossible();
                }
            });

            EndlessRecyclerView recyclerView = view.findViewById(R.id.recyclerView);
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
            recyclerView.setAdapter(inventoryAdapter);
            recyclerView.setNestedScrollingEnabled(false);

            progressBar = view.findViewById(R.id.progressBar);
        }
    }

    private void submit(){
        // Both buttons are disabled and progress shown before the call, so a second tap cannot
        // start another transfer or leave mid-way.
        if(isSafeToUse()){
            confirmButton.setEnabled(false);
            cancelButton.setEnabled(false);
            progressBar.setVisibility(View.VISIBLE);
            ((MainActivity)getActivity()).transferBatteries(fromStoreId, toStoreId, selectedItems, mode);
            submitting = true;
        }
    }

    @Override
    public boolean popBackStackIfPossible() {
        if(submitting){
            // During submission, dismiss not allowed
            return false;
        }
        return super.popBackStackIfPossible();
    }

    public boolean isSubmitting(){
        return submitting;
    }

    @Override
    protected boolean shouldEnableDrawer() {
        return false;
    }

    /**
     * mode and the two store ids travel as ints; the map must be Serializable to fit in the
     * Bundle.
     */
    public static CheckoutInventoryFragment newInstance(HashMap<String, Inventory> selectedItems, int mode, int fromStoreId, int toStoreId){
        CheckoutInventoryFragment f = new CheckoutInventoryFragment();
        Bundle b = new Bundle();
        b.putSerializable(keyList, selectedItems);
        b.putInt(keyType, mode);
        b.putInt(keyFrom, fromStoreId);
        b.putInt(keyTo, toStoreId);
        f.setArguments(b);
        return f;
    }

    public void onSubmitFinished(){
        // When isSafeToUse is false nothing here runs, including the reset of submitting.
        if(isSafeToUse()){
            confirmButton.setEnabled(true);
            cancelButton.setEnabled(true);
            progressBar.setVisibility(View.GONE);

            // The target is told RESULT_CANCELED with no data; this method receives no outcome to
            // pass on.
            if(getTargetFragment() != null){
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
            }
            ((MainActivity)getActivity()).showInventoryFragment();
            submitting = false;
        }
    }
}
