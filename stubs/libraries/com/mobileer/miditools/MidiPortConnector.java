/*
 * Stand-in for the MidiTools library (com.mobileer.miditools), which no registry serves: written
 * from this app's calls, with only the members it uses.
 */
package com.mobileer.miditools;

import android.media.midi.MidiDevice;

public class MidiPortConnector {

    public interface OnPortsConnectedListener {
        /**
         * The connection made, or null when the ports could not be connected.
         */
        void onPortsConnected(MidiDevice.MidiConnection connection);
    }
}
