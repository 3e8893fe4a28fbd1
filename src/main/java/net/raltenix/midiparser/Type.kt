/*
 * Lists the MIDI message kinds by status byte; channel kinds keep the low nibble zero so the
 * channel can be ORed in.
 */
package net.raltenix.midiparser

enum class Type(val value: Byte) {
	NOTE_OFF(0x80.toByte()),
	NOTE_ON(0x90.toByte()),
	KEY_PRESSURE(0xa0.toByte()),
	CONTROL_CHANGE(0xb0.toByte()),
	PROGRAM_CHANGE(0xc0.toByte()),
	CHANNEL_PRESSURE(0xd0.toByte()),
	PITCH_BEND(0xe0.toByte()),
	MIDI_SYSEX(0xf0.toByte()),
	MIDI_TIME_CODE(0xf1.toByte()),
	MIDI_SONG_POSITION(0xf2.toByte()),
	MIDI_SONG_SELECT(0xf3.toByte()),
	MIDI_TUNE_REQUEST(0xf6.toByte()),
	MIDI_EOX(0xf7.toByte()),
	MIDI_SYNC(0xf8.toByte()),
	MIDI_TICK(0xf9.toByte()),
	MIDI_START(0xfa.toByte()),
	MIDI_CONTINUE(0xfb.toByte()),
	MIDI_STOP(0xfc.toByte()),
	MIDI_ACTIVE_SENSING(0xfe.toByte()),
	MIDI_SYSTEM_RESET(0xff.toByte());

	companion object {
		/**
		 * Searches for an exact byte match; first throws NoSuchElementException when none matches,
		 * such as for 0xFD.
		 */
		fun fromByte(status: Byte) : Type = values().first { t -> t.value == status }
	}
}
