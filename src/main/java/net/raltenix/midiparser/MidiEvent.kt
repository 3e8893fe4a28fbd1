/*
 * Holds one decoded MIDI message and can turn it back into its raw status and data bytes.
 */
package net.raltenix.midiparser

data class MidiEvent(
	val type: Type,
	val channel: Byte = 0,
	val param1: Int = 0,
	val param2: Int = 0
)

/**
 * The status byte is the type ORed with the channel, so PROGRAM_CHANGE on channel 2 gives 0xC2 and
 * a two-byte array.
 */
fun MidiEvent.toByteArray(): ByteArray = when (Parser.midiEventLength((type.value.toInt() or this.channel.toInt()).toByte())) {
	1 -> byteArrayOf((type.value.toInt() or this.channel.toInt()).toByte())
	2 -> byteArrayOf((type.value.toInt() or this.channel.toInt()).toByte(), this.param1.toByte())
	3 -> byteArrayOf((type.value.toInt() or this.channel.toInt()).toByte(), this.param1.toByte(), this.param2.toByte())
	else -> throw IllegalArgumentException()
}
