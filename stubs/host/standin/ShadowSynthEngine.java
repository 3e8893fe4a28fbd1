/*
 * Stand-in for the native synth library "midisynth" (FluidSynth under SynthEngine's natives), a
 * renderer that can't be had here: a Robolectric shadow of SynthEngine's native methods, listed in
 * robolectric.properties. It reads the SoundFont's preset headers, keeps each channel's bank,
 * program, controllers and sounding notes, and renders a plain tone for each sounding note.
 */
package standin;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.raltenix.fluidsynthmidi.Preset;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(className = "net.raltenix.fluidsynthmidi.SynthEngine", isInAndroidSdk = false)
public class ShadowSynthEngine {

    private static final int SFONT_ID = 1;
    private static final int DRUM_CHANNEL = 9;

    private static int sSampleRate = 44100;
    private static Preset[] sPresets;
    private static final int[] sBank = new int[16];
    private static final int[] sProgram = new int[16];
    private static final int[][] sControllers = new int[16][128];
    private static final List<Set<Integer>> sNotes = new ArrayList<>();
    private static boolean sRecording;
    private static long sLastFill;
    private static long sFrame;

    static {
        for (int ch = 0; ch < 16; ch++) {
            sNotes.add(new TreeSet<>());
        }
    }

    @Resetter
    public static synchronized void reset() {
        destroyPlayback();
        sSampleRate = 44100;
    }

    @Implementation
    protected static void setDefaultStreamValues(int sampleRate, int framesPerBuffer) {
        sSampleRate = sampleRate;
    }

    /**
     * Returns the output sample rate, or 0 when path can't be read as a SoundFont.
     */
    @Implementation
    protected static synchronized int initPlayback(String path, int[] cpuIds) {
        Preset[] presets = readPresets(path);
        if (presets == null) {
            return 0;
        }
        destroyPlayback();
        sPresets = presets;
        sBank[DRUM_CHANNEL] = 128;
        return sSampleRate;
    }

    @Implementation
    protected static synchronized void destroyPlayback() {
        sPresets = null;
        sRecording = false;
        for (int ch = 0; ch < 16; ch++) {
            sBank[ch] = 0;
            sProgram[ch] = 0;
            sControllers[ch] = new int[128];
            sNotes.get(ch).clear();
        }
    }

    /**
     * type is the status byte without its channel, sign-extended (0x90 arrives as -112).
     */
    @Implementation
    protected static synchronized void sendChannelEvent(int type, int channel, int param1, int param2) {
        Set<Integer> notes = sNotes.get(channel);
        switch (type & 0xF0) {
            case 0x90:
                if (param2 > 0) {
                    notes.add(param1);
                } else {
                    notes.remove(param1);
                }
                break;
            case 0x80:
                notes.remove(param1);
                break;
            case 0xB0:
                sControllers[channel][param1] = param2;
                if (param1 == 0) {
                    sBank[channel] = param2;
                } else if (param1 == 120 || param1 == 123) {
                    notes.clear();
                }
                break;
            case 0xC0:
                sProgram[channel] = param1;
                break;
            default:
                break;
        }
    }

    @Implementation
    protected static synchronized void nativeProgramSelect(int channel, int bank, int program) {
        sBank[channel] = bank;
        sProgram[channel] = program;
    }

    /**
     * The preset now on the channel, or null when the sound font has none for its bank and
     * program.
     */
    @Implementation
    protected static synchronized Preset nativeGetPreset(int channel) {
        if (sPresets != null) {
            for (Preset preset : sPresets) {
                if (preset.banknum == sBank[channel] && preset.num == sProgram[channel]) {
                    return preset;
                }
            }
        }
        return null;
    }

    @Implementation
    protected static synchronized Preset[] nativeGetPresets() {
        return sPresets == null ? new Preset[0] : sPresets.clone();
    }

    @Implementation
    protected static synchronized void nativeStartRecording() {
        sRecording = true;
        sLastFill = System.nanoTime();
    }

    @Implementation
    protected static synchronized void nativeStopRecording() {
        sRecording = false;
    }

    /**
     * Writes, from position 0, the 16-bit little-endian stereo frames made since the last call,
     * up to the buffer's capacity, and returns the byte count.
     */
    @Implementation
    protected static synchronized int fillRecordingBuffer(ByteBuffer buffer) {
        if (!sRecording) {
            return 0;
        }
        long now = System.nanoTime();
        int frames = (int) Math.min((now - sLastFill) * sSampleRate / 1_000_000_000L, buffer.capacity() / 4);
        sLastFill = now;
        ByteBuffer out = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < frames; i++, sFrame++) {
            double sample = 0;
            for (Set<Integer> notes : sNotes) {
                for (int note : notes) {
                    double frequency = 440 * Math.pow(2, (note - 69) / 12.0);
                    sample += 0.2 * Math.sin(2 * Math.PI * frequency * sFrame / sSampleRate);
                }
            }
            short value = (short) (Math.max(-1, Math.min(1, sample)) * Short.MAX_VALUE);
            out.putShort(i * 4, value);
            out.putShort(i * 4 + 2, value);
        }
        return frames * 4;
    }

    /**
     * The presets of the SoundFont's phdr chunk (the last record ends the list), or null when
     * the file is not a SoundFont 2.
     */
    private static Preset[] readPresets(String path) {
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            if (!"RIFF".equals(readId(file)) || file.skipBytes(4) != 4 || !"sfbk".equals(readId(file))) {
                return null;
            }
            while (file.getFilePointer() + 8 <= file.length()) {
                String id = readId(file);
                long size = Integer.reverseBytes(file.readInt()) & 0xFFFFFFFFL;
                if (id.equals("LIST")) {
                    file.skipBytes(4);
                } else if (id.equals("phdr")) {
                    int count = (int) (size / 38) - 1;
                    if (count < 1) {
                        return null;
                    }
                    Preset[] presets = new Preset[count];
                    byte[] record = new byte[38];
                    for (int i = 0; i < count; i++) {
                        file.readFully(record);
                        ByteBuffer fields = ByteBuffer.wrap(record).order(ByteOrder.LITTLE_ENDIAN);
                        String name = new String(record, 0, 20, StandardCharsets.ISO_8859_1);
                        int end = name.indexOf('\0');
                        presets[i] = new Preset(SFONT_ID, fields.getShort(22) & 0xFFFF,
                                fields.getShort(20) & 0xFFFF, end < 0 ? name : name.substring(0, end));
                    }
                    return presets;
                } else {
                    file.seek(file.getFilePointer() + size + (size & 1));
                }
            }
        } catch (IOException e) {
            return null;
        }
        return null;
    }

    private static String readId(RandomAccessFile file) throws IOException {
        byte[] id = new byte[4];
        file.readFully(id);
        return new String(id, StandardCharsets.ISO_8859_1);
    }

    /**
     * Controller value on a channel, as the last control change set it.
     */
    public static synchronized int getController(int channel, int controller) {
        return sControllers[channel][controller];
    }

    public static synchronized Set<Integer> getSoundingNotes(int channel) {
        return new TreeSet<>(sNotes.get(channel));
    }
}
