/*
 * Checks that a Bluetooth LE device advertising the MIDI service shows up by name in
 * DeviceScanActivity's list, that tapping it reports the device opened, and that MainActivity then
 * offers it as a source port. Permissions, the enabled state and one scan result are all set on
 * the shadow adapter before the activity is built. The scan activity is torn down before the main
 * screen starts, so the opened port must outlive it.
 */
package net.raltenix.fluidsynthmidi.ui.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.widget.ListView;
import android.widget.Spinner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

import net.raltenix.fluidsynthmidi.Host;
import net.raltenix.fluidsynthmidi.R;
import net.raltenix.fluidsynthmidi.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeviceScanActivityTest {

    private final Host host = new Host();

    /**
     * An advertisement that offers the Bluetooth MIDI service.
     */
    private static ScanRecord midiAdvertisement() {
        UUID uuid = UUID.fromString("03B80E5A-EDE8-4B33-A751-6CE34EC4C700");
        // 18 bytes in all: a length byte of 17 counts the type byte and the 16 UUID bytes after
        // it. Little-endian order with the low half written first stores the UUID byte-reversed,
        // which is how advertisements carry 128-bit UUIDs.
        ByteBuffer bytes = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN);
        // 0x07 is the advertising data type for a complete list of 128-bit service UUIDs.
        bytes.put((byte) 17).put((byte) 0x07);
        bytes.putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits());
        return ScanRecord.parseFromBytes(bytes.array());
    }

    @Test
    public void chosenScanResultIsOpenedAndListedAmongMainScreenPorts() {
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = host.app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("BLE Keys");
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, midiAdvertisement(), -50, 0L));

        ActivityController<DeviceScanActivity> controller = Robolectric.buildActivity(DeviceScanActivity.class).setup();
        Host.idle();
        ListView list = controller.get().findViewById(R.id.device_list);
        assertEquals("BLE Keys", list.getItemAtPosition(0));

        list.performItemClick(null, 0, 0);
        Host.idle();
        assertEquals(host.app.getString(R.string.bluetooth_device_opened), ShadowToast.getTextOfLatestToast());
        controller.pause().stop().destroy();

        MainActivity main = host.startMain().get();
        Spinner ports = main.findViewById(R.id.spinner_synth_sender);
        // Position 1 is the first port entry, and its label is the device name followed by a
        // bracketed index, here 0.
        assertEquals("BLE Keys [0]", ports.getItemAtPosition(1).toString());
    }
}
