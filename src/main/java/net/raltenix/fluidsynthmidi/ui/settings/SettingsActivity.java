/*
 * Hosts the settings fragment and keeps the sound font preference's summary in step with the
 * stored value. It also receives the file picked in the sound font chooser through the
 * FileCallback interface. A listener on the default shared preferences is registered in onCreate
 * and removed in onDestroy. Whenever the sound font key changes, the listener re-reads the path
 * and writes it into the summary of the fragment in the container.
 */
package net.raltenix.fluidsynthmidi.ui.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import com.afollestad.materialdialogs.folderselector.FileChooserDialog;

import java.io.File;

import net.raltenix.fluidsynthmidi.MidiSynthDeviceService;
import net.raltenix.fluidsynthmidi.PreferencesHelper;
import net.raltenix.fluidsynthmidi.R;
import net.raltenix.fluidsynthmidi.ui.SingleFragmentActivity;

public class SettingsActivity extends SingleFragmentActivity<SettingsFragment> implements FileChooserDialog.FileCallback {

    /**
     * Other keys are ignored. The fragment lookup can return null, for example before the fragment
     * is attached, and then the summary update is skipped.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener = (preferences, key) -> {
        if (key.equals(getString(R.string.pref_sound_font_key))) {
            String selectedSoundFont = PreferencesHelper.getSoundFont();
            SettingsFragment fragment = (SettingsFragment) getSupportFragmentManager().findFragmentById(R.id.container);
            if (fragment != null) {
                fragment.findPreference(getString(R.string.pref_sound_font_key)).setSummary(selectedSoundFont);
            }
        }
    };

    @Override
    protected SettingsFragment createFragment() {
        return SettingsFragment.newInstance();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Adds the fragment only when isFragmentCreated() is false, so a restored fragment is not
        // added a second time.
        if (!isFragmentCreated()) {
            addFragment(createFragment());
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        sharedPreferences.registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Unregistering works because the field holds one lambda instance, the same one registered
        // in onCreate.
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
    }

    @Override
    public void onFileSelection(@NonNull FileChooserDialog dialog, @NonNull File file) {
        // Stores the chosen absolute path and clears the per-channel presets, so presets saved for
        // the previous font are not kept.
        PreferencesHelper.setSoundFont(file.getAbsolutePath());
        PreferencesHelper.clearChannelPresets();

        MidiSynthDeviceService instance = MidiSynthDeviceService.getInstance();
        // The toast appears only when a service instance exists and is connected; otherwise the
        // change is only stored.
        if (instance != null && instance.isConnected()) {
            Toast.makeText(SettingsActivity.this, R.string.soundfont_changed, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onFileChooserDismissed(@NonNull FileChooserDialog dialog) {

    }

}
