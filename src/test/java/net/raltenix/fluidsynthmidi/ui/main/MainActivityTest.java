/*
 * Drives MainActivity under Robolectric through its main paths: the first screen, the answer to
 * the storage permission request, the command page, the premium-only WAV recorder, connecting a
 * source port and premium state from billing. The command page replaces the usage page only while
 * the synth's input port is open. Each test uses Host to start the screen, open the synth port,
 * send MIDI bytes and wait for conditions. Results are read back from views, toasts, dialogs,
 * PreferencesHelper, the synth service and ShadowSynthEngine.
 */
package net.raltenix.fluidsynthmidi.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiInputPort;
import android.media.midi.MidiManager;
import android.media.midi.MidiReceiver;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import net.raltenix.fluidsynthmidi.Host;
import net.raltenix.fluidsynthmidi.MidiSynthDeviceService;
import net.raltenix.fluidsynthmidi.PreferencesHelper;
import net.raltenix.fluidsynthmidi.R;
import net.raltenix.fluidsynthmidi.ui.settings.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.ShadowSynthEngine;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Host host = new Host();

    @Test
    public void startShowsUsageFreeMenuAndNoSoundFontSnackbar() {
        MainActivity activity = host.startMain().get();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof UsageFragment);
        NavigationView navigation = activity.findViewById(R.id.nav_view);
        assertNotNull(navigation.getMenu().findItem(R.id.premium));
        TextView snackbar = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(activity.getString(R.string.no_sound_font), snackbar.getText().toString());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deniedStoragePermissionFinishes() {
        // The activity is built directly rather than through Host, and its last permission request
        // is answered with a single denial, which must make it finish.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
    }

    @Test
    public void commandScreenShowsWhileSynthPortIsOpen() throws Exception {
        MainActivity activity = host.startMain().get();
        // Opening the synth's input port swaps the usage page for the command page and locks the
        // screen to portrait; closing the port must undo both.
        MidiInputPort port = host.openSynthPort();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof CommandFragment);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());

        port.close();
        Host.idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof UsageFragment);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }

    @Test
    public void commandScreenSendsProgramPanAndSoundOffOnChosenChannel() throws Exception {
        MainActivity activity = host.startMain().get();
        host.openSynthPort();
        Spinner channel = activity.findViewById(R.id.channel_spinner);
        Spinner instrument = activity.findViewById(R.id.instrument_spinner);
        // There is one entry per MIDI channel, so index 3, chosen below, is the fourth channel,
        // the same one status 0x93 addresses later.
        assertEquals(16, channel.getCount());
        // Entry 1 is a bank 128 preset, so sending it must set bank 128 both on the running synth
        // and in the saved channel preset.
        assertEquals("Sine Kit", instrument.getItemAtPosition(1).toString());

        channel.setSelection(3);
        Host.idle();
        instrument.setSelection(1);
        Host.idle();
        activity.findViewById(R.id.send_program).performClick();
        assertEquals(128, MidiSynthDeviceService.getInstance().getPreset(3).banknum);
        assertEquals(128, PreferencesHelper.getChannelPreset(3).bank);

        SeekBar pan = activity.findViewById(R.id.pan);
        // The listener is called directly with progress 100 as if from the user; channel 3 must
        // then hold 100 on controller 10, the MIDI pan controller.
        shadowOf(pan).getOnSeekBarChangeListener().onProgressChanged(pan, 100, true);
        assertEquals(100, ShadowSynthEngine.getController(3, 10));

        // 0x93 is note-on for channel 3 (0x90 | 3) with key 60 and velocity 100; the sound-off
        // button must then leave channel 3 with no sounding notes.
        Host.send(0x93, 60, 100);
        activity.findViewById(R.id.sound_off).performClick();
        assertTrue(ShadowSynthEngine.getSoundingNotes(3).isEmpty());
    }

    @Test
    public void commandScreenWithoutPresetsWarnsAndSendsNoProgram() throws Exception {
        // A file that does not parse as a sound font gives no presets, so opening the port must
        // warn, and the program button must then report not connected instead of sending.
        File bad = new File(host.app.getFilesDir(), "bad.sf2");
        Files.write(bad.toPath(), "not a sound font".getBytes());
        PreferencesHelper.setSoundFont(bad.getAbsolutePath());
        MainActivity activity = host.startMain().get();
        host.openSynthPort();
        assertEquals(activity.getString(R.string.no_presets), ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.send_program).performClick();
        assertEquals(activity.getString(R.string.not_connected), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recordWritesWavWhilePremium() throws Exception {
        MainActivity activity = host.startMainWithPremium();
        host.openSynthPort();
        // Note-on for channel 0 with key 69 and velocity 100, so the recording has sound to
        // capture.
        Host.send(0x90, 69, 100);

        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.performIdentifierAction(R.id.action_record, 0));
        MenuItem record = menu.findItem(R.id.action_record);
        assertTrue(record.isChecked());
        assertTrue(((AnimationDrawable) record.getIcon()).isRunning());
        // Recording runs for about 300 ms so some audio reaches the file before the second tap
        // stops it.
        Thread.sleep(300);
        menu.performIdentifierAction(R.id.action_record, 0);
        assertFalse(record.isChecked());

        File[] wavs = activity.getExternalFilesDir("Recordings").listFiles();
        assertEquals(1, wavs.length);
        try (RandomAccessFile wav = new RandomAccessFile(wavs[0], "r")) {
            // Offset 4 holds the RIFF chunk size, which is the file length minus 8. WAV stores it
            // little-endian while readInt reads big-endian, hence reverseBytes.
            wav.seek(4);
            assertEquals(wav.length() - 8, Integer.reverseBytes(wav.readInt()));
            // Offset 40 holds the data size, which must equal everything after the 44-byte header.
            wav.seek(40);
            int dataSize = Integer.reverseBytes(wav.readInt());
            assertEquals(wav.length() - 44, dataSize);
            assertTrue(dataSize > 0);
            int peak = 0;
            // Samples are 16-bit, so dataSize / 2 of them are read; a peak above 1000 out of 32767
            // shows the note was recorded rather than silence.
            for (int i = 0; i < dataSize / 2; i++) {
                peak = Math.max(peak, Math.abs(Short.reverseBytes(wav.readShort())));
            }
            assertTrue(peak > 1000);
        }
    }

    @Test
    public void recordWithoutPremiumShowsPurchaseDialog() {
        MainActivity activity = host.startMain().get();
        host.openSynthPort();
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_record, 0);
        // Without premium the record item opens the purchase dialog instead, and the service must
        // not start recording.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.premium_dialog_title), dialog.getTitleView().getText().toString());
        assertFalse(MidiSynthDeviceService.getInstance().isRecording());
    }

    /**
     * Registers a virtual MIDI device named Keys with no input ports and one output port named
     * out, which the main screen can list as a source.
     */
    private void addKeyboard() {
        Bundle properties = new Bundle();
        properties.putString(MidiDeviceInfo.PROPERTY_NAME, "Keys");
        host.app.getSystemService(MidiManager.class).createDeviceServer(new MidiReceiver[0], 1, null,
                new String[]{"out"}, properties, MidiDeviceInfo.TYPE_VIRTUAL, MidiDeviceInfo.PROTOCOL_UNKNOWN, null);
    }

    @Test
    public void choosingSourcePortConnectsItToSynth() {
        addKeyboard();
        MainActivity activity = host.startMain().get();
        Spinner ports = activity.findViewById(R.id.spinner_synth_sender);
        // There are two entries: position 0, which the spinner falls back to when no port is
        // chosen, and the single output port of Keys.
        assertEquals(2, ports.getCount());
        assertEquals("Keys [0]", ports.getItemAtPosition(1).toString());

        ports.setSelection(1);
        Host.idle();
        assertEquals(activity.getString(R.string.port_open_ok), ShadowToast.getTextOfLatestToast());
        assertTrue(MidiSynthDeviceService.getInstance().isConnected());
    }

    @Test
    public void busySynthPortClearsChoice() {
        addKeyboard();
        MainActivity activity = host.startMain().get();
        // The test opens the synth port first, so connecting the keyboard finds the synth busy and
        // the spinner goes back to position 0.
        host.openSynthPort();
        Spinner ports = activity.findViewById(R.id.spinner_synth_sender);

        ports.setSelection(1);
        Host.idle();
        assertEquals(activity.getString(R.string.error_port_busy), ShadowToast.getTextOfLatestToast());
        assertEquals(0, ports.getSelectedItemPosition());
    }

    @Test
    public void unpaidInventoryRevokesPremiumAndPremiumItemStartsPurchase() {
        // Premium starts set, but billing reports nothing owned, so the flag must be cleared while
        // the premium menu item stays.
        PreferencesHelper.setIsPremium(true);
        MainActivity activity = host.startMain().get();
        NavigationView navigation = activity.findViewById(R.id.nav_view);
        Host.await(() -> !PreferencesHelper.getIsPremium());
        assertNotNull(navigation.getMenu().findItem(R.id.premium));

        // Selecting the premium item must ask billing for a buy intent for the product named
        // premium.
        activity.onNavigationItemSelected(navigation.getMenu().findItem(R.id.premium));
        Host.await(() -> host.billing.getBuyRequests().contains("premium"));
    }
}
