/*
 * Singleton that scans for iBeacon regions read from the "beacons_config" setting and runs each
 * region's triggers when the device enters or leaves it. checkPermissionToStartMonitoring only
 * goes ahead when all of these hold: BLE hardware, Bluetooth and location permissions, the
 * "beacons_enabled" flag and the During schedule period. It then either starts scanning or shows a
 * one-time prompt to turn Bluetooth on. startMonitoring builds Kontakt regions, links each to its
 * GOBeaconRegion and registers this object as listener once the scan service is ready. onEvent and
 * onScanStop map SDK events back through the shared regionProvider and call fireTriggers, which
 * also reports each fired trigger to metrics.
 */
package com.allevan.android.goevent.goframework.manager;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.allevan.android.goevent.derivation.Constants;
import com.allevan.android.goevent.goframework.beacons.GOBeaconRegionProvider;
import com.allevan.android.goevent.goframework.beacons.model.GOBeaconRegion;
import com.allevan.android.goevent.goframework.beacons.model.trigger.GOBeaconTrigger;
import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.goframework.util.PermissionHelper;
import com.kontakt.sdk.android.ble.configuration.ActivityCheckConfiguration;
import com.kontakt.sdk.android.ble.configuration.ForceScanConfiguration;
import com.kontakt.sdk.android.ble.configuration.ScanPeriod;
import com.kontakt.sdk.android.ble.configuration.scan.IBeaconScanContext;
import com.kontakt.sdk.android.ble.configuration.scan.ScanContext;
import com.kontakt.sdk.android.ble.connection.OnServiceReadyListener;
import com.kontakt.sdk.android.ble.device.BeaconRegion;
import com.kontakt.sdk.android.ble.discovery.BluetoothDeviceEvent;
import com.kontakt.sdk.android.ble.discovery.EventType;
import com.kontakt.sdk.android.ble.discovery.ibeacon.IBeaconDeviceEvent;
import com.kontakt.sdk.android.ble.manager.ProximityManager;
import com.kontakt.sdk.android.ble.manager.ProximityManagerContract;
import com.kontakt.sdk.android.common.KontaktSDK;
import com.kontakt.sdk.android.common.profile.IBeaconRegion;
import com.kontakt.sdk.android.manager.KontaktProximityManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

public class GOBeaconManager implements GOManager, ProximityManager.ProximityListener {
	
	public static final String LOG_TAG = GOBeaconManager.class.getSimpleName();

	/**
	 * Passed to startActivityForResult when asking the system to enable Bluetooth, so the calling
	 * activity can recognise that result.
	 */
	public static final int REQUEST_CODE_ENABLE_BLUETOOTH = 8003;
	private static GOBeaconManager instance;
	/**
	 * Application context when available, so the long-lived singleton does not keep an Activity;
	 * falls back to the given context if getApplicationContext returns null.
	 */
	private Context appContext;
	/**
	 * Set by startMonitoring and never cleared in this class; flush reads it to decide whether to
	 * restart scanning after stopping it.
	 */
	private boolean monitoring = false;
	private ProximityManagerContract proximityManager;
	private Collection<IBeaconRegion> beaconRegions;
	private ScanContext scanContext;
	/**
	 * Rebuilt on every startMonitoring call; onEvent and onScanStop read it, so they rely on
	 * startMonitoring having run first.
	 */
	private GOBeaconRegionProvider<IBeaconRegion> regionProvider;
	/**
	 * Kept so isPermissionPromptShowing can ask PermissionHelper whether this same location
	 * request is still on screen.
	 */
	private PermissionHelper.RequestPermissionListener permissionListener;
	/**
	 * The Bluetooth prompt from startMonitoringOrPrompt, kept so a second prompt is not stacked
	 * while it is visible.
	 */
	private AlertDialog alertDialog;

	private GOBeaconManager(Context context) {
		appContext = context.getApplicationContext();
		if (appContext == null) {
			appContext = context;
		}
	}

	/**
	 * Only the first call creates the instance; the context passed on later calls is ignored.
	 */
	public static GOBeaconManager from(Context context) {
		if (instance == null) {
			instance = new GOBeaconManager(context);
		}
		return instance;
	}

	public void startMonitoring() {
		monitoring = true;

		beaconRegions = new ArrayList<>();
		regionProvider = new GOBeaconRegionProvider<>(appContext, GOConfigManager.from(appContext).getString("beacons_config"));
		// With no configured regions nothing more happens: the SDK is not initialized, no scan
		// starts and proximityManager keeps its previous value, although monitoring is already
		// true.
		if (!regionProvider.getGoBeaconRegion().isEmpty()) {
			for (GOBeaconRegion<IBeaconRegion> goBeaconRegion : regionProvider.getGoBeaconRegion()) {
				// Each configured UUID/major/minor becomes an SDK region; attaching it lets
				// regionProvider.findGoBeaconRegion map an event's region back to this
				// GOBeaconRegion.
				BeaconRegion beaconRegion = new BeaconRegion.Builder().setProximity(goBeaconRegion.getUuid()).setMajor(goBeaconRegion.getMajor()).setMinor(goBeaconRegion.getMinor()).build();
				goBeaconRegion.attachManufacturerBeaconRegion(beaconRegion);

				beaconRegions.add(beaconRegion);
			}

			KontaktSDK.initialize(appContext);
			proximityManager = new KontaktProximityManager(appContext);

			// Only enter and leave events are requested, matching the two cases onEvent handles.
			IBeaconScanContext iBeaconScanContext = new IBeaconScanContext.Builder()
					.setIBeaconRegions(beaconRegions)
					.setEventTypes(Arrays.asList(EventType.SPACE_ENTERED, EventType.SPACE_ABANDONED))
					.build();
			// Both ScanPeriod durations are 10 seconds, converted to 10,000 ms each.
			scanContext = new ScanContext.Builder()
					.setScanPeriod(new ScanPeriod(TimeUnit.SECONDS.toMillis(10), TimeUnit.SECONDS.toMillis(10)))
					.setScanMode(0)
					.setActivityCheckConfiguration(ActivityCheckConfiguration.DISABLED)
					.setForceScanConfiguration(ForceScanConfiguration.DISABLED)
					.setIBeaconScanContext(iBeaconScanContext).build();

			proximityManager.initializeScan(scanContext, new OnServiceReadyListener() {
				@Override
				public void onServiceReady() {
					// The listener is attached only once the service connects, so no events reach
					// onEvent before then; on connection failure nothing is attached and the
					// failure is only logged.
					proximityManager.attachListener(GOBeaconManager.this);
					Log.d(LOG_TAG, "monitoring ready");
				}

				@Override
				public void onConnectionFailure() {
					Log.e(LOG_TAG, "monitoring failed to start");
				}
			});
		}
	}
	
	public void stopMonitoring() {
		// Only a connected manager is detached and disconnected; one that never started or failed
		// to connect is left as is.
		if (proximityManager != null && proximityManager.isConnected()) {
			proximityManager.detachListener(this);
			proximityManager.disconnect();
		}
	}

	/**
	 * Conditions are checked in order and short-circuit, so an open prompt stops all further
	 * checks. The last condition prevents starting a second scan while one is already connected.
	 */
	public void checkPermissionToStartMonitoring(final Activity activity) {
		if (!isPermissionPromptShowing(activity)
				&& activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
				&& hasBluetoothPermissions()
				&& GOConfigManager.from(appContext).getBoolean("beacons_enabled")
				&& GOConfigManager.from(appContext).getCurrentPeriod() == Constants.GOSchedulePeriod.During
				&& (proximityManager==null || !proximityManager.isConnected())) {

			// Without location permission, the request is made and monitoring continues only from
			// the grant callback; a refusal just logs.
			if (isLocationGranted()) {
				startMonitoringOrPrompt(activity);
			} else {
				permissionListener = new PermissionHelper.RequestPermissionListener() {
					@Override
					public void onRequestPermissionsGranted(int requestCode, String[] permissions, int[] grantResults) {
						startMonitoringOrPrompt(activity);
					}

					@Override
					public void onRequestPermissionsRefused(int requestCode, String[] permissions, int[] grantResults) {
						Log.w(LOG_TAG, Manifest.permission.ACCESS_FINE_LOCATION + " refused; not monitoring");
					}

					@Override
					public void moreExplanationsNeeded(String permission, int requestCode) {

					}
				};
				PermissionHelper.with(activity).checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, permissionListener);
			}

		}
	}

	/**
	 * Starts at once when Bluetooth is on; otherwise the prompt appears only while the
	 * BEACON_PREFS flag is unset, so after one dismissal later calls do nothing while Bluetooth
	 * stays off.
	 */
	private void startMonitoringOrPrompt(final Activity activity) {
		if (isBluetoothEnable()) {
			startMonitoring();
		} else {
			SharedPreferences prefs = appContext.getSharedPreferences(GOUtils.BEACON_PREFS, Context.MODE_PRIVATE);
			if (!prefs.getBoolean("WELCOME_ALERT_BEACON_ALREADY_OPENED", false)) {
				String title = GOTextManager.from(appContext).getString(106601);
				String message = GOTextManager.from(appContext).getString(106602);

				alertDialog = new AlertDialog.Builder(activity).create();
				alertDialog.setTitle(title);
				alertDialog.setMessage(message);
				alertDialog.setCanceledOnTouchOutside(false);
				// The flag is written on any dismissal, whichever button closed the dialog.
				alertDialog.setOnDismissListener(new AlertDialog.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						appContext
							.getSharedPreferences(GOUtils.BEACON_PREFS, Context.MODE_PRIVATE)
							.edit()
							.putBoolean("WELCOME_ALERT_BEACON_ALREADY_OPENED", true)
							.apply();
					}
				});

				alertDialog.setButton(Dialog.BUTTON_POSITIVE, GOTextManager.from(appContext).getString(100), new Dialog.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Bluetooth is checked again because it may have been enabled while the
						// dialog was open; if it is still off, the system enable screen is
						// requested and scanning is not started in this branch.
						if (!isBluetoothEnable()) {
							Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
							activity.startActivityForResult(intent, REQUEST_CODE_ENABLE_BLUETOOTH);
						} else {
							startMonitoring();
						}
					}
				});

				// CANCEL BUTTON
				alertDialog.setButton(Dialog.BUTTON_NEGATIVE, GOTextManager.from(appContext).getString(105), new Dialog.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Log.w(LOG_TAG, "Bluetooth not accessible; Not Monitoring");
					}
				});
				alertDialog.show();
			}
		}
	}

	/**
	 * True while this class's Bluetooth dialog is visible or PermissionHelper reports the same
	 * location popup already displayed.
	 */
	private boolean isPermissionPromptShowing(Activity activity) {
		return (alertDialog != null && alertDialog.isShowing())
				|| (permissionListener != null && PermissionHelper.with(activity).isSamePermissionPopupIsAlreadyDisplayed(permissionListener));
	}
	
	@Override
	public void onEvent(BluetoothDeviceEvent event) {
		// The cast relies on the scan context holding only an iBeacon configuration.
		IBeaconDeviceEvent iBeaconDeviceEvent = (IBeaconDeviceEvent)event;
		EventType eventType = iBeaconDeviceEvent.getEventType();

		Log.d(LOG_TAG, eventType + " fired");

		// Events whose region the provider cannot match are ignored.
		GOBeaconRegion<IBeaconRegion> goBeaconRegion = regionProvider.findGoBeaconRegion(iBeaconDeviceEvent.getRegion());
		if (goBeaconRegion != null) {
			switch (eventType) {
			case SPACE_ENTERED: //region entered
				// Region state is updated before triggers run; onScanStop later reads it through
				// hasLeft.
				goBeaconRegion.enter();
				fireTriggers(goBeaconRegion, GOBeaconTrigger.TriggerMode.onEnter);
				break;
			case SPACE_ABANDONED: //region exit
				goBeaconRegion.leave();
				fireTriggers(goBeaconRegion, GOBeaconTrigger.TriggerMode.onExit);
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onScanStart() {
		Log.d(LOG_TAG, "scan started");
	}

	@Override
	public void onScanStop() {
		Log.d(LOG_TAG, "scan stopped");
		// Scanning ends itself at the close of a scan cycle once the schedule is no longer During,
		// but the monitoring flag stays true.
		if (GOConfigManager.from(appContext).getCurrentPeriod() != Constants.GOSchedulePeriod.During) {
			stopMonitoring();
		}
		// After every scan stop, regions whose hasLeft is true fire their onExit triggers, in
		// addition to those fired from SPACE_ABANDONED in onEvent.
		for (GOBeaconRegion<IBeaconRegion> goBeaconRegion : regionProvider.getGoBeaconRegion()) {
			if (goBeaconRegion.hasLeft()) {
				fireTriggers(goBeaconRegion, GOBeaconTrigger.TriggerMode.onExit);
			}
		}
	}

	@Override
	public void flush(Context context) {
		stopMonitoring();
		if (monitoring) {
			startMonitoring();
		}
	}

	/**
	 * Each trigger decides through shouldRespondOnEnterExit; every fired one sends a metrics label
	 * of region identifier and trigger id joined by "_", e.g. region "hall" with trigger 3 gives
	 * "hall_3".
	 */
	private void fireTriggers(GOBeaconRegion<IBeaconRegion> goBeaconRegion, GOBeaconTrigger.TriggerMode triggerMode) {
		for (GOBeaconTrigger trigger : goBeaconRegion.getTriggers()) {
			trigger.shouldRespondOnEnterExit(triggerMode, appContext);
			if (trigger.shouldRespondOnEnterExit(triggerMode, appContext)) {
				trigger.fire(appContext);
				GOMetricsManager.from(appContext).sendEvent("feature_beacon", "trigger", goBeaconRegion.getIdentifier() + "_" + trigger.getId(), null);

			}
		}
	}

	/**
	 * Overload with an empty click listener, so the single button just closes the dialog.
	 */
	public void displayAlert(Context context,String title, String message, String buttonTexte) {
		this.displayAlert(context,title, message, buttonTexte, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
	}

	/**
	 * Uses a local dialog, not the alertDialog field, so isPermissionPromptShowing does not see
	 * it.
	 */
	public void displayAlert(Context context,String title, String message, String buttonTexte, DialogInterface.OnClickListener onClickListener) {
		AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, buttonTexte, onClickListener);
		alertDialog.show();
	}

	/**
	 * False on devices with no Bluetooth adapter, where getDefaultAdapter returns null.
	 */
	public boolean isBluetoothEnable() {
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		return bluetoothAdapter!=null && bluetoothAdapter.isEnabled();
	}

	public boolean isLocationGranted() {
		return ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Both BLUETOOTH and BLUETOOTH_ADMIN must be granted.
	 */
	private boolean hasBluetoothPermissions() {
		return ContextCompat.checkSelfPermission(appContext, Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(appContext, Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED;
	}
}
