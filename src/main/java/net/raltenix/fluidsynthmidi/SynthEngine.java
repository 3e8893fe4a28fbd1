/*
 * Connects MIDI input to a native synthesizer library and can record its output to WAV files.
 * start() chooses a soundfont (a preference path, or a default copied from assets) and passes the
 * device's output sample rate and buffer size to native code. It then initializes playback and, if
 * that succeeds, creates a byte-at-a-time MIDI parser and a Recorder; isInited gates every later
 * call. MIDI arrives as raw bytes from the Android MIDI framework through onSend, or as whole
 * messages through midiSend, and both reach native code under one static lock shared with start()
 * and stop(). Recording runs on its own thread, which polls native sample data into a 16-bit
 * stereo WAV file and patches the header sizes once it is stopped.
 */
package net.raltenix.fluidsynthmidi;

import android.content.Context;
import android.media.AudioManager;
import android.media.midi.MidiReceiver;
import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import net.raltenix.fluidsynthmidi.data.Recording;
import net.raltenix.fluidsynthmidi.data.source.RecordingsRepository;
import net.raltenix.midiparser.MidiEvent;
import net.raltenix.midiparser.Parser;

class SynthEngine extends MidiReceiver {

    /**
     * Asset name of the fallback soundfont; it is copied into the app's private files directory
     * the first time it is needed.
     */
    private static final String DEFAULT_SOUNDFONT = "5MBGMGS.SF2";

    /**
     * Static, so the lock is shared by every instance as well as by the static native calls it
     * guards.
     */
    private static final Object LOCK = new Object();

    static {
        // Runs when the class is first initialized, so the library is loaded before any native
        // method below can be called.
        System.loadLibrary("midisynth");
    }

    private final Context mContext;
    private Recorder mRecorder = null;
    private Thread mRecorderThread;

    private Parser mParser = null;

    /**
     * Set only after initPlayback reports a nonzero sample rate, and cleared by stop().
     */
    private boolean isInited = false;

    SynthEngine(Context context) {
        mContext = context;
    }

    /**
     * Returns the sample rate that playback uses, which is later written into recording headers.
     */
    private native static int initPlayback(String path, int[] cpuIds);
    private native static void destroyPlayback();
    private native static void sendChannelEvent(int type, int channel, int param1, int param2);
    private native static void setDefaultStreamValues(int sampleRate, int framesPerBuffer);
    private native static void nativeProgramSelect(int channel, int bank, int program);
    private native static Preset nativeGetPreset(int index);
    private native static Preset[] nativeGetPresets();
    private native static void nativeStartRecording();
    private native static void nativeStopRecording();
    /**
     * Returns how many bytes of samples native code wrote into the buffer, counted from its start.
     */
    private native static int fillRecordingBuffer(ByteBuffer buffer);



    /**
     * Below API 24 this returns an empty array, so native init receives no core ids.
     */
    private int[] getExclusiveCores() {
        int[] result = new int[] {};
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            android.util.Log.w(
                "SynthEngine", "getExclusiveCores() not supported. Only available on API 24+");
        } else {
            result = android.os.Process.getExclusiveCores();
        }
        return result;
    }

    /**
     * The copy happens only when the file is missing. On IOException the stack trace is printed
     * and the path is returned anyway.
     */
    private String useDefaultSoundFont() {
        File sf2 = new File(mContext.getFilesDir(), DEFAULT_SOUNDFONT);
        if (!sf2.exists()) {
            // Copy file from Assets to device
            try (OutputStream out =
                         new BufferedOutputStream(new FileOutputStream(sf2))) {
                try (InputStream inputStream =
                             new BufferedInputStream(mContext.getAssets().open(DEFAULT_SOUNDFONT))) {
                    byte[] buffer = new byte[4096];
                    int len;
                    // read returns -1 at end of stream, which ends the loop.
                    while ((len = inputStream.read(buffer)) > 0) {
                        out.write(buffer, 0, len);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sf2.getAbsolutePath();
    }

    Preset getPreset(int index) {
        // Returns null until start() has succeeded.
        return isInited ? nativeGetPreset(index) : null;
    }

    List<Preset> getPresets() {
        // Returns an empty list until start() has succeeded.
        return isInited ? Arrays.asList(nativeGetPresets()) : Collections.emptyList();
    }

    boolean isRecording() {
        // Stays true until the recorder thread has seen its stop flag and finished writing the
        // file.
        return mRecorderThread != null && mRecorderThread.isAlive();
    }

    void midiSend(byte[] bytes) {
        // Under the lock, as in onSend: stop() may run on another thread.
        synchronized (LOCK) {
            if (isInited) {
                // Splits the status byte, e.g. 0x93 gives event 0x90 on channel 3. bytes must hold
                // at least two entries.
                byte event_code = (byte) (bytes[0] & 0xf0);
                byte channel = (byte) (bytes[0] & 0x0f);

                switch (event_code) {
                    // Status values from 0x80 up are negative as signed bytes, so each label needs
                    // the byte cast to be a valid case for a byte switch.
                    case (byte) 0x80: // note off
                    case (byte) 0x90: // note on
                    case (byte) 0xA0: // polyphonic aftertouch
                    case (byte) 0xB0: // control change
                    case (byte) 0xC0: // program change
                    case (byte) 0xD0: // channel aftertouch
                    case (byte) 0xE0: // pitch wheel
                        // Two-byte messages such as program change or channel aftertouch get 0 as
                        // their second parameter.
                        sendChannelEvent(
                            event_code, channel, bytes[1], bytes.length == 3 ? bytes[2] : 0);
                        break;
                    default:
                        // Anything else, such as a system message with code 0xF0, is only logged.
                        logMidiMessage(bytes, 0, bytes.length);
                }
            }
        }
    }

    @Override
    public void onSend(byte[] msg, int offset, int count, long timestamp) {
        // mParser is null while stopped, so incoming bytes are dropped. Bytes are parsed one at a
        // time, and only a non-null result is a complete event. The lock keeps stop(), called on
        // another thread, from destroying the playback while a message is being sent.
        synchronized (LOCK) {
            if (mParser != null) {
                for (int i = offset; i < offset + count; i++) {
                    // The same parser is fed every incoming byte, so a message split across
                    // several onSend calls is still assembled.
                    MidiEvent event = mParser.parse(msg[i]);
                    if (event != null) {
                        sendChannelEvent(
                            event.getType().getValue(),
                            event.getChannel(),
                            event.getParam1(),
                            event.getParam2());
                    }
                }
            }
        }
    }

    /**
     * Does nothing until start() has succeeded.
     */
    void programSelect(int chan, int bank_num, int preset_num) {
        if (isInited) {
            nativeProgramSelect(chan, bank_num, preset_num);
        }
    }

    void start() {
        synchronized (LOCK) {
            // Tears down any current playback first, so start() also serves as a restart. The lock
            // is reentrant, so the nested synchronized block in stop() does not block.
            stop();

            String soundFont = PreferencesHelper.getSoundFont();
            // Falls back to the bundled soundfont when the internal one is preferred, when no path
            // is set, or when the set path does not exist.
            if (PreferencesHelper.useFluidSynthInternalSoundfont() || TextUtils.isEmpty(soundFont)) {
                soundFont = useDefaultSoundFont();
            } else {
                File sf2 = new File(soundFont);
                if (!sf2.exists()) {
                    soundFont = useDefaultSoundFont();
                }
            }

            try {
                AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
                // These properties are strings. A null or non-numeric value makes parseInt throw,
                // the exception is swallowed, and native code keeps its own stream values.
                setDefaultStreamValues(
                        Integer.parseInt(am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE)),
                        Integer.parseInt(
                                am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER)));
            } catch (Exception e) {
            }

            int sampleRate = initPlayback(soundFont, getExclusiveCores());
            // A zero sample rate means native init failed. isInited stays false, so every other
            // call does nothing.
            if (sampleRate != 0) {
                mParser = new Parser();
                // A fresh Recorder is made for each start, using the sample rate that native code
                // chose.
                mRecorder = new Recorder(mContext, sampleRate);
                isInited = true;
            }
        }
    }

    void startRecording() {
        if (isInited) {
            // A new thread is made for each call. The recorder begins polling before native
            // recording starts.
            mRecorderThread = new Thread(mRecorder);
            mRecorderThread.start();
            nativeStartRecording();
        }
    }

    void stop() {
        synchronized (LOCK) {
            if (isInited) {
                // Cleared first so that onSend drops any bytes once the lock is released.
                mParser = null;
                // Recording is stopped and its thread joined before native playback is destroyed,
                // so fillRecordingBuffer calls end first.
                stopRecording();
                destroyPlayback();
                isInited = false;
            }
        }
    }

    void stopRecording() {
        if (isInited) {
            // Native recording stops, then the loop flag is set. The join waits until the recorder
            // has patched the WAV header and refreshed the repository.
            nativeStopRecording();
            mRecorder.stop();
            if (mRecorderThread != null) {
                try {
                    mRecorderThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                mRecorderThread = null;
            }
        }
    }

    /**
     * Writes each byte as hex, e.g. a single 0xF8 logs "Received: 0xF8, ".
     */
    private void logMidiMessage(byte[] msg, int offset, int count) {
        StringBuilder out = new StringBuilder("Received: ");
        for (int i = 0; i < count; i++) {
            out.append(String.format("0x%02X, ", msg[offset + i]));
        }
        android.util.Log.i("SynthEngine", out.toString());
    }

    private static class Recorder implements Runnable {

        /**
         * Header fields below also fix the channel count at 2 and the format at PCM.
         */
        private static final short BITS_PER_SAMPLE = 16;

        private final Context mContext;
        private final ByteBuffer mBuffer;
        private final int mSampleRate;

        private final AtomicBoolean stopRecording = new AtomicBoolean(false);
        private final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMddHHmmss");
        private final byte[] RIFF = {'R', 'I', 'F', 'F'};
        private final byte[] WAVEfmt_ = {'W', 'A', 'V', 'E', 'f', 'm', 't', ' '};
        private final byte[] DATA = {'d', 'a', 't', 'a'};

        Recorder(Context context, int sampleRate) {
            mContext = context;
            // Allocated direct so that native code can write into its memory. 192000 bytes is one
            // second of 16-bit stereo at 48 kHz.
            mBuffer = ByteBuffer.allocateDirect(192000);
            mBuffer.order(ByteOrder.LITTLE_ENDIAN);
            mSampleRate = sampleRate;
        }

        @Override
        public void run() {
            int totalAudioLen = 0;
            File dir = mContext.getExternalFilesDir(RecordingsRepository.DIRECTORY);
            // The file is named from the start time to the second, plus the recording extension.
            File output = new File(dir, DATE_FORMAT.format(new Date()) + Recording.EXTENSION);
            DataOutputStream encoder = null;
            try {
                encoder = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(output)));
                // Bytes per second, e.g. 44100 * 16 / 8 * 2 = 176400.
                int byteRate = mSampleRate * BITS_PER_SAMPLE / 8 * 2;
                // DataOutputStream writes big-endian, so numeric fields are byte-reversed to get
                // WAV's little-endian layout. Both size fields start as 0 and are patched after
                // recording ends.
                encoder.write(RIFF); // ChunkID
                encoder.writeInt(0); // ChunkSize
                encoder.write(WAVEfmt_); // Format
                encoder.writeInt(Integer.reverseBytes(16)); // Subchunk1Size
                encoder.writeShort(Short.reverseBytes((short) 1)); // AudioFormat
                encoder.writeShort(Short.reverseBytes((short) 2)); // NumChannels
                encoder.writeInt(Integer.reverseBytes(mSampleRate)); // SampleRate
                encoder.writeInt(Integer.reverseBytes(byteRate)); // ByteRate
                encoder.writeShort(Short.reverseBytes((short) (2 * BITS_PER_SAMPLE / 8))); // BlockAlign
                encoder.writeShort(Short.reverseBytes((short) BITS_PER_SAMPLE)); // BitsPerSample
                encoder.write(DATA); // Subchunk2ID
                encoder.writeInt(0); // Subchunk2Size
                while (!stopRecording.get()) {
                    // Resets the position to 0, so native code fills from the start and get()
                    // copies from the start.
                    mBuffer.rewind();
                    int readBytes = fillRecordingBuffer(mBuffer);
                    totalAudioLen += readBytes;
                    byte[] samples = new byte[readBytes];
                    mBuffer.get(samples);
                    encoder.write(samples);
                    try {
                        // Polls every 50 ms. An interrupt is printed and the loop carries on.
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Cleared so that a later startRecording can reuse this Recorder, which lasts
                // until the next start().
                stopRecording.set(false);
            } catch (IOException e) {
                e.printStackTrace();
                // After a write failure the method returns without patching the header or
                // refreshing recordings.
                return;
            } finally {
                if (encoder != null) {
                    try {
                        encoder.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            try (RandomAccessFile wavOut = new RandomAccessFile(output, "rw")) {
                // Write the correct ChunkSize and Subchunk2Size
                wavOut.seek(4); // Write size to RIFF header
                // The header is 44 bytes, and ChunkSize is the file length minus 8, e.g. 1000 data
                // bytes gives 1036.
                wavOut.writeInt(Integer.reverseBytes(36 + totalAudioLen));
                // Offset 40 is the 12-byte RIFF header, plus the 24-byte fmt chunk, plus the
                // 4-byte "data" id.
                wavOut.seek(40); // Write size to Subchunk2Size field
                wavOut.writeInt(Integer.reverseBytes(totalAudioLen));
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Refreshes the repository so that the new file shows up.
            RecordingsRepository.getInstance(mContext.getApplicationContext()).refreshRecordings();
        }

        void stop() {
            // Called from another thread. The AtomicBoolean ensures the run loop sees the change
            // on its next check.
            stopRecording.set(true);
        }
    }
}
