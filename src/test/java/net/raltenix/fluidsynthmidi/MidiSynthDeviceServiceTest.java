/*
 * Robolectric tests of the synth MIDI service along the path a MIDI client takes. Each test gets a
 * fresh Host, opens the synth's input port (which starts the engine), sends bytes to the port's
 * receiver, and checks presets, sounding notes and controller values through ShadowSynthEngine, as
 * well as the service's notification. Preferences set before the port is opened decide which sound
 * font and channel presets the engine starts with.
 */
package net.raltenix.fluidsynthmidi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.media.midi.MidiInputPort;
import android.media.midi.MidiReceiver;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ShadowSynthEngine;

@RunWith(RobolectricTestRunner.class)
public class MidiSynthDeviceServiceTest {

    /**
     * JUnit creates a new instance for each test, so the Host constructor resets the app's statics
     * before every test.
     */
    private final Host host = new Host();
    private final NotificationManager notifications = host.app.getSystemService(NotificationManager.class);

    @Test
    public void openPortStartsEngineOnBundledFontPlaysAndClosePortStopsIt() throws Exception {
        MidiInputPort port = host.openSynthPort();
        MidiSynthDeviceService service = MidiSynthDeviceService.getInstance();

        assertTrue(service.isConnected());
        List<Preset> presets = service.getPresets();
        assertEquals(Arrays.asList("Sine", "Sine Kit"), Arrays.asList(presets.get(0).name, presets.get(1).name));
        // Channel 9 gets bank 128, the percussion bank, while channel 0 stays on bank 0.
        assertEquals(128, service.getPreset(9).banknum);
        assertEquals(0, service.getPreset(0).banknum);
        // Exactly one notification exists while a port is open, and none after close.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());

        // note on with running status for the second note, then a note off by velocity 0
        Host.send(0x93, 60, 100, 64, 90);
        // 0x93 is note-on for channel 3; the pair 64, 90 has no status byte and reuses 0x93 as
        // running status, so notes 60 and 64 both sound.
        assertEquals(Arrays.asList(60, 64), List.copyOf(ShadowSynthEngine.getSoundingNotes(3)));
        // A note-on with velocity 0 counts as note-off, so only 64 keeps sounding.
        Host.send(0x93, 60, 0);
        assertEquals(List.of(64), List.copyOf(ShadowSynthEngine.getSoundingNotes(3)));

        port.close();
        // Idling runs the close work posted to the main looper.
        Host.idle();
        assertFalse(service.isConnected());
        assertTrue(service.getPresets().isEmpty());
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void portClosedWhileBytesArriveOnAnotherThreadStopsAfterThem() throws Exception {
        MidiInputPort port = host.openSynthPort();
        MidiReceiver receiver = MidiSynthDeviceService.getInstance().onGetInputPortReceivers()[0];
        // volume changes on channel 0, each a whole message
        byte[] bytes = new byte[600_000];
        for (int i = 0; i < bytes.length; i += 3) {
            bytes[i] = (byte) 0xB0;
            bytes[i + 1] = 7;
            bytes[i + 2] = (byte) (1 + i % 120);
        }
        AtomicReference<Throwable> failure = new AtomicReference<>();
        Thread midi = new Thread(() -> {
            try {
                receiver.send(bytes, 0, bytes.length);
            } catch (Throwable t) {
                failure.set(t);
            }
        });
        midi.start();
        // Waits until the first messages have reached the engine, so close lands while sending is
        // still going on.
        Host.await(() -> ShadowSynthEngine.getController(0, 7) != 0);

        port.close();
        Host.idle();
        // After join, failure shows whether send threw on the other thread.
        midi.join();
        assertNull(failure.get());
        // stopping waited for the message to end: no event reached the destroyed playback
        assertEquals(0, ShadowSynthEngine.getController(0, 7));
    }

    @Test
    public void savedChannelPresetIsAppliedOnStart() {
        // Saved before the port opens, so the start reads bank 128 for channel 2.
        PreferencesHelper.setChannelPreset(2, 128, 0);
        host.openSynthPort();
        assertEquals(128, MidiSynthDeviceService.getInstance().getPreset(2).banknum);
    }

    @Test
    public void fileThatIsNoSoundFontLeavesEngineStopped() throws Exception {
        // A file named .sf2 whose content is plain text.
        File bad = new File(host.app.getFilesDir(), "bad.sf2");
        Files.write(bad.toPath(), "not a sound font".getBytes());
        PreferencesHelper.setSoundFont(bad.getAbsolutePath());

        host.openSynthPort();
        MidiSynthDeviceService service = MidiSynthDeviceService.getInstance();
        // No presets are loaded, and channel 0 has no preset.
        assertTrue(service.getPresets().isEmpty());
        assertNull(service.getPreset(0));
    }

    @Test
    public void missingChosenFileFallsBackToBundledFont() {
        // This path in the files folder is never created.
        PreferencesHelper.setSoundFont(new File(host.app.getFilesDir(), "gone.sf2").getAbsolutePath());
        host.openSynthPort();
        assertEquals("Sine", MidiSynthDeviceService.getInstance().getPresets().get(0).name);
    }

    @Test
    public void soundFontChangeStopsService() {
        host.openSynthPort();
        MidiSynthDeviceService service = MidiSynthDeviceService.getInstance();
        // Changing the sound font while the service is connected; isStoppedBySelf shows that the
        // service called stopSelf.
        PreferencesHelper.setSoundFont("/sdcard/other.sf2");
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
