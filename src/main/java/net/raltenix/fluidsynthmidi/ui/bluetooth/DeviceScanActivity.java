/*
 * On each resume, checks the scan permissions through Assent and starts a low-latency scan
 * filtered by one service UUID, or requests the permissions first when any is missing; every pause
 * stops the scan. Each result adds an unseen device to mDevices and its label to mAdapter in the
 * same step, so a list position indexes both. A tap stops the scan and asks MidiManager to open
 * the device, adding any opened device to a static list.
 */
package net.raltenix.fluidsynthmidi.ui.bluetooth;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.media.midi.MidiDevice;
import android.media.midi.MidiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.assent.Assent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.raltenix.fluidsynthmidi.R;

/**
 * Scans for Bluetooth LE devices that offer the MIDI service and opens the chosen one through
 * MidiManager, so that its ports show among the main screen's.
 */
public class DeviceScanActivity extends AppCompatActivity {

    /**
     * Only advertisements that carry this service UUID reach mScanCallback.
     */
    private static final ParcelUuid MIDI_SERVICE_UUID =
            ParcelUuid.fromString("03B80E5A-EDE8-4B33-A751-6CE34EC4C700");
    /**
     * The request code Assent uses for the scan permissions.
     */
    private static final int REQUEST_PERMISSION = 11;

    /**
     * Opened devices stay open after this screen closes.
     */
    private static final List<MidiDevice> OPEN_DEVICES = new ArrayList<>();

    /**
     * Grows in step with mAdapter, one label per device, so list position i is mDevices.get(i).
     */
    private final List<BluetoothDevice> mDevices = new ArrayList<>();
    private ArrayAdapter<String> mAdapter;
    private BluetoothLeScanner mScanner;

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            // A device is reported again on repeated scan results; BluetoothDevice equality by
            // address keeps it to one entry.
            if (!mDevices.contains(device)) {
                mDevices.add(device);
                String name = device.getName();
                // Falls back to the device's address when it has no name or an empty one.
                mAdapter.add(TextUtils.isEmpty(name) ? device.getAddress() : name);
            }
        }
    };

    /**
     * From API level S on, the Bluetooth scan and connect permissions are needed in addition to
     * fine location; earlier levels need only location.
     */
    private static String[] scanPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
        }
        return new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_scan);
        // Binds Assent to this activity so that it can request permissions and deliver results;
        // onResume binds it again, and onPause releases it only when finishing.
        Assent.setActivity(this, this);

        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView list = findViewById(R.id.device_list);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener((parent, view, position, id) -> openDevice(mDevices.get(position)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        Assent.setActivity(this, this);
        String[] permissions = scanPermissions();
        // Stays true only if every permission is already granted.
        boolean granted = true;
        for (String permission : permissions) {
            granted &= Assent.isPermissionGranted(permission);
        }
        if (granted) {
            startScan();
        } else {
            // If any permission is denied, no scan starts and the list stays empty until the next
            // resume asks again.
            Assent.requestPermissions(result -> {
                if (result.allPermissionsGranted()) {
                    startScan();
                }
            }, REQUEST_PERMISSION, permissions);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopScan();
        // The activity stays bound across ordinary pauses, such as the permission dialog's, so the
        // result callback can still run.
        if (isFinishing()) {
            Assent.setActivity(this, null);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the grant results to Assent, which runs the callback given in onResume.
        Assent.handleResult(permissions, grantResults);
    }

    private void startScan() {
        BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        // Null when there is no manager, no adapter or Bluetooth is off; mScanner stays null then,
        // so stopScan does nothing.
        mScanner = adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
        if (mScanner == null) {
            Toast.makeText(this, R.string.bluetooth_not_available, Toast.LENGTH_LONG).show();
            return;
        }
        ScanFilter filter = new ScanFilter.Builder().setServiceUuid(MIDI_SERVICE_UUID).build();
        mScanner.startScan(Collections.singletonList(filter),
                new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
                mScanCallback);
    }

    private void stopScan() {
        if (mScanner != null) {
            // Nulling the scanner makes a second call, such as onPause after openDevice, do
            // nothing.
            mScanner.stopScan(mScanCallback);
            mScanner = null;
        }
    }

    private void openDevice(BluetoothDevice device) {
        // The scan is not restarted here; the next onResume starts it again.
        stopScan();
        MidiManager midiManager = (MidiManager) getSystemService(MIDI_SERVICE);
        // The callback runs on the main looper, and a null device means the open failed; the toast
        // uses the application context because this activity may already be gone.
        midiManager.openBluetoothDevice(device, midiDevice -> {
            if (midiDevice != null) {
                OPEN_DEVICES.add(midiDevice);
            }
            Toast.makeText(getApplicationContext(), midiDevice != null
                    ? R.string.bluetooth_device_opened : R.string.bluetooth_device_failed, Toast.LENGTH_SHORT).show();
        }, new Handler(Looper.getMainLooper()));
    }
}
