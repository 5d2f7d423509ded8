/*
 * Builds the side navigation drawer and wires each menu row to a position number: 0 profile, 2 job
 * history, 3 after a confirmed unlink or logout, 4 chat, 5 scheduled jobs, 6 vehicle chooser and 7
 * inventory. A choice goes through selectItem to the host's NavigationDrawerCallbacks and to
 * selectNavigationItem, which tracks selectedPosition and highlights the matching row. The host
 * must be a MainActivity that implements that interface. It must call setUp with its DrawerLayout
 * before this fragment resumes, because the drawer toggle created there is used without a null
 * check. The chosen position is saved and restored across re-creation.
 */
package com.garnelor.breakdownservicedriverapp.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;

import com.garnelor.breakdownservicedriverapp.R;
import com.garnelor.breakdownservicedriverapp.UserSession;
import com.garnelor.breakdownservicedriverapp.model.Vehicle;
import com.garnelor.breakdownservicedriverapp.view.TouchDelegateGroup;

import java.util.Locale;

public class NavigationDrawerFragment extends BaseFragment {
    /**
     * Bundle key for selectedPosition, written in onSaveInstanceState and read in onCreate.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

    private NavigationDrawerCallbacks callbacks;

    private View drawerContainer;
    private ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    private android.view.View vehicleItem;
    private View selectedItem;
    private View profileItem;
    private View jobHistoryItem;
    public TextView scheduledJobLabel;
    private View chatItem;
    private View inventoryItem;
    private View chooseCarItem;
    /**
     * -1 means nothing is selected yet. onCreateView then picks profile, and any position fires
     * the callback because none equals -1.
     */
    private int selectedPosition = -1;

    /**
     * Choosing the current position again skips the callback. For example, with selectedPosition
     * 2, tapping job history again only closes the drawer and re-highlights the row.
     */
    private void selectItem(int position) {
        if (selectedItem != null) {
            selectedItem.setSelected(false);
        }

        if (drawerLayout != null) {
            drawerLayout.closeDrawer(drawerContainer);
        }

        if (callbacks != null && position != selectedPosition) {
            callbacks.onDrawerItemSelected(position);
        }

        // This resolves to this class's override, not the activity's, so it updates
        // selectedPosition and the highlight.
        selectNavigationItem(position);
    }

    private ActionBar getActionBarSupport() {
        return activity.getSupportActionBar();
    }

    /**
     * Resets the action bar to standard navigation with the app name as title. It is used while
     * the drawer is open.
     */
    private void configureActionBar() {
        ActionBar actionBarSupport = getActionBarSupport();
        actionBarSupport.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBarSupport.setTitle(R.string.app_name);
    }

    public void setScheduledJobCount(int size) {
        // Skipped until the fragment is added, because getString needs a context. With size 4 the
        // label becomes the string resource followed by " (4)". Locale.ENGLISH keeps the digits
        // Western on any device locale.
        if (isAdded()) {
            scheduledJobLabel.setText(String.format(Locale.ENGLISH, "%s (%d)", getString(R.string.label_scheduled_job), size));
        }
    }

    public void clearSelection() {
        // The reference is dropped without unselecting the view. Setting -1 lets the next
        // selectItem of any position fire the callback.
        selectedItem = null;
        selectedPosition = -1;
    }

    public boolean isDrawerOpen() {
        // False until setUp has supplied a drawer layout.
        return drawerLayout != null && drawerLayout.isDrawerOpen(drawerContainer);
    }

    /**
     * Needs chooseCarItem, which onCreateView inflates. Without a selected vehicle in the session
     * the row is left as it is.
     */
    public void updateVehicleHeader() {
        // The session is read through activity, so the fragment must be attached.
        Vehicle selectedVehicle = UserSession.getInstance(activity).getSelectedVehicle();
        if (selectedVehicle == null) return;
        TextView labelVehicleID = (TextView) chooseCarItem.findViewById(R.id.textViewTitle);
        TextView labelVehicleDesc = (TextView) chooseCarItem.findViewById(R.id.textViewDesc);
        labelVehicleID.setText(selectedVehicle.getVehicleID());
        labelVehicleDesc.setText(String.format("%s, %s", selectedVehicle.getManufacturer(), selectedVehicle.getModel()));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this, the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called.
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // BaseFragment.onAttach has already cast the context to MainActivity. This second cast
        // also requires it to implement NavigationDrawerCallbacks, and the catch rethrows with a
        // clearer message.
        try {
            callbacks = (NavigationDrawerCallbacks) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Keeps the toggle's indicator in step with the new configuration. drawerToggle exists
        // only after setUp has run.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // A restored position other than -1 stops onCreateView from selecting profile again.
            selectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // While the drawer is open, the action bar shows the app title.
        if (drawerLayout != null && isDrawerOpen()) {
            configureActionBar();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

        // activity is set by onAttach, which runs before onCreateView.
        UserSession session = UserSession.getInstance(activity);

        //##############################################################################################
        // PROFILE
        //##############################################################################################
        TextView labelName = (TextView) contentView.findViewById(R.id.textViewName);
        TextView labelPhoneNo = (TextView) contentView.findViewById(R.id.textViewPhone);
        TextView labelUnlink = (TextView) contentView.findViewById(R.id.textViewUnlink);

        labelName.setText(session.getInfo().getFullName());
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(activity);
        // The label is empty when no phone number is stored.
        labelPhoneNo.setText(preference.getString("phoneNumber", ""));

        labelUnlink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Inflated with no parent because the dialog hosts this view.
                final View view = activity.getLayoutInflater().inflate(R.layout.dialog_yes_no, null);
                final TextView txtMessage = (TextView)view.findViewById(R.id.message);
                final Button btnYes = (Button)view.findViewById(R.id.btnYes);
                final Button btnNo = (Button)view.findViewById(R.id.btnNo);

                final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setView(view);

                final AlertDialog dialog = builder.show();

                txtMessage.setText("ARE YOU SURE YOU WANT TO UNLINK MOBILE?");
                btnYes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();

                        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
                        SharedPreferences.Editor editor = pref.edit();
                        // Clears the verification flag and the number, and apply writes them to
                        // disk asynchronously. Position 3 is then reported, the same as a
                        // confirmed logout.
                        editor.putBoolean("phoneVerified", false);
                        editor.remove("phoneNumber");
                        editor.apply();

                        selectItem(3);
                    }
                });

                btnNo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

            }
        });

        profileItem = contentView.findViewById(R.id.menuItemProfile);
        profileItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectItem(0);
            }
        });

        //##############################################################################################
        // CHOOSE VEHICLE
        //##############################################################################################
        LinearLayout layoutVehicleNaviList = (LinearLayout) contentView.findViewById(R.id.layoutVehicleNaviList);
        // Empties the container without a layout request, so only the single vehicle row added
        // below remains.
        layoutVehicleNaviList.removeAllViewsInLayout();

        // Inflated against the container to get its layout params but not attached; addView
        // attaches it once it is filled in.
        chooseCarItem = inflater.inflate(R.layout.layout_list_item_choose_car, layoutVehicleNaviList, false);
        vehicleItem = chooseCarItem.findViewById(R.id.chooseCarLinearLayout);
        // Must come after the assignment above, because updateVehicleHeader reads chooseCarItem.
        updateVehicleHeader();

        chooseCarItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectItem(6);
            }
        });
        layoutVehicleNaviList.addView(chooseCarItem);

        if (vehicleItem != null) {
            // Asks the vehicle row's parent to treat the row as its focused child.
            vehicleItem.getParent().requestChildFocus(vehicleItem, vehicleItem);
        }

        //##############################################################################################
        // JOB HISTORY
        //##############################################################################################
        jobHistoryItem = contentView.findViewById(R.id.menuItemJobHistory);
        jobHistoryItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectItem(2);
            }
        });

        //##############################################################################################
        // SCHEDULED JOB
        //##############################################################################################
        scheduledJobLabel = (TextView) contentView.findViewById(R.id.menuItemScheduledJob);
        scheduledJobLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectItem(5);
            }
        });

        //##############################################################################################
        // CHAT
        //##############################################################################################
        chatItem = contentView.findViewById(R.id.menuItemChatWithUs);
        chatItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectItem(4);
            }
        });

        //##############################################################################################
        // BATTERY STORE
        //##############################################################################################
        inventoryItem = contentView.findViewById(R.id.menuItemInventory);
        inventoryItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectItem(7);
            }
        });

        // GONE also removes the space taken by the inventory row when the session does not allow
        // viewing battery stores.
        if(session.isViewBatteryStores()) {
            inventoryItem.setVisibility(View.VISIBLE);
        }
        else {
            inventoryItem.setVisibility(View.GONE);
        }

        //##############################################################################################
        // LOG OUT
        //##############################################################################################
        contentView.findViewById(R.id.menuItemLogout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logout asks for confirmation only while the fragment is safe to use; the unlink
                // label has no such guard.
                if (!isSafeToUse()) {
                    return;
                }

                final View view = activity.getLayoutInflater().inflate(R.layout.dialog_yes_no, null);
                final TextView txtMessage = (TextView)view.findViewById(R.id.message);
                final Button btnYes = (Button)view.findViewById(R.id.btnYes);
                final Button btnNo = (Button)view.findViewById(R.id.btnNo);

                final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setView(view);
                final AlertDialog dialog = builder.show();

                txtMessage.setText("ARE YOU SURE YOU WANT TO LOGOUT?");
                btnYes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // A confirmed logout reports position 3, which has no row to highlight.
                        selectItem(3);
                    }
                });

                btnNo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
        });

        if (selectedPosition == -1) {
            // On first creation profile is selected, which also fires the callback because -1
            // differs from 0.
            selectItem(0);
        }

        // The padding comes from getDimension, which has already converted it to pixels.
        TouchDelegateGroup.expandTouchArea(labelUnlink, contentView, getResources().getDimension(R.dimen.dp_expand_icon_touch_area_padding_2));

        return contentView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Stops selectItem from reporting to a host that is gone. BaseFragment.onDetach also
        // clears activity.
        callbacks = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home button only while its drawer indicator is enabled.
        // Otherwise home falls through and acts as back.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        if (item.getItemId() == android.R.id.home) {
            activity.onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SELECTED_POSITION, selectedPosition);
    }

    public void setUp(int drawerContainerId, DrawerLayout drawerLayout) {
        // Looked up in the activity, so the activity's layout must already contain that id.
        this.drawerContainer = activity.findViewById(drawerContainerId);
        this.drawerLayout = drawerLayout;

        this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

        ActionBar actionBarSupport = getActionBarSupport();
        actionBarSupport.setDisplayHomeAsUpEnabled(true);
        actionBarSupport.setHomeButtonEnabled(false);

        drawerToggle = new ActionBarDrawerToggle(
                activity,
                this.drawerLayout,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close
        ) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };

        // Posted so syncState runs after the drawer layout has restored its open or closed state,
        // which keeps the indicator in sync.
        this.drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.syncState();
            }
        });

        // Registering the toggle lets it follow the drawer as it slides.
        this.drawerLayout.addDrawerListener(drawerToggle);
    }

    @Override
    public void setDrawerEnabled(boolean enabled) {
        // Unlike the base version, this neither calls setNavigationDrawerEnabled nor restyles the
        // action bar. BaseFragment.onResume calls it, so setUp must already have created
        // drawerToggle.
        drawerToggle.setDrawerIndicatorEnabled(enabled);

        if (drawerLayout != null) {
            if (enabled) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }
            else {
                // Locked closed means the drawer cannot be swiped open, and a drawer that is open
                // gets closed.
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }
        }
    }

    @Override
    public void selectNavigationItem(final int position) {
        selectedPosition = position;

        if (selectedItem != null) {
            selectedItem.setSelected(false);
        }

        // Positions with no row here, such as 3 and 6, leave selectedItem unchanged. The
        // previously highlighted row is then highlighted again while selectedPosition takes the
        // new number.
        switch (position) {
            case 0:
                selectedItem = profileItem;
                break;
            case 2:
                selectedItem = jobHistoryItem;
                break;
            case 4:
                selectedItem = chatItem;
                break;
            case 5:
                selectedItem = scheduledJobLabel;
                break;
            case 7:
                selectedItem = inventoryItem;
                break;
        }

        if (selectedItem != null) {
            selectedItem.setSelected(true);
        }
    }

    /**
     * The host activity implements this to receive the position of each drawer choice.
     */
    public static interface NavigationDrawerCallbacks {
        void onDrawerItemSelected(int position);
    }
}
