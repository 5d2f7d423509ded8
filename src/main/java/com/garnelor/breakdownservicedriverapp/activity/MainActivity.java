/*
 * Runs the driver's main screen: a toolbar with an online toggle, a navigation drawer and a
 * content area of swappable fragments, with MainActivity as the single place that talks to the
 * fleet and job web services on their behalf. A status change (ONLINE, OFFLINE, BUSY) is written
 * to the session first, then sets the location polling interval and the ongoing status
 * notification, then goes to the server, and is rolled back if the call fails. Location requests
 * pass through three gates that can each defer them: runtime permission, the location settings
 * check and the bound LocationUpdatesService; pendingLocationInterval holds the last interval
 * until all three allow it. Job, schedule and chat events arrive as local "JobUpdate" broadcasts
 * and are routed to whichever fragment is on screen, or stored in flags such as jobPending and
 * displayScheduledFlag for later. Photo picks return through onActivityResult and are uploaded as
 * a profile picture or job photos, or handed to the collection slip screen.
 */
package com.garnelor.breakdownservicedriverapp.activity;

import android.Manifest;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.freshchat.consumer.sdk.Freshchat;
import com.freshchat.consumer.sdk.FreshchatCallbackStatus;
import com.freshchat.consumer.sdk.UnreadCountCallback;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.garnelor.breakdownservicedriverapp.LocationUpdatesService;
import com.garnelor.breakdownservicedriverapp.R;
import com.garnelor.breakdownservicedriverapp.RegistrationIntentService;
import com.garnelor.breakdownservicedriverapp.UserSession;
import com.garnelor.breakdownservicedriverapp.WebServiceUtils;
import com.garnelor.breakdownservicedriverapp.fragment.ChooseCarFragment;
import com.garnelor.breakdownservicedriverapp.fragment.CheckoutInventoryFragment;
import com.garnelor.breakdownservicedriverapp.fragment.CompleteJobFragment;
import com.garnelor.breakdownservicedriverapp.fragment.CollectionSlipFragment;
import com.garnelor.breakdownservicedriverapp.fragment.InventoryFragment;
import com.garnelor.breakdownservicedriverapp.fragment.JobFragment;
import com.garnelor.breakdownservicedriverapp.fragment.JobHistoryListFragment;
import com.garnelor.breakdownservicedriverapp.fragment.NavigationDrawerFragment;
import com.garnelor.breakdownservicedriverapp.fragment.ScheduledJobListFragment;
import com.garnelor.breakdownservicedriverapp.model.BaseResponse;
import com.garnelor.breakdownservicedriverapp.model.BatteryTransfer;
import com.garnelor.breakdownservicedriverapp.model.BatteryTransferRequest;
import com.garnelor.breakdownservicedriverapp.model.DriverStatus;
import com.garnelor.breakdownservicedriverapp.model.GpsData;
import com.garnelor.breakdownservicedriverapp.model.Inventory;
import com.garnelor.breakdownservicedriverapp.model.InventorySummaryResponse;
import com.garnelor.breakdownservicedriverapp.model.JobScheduleCountResponse;
import com.garnelor.breakdownservicedriverapp.model.UploadImageRequest;
import com.garnelor.breakdownservicedriverapp.model.UploadImageResponse;
import com.garnelor.breakdownservicedriverapp.model.UploadJobImagesRequest;
import com.garnelor.breakdownservicedriverapp.model.UploadJobImagesResponse;
import com.garnelor.breakdownservicedriverapp.model.Vehicle;
import com.garnelor.breakdownservicedriverapp.util.FreshchatHelper;
import com.garnelor.breakdownservicedriverapp.util.ImageLoadUtils;
import com.garnelor.breakdownservicedriverapp.util.ImagePickerUtils;
import com.garnelor.breakdownservicedriverapp.util.NetworkUtils;
import com.garnelor.breakdownservicedriverapp.webservice.VersionCheckWebService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import pl.aprilapps.easyphotopicker.DefaultCallback;
import pl.aprilapps.easyphotopicker.EasyImage;
import pl.aprilapps.easyphotopicker.EasyImageConfiguration;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

/**
 * Drawer taps arrive in onDrawerItemSelected through the NavigationDrawerCallbacks interface this
 * class implements.
 */
public class MainActivity extends BaseActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks {

	private NavigationDrawerFragment navigationDrawerFragment;

	private View progressBar;
	private int userId;
	/**
	 * -1 is the fallback when preferences hold no stored version; getLatestAppVersion overwrites
	 * this field from preferences on every call, so the field only matters before the first save.
	 */
	private Integer latestAppVersion = -1;
	private int jobCount;
	private int inventoryCount;
	private BroadcastReceiver jobUpdateReceiver;
	private BroadcastReceiver freshchatRestoreReceiver;
	private String routeDurationText;
	/**
	 * Set together with pendingJobId when a job change arrives while a screen other than the job
	 * screen is showing; a pendingJobId of -1 (or 0, see onBackPressed) means the plain job view
	 * rather than a specific job.
	 */
	private boolean jobPending = false;
	private int pendingJobId;
	private String routeDistanceText;
	private int routeJobId;
	/**
	 * Starts true and is set back to true in every onPause, so the history list reloads at least
	 * once after each return to the app.
	 */
	private boolean jobHistoryReloadNeeded = true;
	/**
	 * These two fields are written to the saved state bundle and restored in onCreate, so a
	 * scheduled job shown before recreation stays marked as displayed.
	 */
	private boolean displayScheduledFlag = false;
	private int displayScheduledId;
	/**
	 * True means the next loadInventorySummary calls the server; transferBatteries sets it back to
	 * true after every attempt, successful or not.
	 */
	private boolean inventoryRefreshNeeded = true;
	private boolean toBeAccepted = false;
	private long routeFetchTime = 0;
	private int toBeAcceptedJobId;
	/**
	 * Interval in milliseconds of the last location request that has not yet reached the service;
	 * 0 means nothing is waiting. It is cleared only in updateLocationRequest after the service
	 * accepts the request.
	 */
	private int pendingLocationInterval = 0;
	/**
	 * Held weakly, so the bitmap can be collected at any time and getCachedBitmap then returns
	 * null.
	 */
	private WeakReference<Bitmap> cachedBitmap = null;
	private LocationUpdatesService locationService = null;
	private ImageButton onlineToggleButton;
	/**
	 * Picker type remembered across the camera permission request (request code 3) so
	 * onRequestPermissionsResult can start the same picker.
	 */
	private int pendingPhotoSource = 0;
	private boolean serviceBound = false;
	/**
	 * Captured in onDrawerItemSelected before the new fragment is shown; onBackPressed finishes
	 * the activity when the current fragment is this same one.
	 */
	private Fragment previousFragment;
	private FusedLocationProviderClient fusedLocationClient;
	private SettingsClient settingsClient;
	/**
	 * True while the system location settings dialog is showing; it stops requestLocationUpdates
	 * from starting another settings check. It is cleared on RESULT_OK in onActivityResult or by
	 * the NO button of QuitAppDialog.
	 */
	private boolean resolvingLocationSettings;

	/**
	 * Removes the ongoing status notification that showNotification posts under this same ID.
	 */
	private void clearNotification() {
		NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		notificationManager.cancel(123456789);
	}

	/**
	 * Sums RequestedQty across the map into one transfer for this driver and vehicle; mode only
	 * chooses the message. Example: two items with RequestedQty 2 and 1 in mode 3 give total 3 and
	 * the toast "Successful, 3 batteries added to your inventory".
	 */
	public void transferBatteries(int driverId, int vehicleId, HashMap<String, Inventory> items, int mode) {
		ArrayList<Inventory> inventoryList = new ArrayList<>();

		int totalQty = 0;
		Iterator<Map.Entry<String, Inventory>> it = items.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, Inventory> pair = it.next();
			Inventory inventory = pair.getValue();
			// Qty is overwritten on the Inventory objects held by the caller's map, so the map's
			// items change as a side effect.
			inventory.Qty = inventory.RequestedQty;
			totalQty+=inventory.Qty;
			inventoryList.add(inventory);
		}

		ArrayList<BatteryTransfer> batteryTransfers = new ArrayList<>();
		BatteryTransfer batteryTransfer = new BatteryTransfer(driverId, vehicleId, inventoryList);
		batteryTransfers.add(batteryTransfer);

		String driverName = UserSession.getInstance(this).getInfo().getFullName();
		BatteryTransferRequest batteryTransferRequest = new BatteryTransferRequest(9, batteryTransfers, driverName);

		// A final copy is needed so the anonymous callback can read the sum.
		final int total = totalQty;
		WebServiceUtils.getFleetService(this).transferBatteryStock(batteryTransferRequest, new Callback<BaseResponse>() {
			@Override
			public void success(BaseResponse result, Response response) {

				if (isPaused()) {
					return;
				}

				// Set on success and on failure alike, so the next loadInventorySummary always
				// refetches the stock count after a transfer attempt.
				setInventoryRefreshNeeded(true);

				if (result != null && result.getReturnCode() == 200) {
					// Singular only for exactly one: total 1 reads "1 battery", total 0 or 2 reads
					// "batteries".
					String message = "Successful, " + String.valueOf(total) + (total==1?" battery":" batteries");

					// 4: return batteries, 3: add batteries
					if (4 == mode) {
						message += " returned from your inventory";
						Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();
					} else if (3 == mode) {
						message += " added to your inventory";
						Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();
					}

					// Returns to the job screen, popping back to an existing one when it is on the
					// back stack.
					showJobFragment();

				} else {
					String action = "";
					if (4 == mode) {
						action = "return";
					} else if (3 == mode) {
						action = "add";
					}
					showErrorDialog("", String.format("Server/network error.\nPlease check your inventory before try to %s again.", action), "inventoryError");

					// The checkout screen is told the submit ended only if it is still the visible
					// fragment; otherwise nothing resets it.
					Fragment fragment = currentFragment();
					if (fragment instanceof CheckoutInventoryFragment) {
						((CheckoutInventoryFragment)fragment).onSubmitFinished();
					}
				}
			}

			@Override
			public void failure(RetrofitError error) {

				if (isPaused()) {
					return;
				}

				setInventoryRefreshNeeded(true);

				String action = "";
				if (4 == mode) {
					action = "return";
				} else if (3 == mode) {
					action = "add";
				}
				showErrorDialog("", String.format("Server/network error.\nPlease check your inventory before try to %s again.", action), "inventoryError");

				// update view to delete current items
				Fragment fragment = currentFragment();
				if (fragment instanceof CheckoutInventoryFragment) {
					((CheckoutInventoryFragment)fragment).onSubmitFinished();
				}
			}
		});
	}

	/**
	 * Pushes the cached count to whichever of the two count-showing fragments is visible; any
	 * other fragment leaves the count unshown until the next push.
	 */
	private void updateInventoryCountView() {

		Fragment fragment = currentFragment();
		if (fragment != null) {
			if (fragment instanceof JobFragment) {
				((JobFragment)fragment).setInventoryCount(getInventoryCount());
			} else if (fragment instanceof InventoryFragment) {
				((InventoryFragment)fragment).setInventoryCount(getInventoryCount());
			}
		}
	}

	/**
	 * The drawer badge is updated even when no fragment is visible; the job screen's own count is
	 * updated only while it is current.
	 */
	private void updateDrawerCounts() {
		if (navigationDrawerFragment != null) {
			navigationDrawerFragment.setScheduledJobCount(getJobCount());
		}
		Fragment fragment = currentFragment();
		if (fragment instanceof JobFragment) {
			((JobFragment)fragment).setScheduledCount(getJobCount());
		}
	}

	/**
	 * Used when an assigned job is rejected: clears the active job index to -1 and marks the plain
	 * job view as pending, so any screen that reads these flags returns to it.
	 * changeDriverStatus("ONLINE") then also resets the poll interval to the idle rate.
	 */
	private void goOnline() {

		NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		notificationManager.cancel(1001);

		// remove last job ID
		UserSession.getInstance(this).setActiveJobIndex(-1);
		jobPending = true;
		pendingJobId = -1;

		// update UI back to the job fragment
		Fragment fragment = currentFragment();
		if (fragment instanceof JobFragment) {
			((JobFragment)fragment).onJobSelected(-1, "");
		} else if (fragment instanceof CompleteJobFragment) {
			onBackPressed();
		}

		// back to online
		changeDriverStatus("ONLINE");
	}

	/**
	 * Recomputes the location interval from the stored driver status; called once the location
	 * settings question is resolved, so a request that was skipped while resolving is made again.
	 */
	private void applyDriverStatus() {
		UserSession session = UserSession.getInstance(this);

		scheduleLocationPoll(session.getDriverStatus());
	}

	/**
	 * Only the first scheduled job shown is recorded: while displayScheduledFlag is true, later
	 * calls are ignored until onBackPressed or a rejection clears the flag. The job is drawn only
	 * when the job screen is current and the driver is ONLINE.
	 */
	private void onJobScheduled(int jobId) {
		if (!displayScheduledFlag) {
			setScheduledDisplay(jobId);

			UserSession session = UserSession.getInstance(this);
			Fragment fragment = currentFragment();
			if (fragment instanceof JobFragment && session.getDriverStatus().equals("ONLINE")) {
				((JobFragment)fragment).showJob(jobId, "SCHEDULED");
			}
		}
	}

	/**
	 * Type 345 goes to the EasyImage chooser, whose result ends in uploadPhotoFiles; all other
	 * types use ImagePickerUtils, whose result is read back under the same request code in
	 * onActivityResult. The last argument is false only for 234.
	 */
	private void startImagePicker(int type) {
		if (type == 345) {
			showPhotoPicker();
		} else {
			ImagePickerUtils.startImagePicker(this, getString(R.string.label_select_option), type, type!=234);
		}
	}

	/**
	 * The drawer header refresh does not depend on the visible fragment; the profile picture
	 * refresh only reaches a visible JobFragment.
	 */
	public void refreshAll() {

		if (navigationDrawerFragment != null) {
			navigationDrawerFragment.updateVehicleHeader();
		}

		Fragment fragment = currentFragment();
		if (fragment instanceof JobFragment) {
			((JobFragment)fragment).refreshProfilePicture();
		}
	}

	/**
	 * When no refresh is needed, the cached inventoryCount is only pushed to the view. A failed
	 * fetch leaves the flag set, so the next call retries.
	 */
	public void loadInventorySummary() {
		if (!inventoryRefreshNeeded) {
			updateInventoryCountView();
			return;
		}

		// The driver ID is sent as a string; the count comes back in result.Item.
		WebServiceUtils.getFleetService(this).getBatteryStockCountByDriver(9, String.valueOf(UserSession.getInstance(this).getDriverId()), new Callback<InventorySummaryResponse>() {
			@Override
			public void success(InventorySummaryResponse result, Response response) {
				if (isPaused()) {
					return;
				}

				// Cleared only once a response arrives, so a non-200 code still counts as a
				// finished fetch and is not retried until something sets the flag again.
				setInventoryRefreshNeeded(false);

				if (result.getReturnCode() == 200) {
					setInventoryCount(result.Item);
				} else {
					// A non-200 response shows 0 rather than keeping the previous count.
					setInventoryCount(0);
				}
			}

			@Override
			public void failure(RetrofitError error) {
				if (isPaused()) {
					return;
				}

				setInventoryCount(0);
			}
		});
	}

	/**
	 * Only flips between ONLINE and OFFLINE; while BUSY (or any other status) a tap does nothing.
	 */
	public void toggleOnline() {

		UserSession session = UserSession.getInstance(this);
		if (session.getDriverStatus().equals("ONLINE")) {
			changeDriverStatus("OFFLINE");
		} else if (session.getDriverStatus().equals("OFFLINE")) {
			changeDriverStatus("ONLINE");
		}
	}

	public void showJobFragment() {
		// popBackStackImmediate with a name and flag 0 pops down to the newest entry with that
		// name, leaving that entry on top, and returns false when no such entry exists; only then
		// is a new instance shown.
		if (!getSupportFragmentManager().popBackStackImmediate(JobFragment.class.getName(), 0)) {
			JobFragment newFragment = JobFragment.newInstance();
			showFragment(newFragment, false);
		}
	}

	public void showInventoryFragment() {
		if (!getSupportFragmentManager().popBackStackImmediate(InventoryFragment.class.getName(), 0)) {
			InventoryFragment newFragment = InventoryFragment.newInstance();
			showFragment(newFragment, true);
		}
	}

	/**
	 * Upgrade prompt in two forms: the forced form cannot be cancelled and only offers the store,
	 * while the optional form also offers "later". The form is fixed by the "forceUpgrade"
	 * argument.
	 */
	public static class VersionCheckDialog extends DialogFragment {

		/**
		 * Creates a new Instance of this dialog and handles any argument creation.
		 *
		 * @return The newly created dialog
		 */
		public static VersionCheckDialog newInstance(boolean forceUpgrade) {
			VersionCheckDialog frag = new VersionCheckDialog();
			Bundle args = new Bundle();
			args.putBoolean("forceUpgrade", forceUpgrade);
			frag.setArguments(args);
			return frag;
		}

		private void openStore() {
			final String appPackageName = "com.garnelor.breakdownservicedriverapp";
			// The market scheme is opened by whichever installed app handles store links.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			// A missing argument bundle or key falls back to the optional form.
			boolean forceUpgrade = false;
			Bundle bundle = getArguments();
			if (bundle != null && bundle.containsKey("forceUpgrade")) {
				forceUpgrade = bundle.getBoolean("forceUpgrade");
			}

			if (forceUpgrade) {
				// Back presses and outside taps do not dismiss a non-cancelable dialog.
				setCancelable(false);
				builder.setMessage(R.string.fragment_version_check_force_upgrade);
				builder.setPositiveButton(R.string.fragment_version_check_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Unlike the optional button, this one does not dismiss, so the forced
						// prompt is still showing when the driver comes back from the store.
						openStore();
					}
				});
			} else {
				builder.setMessage(R.string.fragment_version_check_optional_upgrade);
				builder.setPositiveButton(R.string.fragment_version_check_ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {
						openStore();
						dismiss();
					}
				});
				builder.setNegativeButton(R.string.fragment_version_check_may_be_later, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {
						dismiss();
					}
				});
			}

			return builder.create();
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			super.onDismiss(dialog);
		}
	}

	/**
	 * A forced dialog is shown on resume while the installed version is below the minimum, unless
	 * one is already up.
	 * The optional dialog is shown only when the server's latest version differs from the stored
	 * one. Example: stored 41, server latest 42, installed 40 shows the optional dialog once, and
	 * after 42 is saved it is not shown again.
	 */
	private void checkAppVersion() {
		WebServiceUtils.getVersionCheckService().getVersion(new Callback<VersionCheckWebService.VersionResponse>() {
			@Override
			public void success(VersionCheckWebService.VersionResponse result, Response response) {

				// A null body or a paused activity drops the result; the next onResume triggers a
				// fresh check.
				if (result == null || isPaused()) {
					return;
				}

				try {
					int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;

					int minVersion = Integer.parseInt(result.android.minVersion);
					int latestVersion = Integer.parseInt(result.android.latestVersion);
					int latest = getLatestAppVersion();

					// Below the minimum, the forced dialog is added only if no fragment tagged
					// "forceUpgrade" exists, so repeated resumes do not stack copies.
					if (versionCode < minVersion) {
						if (getSupportFragmentManager().findFragmentByTag("forceUpgrade") == null) {
							VersionCheckDialog dialog = VersionCheckDialog.newInstance(true);
							dialog.show(getSupportFragmentManager(), "forceUpgrade");
						}
					} else {
						// The optional prompt appears only the first time a given latest version
						// is seen, and only if the installed build is older. Example: stored -1 on
						// first run, latest 42, installed 40 shows the prompt once.
						if (latest != latestVersion) {
							if (versionCode < latestVersion) {
								VersionCheckDialog dialog = VersionCheckDialog.newInstance(false);
								dialog.show(getSupportFragmentManager(), "optionalUpgrade");
							}
						}
					}

					// Saved on every successful response, including the forced path, so the stored
					// value always tracks the server's latest version.
					saveLatestAppVersion(latestVersion);

				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			}

			// Failures are ignored; the check runs again on every onResume.
			@Override
			public void failure(RetrofitError error) {

			}
		});
	}

	/**
	 * Only ACCESS_FINE_LOCATION is checked; coarse location alone reports false.
	 */
	public boolean hasLocationPermission() {
		if ((ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED)) {
			return false;
		}
		return true;
	}

	/**
	 * Granted: replays any waiting interval at once. Not granted: a non-cancelable explanation is
	 * shown first, and its OK button makes the system request with code 0, answered in
	 * onRequestPermissionsResult.
	 */
	public void requestLocationPermission() {
		if (hasLocationPermission()) {
			// permission already granted, request location updates
			requestPendingLocationUpdates();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.location_permission_msg));
			builder.setPositiveButton(getString(R.string.btn_text_ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					// Request the permission.
					ActivityCompat.requestPermissions(MainActivity.this,
							new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
							0);

					// Dismiss the dialog
					dialog.dismiss();
				}
			});
			builder.setCancelable(false);
			builder.show();
		}
	}

	/**
	 * Does nothing when pendingLocationInterval is 0, as it is before the first status change.
	 */
	private void requestPendingLocationUpdates() {
		if (pendingLocationInterval != 0) {
			requestLocationUpdates(pendingLocationInterval);
		}
	}

	/**
	 * Records the interval first so it can be replayed after permission is granted or the service
	 * binds. Example: BUSY passes 30000, giving fastest 30000 and high accuracy; ONLINE or OFFLINE
	 * passes 240000, giving fastest 30000 and balanced power. The request only reaches the service
	 * after the settings check succeeds.
	 */
	public void requestLocationUpdates(int interval) {
		pendingLocationInterval = interval;

		Log.d("MainActivity", "Requesting location updates...");

		final LocationRequest locationRequest = new LocationRequest();
		locationRequest.setInterval(interval);
		// Above 5 seconds the fastest interval is pinned at 30 seconds; at or below 5 seconds it
		// equals the interval.
		if (interval > 5000) {
			// set fastest interval to be less than default interval
			locationRequest.setFastestInterval(30000);
		} else {
			// set the same interval as normal (5s or less)
			locationRequest.setFastestInterval(interval);
		}

		// The cut-over to balanced power is at one minute, so the idle 240000 ms poll uses
		// balanced power and the busy 30000 ms poll uses high accuracy.
		if (interval < 60000) {
			locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		} else {
			// close to normal interval (1 minute) or above, save power
			locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
		}

		// While a settings dialog is out, no new check is started; the interval stays in
		// pendingLocationInterval and applyDriverStatus issues a fresh request once the dialog is
		// answered.
		if (!resolvingLocationSettings) {
			LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
			builder.addLocationRequest(locationRequest);

			LocationSettingsRequest locationSettingRequest = builder.build();
			Task<LocationSettingsResponse> result = settingsClient.checkLocationSettings(locationSettingRequest);

			result.addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
				@Override
				public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
					Log.i("MainActivity", "All location settings are satisfied.");
					updateLocationRequest(locationRequest);
				}
			});

			result.addOnFailureListener(this, new OnFailureListener() {
				@Override
				public void onFailure(Exception e) {
					// Only RESOLUTION_REQUIRED is acted on; other status codes leave no location
					// updates requested and no message shown.
					int statusCode = ((ApiException) e).getStatusCode();
					switch (statusCode) {
						case CommonStatusCodes.RESOLUTION_REQUIRED:
							Log.i("MainActivity", "Location settings are not satisfied. Attempting to upgrade location settings ");
							try {
								// Show the dialog and check the result in onActivityResult().

								// set the flag so it doesn't trigger the setting dialog again
								resolvingLocationSettings = true;

								ResolvableApiException resolvable = (ResolvableApiException) e;
								// The answer returns to onActivityResult under request code 1.
								resolvable.startResolutionForResult(MainActivity.this, 1);
							} catch (IntentSender.SendIntentException sendEx) {
								Log.i("MainActivity", "PendingIntent unable to execute request.");
							}
							break;
						default:
							break;
					}
				}
			});
		}
	}

	/**
	 * No-op when the service is not bound, for example after onStop has unbound it.
	 */
	private void removeLocationUpdates() {
		if (locationService != null) {
			locationService.removeLocationUpdates();

			Log.d("MainActivity", "Remove location update.");
		}
	}

	// ensure google play service is ready
	public boolean checkPlayServices() {
		boolean result = true;

		// Returns false whenever Play Services is not ready: a fixable problem shows the system
		// dialog (request code 9000), anything else logs and finishes the activity.
		int googlePlayServiceAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
		if (googlePlayServiceAvailable != ConnectionResult.SUCCESS)
		{
			if(GoogleApiAvailability.getInstance().isUserResolvableError(googlePlayServiceAvailable))
			{
				GoogleApiAvailability.getInstance().getErrorDialog(this, googlePlayServiceAvailable, 9000).show();
			}
			else
			{
				Log.i("MainActivity", "This device is not supported.");
				finish();
			}
			result = false;
		}

		return result;
	}

	public void refreshDrawer() {

		navigationDrawerFragment.updateVehicleHeader();
	}

	public void openFreshchat() {
		FreshchatHelper.showConversations(this);
	}

	public boolean isJobHistoryReloadNeeded() {
		return jobHistoryReloadNeeded;
	}

	public void setJobHistoryReloadNeeded(boolean flag) {
		jobHistoryReloadNeeded = flag;
	}

	/**
	 * Also raises displayScheduledFlag; callers clearing a display pass -1 and then clear the flag
	 * separately.
	 */
	public void setScheduledDisplay(int jobId) {
		this.displayScheduledId = jobId;
		displayScheduledFlag = true;
	}

	public void setInventoryRefreshNeeded(boolean flag) {
		this.inventoryRefreshNeeded = flag;
	}

	/**
	 * INVISIBLE rather than GONE keeps the progress view's layout space reserved.
	 */
	public void showProgress(boolean visible) {
		progressBar.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Shown when the driver declines to turn location on. YES clears the status notification,
	 * stops location updates and finishes; NO clears resolvingLocationSettings and reruns
	 * applyDriverStatus, which checks settings again and can bring the system dialog back.
	 */
	public static class QuitAppDialog extends DialogFragment {

		/**
		 * Creates a new Instance of this dialog and handles any argument creation.
		 *
		 * @return The newly created dialog
		 */
		public static QuitAppDialog newInstance() {
			QuitAppDialog frag = new QuitAppDialog();
			return frag;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("Quit");
			builder.setMessage("The app requires GPS on to function. Would you like to quit?");

			builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					((MainActivity)getActivity()).clearNotification();
					((MainActivity)getActivity()).removeLocationUpdates();
					getActivity().finish();
				}
			});

			builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					((MainActivity)getActivity()).resolvingLocationSettings = false;

					((MainActivity)getActivity()).applyDriverStatus();
				}
			});

			return builder.create();
		}
	}

	/**
	 * Fixed cancellation text, with the optional "message" argument appended as a reason when
	 * non-empty; a null or missing argument shows the fixed text only.
	 */
	public static class JobCancelledDialog extends DialogFragment {
		private String message = "";

		/**
		 * Creates a new Instance of this dialog and handles any argument creation.
		 *
		 * @return The newly created dialog
		 */
		public static JobCancelledDialog newInstance() {
			JobCancelledDialog frag = new JobCancelledDialog();
			frag.setCancelable(false);
			return frag;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			if (getArguments() != null) {
				message = getArguments().getString("message");
			}
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			String messageShown = "The current job has been cancelled.";
			if (message != null && message.length() > 0) {
				messageShown += "\n\nReason: " + message;
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("Job Notification");
			builder.setMessage(messageShown);
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});

			return builder.create();
		}
	}

	/**
	 * Announces a scheduled or cancelled job. The "scheduled_timestamp" argument is parsed with
	 * the yyyy-MM-dd'T'HH:mm:ss pattern and shown on its own line as "h:mm aa (dd/MM/yyyy)", or
	 * with a "<=" prefix when doEarlier is set. A missing or unparsable timestamp leaves only the
	 * heading.
	 */
	public static class ScheduledJobDialog extends DialogFragment {
		private String timestamp = "";
		private boolean doEarlier = false;
		private boolean cancelled = false;
		private static final SimpleDateFormat displayFormat = new SimpleDateFormat("h:mm aa (dd/MM/yyyy)", Locale.ENGLISH);
		private static final SimpleDateFormat beforeTimeFormat = new SimpleDateFormat("'<=' h:mm aa (dd/MM/yyyy)", Locale.ENGLISH);

		public static ScheduledJobDialog newInstance() {
			ScheduledJobDialog instance = new ScheduledJobDialog();
			instance.setCancelable(false);

			return instance;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			if (getArguments() != null) {
				timestamp = getArguments().getString("scheduled_timestamp");
				doEarlier = getArguments().getBoolean("doEarlier", false);
				cancelled = getArguments().getBoolean("cancel", false);
			}
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			String messageShown = "Your job has been scheduled at ";

			if (cancelled) {
				// "cancel" replaces the heading but keeps the same timestamp formatting below it.
				messageShown = "Scheduled job has been cancelled ";
			}

			if (timestamp != null && timestamp.length() > 0) {
				SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);

				try {
					Date date = inputFormat.parse(timestamp);
					if (doEarlier) {
						messageShown += "\n\n" + beforeTimeFormat.format(date);
					} else {
						messageShown += "\n\n" + displayFormat.format(date);
					}
				} catch (ParseException ex) {

				}
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("Job Notification");
			builder.setMessage(messageShown);
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});

			return builder.create();
		}
	}

	/**
	 * Optimistic: the session status and poll interval change before the server answers, and
	 * showStatusError restores the previous status if the call fails. Status strings are matched
	 * against the text_online, text_offline and text_busy resources; any other value only updates
	 * the session and poll interval.
	 */
	public void changeDriverStatus(final String status) {
		UserSession session = UserSession.getInstance(this);
		final String previousStatus = session.getDriverStatus();
		session.setDriverStatus(status);

		scheduleLocationPoll(status);

		// call web service to update driver status
		if (status.equals(getString(R.string.text_online))) {

			WebServiceUtils.getFleetService(this).setDriverOnline(new DriverStatus(session.getInfo().getUserID()), new Callback<BaseResponse>() {
				@Override
				public void success(BaseResponse result, Response response) {

					if (isPaused()) {
						return;
					}

					Fragment fragment = currentFragment();
					// The toggle and notification change only after the server confirms ONLINE.
					onlineToggleButton.setBackgroundResource(R.drawable.online_toggle);

					showNotification(status);

					if (fragment instanceof JobFragment && !status.equals(getString(R.string.text_busy))) {
						((JobFragment)fragment).setDriverStatus(status);
					}
				}

				@Override
				public void failure(RetrofitError error) {

					if (isPaused()) {
						return;
					}

					showStatusError(previousStatus);
				}
			});
		} else if (status.equals(getString(R.string.text_offline))) {

			WebServiceUtils.getFleetService(this).setDriverOffline(new DriverStatus(session.getInfo().getUserID()), new Callback<BaseResponse>() {
				@Override
				public void success(BaseResponse result, Response response) {

					if (isPaused()) {
						return;
					}

					Fragment fragment = currentFragment();
					// Going offline removes the ongoing status notification instead of updating
					// it.
					onlineToggleButton.setBackgroundResource(R.drawable.offline_toggle);

					clearNotification();

					if (fragment instanceof JobFragment && !status.equals(getString(R.string.text_busy))) {
						((JobFragment) fragment).setDriverStatus(status);
					}
				}

				@Override
				public void failure(RetrofitError error) {

					if (isPaused()) {
						return;
					}

					showStatusError(previousStatus);
				}
			});
		} else if (status.equals(getString(R.string.text_busy))) {
			// update UI first
			onlineToggleButton.setBackgroundResource(R.drawable.busy_toggle);

			showNotification(status);

			WebServiceUtils.getFleetService(this).setDriverBusy(new DriverStatus(session.getInfo().getUserID()), new Callback<BaseResponse>() {
				@Override
				public void success(BaseResponse result, Response response) {

				}

				@Override
				public void failure(RetrofitError error) {

					if (isPaused()) {
						return;
					}

					showStatusError(previousStatus);
				}
			});
		}
	}

	/**
	 * Restores the session status, poll interval and notification text to previousStatus after a
	 * failed status call.
	 */
	private void showStatusError(String previousStatus) {
		showErrorDialog("", "Error changing status. Please try again later.", "driverstatuserror");

		// revert status on UI
		UserSession.getInstance(this).setDriverStatus(previousStatus);

		scheduleLocationPoll(previousStatus);
		showNotification(previousStatus);
	}

	public int getDisplayScheduledId() {
		return displayScheduledId;
	}

	/**
	 * A failed request leaves the previous count in place; success updates both the drawer and a
	 * visible job screen through setJobCount.
	 */
	public void updateScheduledCount() {
		WebServiceUtils.getTssService(this).getScheduledJobsCount(getUserId(), new Callback<JobScheduleCountResponse>() {
			@Override
			public void success(JobScheduleCountResponse  result, Response response) {
				if (isPaused()) {
					return;
				}

				setJobCount(result.JobCount);
			}

			@Override
			public void failure(RetrofitError error) {
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		UserSession session = UserSession.getInstance(this);
		// Without a stored user ID the activity logs out and returns, so none of the views,
		// clients or receivers below are set up.
		if (session == null || session.getInfo() == null ||
				session.getInfo().getUserID() == null || session.getInfo().getUserID().isEmpty()) {
			logout();
			return;
		}

		userId = Integer.parseInt(session.getInfo().getUserID());

		setContentView(R.layout.activity_main);

		progressBar = findViewById(R.id.progressBar);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		onlineToggleButton = (ImageButton) findViewById(R.id.online_btn);
		onlineToggleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleOnline();
			}
		});
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.actionbar_color)));
		getSupportActionBar().setElevation(20);

		// Obtain the FusedLocationProviderClient.
		fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
		// requestLocationUpdates reads settingsClient, so it is assigned here before any status
		// change can need it.
		settingsClient = LocationServices.getSettingsClient(this);

		// start location tracking
		requestLocationPermission();

		navigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager()
				.findFragmentById(R.id.navigation_drawer);

		// Set up the drawer.
		navigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));
		// Dispatches on the "messageType" extra. Account changes force a logout; schedule messages
		// show dialogs and refresh the job screen; count and photo messages refetch data; messages
		// with no recognised type are treated as job status changes for the signed-in driver.
		jobUpdateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getStringExtra("messageType");

				if (action != null && (action.equals("disableDriver") || action.equals("updateVehicle") || action.equals("viewCustomerInfo"))) {
					logout();
				} else if (action != null && action.equals("scheduledJob")) {
					String status = intent.getStringExtra("jobStatus");
					boolean earlier = intent.getBooleanExtra("doEarlier", false);
					int jobId = intent.getIntExtra("jobId", -1);
					boolean autoUpdated = intent.getBooleanExtra("scheduledActivatedOnChanged", false);

					if (status.equals("SCHEDULED")) {

						// Auto-updated schedules only redraw a visible job screen for an ONLINE
						// driver, with no dialog and no change to the display flags.
						if (!autoUpdated) {
							onJobScheduled(jobId);

							DialogFragment dialog = ScheduledJobDialog.newInstance();
							String timeStamp = intent.getStringExtra("scheduled_timestamp");
							if (timeStamp != null && timeStamp.length() > 0) {
								Bundle args = new Bundle();
								args.putString("scheduled_timestamp", timeStamp);
								args.putBoolean("doEarlier", earlier);
								args.putBoolean("cancel", false);
								dialog.setArguments(args);
							}
							FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
							// commitAllowingStateLoss lets the dialog be added even if the
							// activity's state has already been saved.
							ft.add(dialog, null);
							ft.commitAllowingStateLoss();
						} else {
							// refresh the UI only
							Fragment fragment = currentFragment();
							if (fragment instanceof JobFragment) {
								UserSession session = UserSession.getInstance(MainActivity.this);
								String driverStatus = session.getDriverStatus();
								if (driverStatus.equals("ONLINE")) {
									((JobFragment)fragment).showJob(jobId, "");
								}
							}
						}
					} else if (status.equals("REJECT_SYS_ADMIN") || status.equals("REJECT_CUSTOMER")) {
						DialogFragment dialog = ScheduledJobDialog.newInstance();
						String timeStamp = intent.getStringExtra("scheduled_timestamp");
						Bundle args = new Bundle();
						if (timeStamp != null && timeStamp.length() > 0) {
							args.putString("scheduled_timestamp", timeStamp);
						}
						args.putBoolean("cancel", true);
						dialog.setArguments(args);

						FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
						ft.add(dialog, null);
						ft.commitAllowingStateLoss();

						// The display flag is cleared only if the cancelled job is the one
						// recorded as displayed.
						if (getDisplayScheduledId() == jobId) {
							setScheduledDisplay(-1);
							setDisplayScheduledFlag(false);
						}

						// A pendingJobId of 0 or -1 means no particular job is pending, so the job
						// screen falls back to its plain view; a different pending job is left
						// alone.
						if (pendingJobId == 0 || pendingJobId == -1 || pendingJobId == jobId) {
							// will show job fragment
							pendingJobId = -1;
							jobPending = true;

							Fragment fragment = currentFragment();
							if (fragment instanceof JobFragment) {
								// re-display the normal job fragment
								((JobFragment)fragment).onJobSelected(-1, "");
							} else if (fragment instanceof ScheduledJobListFragment) {
								((ScheduledJobListFragment)fragment).reload();
							}
						}
					}
				} else if (action != null && action.equals("updateScheduledCount")) {
					updateScheduledCount();
				} else if (action != null && action.equals("updateJobPhoto")) {
					int jobId = intent.getIntExtra("jobId", -1);

					// refresh job photos
					refreshJobPhotos(jobId);
				} else if (action != null && action.equals("rejectCollection")) {
					showErrorDialog("", getString(R.string.message_collection_rejected), "rejectCollection");
				} else if (action != null && action.equals("notificationReply")) {
					// replies need no handling here
				} else if (action != null && action.equals("viewToBeAcceptedJob")) {
					// A TO_BE_ACCEPTED status records the job and shows it to an ONLINE driver;
					// any other status for the same job clears the record and re-enables the
					// drawer.
					int jobId = intent.getIntExtra("jobId", -1);
					String status = intent.getStringExtra("jobStatus");

					Fragment fragment = currentFragment();
					if (status.equals("TO_BE_ACCEPTED")) {
						setToBeAcceptedJobId(jobId);
						if (fragment instanceof JobFragment) {
							UserSession session = UserSession.getInstance(MainActivity.this);
							String driverStatus = session.getDriverStatus();
							if (driverStatus.equals("ONLINE")) {
								((JobFragment)fragment).showJob(jobId, "TO_BE_ACCEPTED");
							}
						}
					} else {
						// in case the job is no longer TO_BE_ACCEPTED
						if (fragment instanceof JobFragment) {
							if (isToBeAccepted() && getToBeAcceptedJobId() == jobId) {
								// revert
								setToBeAccepted(false);
								((JobFragment)fragment).onJobSelected(-1, "");
								setNavigationDrawerEnabled(true);
							}
						}
					}
				} else {
					// ignore job updates meant for another user
					int id = intent.getIntExtra("manjalinkId", -1);
					if (id != userId) {
						Log.d("MainActivity", "GCM message is not for current user");
						return;
					}

					int jobId = intent.getIntExtra("jobId", -1);
					String status = intent.getStringExtra("jobStatus");

					// Stores the job as active; the job screen redraws directly, the completion
					// screen is backed out of, and any other screen leaves the job pending for
					// later.
					if (status.equals("ASSIGNED") || status.equals("ACCEPTED")) {
						UserSession session = UserSession.getInstance(MainActivity.this);
						session.setActiveJobIndex(jobId);

						// update job fragment status
						Fragment fragment = currentFragment();
						if (fragment instanceof JobFragment) {
							((JobFragment)fragment).showJob(jobId, status);
						} else if (fragment instanceof CompleteJobFragment) {
							onBackPressed();
						} else {
							jobPending = true;
							pendingJobId = jobId;
						}
					} else if (status.equals("REJECT_SYS_ADMIN") || status.equals("REJECT_CUSTOMER")) {
						// go online again
						goOnline();

						// Show alert to notify
						DialogFragment dialog = JobCancelledDialog.newInstance();
						String message = intent.getStringExtra("message");
						if (message!= null && message.length() > 0) {
							Bundle args = new Bundle();
							args.putString("message", message);
							dialog.setArguments(args);
						}

						FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
						ft.add(dialog, null);
						ft.commitAllowingStateLoss();
					}
				}
			}
		};

		// start push notification
		if (checkPlayServices()) {
			// Push registration is started only when Play Services passes the check above.
			RegistrationIntentService.enqueue(this, new Intent());
		}

		// Register job update receiver
		LocalBroadcastManager.getInstance(this).registerReceiver(jobUpdateReceiver, new IntentFilter("JobUpdate"));

		// Registration is started again whenever Freshchat reports a newly generated restore ID.
		freshchatRestoreReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				RegistrationIntentService.enqueue(MainActivity.this, new Intent());
			}
		};

		IntentFilter freshchatFilter = new IntentFilter(Freshchat.FRESHCHAT_USER_RESTORE_ID_GENERATED);
		// LocalBroadcastManager.getInstance returns the same instance for the application context
		// and for this activity, so onDestroy can unregister through this.
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(freshchatRestoreReceiver, freshchatFilter);

		// Restores the scheduled display state written in onSaveInstanceState.
		if (savedInstanceState != null) {
			displayScheduledId = savedInstanceState.getInt("display_scheduled_id");
			displayScheduledFlag = savedInstanceState.getBoolean("display_scheduled_flag");
		}

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Set when launched with displayToBeAcceptedJob, so the job awaiting acceptance is
			// marked before any fragment reads it.
			if (extras.getBoolean("displayToBeAcceptedJob")) {
				setToBeAcceptedJobId(extras.getInt("jobId"));
			}
		}

		// Opens the conversation screen straight away when any chat messages are unread.
		Freshchat.getInstance(this).getUnreadCountAsync(new UnreadCountCallback() {
			@Override
			public void onResult(FreshchatCallbackStatus freshchatCallbackStatus, int count) {
				if (count > 0) {
					// launch Freshchat to reply
					openFreshchat();
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The null checks cover an onCreate that returned early through logout before the
		// receivers were created.
		try {
			if (jobUpdateReceiver != null) {
				LocalBroadcastManager.getInstance(this).unregisterReceiver(jobUpdateReceiver);
			}
			if (freshchatRestoreReceiver != null) {
				LocalBroadcastManager.getInstance(this).unregisterReceiver(freshchatRestoreReceiver);
			}
		} catch (Exception ex) {

		}
	}

	@Override
	protected void onPause() {
		// Notification 1001 is cancelled on every pause, as it also is in goOnline and logout.
		NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		notificationManager.cancel(1001);

		// The session is persisted on every pause so its values survive the process being killed
		// in the background.
		UserSession.saveSession(this);

		jobHistoryReloadNeeded = true;

		try {
			// Paired with the registration in onResume; the exception is ignored when the receiver
			// was never registered.
			unregisterReceiver(connectivityReceiver);
		}
		catch (Exception e) {
			// receiver was not registered
		}

		super.onPause();
	}

	/**
	 * Bound on every start, as onStop unbinds.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		Intent intent = new Intent(this, LocationUpdatesService.class);
		// The bind is answered in locationServiceConnection; until then locationService stays
		// null.
		bindService(intent, locationServiceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onStop() {
		// serviceBound is true only after onServiceConnected, so an unbind is skipped if the
		// connection never completed.
		if (serviceBound) {
			unbindService(locationServiceConnection);
			serviceBound = false;
		}

		super.onStop();
	}

	public int getRouteJobId() {
		return routeJobId;
	}

	public void setRouteJobId(int jobId) {
		routeJobId = jobId;
	}

	/**
	 * Code 0 is the location request: a grant replays the waiting interval, a plain denial shows
	 * the explanation again, and "never ask again" opens the app's settings page. That page is
	 * started with request code 1, the same code onActivityResult uses for the location settings
	 * dialog.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		switch (requestCode) {
			case 0: {
				for (int i = 0; i < permissions.length; i++) {
					String permission = permissions[i];

					if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
						// start location updates
						if (pendingLocationInterval != 0) {
							requestLocationUpdates(pendingLocationInterval);
						}
					} else {
						// permission denied

						if (!(ActivityCompat.shouldShowRequestPermissionRationale(this, permission))) {
							// The user has selected never ask again
							Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							intent.setData(Uri.fromParts("package", getPackageName(), null));
							startActivityForResult(intent, 1);
						} else {
							// The user has just denied; ask again
							requestLocationPermission();
						}
					}
				}
			} break;
			case 3: {
				// Code 3 is the camera and storage request made in requestCameraPermission; the
				// remembered picker type is started when the answer arrives.
				startImagePicker(pendingPhotoSource);
			} break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The version check runs on every resume, which is what lets a forced upgrade prompt
		// reappear.
		checkAppVersion();
		// The offline bar is hidden when a connection exists; connectivityReceiver then follows
		// later changes while resumed.
		setOfflineBarHidden(NetworkUtils.isConnected(this));

		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		try {
			registerReceiver(connectivityReceiver, filter);
		}
		catch (Exception e) {
			// Probably already registered
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate when savedInstanceState is not null.
		outState.putBoolean("display_scheduled_flag", displayScheduledFlag);
		outState.putInt("display_scheduled_id", displayScheduledId);
	}

	/**
	 * locationService stays null until the bind from onStart connects. A location request made
	 * before then stays pending and is issued once connected.
	 */
	private final ServiceConnection locationServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className,
									   IBinder service) {
			// The binder is cast to LocationUpdatesService's LocalBinder to reach the service
			// object directly.
			LocationUpdatesService.LocalBinder binder = (LocationUpdatesService.LocalBinder) service;
			locationService = binder.getService();
			serviceBound = true;
			// Sends any interval that was requested before the service was available.
			requestPendingLocationUpdates();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Clearing locationService makes later location requests wait in
			// pendingLocationInterval again.
			locationService = null;
			serviceBound = false;
		}
	};

	public long getRouteFetchTime() {
		return routeFetchTime;
	}

	/**
	 * With reload true on the completion screen, fetches the job's images and calls itself again
	 * with reload false and the fetched list, so the isPaused check at the top covers the callback
	 * too. On the job screen, images is ignored and the job is redrawn. Other screens do nothing.
	 */
	public void showJobContent(final int jobId, final boolean reload, List<String> images) {

		if (isPaused()) {
			return;
		}

		final Fragment fragment = currentFragment();
		if (fragment instanceof CompleteJobFragment) {
			if (reload) {

				WebServiceUtils.getTssService(this).getJobRequestImages(jobId, new Callback<UploadJobImagesResponse>() {
					@Override
					public void success(UploadJobImagesResponse result, Response response) {
						showJobContent(jobId, false, result.Item);
					}

					@Override
					public void failure(RetrofitError error) {
					}
				});
			} else {
				((CompleteJobFragment)fragment).setPhotos(images);
			}
		} else if (fragment instanceof JobFragment) {
			((JobFragment)fragment).showJob(jobId, "");
		}
	}

	public void refreshJobPhotos(int jobId) {

		// A null image list is fine here because reload true always refetches.
		showJobContent(jobId, true, null);
	}

	public int getLatestAppVersion() {
		// Returns the stored value, falling back to the field, which is -1 until something is
		// saved.
		SharedPreferences appPrefs = getSharedPreferences("com.garnelor.breakdownservicedriverapp", MODE_PRIVATE);
		latestAppVersion = appPrefs.getInt("LatestAppVersion", latestAppVersion);
		return latestAppVersion;
	}

	public int getUserId() {
		return userId;
	}

	public void saveLatestAppVersion(int appVersion) {
		latestAppVersion = appVersion;
		SharedPreferences appPrefs = getSharedPreferences("com.garnelor.breakdownservicedriverapp", MODE_PRIVATE);
		SharedPreferences.Editor editor = appPrefs.edit();
		editor.putInt("LatestAppVersion", latestAppVersion);
		// apply writes in the background; the field is already updated for reads in this process.
		editor.apply();
	}

	public void selectNavigationItem(int position) {
		navigationDrawerFragment.selectNavigationItem(position);
	}

	@Override
	public void onDrawerItemSelected(int id) {

		// Recorded before the switch so onBackPressed can tell when the user is back on the screen
		// they left.
		setPreviousFragment(currentFragment());
		// update the main content by replacing fragments
		switch (id) {
			// home fragment
			case 0:
				showFragment(JobFragment.newInstance(), true);
				break;

			case 2:
				showFragment(JobHistoryListFragment.newInstance(), true);
				break;

			case 3:
				logout();
				break;

			case 4:
				openFreshchat();
				break;

			case 5:
				showFragment(ScheduledJobListFragment.newInstance(), true);
				break;

			case 6:
				showFragment(ChooseCarFragment.newInstance(), true);
				break;

			case 7:
				showFragment(InventoryFragment.newInstance(), true);
				break;

			// IDs not listed, such as 1, change nothing but still update previousFragment.
			default:
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// For request code 1, no data means the location settings answer was unusable and the
		// activity finishes. With no data and any other code, handling falls through to the picker
		// branches below.
		if (data == null) {
			// no result from the location settings screen: exit
			if (requestCode == 1) {
				finish();
				return;
			}
		} else if (requestCode == 1)  {
			// result of the location settings resolution
			if (resultCode == RESULT_OK) {
				// we are good to go, proceed with what we want to do
				resolvingLocationSettings = false;

				applyDriverStatus();
			} else if (resultCode == RESULT_CANCELED) {
				// user didn't turn on location: ask whether to quit
				DialogFragment dialog = QuitAppDialog.newInstance();
				dialog.setCancelable(false);
				dialog.show(getSupportFragmentManager(), "quitApp");

			}
			return;
		}

		// 234 uploads only the first bitmap as the profile picture, 346 hands the bitmaps to the
		// current CollectionSlipFragment, and 345 uploads them as job photos. All other request
		// codes are passed to the file-based picker handler.
		if (requestCode == 234 || requestCode == 345 || requestCode == 346) {
			// A null or empty list, such as a cancelled pick, uploads nothing.
			List<Bitmap> bitmaps =  ImagePickerUtils.getPickedImages(this, requestCode, resultCode, data);
			if (bitmaps != null && !bitmaps.isEmpty()) {
				if (requestCode == 234) {
					// For profile picture
					uploadProfilePicture(bitmaps.get(0));
				} else if (requestCode == 346) {
					uploadBitmapsToFragment(bitmaps);
				} else {
					// For job photos
					uploadJobPhotos(bitmaps);
				}
			}
		} else {
			// Results from the chooser opened in showPhotoPicker arrive here, and the picked files
			// are uploaded as job photos.
			EasyImage.handleActivityResult(requestCode, resultCode, data, this, new DefaultCallback() {
				@Override
				public void onImagesPicked(List<File> files, EasyImage.ImageSource source, int type) {
					uploadPhotoFiles(files);
				}
			});
		}
	}

	private void uploadBitmapsToFragment(List<Bitmap> bitmaps) {
		// The bitmaps are dropped if the collection slip screen is no longer showing.
		Fragment fragment = currentFragment();
		if (fragment instanceof CollectionSlipFragment) {
			((CollectionSlipFragment)fragment).addImages(bitmaps);
		}
	}

	public Bitmap getCachedBitmap() {
		if (cachedBitmap != null) {
			return cachedBitmap.get();
		}
		return null;
	}

	public void setCachedBitmap(Bitmap bitmap) {
		cachedBitmap = new WeakReference<>(bitmap);
	}

	public void requestCameraPermission(int type) {
		pendingPhotoSource = type;

		// Both camera and storage permissions are needed; if either is missing, both are requested
		// with code 3.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
				ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			startImagePicker(pendingPhotoSource);
		} else {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
		}
	}

	public void setPreviousFragment(Fragment fragment) {
		this.previousFragment = fragment;
	}

	public FusedLocationProviderClient getFusedLocationClient() {
		return fusedLocationClient;
	}

	/**
	 * Checks run in order, and the first that applies consumes the press: leave a displayed
	 * scheduled job, leave edit mode, close the collection slip picker, handle a running checkout
	 * submit, leave a job awaiting acceptance. A BUSY driver skips the two job screen cases.
	 */
	@Override
	public void onBackPressed() {

		Fragment fragment = currentFragment();
		String driverStatus = UserSession.getInstance(this).getDriverStatus();
		boolean isJobFragment = fragment instanceof JobFragment;

		if (isJobFragment && isDisplayScheduledFlag() && !driverStatus.equals(getString(R.string.text_busy))) {

			setDisplayScheduledFlag(false);
			// pendingJobId 0 is treated like -1, the plain job view.
			int jobId = getPendingJobId()!=0?getPendingJobId():-1;

			JobFragment jobFragment = (JobFragment)fragment;
			jobFragment.onJobSelected(jobId, "");

			// If the job screen still shows an active job, the press continues to the generic
			// handling below.
			if (!jobFragment.hasActiveJob()) {
				setNavigationDrawerEnabled(true);
				return;
			}
		} else {
			if (fragment instanceof CompleteJobFragment) {
				if (((CompleteJobFragment) fragment).isEditMode()) {
					((CompleteJobFragment) fragment).exitEditMode();
					return;
				}
			}

			if (fragment instanceof CollectionSlipFragment) {
				if (((CollectionSlipFragment) fragment).isPickerShown()) {
					((CollectionSlipFragment) fragment).hidePicker();
					return;
				}
			}

			if (fragment instanceof CheckoutInventoryFragment) {
				if (((CheckoutInventoryFragment) fragment).isSubmitting()) {
					((CheckoutInventoryFragment) fragment).popBackStackIfPossible();
					return;
				}
			}

			if (isJobFragment && isToBeAccepted() && !driverStatus.equals(getString(R.string.text_busy))) {

				setToBeAccepted(false);
				((JobFragment)fragment).onJobSelected(-1, "");

				setNavigationDrawerEnabled(true);

				return;
			}
		}

		// Finishes instead of popping when back on the previously left screen, when one entry
		// remains on the back stack, or while paused; otherwise the normal back stack pop runs.
		if (currentFragment() == previousFragment || getSupportFragmentManager().getBackStackEntryCount() == 1 || isPaused()) {
			finish();
			return;
		}

		super.onBackPressed();
	}

	public void setPendingJobId(int id) {
		pendingJobId = id;
	}

	public int getPendingJobId() {
		return pendingJobId;
	}

	public void setJobPending(boolean flag) {
		jobPending = flag;
	}

	public void setRouteDurationText(String value) {
		routeDurationText = value;
	}

	public String getRouteDurationText() {
		return routeDurationText;
	}

	public int getToBeAcceptedJobId() {
		return toBeAcceptedJobId;
	}

	public boolean isJobPending() {
		return jobPending;
	}

	public String getRouteDistanceText() {
		return routeDistanceText;
	}

	public void setRouteDistanceText(String routeDistanceText) {
		this.routeDistanceText = routeDistanceText;
	}

	public int getInventoryCount() {
		return inventoryCount;
	}

	public void setInventoryCount(int count) {
		inventoryCount = count;

		// Every change is pushed at once to a visible job or inventory screen.
		updateInventoryCountView();
	}

	/**
	 * Posts one ongoing notification with the status text under a fixed ID, so each call replaces
	 * the previous one instead of adding another. Tapping it opens LaunchActivity.
	 */
	private void showNotification(String status) {

		Context mContext = getApplication().getApplicationContext();
		int icon = R.mipmap.ic_notification;
		long when = System.currentTimeMillis();
		// The millisecond clock cast to int only serves as the PendingIntent request code.
		int notificationId = (int)when;
		Intent notifyIntent  = new Intent(mContext, LaunchActivity.class);
		PendingIntent intent = PendingIntent.getActivity(mContext, notificationId, notifyIntent, 0);
		NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

		// Channels exist from Android O; creating a channel whose ID already exists does not
		// create a duplicate.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelId = "channel_200";

			int importance = NotificationManager.IMPORTANCE_LOW;

			NotificationChannel notificationChannel = new NotificationChannel(channelId, "ROADSIDE Assist", importance);
			notificationChannel.setDescription("ROADSIDE Assist");

			notificationManager.createNotificationChannel(notificationChannel);
		}

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "channel_200");
		builder.setSmallIcon(icon);
		builder.setContentIntent(intent);
		builder.setOngoing(true);
		builder.setContentTitle("ROADSIDE Assist");

		builder.setContentText(status);
		notificationManager.notify(123456789, builder.build());
	}

	/**
	 * Always reports the driver offline first. Then, only with a selected vehicle and location
	 * permission, reads the last known location and posts it as GpsData with the given status, the
	 * active job index and the stored phone number. A missing location is only logged.
	 */
	public void sendGpsUpdate(final String status) {
		UserSession session = UserSession.getInstance(this);

		// report the driver as offline
		WebServiceUtils.getFleetService(this).setDriverOffline(new DriverStatus(session.getInfo().getUserID()), new Callback<BaseResponse>() {
			@Override
			public void success(BaseResponse result, Response response) {
			}

			@Override
			public void failure(RetrofitError error) {
			}
		});

		final Vehicle vehicle = session.getSelectedVehicle();
		if (vehicle == null) {
			return;
		}

		// Driver ID, active job and vehicle are read now, before the asynchronous location lookup,
		// so a session cleared right afterwards (as logout does) does not change what is sent.
		final int driverId = session.getDriverId();
		final int jobRequestId = session.getActiveJobIndex();

		if (!hasLocationPermission()) {
			return;
		}

		fusedLocationClient.getLastLocation().addOnCompleteListener(new OnCompleteListener<Location>() {
			@Override
			public void onComplete(Task<Location> task) {
				if (task.isSuccessful() && task.getResult() != null) {
					// get the last known location
					Location mLastKnownLocation = task.getResult();
					String phoneNumber = PreferenceManager.getDefaultSharedPreferences(MainActivity.this)
							.getString("phoneNumber", "");
					GpsData gpsData = new GpsData(driverId, vehicle.getVehicleID(), vehicle.getType(), mLastKnownLocation.getLatitude(), mLastKnownLocation.getLongitude(), new Date(mLastKnownLocation.getTime()), status, jobRequestId, phoneNumber);
					WebServiceUtils.getFleetService(MainActivity.this).insertGpsData(gpsData, new Callback<BaseResponse>() {
						@Override
						public void success(BaseResponse result, Response response) {

							if (isPaused()) {
								return;
							}

							if (result.getReturnCode() == 200) {
								Log.d("MainActivity", "Insert GPS data successful");
							} else {
								Log.e("MainActivity", "Error inserting GPS data: " + result.getReturnDesc());
							}
						}

						@Override
						public void failure(RetrofitError error) {
							Log.e("MainActivity", error.getMessage()!=null?error.getMessage():"Error inserting GPS data");
						}
					});
				} else {
					Log.e("MainActivity", "LogoutUpdateDriverStatus Error inserting GPS data");
				}
			}
		});
	}

	public void logout() {
		// change driver state
		UserSession session = UserSession.getInstance(this);
		// The offline report is sent only when a status exists that is not OFFLINE and a user ID
		// is stored, so an already-offline driver or an empty session skips it.
		if (session != null && session.getDriverStatus() != null && !session.getDriverStatus().equals("OFFLINE") && session.getInfo() != null &&
				session.getInfo().getUserID() != null && !session.getInfo().getUserID().isEmpty()) {

			sendGpsUpdate("OFFLINE");
		}

		// clear any notifications
		clearNotification();
		// Location updates are stopped before the session is cleared so the service stops tracking
		// on this device.
		removeLocationUpdates();

		NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		notificationManager.cancel(1001);

		// clear session
		UserSession.clearSession(this);

		// clear any and all Freshchat related calls
		FreshchatHelper.resetUser(this);

		Intent in = new Intent(MainActivity.this, LandingActivity.class);
		startActivity(in);
		// finish after starting LandingActivity takes MainActivity off the back stack; the
		// transition override applies to this switch.
		finish();
		overridePendingTransition(R.anim.pop_in_right, R.anim.pop_out_left);
	}

	public int getJobCount() {
		return jobCount;
	}

	public void setJobCount(int jobCount) {
		this.jobCount = jobCount;

		// Each change is pushed to the drawer badge and a visible job screen.
		updateDrawerCounts();
	}

	public void setNavigationDrawerEnabled(boolean enabled) {
		navigationDrawerFragment.setDrawerEnabled(enabled);
	}

	public boolean isDisplayScheduledFlag() {
		return displayScheduledFlag;
	}

	public void setDisplayScheduledFlag(boolean flag) {
		displayScheduledFlag = flag;
	}

	public boolean isToBeAccepted() {
		return toBeAccepted;
	}

	public void setToBeAccepted(boolean toBeAccepted) {
		this.toBeAccepted = toBeAccepted;
	}

	public void setRouteFetchTime(long routeFetchTime) {
		this.routeFetchTime = routeFetchTime;
	}

	public void setToBeAcceptedJobId(int jobId) {
		this.toBeAcceptedJobId = jobId;
		// Recording a job ID also raises toBeAccepted; clearing it is a separate
		// setToBeAccepted(false).
		this.toBeAccepted = true;
	}

	/**
	 * Poll intervals in milliseconds: 240000 is four minutes, used for ONLINE and OFFLINE; 30000
	 * is thirty seconds, used while BUSY.
	 */
	public static final int POLL_TIME_IDLE = 240000;
	public static final int POLL_TIME_BUSY = 30000;

	private void scheduleLocationPoll(String status) {

		// Matches the literal "BUSY"; every other status, including unknown ones, uses the idle
		// interval.
		if (status.equals("BUSY")) {
			requestLocationUpdates(POLL_TIME_BUSY);
		} else { // ONLINE OR OFFLINE
			requestLocationUpdates(POLL_TIME_IDLE);
		}
	}

	/**
	 * Needs both permission and a bound service; if the service is not bound yet, the interval
	 * stays pending and onServiceConnected sends it later.
	 */
	private void updateLocationRequest(final LocationRequest request) {
		if (!hasLocationPermission()) {
			return;
		}

		if (locationService != null) {
			locationService.requestLocationUpdates(request);

			// Cleared only after the service accepts the request, so nothing is replayed twice.
			pendingLocationInterval = 0;
		}
	}

	private void showPhotoPicker() {
		EasyImageConfiguration helper = EasyImage.configuration(this);
		// Allows multiple gallery picks, so several files can reach uploadPhotoFiles in one pass.
		helper.setImagesFolderName("Roadside Assist");
		helper.setAllowMultiplePickInGallery(true);
		EasyImage.openChooserWithGallery(this, getString(R.string.label_select_option), 0);
	}

	private void uploadProfilePicture(Bitmap bitmap) {

		final ProgressDialog dialog = new ProgressDialog(this, 0);
		dialog.setMessage(getString(R.string.label_uploading_photo));
		dialog.show();

		UploadImageRequest imageRequest = new UploadImageRequest();

		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value 100 is ignored by the encoder.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);

		final UserSession session = UserSession.getInstance(this);

		imageRequest.DriverImageByte = byteArrayOutputStream.toByteArray();
		imageRequest.OptID = 9;

		imageRequest.ContactNumber = session.getInfo().getMobile();
		imageRequest.DriverID = session.getDriverId();
		imageRequest.DriverName = session.getInfo().getFullName();
		imageRequest.UserName = session.getInfo().getUserName();
		imageRequest.Email = session.getInfo().getEmail();
		imageRequest.ManjalinkID = session.getInfo().getUserID();

		WebServiceUtils.getFleetService(this).uploadDriverImage(imageRequest, whenResumed(new Callback<UploadImageResponse>() {
			@Override
			public void success(UploadImageResponse result, Response response) {

				if (result != null && result.getReturnCode() == 200) {

					// get Base64 profile picture data from server
					session.getInfo().setProfilePicture(result.Item);

					UserSession.saveSession(MainActivity.this);

					Fragment fragment = currentFragment();
					if (fragment instanceof JobFragment) {
						((JobFragment) fragment).refreshProfilePicture();
					}

					dialog.dismiss();
					Toast.makeText(MainActivity.this, R.string.label_uploaded_photo, Toast.LENGTH_SHORT).show();
				} else {
					dialog.dismiss();
					Toast.makeText(MainActivity.this, R.string.label_upload_photo_failed, Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void failure(RetrofitError error) {

				dialog.dismiss();
				Toast.makeText(MainActivity.this, R.string.label_upload_photo_failed, Toast.LENGTH_SHORT).show();
			}
		}));
	}

	private void uploadPhotoFiles(List<File> files) {

		// No active job (index 0 or below) means nothing to attach photos to, and the method
		// returns before showing the progress dialog.
		if (UserSession.getInstance(this).getActiveJobIndex() <= 0) {
			return;
		}

		// show progress dialog to get uploading status
		final ProgressDialog dialog = new ProgressDialog(this, 0);
		dialog.setMessage(getString(R.string.label_uploading_photo));
		dialog.show();

		UploadJobImagesRequest imageRequest = new UploadJobImagesRequest();
		imageRequest.ImageList = new ArrayList<>();

		for (File file : files) {
			// Missing or empty files are skipped, so the request can go out with fewer images than
			// were picked.
			if (file.exists() && file.length() > 0) {
				String encodedFile = ImageLoadUtils.encodeImageToBase64(this, file);
				imageRequest.ImageList.add(encodedFile);
			}
		}

		imageRequest.JobRequestID = UserSession.getInstance(this).getActiveJobIndex();

		try {
			WebServiceUtils.getTssService(this).uploadJobRequestImages(imageRequest, whenResumed(new Callback<UploadJobImagesResponse>() {
				@Override
				public void success(UploadJobImagesResponse result, Response response) {

					if (result != null && result.getReturnCode() == 200) {
						// update the view to include these photos
						dialog.dismiss();

						Toast.makeText(MainActivity.this, R.string.label_uploaded_photo, Toast.LENGTH_SHORT).show();

						// add the photos in the currently displayed fragment
						if (result.Item != null) {
							Fragment fragment = currentFragment();
							if (fragment instanceof CompleteJobFragment) {
								((CompleteJobFragment)fragment).setPhotos(result.Item);
							}
						}
					} else {
						dialog.dismiss();
						// The error dialog shows the return code and description, or a fixed text
						// when the body is null.
						String detail = result == null ? "reponse is null" : result.getReturnCode() + " " + result.getReturnDesc();
						showErrorDialog(null, getString(R.string.title_network_error) + "\n\n" + detail, "UploadImageErrorDialog");
					}
				}

				@Override
				public void failure(RetrofitError error) {
					String detail;
					// The error detail joins the raw response body and the cause's message when
					// they exist.
					if (error.getResponse() != null) {
						detail = new String(((TypedByteArray) error.getResponse().getBody()).getBytes()) + "\n";
					} else {
						detail = "";
					}
					if (error.getCause() != null) {
						detail = detail + error.getCause().getMessage();
					}

					dialog.dismiss();
					showErrorDialog(null, getString(R.string.title_network_error) + "\n\n" + detail, "UploadImageErrorDialog");
				}
			}));
		} catch (Exception ex) {
			// just in case
			Log.v("MainActivity", ex.toString());
		}
	}

	private void uploadJobPhotos(List<Bitmap> bitmaps) {

		if (UserSession.getInstance(this).getActiveJobIndex() <= 0) {
			return;
		}

		// show progress dialog to get uploading status
		final ProgressDialog dialog = new ProgressDialog(this, 0);
		dialog.setMessage(getString(R.string.label_uploading_photo));
		dialog.show();

		UploadJobImagesRequest imageRequest = new UploadJobImagesRequest();
		imageRequest.ImageList = new ArrayList<>();

		for (Bitmap bitmap : bitmaps) {

			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			// A mutable copy is compressed and then recycled, so the caller's bitmaps are left
			// untouched.
			Bitmap photo = bitmap.copy(bitmap.getConfig(), true);
			photo.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);

			byte[] imageData = byteArrayOutputStream.toByteArray();

			// the picture is sent with Base64 encoding
			String encodedFile = Base64.encodeToString(imageData, Base64.DEFAULT);

			imageRequest.ImageList.add(encodedFile);

			if (!photo.isRecycled()) {
				photo.recycle();
			}
		}

		imageRequest.JobRequestID = UserSession.getInstance(this).getActiveJobIndex();

		WebServiceUtils.getTssService(this).uploadJobRequestImages(imageRequest, whenResumed(new Callback<UploadJobImagesResponse>() {
			@Override
			public void success(UploadJobImagesResponse result, Response response) {

				if (result != null && result.getReturnCode() == 200)
				{
					// update the view to include these photos
					dialog.dismiss();

					Toast.makeText(MainActivity.this, R.string.label_uploaded_photo, Toast.LENGTH_SHORT).show();

					// add the photos in the currently displayed fragment
					if (result.Item != null) {
						Fragment fragment = currentFragment();
						if (fragment instanceof CompleteJobFragment) {

							((CompleteJobFragment)fragment).setPhotos(result.Item);
						}
					}
				}
				else
				{
					dialog.dismiss();
					// Failures here show a toast, unlike uploadPhotoFiles, which shows an error
					// dialog with details.
					Toast.makeText(MainActivity.this, R.string.label_upload_photo_failed, Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void failure(RetrofitError error) {

				dialog.dismiss();
				Toast.makeText(MainActivity.this, R.string.label_upload_photo_failed, Toast.LENGTH_SHORT).show();
			}
		}));
	}
}
