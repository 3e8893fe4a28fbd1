/*
 * Stand-in for the MidiTools library (com.mobileer.miditools), which no registry serves: written
 * from this app's calls, with only the members it uses.
 */
package com.mobileer.miditools;

import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiInputPort;
import android.media.midi.MidiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.io.IOException;

/**
 * Fills a spinner with "none" and the output ports of the other MIDI devices, kept current as
 * devices come and go. Choosing a port connects it to the destination's input port.
 */
public class MidiOutputPortConnectionSelector {

    private static final String TAG = "MidiPortSelector";

    private final MidiManager mMidiManager;
    private final Spinner mSpinner;
    private final MidiDeviceInfo mDestinationDevice;
    private final int mDestinationPort;
    private final ArrayAdapter<PortEntry> mAdapter;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private MidiPortConnector.OnPortsConnectedListener mListener;
    private PortEntry mCurrent;
    private MidiDevice mSourceDevice;
    private MidiDevice mDestDevice;
    private MidiDevice.MidiConnection mConnection;

    private final MidiManager.DeviceCallback mDeviceCallback = new MidiManager.DeviceCallback() {
        @Override
        public void onDeviceAdded(MidiDeviceInfo device) {
            addPorts(device);
        }

        @Override
        public void onDeviceRemoved(MidiDeviceInfo device) {
            for (int i = mAdapter.getCount() - 1; i > 0; i--) {
                PortEntry entry = mAdapter.getItem(i);
                if (entry.device.getId() == device.getId()) {
                    mAdapter.remove(entry);
                }
            }
            if (mCurrent != null && mCurrent.device.getId() == device.getId()) {
                clearSelection();
            }
        }
    };

    public MidiOutputPortConnectionSelector(MidiManager midiManager, Spinner spinner,
                                            MidiDeviceInfo destinationDevice, int destinationPort) {
        mMidiManager = midiManager;
        mSpinner = spinner;
        mDestinationDevice = destinationDevice;
        mDestinationPort = destinationPort;
        mAdapter = new ArrayAdapter<>(spinner.getContext(), android.R.layout.simple_spinner_item);
        mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mAdapter.add(new PortEntry(null, 0));
        for (MidiDeviceInfo device : midiManager.getDevices()) {
            addPorts(device);
        }
        spinner.setAdapter(mAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                select(mAdapter.getItem(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                select(null);
            }
        });
        midiManager.registerDeviceCallback(mDeviceCallback, mHandler);
    }

    private void addPorts(MidiDeviceInfo device) {
        if (mDestinationDevice != null && device.getId() == mDestinationDevice.getId()) {
            return;
        }
        for (int port = 0; port < device.getOutputPortCount(); port++) {
            mAdapter.add(new PortEntry(device, port));
        }
    }

    private void select(PortEntry entry) {
        if (entry != null && entry.device == null) {
            entry = null;
        }
        if (entry == mCurrent) {
            return;
        }
        close();
        mCurrent = entry;
        if (entry != null) {
            connect(entry);
        }
    }

    /**
     * Opens the source and the destination, then connects the chosen output port to the
     * destination's input port. The listener hears of the connection, or of null on failure.
     */
    private void connect(PortEntry entry) {
        if (mDestinationDevice == null) {
            notifyListener(null);
            return;
        }
        mMidiManager.openDevice(entry.device, source -> {
            if (source == null || entry != mCurrent) {
                closeQuietly(source);
                notifyListener(null);
                return;
            }
            mSourceDevice = source;
            mMidiManager.openDevice(mDestinationDevice, destination -> {
                MidiDevice.MidiConnection connection = null;
                if (destination != null && entry == mCurrent) {
                    mDestDevice = destination;
                    MidiInputPort inputPort = destination.openInputPort(mDestinationPort);
                    if (inputPort != null) {
                        connection = source.connectPorts(inputPort, entry.port);
                        if (connection == null) {
                            closeQuietly(inputPort);
                        }
                    }
                }
                mConnection = connection;
                notifyListener(connection);
            }, mHandler);
        }, mHandler);
    }

    private void notifyListener(MidiDevice.MidiConnection connection) {
        if (mListener != null) {
            mListener.onPortsConnected(connection);
        }
    }

    public void setConnectedListener(MidiPortConnector.OnPortsConnectedListener listener) {
        mListener = listener;
    }

    /**
     * Back to "none", closing any connection.
     */
    public void clearSelection() {
        close();
        mCurrent = null;
        mSpinner.setSelection(0);
    }

    /**
     * Closes the connection and both devices.
     */
    public void close() {
        closeQuietly(mConnection);
        closeQuietly(mSourceDevice);
        closeQuietly(mDestDevice);
        mConnection = null;
        mSourceDevice = null;
        mDestDevice = null;
    }

    /**
     * Stops following devices as they come and go.
     */
    public void onDestroy() {
        mMidiManager.unregisterDeviceCallback(mDeviceCallback);
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                Log.w(TAG, "close failed", e);
            }
        }
    }

    private static class PortEntry {
        final MidiDeviceInfo device;
        final int port;

        PortEntry(MidiDeviceInfo device, int port) {
            this.device = device;
            this.port = port;
        }

        @Override
        public String toString() {
            if (device == null) {
                return "none";
            }
            Bundle properties = device.getProperties();
            String name = properties.getString(MidiDeviceInfo.PROPERTY_NAME);
            if (name == null) {
                name = properties.getString(MidiDeviceInfo.PROPERTY_MANUFACTURER) + " "
                        + properties.getString(MidiDeviceInfo.PROPERTY_PRODUCT);
            }
            return name + " [" + port + "]";
        }
    }
}
