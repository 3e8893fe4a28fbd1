/*
 * Stand-in for the MidiTools library (com.mobileer.miditools), which no registry serves: written
 * from this app's calls, with only the members it uses.
 */
package com.mobileer.miditools;

import android.media.midi.MidiManager;
import android.os.Handler;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * One monitor for each MidiManager, through which callbacks are registered and unregistered.
 */
public class MidiDeviceMonitor {

    private static final Map<MidiManager, MidiDeviceMonitor> INSTANCES = new WeakHashMap<>();

    private final MidiManager mMidiManager;

    private MidiDeviceMonitor(MidiManager midiManager) {
        mMidiManager = midiManager;
    }

    public static synchronized MidiDeviceMonitor getInstance(MidiManager midiManager) {
        MidiDeviceMonitor monitor = INSTANCES.get(midiManager);
        if (monitor == null) {
            monitor = new MidiDeviceMonitor(midiManager);
            INSTANCES.put(midiManager, monitor);
        }
        return monitor;
    }

    public void registerDeviceCallback(MidiManager.DeviceCallback callback, Handler handler) {
        mMidiManager.registerDeviceCallback(callback, handler);
    }

    public void unregisterDeviceCallback(MidiManager.DeviceCallback callback) {
        mMidiManager.unregisterDeviceCallback(callback);
    }
}
