/*
 * Shows a checklist that must be satisfied before receiving: Bluetooth on, permission to write
 * system settings, location services on, coarse location permission granted, and Wi-Fi on. Each
 * requirement has a button that opens a system screen or permission request, and a check icon
 * shown once it is met. Results come back through onActivityResult, onRequestPermissionsResult and
 * a Wi-Fi broadcast receiver, each calling the matching set*State method, which refreshes a flag
 * and re-evaluates the Done button. When all five flags are true, startTransfer or the Done button
 * broadcasts a request to switch to the receive fragment.
 */
package com.zennonix.shareme.fragment;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;

import com.genonbeta.android.framework.app.Fragment;
import com.genonbeta.android.framework.app.FragmentImpl;
import com.genonbeta.android.framework.ui.callback.SnackbarSupport;
import com.zennonix.shareme.R;
import com.zennonix.shareme.activity.ConnectionManagerActivity;

public class ReceivePreparationsFragment extends Fragment implements SnackbarSupport, FragmentImpl {

    /**
     * Request codes let onActivityResult tell results apart; REQUEST_ENABLE_LOCATION has no branch
     * of its own and reaches setLocationState through the final else.
     */
    private static final int REQUEST_ENABLE_BT = 101;
    private static final int REQUEST_ENABLE_HOTSPOT = 102;
    private static final int REQUEST_ENABLE_LOCATION = 103;
    private static final int REQUEST_COARSE_LOCATION = 104;
    private static final int REQUEST_ENABLE_WIFI = 105;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Cached requirement flags, refreshed by the set*State methods and read together by
     * startTransfer and setDoneButtonState; initialised to false so the && chains never unbox
     * null.
     */
    private Boolean isBluetoothEnabled = false;
    private Boolean isSystemSettingsWritable = false;
    private Boolean isLocationAvailable = false;
    /**
     * Shares its name with the isCoarseLocationEnabled() method; Java keeps fields and methods
     * apart, so the parentheses decide which is meant (the same holds for isWifiEnabled).
     */
    private Boolean isCoarseLocationEnabled = false;
    private Boolean isWifiEnabled = false;
    private ImageView ivBtEnabled;
    private ImageView ivHotspotEnabled;
    private ImageView ivLocationEnabled;
    private ImageView ivWifiEnabled;
    private ImageView ivBackBtn;
    private ConstraintLayout systemSettingLayout;
    private Button hotspotPermissionButton;
    private Button enableBluetoothButton;
    private Button locationPermissionButton;
    private Button doneButton;
    private Button wifiPermissionButton;
    /**
     * Replaced with a new instance on every onStart, so it always holds the receiver currently
     * registered.
     */
    private BroadcastReceiver wifiBroadcastReceiver;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_receive_preparation, container, false);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        ivBackBtn = view.findViewById(R.id.back_btn);
        ivBtEnabled = view.findViewById(R.id.ivBluetoothEnabled);
        ivHotspotEnabled = view.findViewById(R.id.ivHotspotEnabled);
        ivLocationEnabled = view.findViewById(R.id.ivLocationEnabled);
        ivWifiEnabled = view.findViewById(R.id.ivWifiEnabled);
        doneButton = view.findViewById(R.id.btnDone);
        systemSettingLayout = view.findViewById(R.id.clHotspotPreparation);

        ivBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requireActivity().onBackPressed();
            }
        });
        enableBluetoothButton = view.findViewById(R.id.btnBluetooth);
        enableBluetoothButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enableBluetooth();
            }
        });
        wifiPermissionButton = view.findViewById(R.id.btnWifi);
        wifiPermissionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enableWifi();
            }
        });
        hotspotPermissionButton = view.findViewById(R.id.btnHotspot);
        hotspotPermissionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enableHotspot();
            }
        });
        locationPermissionButton = view.findViewById(R.id.btnLocation);
        locationPermissionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When both are missing, the permission dialog and the location settings screen
                // are launched back to back; otherwise only the missing piece is requested.
                // Example: permission granted but location off goes to the final else and opens
                // settings only.
                if(!isCoarseLocationEnabled && !isLocationAvailable){
                    enableCoarseLocation();
                    enableLocation();
                }else if(!isCoarseLocationEnabled) {
                    enableCoarseLocation();
                }else{
                    enableLocation();
                }
            }
        });
        // The row is hidden only here at view creation; setHotspotState never hides it, so
        // granting the permission later leaves it visible with its check icon.
        if (checkSystemSettingsPermission()) {
            systemSettingLayout.setVisibility(View.GONE);
        }
        // Sends the same switch request as startTransfer; it is clickable only while
        // setDoneButtonState has enabled it.
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateFragment(ConnectionManagerActivity.AvailableFragment.Receive);
            }
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The receiver is registered first and every flag is refreshed before startTransfer reads
        // them; calling startTransfer earlier would test values left from the previous start.
        registerBroadcastListenerForWifi();
        setBluetoothState();
        setHotspotState();
        setLocationState();
        setWifiState();
        startTransfer();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the registration in onStart; both use the activity, so the receiver is
        // unregistered from the same context it was registered on.
        requireActivity().unregisterReceiver(wifiBroadcastReceiver);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is ignored for every branch; the state is re-read from the system instead, so
        // a cancelled screen simply leaves the button visible.
        if (requestCode == REQUEST_ENABLE_BT) {
            setBluetoothState();
        } else if (requestCode == REQUEST_ENABLE_HOTSPOT) {
            setHotspotState();
        } else if (requestCode == REQUEST_ENABLE_WIFI) {
            // The Wi-Fi result code is only logged; setWifiState decides from the real adapter
            // state.
            Log.d("WifiIssue", String.valueOf(resultCode));
            setWifiState();
        } else {
            setLocationState();
        }
    }

    private void startTransfer() {
        // Runs only from onStart, so a requirement met through onActivityResult while the fragment
        // stays started just enables Done instead of switching automatically.
        if (isBluetoothEnabled && isSystemSettingsWritable && isLocationAvailable && isCoarseLocationEnabled && isWifiEnabled) {
            updateFragment(ConnectionManagerActivity.AvailableFragment.Receive);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Other codes, including the code 1 used for WRITE_SETTINGS in enableHotspot, are ignored
        // here; that request is made on the activity, so its result is delivered there.
        if (requestCode == REQUEST_COARSE_LOCATION) {
            setLocationState();
        }
    }

    void registerBroadcastListenerForWifi() {
        wifiBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Guards against a null action before comparing.
                if (action != null && action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                    setWifiState();
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        requireActivity().registerReceiver(wifiBroadcastReceiver, intentFilter);
    }

    boolean isWifiEnabled(){
        // Uses the application context to obtain the WifiManager.
        WifiManager wifiManager = (WifiManager) requireContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager.isWifiEnabled();
    }
    void setBluetoothState() {
        // Every set*State method follows this pattern: set the flag, show either the button or the
        // check icon, then recompute the Done button.
        if (bluetoothAdapter.isEnabled()) {
            isBluetoothEnabled = true;
            enableBluetoothButton.setVisibility(View.GONE);
            ivBtEnabled.setVisibility(View.VISIBLE);
        } else {
            isBluetoothEnabled = false;
            enableBluetoothButton.setVisibility(View.VISIBLE);
            ivBtEnabled.setVisibility(View.GONE);
        }
        setDoneButtonState();
    }
    void setHotspotState() {
        // Reuses the same version-aware check as the initial row hiding in onCreateView.
        if (checkSystemSettingsPermission()) {
            isSystemSettingsWritable = true;
            hotspotPermissionButton.setVisibility(View.GONE);
            ivHotspotEnabled.setVisibility(View.VISIBLE);
        } else {
            isSystemSettingsWritable = false;
            hotspotPermissionButton.setVisibility(View.VISIBLE);
            ivHotspotEnabled.setVisibility(View.GONE);
        }
        setDoneButtonState();
    }
    void setWifiState() {
        if (isWifiEnabled()) {
            isWifiEnabled = true;
            wifiPermissionButton.setVisibility(View.GONE);
            ivWifiEnabled.setVisibility(View.VISIBLE);
        } else {
            isWifiEnabled = false;
            wifiPermissionButton.setVisibility(View.VISIBLE);
            ivWifiEnabled.setVisibility(View.GONE);
        }
        setDoneButtonState();
    }

    boolean checkSystemSettingsPermission() {
        // From API 23 writing settings is a special access checked with canWrite; below that it is
        // checked as an ordinary permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(requireContext());
        } else {
            return ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_SETTINGS) == PackageManager.PERMISSION_GRANTED;
        }
    }

    void setLocationState() {
        // Maps two system checks onto two flags; the check icon appears only when both hold.
        // Example: location on but permission denied sets isLocationAvailable true,
        // isCoarseLocationEnabled false, and keeps the button visible.
        if (isLocationEnabled() && isCoarseLocationEnabled()) {
            isLocationAvailable = true;
            isCoarseLocationEnabled = true;
            locationPermissionButton.setVisibility(View.GONE);
            ivLocationEnabled.setVisibility(View.VISIBLE);
        } else if(isLocationEnabled()) {
            isLocationAvailable = true;
            isCoarseLocationEnabled = false;
            locationPermissionButton.setVisibility(View.VISIBLE);
            ivLocationEnabled.setVisibility(View.GONE);
        }else if(isCoarseLocationEnabled()){
            isLocationAvailable = false;
            isCoarseLocationEnabled = true;
            locationPermissionButton.setVisibility(View.VISIBLE);
            ivLocationEnabled.setVisibility(View.GONE);
        }else{
            isLocationAvailable = false;
            isCoarseLocationEnabled = false;
            locationPermissionButton.setVisibility(View.VISIBLE);
            ivLocationEnabled.setVisibility(View.GONE);
        }
        setDoneButtonState();
    }

    boolean isLocationEnabled() {
        // LocationManagerCompat answers whether location services are on across platform versions.
        return LocationManagerCompat.isLocationEnabled((LocationManager) requireContext().getSystemService(Context.LOCATION_SERVICE));
    }

    boolean isCoarseLocationEnabled() {
        return ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    void enableCoarseLocation() {
        // Uses the fragment's requestPermissions so the result reaches this fragment's
        // onRequestPermissionsResult.
        requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_COARSE_LOCATION);
    }

    void enableBluetooth() {
        // Does nothing if Bluetooth is already on; otherwise the system enable dialog returns
        // through REQUEST_ENABLE_BT.
        if (!bluetoothAdapter.isEnabled()) {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
        }
    }
    void enableWifi() {
        // Apps can no longer toggle Wi-Fi themselves from Android Q on, so open the settings page instead
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), REQUEST_ENABLE_WIFI);
        }else{
            WifiManager wifiManager = (WifiManager) requireContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // No activity result follows this direct toggle; the state change arrives through the
            // WIFI_STATE_CHANGED broadcast receiver.
            wifiManager.setWifiEnabled(true);
        }
    }
    void enableLocation() {
        // The returned code matches no explicit branch and is handled by the else in
        // onActivityResult.
        startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_ENABLE_LOCATION);
    }

    void enableHotspot(){
        // The package URI opens the write-settings page for this app; the result returns under
        // REQUEST_ENABLE_HOTSPOT and setHotspotState re-checks canWrite.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(requireContext())) {
            try {
                startActivityForResult(
                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
                                .setData(Uri.parse("package:" + requireContext().getPackageName()))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        REQUEST_ENABLE_HOTSPOT);
            } catch (ActivityNotFoundException e) {
                // Fall back to the app details page when the write settings screen is unavailable
                startActivityForResult(
                        new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                .setData(Uri.parse("package:" + requireContext().getPackageName()))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        REQUEST_ENABLE_HOTSPOT);
            }
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_SETTINGS) != PackageManager.PERMISSION_GRANTED) {
            // The result of this request is not handled in this fragment, so the hotspot row
            // updates only when setHotspotState next runs, such as in onStart.
            ActivityCompat.requestPermissions(requireActivity(), new String[]{Manifest.permission.WRITE_SETTINGS}, 1);
        }
    }

    public void updateFragment(ConnectionManagerActivity.AvailableFragment fragment) {
        // Skipped when the fragment is detached; the enum is sent by its toString name for
        // ConnectionManagerActivity to read.
        if (getContext() != null)
            getContext().sendBroadcast(new Intent(ConnectionManagerActivity.ACTION_CHANGE_FRAGMENT)
                    .putExtra(ConnectionManagerActivity.EXTRA_FRAGMENT_ENUM, fragment.toString()));
    }
    void setDoneButtonState(){
        // Done is enabled only when all five requirement flags are true at once.
        doneButton.setEnabled(isBluetoothEnabled && isSystemSettingsWritable && isLocationAvailable && isCoarseLocationEnabled && isWifiEnabled);
    }
}
