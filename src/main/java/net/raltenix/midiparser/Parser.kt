/*
 * Decodes a MIDI byte stream one byte at a time, keeping the running status, channel and data
 * buffer across calls, so bytes must be fed in stream order; a channel message is returned once
 * its last data byte arrives.
 */
package net.raltenix.midiparser

import net.raltenix.midiparser.Type.*

class Parser {
	companion object {
		private const val MAX_BYTE_BUFFER = 1024

		/**
		 * Counts the status byte plus its data bytes: channel messages match on the high nibble,
		 * others on the whole byte, so 0xE3 gives 3.
		 */
		internal fun midiEventLength(status: Byte) : Int = when ((status.toInt() and 0xF0).toByte()) {
			NOTE_ON.value,
			NOTE_OFF.value,
			KEY_PRESSURE.value,
			CONTROL_CHANGE.value,
			PITCH_BEND.value -> 3
			PROGRAM_CHANGE.value,
			CHANNEL_PRESSURE.value -> 2
			else -> {
				/* channel neutral messages */
				when (status) {
					MIDI_TIME_CODE.value,
					MIDI_SONG_SELECT.value,
					244.toByte(), /* unknown system common */
					245.toByte() -> 2 /* unknown system common */
					MIDI_SONG_POSITION.value -> 3
					else -> 1
				}
			}
		}
	}

	private var nrBytesTotal = 0
	private var nrBytes = 0
	private val data = ByteArray(MAX_BYTE_BUFFER)
	private var channel: Byte = 0
	private var status : Byte = 0

	fun parse(currentByte: Byte) : MidiEvent? {
		// Real-time bytes (0xF8 and up) may come between any bytes, so they are returned at once
		// without touching the buffer; a byte with no Type gives null.
		if ((currentByte.toInt() and 0xFF) >= 248) {
			if (currentByte == MIDI_SYSTEM_RESET.value) {
				status = 0
			}

			return try {
				MidiEvent(Type.fromByte(currentByte))
			} catch (e: Exception) {
				null
			}
		}

		if ((currentByte.toInt() and 0x80) != 0) {
			if (currentByte.toInt() and 0xFF < 240) {
				channel = (currentByte.toInt() and 0x0F).toByte()
				status = (currentByte.toInt() and 0xF0).toByte()
				// Number of data bytes to expect: 0x91 gives status 0x90, channel 1 and
				// nrBytesTotal 2.
				nrBytesTotal = midiEventLength(status) - 1
				nrBytes = 0
			} else if (currentByte == MIDI_SYSEX.value) {
				status = MIDI_SYSEX.value
				nrBytes = 0
			} else {
				// Other system common bytes clear the status, so their data bytes are dropped.
				status = 0
			}

			return null
		}

		// data byte: ignored without a running status
		if (status == 0.toByte()) {
			return null
		}

		if (nrBytes == MAX_BYTE_BUFFER) {
			status = 0
			return null
		}

		data[nrBytes++] = currentByte

		if ((status != MIDI_SYSEX.value) && (nrBytes >= nrBytesTotal)) {
			// The status stays set, so later data bytes start a new message under the same running
			// status.
			nrBytes = 0

			return when (status) {
				NOTE_OFF.value,
				NOTE_ON.value,
				KEY_PRESSURE.value,
				CONTROL_CHANGE.value,
				PROGRAM_CHANGE.value,
				CHANNEL_PRESSURE.value,
				PITCH_BEND.value
				->
					MidiEvent(Type.fromByte(status), channel, data[0].toInt(), data[1].toInt())

				else ->
					null
			}
		}

		return null
	}
}
