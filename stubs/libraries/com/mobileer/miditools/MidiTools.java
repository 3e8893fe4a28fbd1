/*
 * Stand-in for the MidiTools library (com.mobileer.miditools), which no registry serves: written
 * from this app's calls, with only the members it uses.
 */
package com.mobileer.miditools;

import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiManager;
import android.os.Bundle;

public class MidiTools {

    /**
     * The first device whose manufacturer and product properties match, else null.
     */
    public static MidiDeviceInfo findDevice(MidiManager midiManager, String manufacturer, String product) {
        for (MidiDeviceInfo info : midiManager.getDevices()) {
            Bundle properties = info.getProperties();
            if (manufacturer.equals(properties.getString(MidiDeviceInfo.PROPERTY_MANUFACTURER))
                    && product.equals(properties.getString(MidiDeviceInfo.PROPERTY_PRODUCT))) {
                return info;
            }
        }
        return null;
    }
}
