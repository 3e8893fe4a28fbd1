/*
 * Tests the sound font settings: choosing a local file, switching on the internal sound font and
 * downloading a font. Each path must store the new choice and reset channel 0's saved preset from
 * bank 128 back to 0. The sound font preference opens a choice dialog, whose negative button leads
 * to a file chooser and whose positive button leads to a list of downloadable fonts. A download
 * counts only when the completion broadcast carries the id that PreferencesHelper stored.
 */
package net.raltenix.fluidsynthmidi.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import androidx.preference.Preference;
import androidx.preference.SwitchPreferenceCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.folderselector.FileChooserDialog;

import java.io.File;
import java.io.IOException;

import net.raltenix.fluidsynthmidi.Host;
import net.raltenix.fluidsynthmidi.PreferencesHelper;
import net.raltenix.fluidsynthmidi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private final Host host = new Host();
    private SettingsActivity activity;
    private SettingsFragment fragment;

    private void start() {
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The preference fragment sits in the container view, and the other helpers find
        // preferences through it.
        fragment = (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private Preference soundFont() {
        return fragment.findPreference(activity.getString(R.string.pref_sound_font_key));
    }

    /**
     * Taps the sound font preference and answers its choice dialog.
     */
    private void choose(DialogAction action) {
        soundFont().performClick();
        Host.idle();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(action).performClick();
        Host.idle();
    }

    @Test
    public void selectedFileBecomesSoundFont() {
        // A bank 128 preset is saved for channel 0 beforehand so the test can see it reset to bank
        // 0.
        PreferencesHelper.setChannelPreset(0, 128, 0);
        host.openSynthPort();
        start();
        assertEquals(activity.getString(R.string.no_sound_font), soundFont().getSummary());

        choose(DialogAction.NEGATIVE);
        // The file chooser is a dialog fragment found among the activity's fragments; its callback
        // is then called directly with a file that need not exist.
        FileChooserDialog chooser = (FileChooserDialog) activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof FileChooserDialog).findFirst().get();
        File sf2 = new File(activity.getFilesDir(), "chosen.sf2");
        activity.onFileSelection(chooser, sf2);

        assertEquals(sf2.getAbsolutePath(), PreferencesHelper.getSoundFont());
        assertEquals(0, PreferencesHelper.getChannelPreset(0).bank);
        assertEquals(sf2.getAbsolutePath(), soundFont().getSummary());
        assertEquals(activity.getString(R.string.soundfont_changed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void internalSoundFontSwitchClearsChannelPresets() {
        PreferencesHelper.setChannelPreset(0, 128, 0);
        start();
        SwitchPreferenceCompat internal =
                fragment.findPreference(activity.getString(R.string.pref_fluidsynth_internal_soundfont_key));
        internal.performClick();
        assertTrue(PreferencesHelper.useFluidSynthInternalSoundfont());
        assertEquals(0, PreferencesHelper.getChannelPreset(0).bank);
    }

    @Test
    public void finishedDownloadBecomesSoundFont() throws IOException {
        // Downloading needs write permission and mounted external storage.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PreferencesHelper.setChannelPreset(0, 128, 0);
        start();
        choose(DialogAction.POSITIVE);
        MaterialDialog fonts = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Tapping the first listed font must start a download of its URL and store its id and
        // target path.
        fonts.getRecyclerView().findViewHolderForAdapterPosition(0).itemView.performClick();
        Host.idle();

        long id = PreferencesHelper.getCurrentDownloadId();
        DownloadManager downloads = activity.getSystemService(DownloadManager.class);
        assertEquals(Uri.parse("http://www.downloads.example/soundfonts/Chaos_V20.sf2"),
                shadowOf(shadowOf(downloads).getRequest(id)).getUri());
        String path = PreferencesHelper.getCurrentDownloadPath();
        // The shadow DownloadManager fetches nothing, so the target file is created here before
        // completion is announced.
        assertTrue(new File(path).createNewFile());

        // A completion with another id must be ignored. Only the stored id sets the sound font,
        // resets channel 0 to bank 0 and clears the stored id to -1.
        complete(id + 1);
        assertNull(PreferencesHelper.getSoundFont());
        complete(id);
        assertEquals(path, PreferencesHelper.getSoundFont());
        assertEquals(0, PreferencesHelper.getChannelPreset(0).bank);
        assertEquals(-1L, PreferencesHelper.getCurrentDownloadId());
    }

    private void complete(long id) {
        host.app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        Host.idle();
    }
}
