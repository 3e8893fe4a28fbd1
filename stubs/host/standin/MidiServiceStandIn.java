/*
 * Stand-in for Android's MIDI service (the system's MidiService), which Robolectric lacks: an
 * IMidiManager binder that the real MidiManager and MidiDeviceService talk to. As the system's
 * service does, it finds the MIDI device services in the manifest through their meta-data xml,
 * lists them with the devices that callers add, opens devices (creating a device's service on
 * first use), passes status changes on to the registered listeners and opens Bluetooth devices
 * as plain devices with one input and one output port.
 */
package standin;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.XmlResourceParser;
import android.media.midi.IMidiDeviceListener;
import android.media.midi.IMidiDeviceOpenCallback;
import android.media.midi.IMidiDeviceServer;
import android.media.midi.IMidiManager;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiDeviceServer;
import android.media.midi.MidiDeviceService;
import android.media.midi.MidiDeviceStatus;
import android.media.midi.MidiManager;
import android.media.midi.MidiReceiver;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowServiceManager;
import org.xmlpull.v1.XmlPullParser;

public class MidiServiceStandIn extends IMidiManager.Default {

    private final Context mContext;
    private final MidiManager mOwnManager = new MidiManager(this);
    private final Map<Integer, MidiDeviceInfo> mDevices = new LinkedHashMap<>();
    private final Map<Integer, IMidiDeviceServer> mServers = new LinkedHashMap<>();
    private final Map<Integer, MidiDeviceStatus> mStatuses = new LinkedHashMap<>();
    private final List<IMidiDeviceListener> mListeners = new ArrayList<>();
    private int mNextId = 1;

    private MidiServiceStandIn(Context context) {
        mContext = context;
        findDeviceServices();
    }

    /**
     * Registers the stand-in as the MIDI service; call it before the first MidiManager is made.
     */
    public static MidiServiceStandIn install(Context context) {
        MidiServiceStandIn standIn = new MidiServiceStandIn(context);
        ShadowServiceManager.addBinderService(Context.MIDI_SERVICE, IMidiManager.class, standIn);
        return standIn;
    }

    /**
     * Only services of this context's own package are looked for, and none is skipped for lacking
     * the BIND_MIDI_DEVICE_SERVICE permission, whereas the system's service scans every installed
     * package and skips a service that does not require that permission.
     */
    private void findDeviceServices() {
        PackageManager pm = mContext.getPackageManager();
        Intent intent = new Intent(MidiDeviceService.SERVICE_INTERFACE).setPackage(mContext.getPackageName());
        for (ResolveInfo resolveInfo : pm.queryIntentServices(intent, PackageManager.GET_META_DATA)) {
            ServiceInfo serviceInfo = resolveInfo.serviceInfo;
            if (serviceInfo.metaData == null) {
                continue;
            }
            int xml = serviceInfo.metaData.getInt(MidiDeviceService.SERVICE_INTERFACE);
            try (XmlResourceParser parser = mContext.getResources().getXml(xml)) {
                Bundle properties = null;
                List<String> inputs = new ArrayList<>();
                List<String> outputs = new ArrayList<>();
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    String tag = parser.getName();
                    if (event == XmlPullParser.START_TAG && tag.equals("device")) {
                        properties = new Bundle();
                        properties.putString(MidiDeviceInfo.PROPERTY_MANUFACTURER, parser.getAttributeValue(null, "manufacturer"));
                        properties.putString(MidiDeviceInfo.PROPERTY_PRODUCT, parser.getAttributeValue(null, "product"));
                        properties.putString(MidiDeviceInfo.PROPERTY_NAME, parser.getAttributeValue(null, "name"));
                        properties.putParcelable(MidiDeviceInfo.PROPERTY_SERVICE_INFO, serviceInfo);
                        inputs.clear();
                        outputs.clear();
                    } else if (event == XmlPullParser.START_TAG && tag.equals("input-port")) {
                        inputs.add(parser.getAttributeValue(null, "name"));
                    } else if (event == XmlPullParser.START_TAG && tag.equals("output-port")) {
                        outputs.add(parser.getAttributeValue(null, "name"));
                    } else if (event == XmlPullParser.END_TAG && tag.equals("device")) {
                        addDevice(MidiDeviceInfo.TYPE_VIRTUAL, inputs, outputs, properties);
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException("bad MIDI device xml of " + serviceInfo.name, e);
            }
        }
    }

    private synchronized MidiDeviceInfo addDevice(int type, List<String> inputs, List<String> outputs, Bundle properties) {
        // Every device gets the false private flag here, whereas the system's service reads the
        // device tag's private attribute and hides a private device from other apps.
        MidiDeviceInfo info = new MidiDeviceInfo(type, mNextId++, inputs.size(), outputs.size(),
                inputs.toArray(new String[0]), outputs.toArray(new String[0]), properties, false,
                MidiDeviceInfo.PROTOCOL_UNKNOWN);
        mDevices.put(info.getId(), info);
        notifyListeners(listener -> listener.onDeviceAdded(info));
        return info;
    }

    private interface ListenerCall {
        void on(IMidiDeviceListener listener) throws RemoteException;
    }

    /**
     * A listener whose client is gone is dropped, as the system's service drops a dead binder.
     */
    private synchronized void notifyListeners(ListenerCall call) {
        for (IMidiDeviceListener listener : new ArrayList<>(mListeners)) {
            try {
                call.on(listener);
            } catch (RemoteException e) {
                mListeners.remove(listener);
            }
        }
    }

    @Override
    public synchronized MidiDeviceInfo[] getDevices() {
        return mDevices.values().toArray(new MidiDeviceInfo[0]);
    }

    @Override
    public MidiDeviceInfo[] getDevicesForTransport(int transport) {
        return transport == MidiManager.TRANSPORT_MIDI_BYTE_STREAM ? getDevices() : new MidiDeviceInfo[0];
    }

    @Override
    public synchronized void registerListener(IBinder clientToken, IMidiDeviceListener listener) {
        mListeners.add(listener);
    }

    @Override
    public synchronized void unregisterListener(IBinder clientToken, IMidiDeviceListener listener) {
        mListeners.remove(listener);
    }

    @Override
    public MidiDeviceInfo getServiceDeviceInfo(String packageName, String className) {
        for (MidiDeviceInfo info : getDevices()) {
            ServiceInfo serviceInfo = info.getProperties().getParcelable(MidiDeviceInfo.PROPERTY_SERVICE_INFO);
            if (serviceInfo != null && serviceInfo.packageName.equals(packageName)
                    && serviceInfo.name.equals(className)) {
                return info;
            }
        }
        return null;
    }

    /**
     * A device of a service: its service is created on first use and asked for its server, as
     * the system binds to it.
     */
    @Override
    public void openDevice(IBinder clientToken, MidiDeviceInfo device, IMidiDeviceOpenCallback callback)
            throws RemoteException {
        IMidiDeviceServer server;
        synchronized (this) {
            server = mServers.get(device.getId());
        }
        ServiceInfo serviceInfo = device.getProperties().getParcelable(MidiDeviceInfo.PROPERTY_SERVICE_INFO);
        if (server == null && serviceInfo != null) {
            Intent intent = new Intent(MidiDeviceService.SERVICE_INTERFACE).setClassName(serviceInfo.packageName, serviceInfo.name);
            try {
                Class<? extends MidiDeviceService> service =
                        Class.forName(serviceInfo.name).asSubclass(MidiDeviceService.class);
                // The service is built with Robolectric and its server stays cached in mServers
                // for good, whereas the system's service binds it for the first connection and
                // unbinds it when the last one closes.
                IBinder binder = Robolectric.buildService(service, intent).create().get().onBind(intent);
                server = binder == null ? null : IMidiDeviceServer.Stub.asInterface(binder);
            } catch (ClassNotFoundException e) {
                server = null;
            }
            synchronized (this) {
                if (server != null) {
                    mServers.put(device.getId(), server);
                }
            }
        }
        callback.onDeviceOpened(server, server == null ? null : new Binder());
    }

    /**
     * The Bluetooth device shows as a plain device with one input port, whose bytes go nowhere,
     * and one output port.
     */
    @Override
    public void openBluetoothDevice(IBinder clientToken, BluetoothDevice bluetoothDevice,
                                    IMidiDeviceOpenCallback callback) throws RemoteException {
        Bundle properties = new Bundle();
        properties.putParcelable(MidiDeviceInfo.PROPERTY_BLUETOOTH_DEVICE, bluetoothDevice);
        String name = bluetoothDevice.getName();
        properties.putString(MidiDeviceInfo.PROPERTY_NAME, name == null ? bluetoothDevice.getAddress() : name);
        MidiReceiver input = new MidiReceiver() {
            @Override
            public void onSend(byte[] msg, int offset, int count, long timestamp) {
            }
        };
        MidiDeviceServer server = mOwnManager.createDeviceServer(new MidiReceiver[]{input}, 1,
                new String[]{"input"}, new String[]{"output"}, properties, MidiDeviceInfo.TYPE_BLUETOOTH,
                MidiDeviceInfo.PROTOCOL_UNKNOWN, null);
        callback.onDeviceOpened(IMidiDeviceServer.Stub.asInterface(server.asBinder()), new Binder());
    }

    @Override
    public MidiDeviceInfo registerDeviceServer(IMidiDeviceServer server, int numInputPorts, int numOutputPorts,
                                               String[] inputPortNames, String[] outputPortNames,
                                               Bundle properties, int type, int defaultProtocol)
            throws RemoteException {
        List<String> inputs = new ArrayList<>();
        List<String> outputs = new ArrayList<>();
        for (int i = 0; i < numInputPorts; i++) {
            inputs.add(inputPortNames == null ? null : inputPortNames[i]);
        }
        for (int i = 0; i < numOutputPorts; i++) {
            outputs.add(outputPortNames == null ? null : outputPortNames[i]);
        }
        MidiDeviceInfo info;
        synchronized (this) {
            mServers.put(mNextId, server);
            info = addDevice(type, inputs, outputs, properties);
        }
        // The server takes its device info only from the system: the call is made as the system.
        int callingUid = Binder.getCallingUid();
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        try {
            server.setDeviceInfo(info);
        } finally {
            ShadowBinder.setCallingUid(callingUid);
        }
        return info;
    }

    @Override
    public synchronized void unregisterDeviceServer(IMidiDeviceServer server) {
        for (Map.Entry<Integer, IMidiDeviceServer> entry : mServers.entrySet()) {
            if (entry.getValue().asBinder() == server.asBinder()) {
                MidiDeviceInfo info = mDevices.remove(entry.getKey());
                mServers.remove(entry.getKey());
                notifyListeners(listener -> listener.onDeviceRemoved(info));
                return;
            }
        }
    }

    @Override
    public synchronized MidiDeviceStatus getDeviceStatus(MidiDeviceInfo device) {
        MidiDeviceStatus status = mStatuses.get(device.getId());
        return status != null ? status : new MidiDeviceStatus(device);
    }

    @Override
    public synchronized void setDeviceStatus(IMidiDeviceServer server, MidiDeviceStatus status) {
        mStatuses.put(status.getDeviceInfo().getId(), status);
        notifyListeners(listener -> listener.onDeviceStatusChanged(status));
    }

    @Override
    public void closeDevice(IBinder clientToken, IBinder deviceToken) {
    }
}
