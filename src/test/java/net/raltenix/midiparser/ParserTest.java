/*
 * Feeds Parser one byte at a time and checks the events it returns for running status, a real-time
 * byte inside a message, system reset, system exclusive and an undefined real-time byte. It then
 * checks that MidiEventKt.toByteArray rebuilds bytes from events. A test's Parser keeps state
 * between calls, so the order of bytes in each test matters.
 */
package net.raltenix.midiparser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ParserTest {

    private final Parser parser = new Parser();

    private List<MidiEvent> parse(int... bytes) {
        List<MidiEvent> events = new ArrayList<>();
        for (int b : bytes) {
            MidiEvent event = parser.parse((byte) b);
            if (event != null) {
                events.add(event);
            }
        }
        return events;
    }

    @Test
    public void runningStatusGivesOneEventPerDataPair() {
        // 0x92 is note-on for channel 2, and the second data pair reuses that status.
        List<MidiEvent> events = parse(0x92, 60, 100, 62, 101);
        assertEquals(2, events.size());
        assertEquals(new MidiEvent(Type.NOTE_ON, (byte) 2, 62, 101), events.get(1));
    }

    @Test
    public void realTimeByteInsideMessageKeepsIt() {
        // 0xF8, a real-time clock byte, arrives between data bytes; it is reported at once and
        // leaves the control change to complete.
        List<MidiEvent> events = parse(0xB0, 10, 0xF8, 64);
        assertEquals(new MidiEvent(Type.MIDI_SYNC, (byte) 0, 0, 0), events.get(0));
        assertEquals(new MidiEvent(Type.CONTROL_CHANGE, (byte) 0, 10, 64), events.get(1));
    }

    @Test
    public void systemResetClearsRunningStatus() {
        // After 0xFF the bytes 62 and 100 have no status to follow, so they give nothing.
        List<MidiEvent> events = parse(0x90, 60, 100, 0xFF, 62, 100);
        assertEquals(2, events.size());
        assertEquals(Type.MIDI_SYSTEM_RESET, events.get(1).getType());
    }

    @Test
    public void sysexIsSwallowedAndDataAfterEoxDropped() {
        // The same parser then takes a program change, which has one data byte, so parsing
        // recovers after the dropped bytes.
        assertEquals(0, parse(0xF0, 0x7E, 0x7F, 0x09, 0x01, 0xF7, 60, 100).size());
        assertEquals(1, parse(0xC5, 7).size());
    }

    @Test
    public void undefinedRealTimeByteGivesNothing() {
        assertNull(parser.parse((byte) 0xFD));
    }

    @Test
    public void toByteArrayBuildsStatusWithChannel() {
        assertArrayEquals(new byte[]{(byte) 0x93, 60, 100},
                MidiEventKt.toByteArray(new MidiEvent(Type.NOTE_ON, (byte) 3, 60, 100)));
        // Program change has one data byte, so the unused second value is left out.
        assertArrayEquals(new byte[]{(byte) 0xC1, 5},
                MidiEventKt.toByteArray(new MidiEvent(Type.PROGRAM_CHANGE, (byte) 1, 5, 0)));
        assertArrayEquals(new byte[]{(byte) 0xF8},
                MidiEventKt.toByteArray(new MidiEvent(Type.MIDI_SYNC, (byte) 0, 0, 0)));
    }
}
