/*
 * Builds the settings screen from the preferences XML and drives the sound font flow. Tapping the
 * sound font preference opens a choice dialog, which calls back here either to download a font or
 * to pick a local .sf2 file. Downloading needs the external storage write permission, requested
 * through Assent, and mounted external storage. Assent is bound to this fragment in onCreate and
 * onResume, unbound in onPause once the activity is finishing, and given permission results in
 * onRequestPermissionsResult. Changing the internal sound font option clears the saved channel
 * presets.
 */
package net.raltenix.fluidsynthmidi.ui.settings;

import android.Manifest;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.afollestad.assent.Assent;
import com.afollestad.materialdialogs.folderselector.FileChooserDialog;

import net.raltenix.fluidsynthmidi.PreferencesHelper;
import net.raltenix.fluidsynthmidi.R;

public class SettingsFragment extends PreferenceFragmentCompat implements SoundFontChoiceDialogFragment.SoundFontChoiceCallback {

    private static final int REQUEST_PERMISSION = 10;

    private boolean isExternalStorageWritable() {
        // True only when external storage is mounted read-write; a read-only mount counts as not
        // writable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    private void showExternalStorageNotWritable() {
        Toast.makeText(getContext(), R.string.external_storage_not_writable, Toast.LENGTH_LONG).show();
    }

    private void showSoundFontDialog() {

        DialogFragment dialog = new SoundFontChoiceDialogFragment();
        // SoundFontChoiceDialogFragment finds this fragment through the target fragment and casts
        // it to its callback interface.
        dialog.setTargetFragment(SettingsFragment.this, 0);
        // commitAllowingStateLoss lets the dialog be added even after state has been saved; the
        // transaction may then be lost if the fragment is re-created.
        getParentFragmentManager().beginTransaction().add(dialog, null).commitAllowingStateLoss();
    }

    @Override
    public void OnShowSoundFontDownload() {

        // Both branches end the same way: the download list when storage is writable, otherwise a
        // toast. If the permission is denied in the request, nothing is shown.
        if (!Assent.isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Assent.requestPermissions(result -> {
                if (result.isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    if (isExternalStorageWritable()) {
                        DialogFragment dialog = new SoundFontDownloadDialogFragment();
                        dialog.setTargetFragment(SettingsFragment.this, 0);
                        getParentFragmentManager().beginTransaction().add(dialog, null).commitAllowingStateLoss();
                    } else {
                        showExternalStorageNotWritable();
                    }
                }
            }, REQUEST_PERMISSION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            if (isExternalStorageWritable()) {
                DialogFragment dialog = new SoundFontDownloadDialogFragment();
                dialog.setTargetFragment(SettingsFragment.this, 0);
                getParentFragmentManager().beginTransaction().add(dialog, null).commitAllowingStateLoss();
            } else {
                showExternalStorageNotWritable();
            }
        }
    }

    @Override
    public void OnShowSoundFontSelector() {
        FileChooserDialog dialog = new FileChooserDialog.Builder(requireContext())
                .initialPath(Environment.getExternalStorageDirectory().getPath())
                .extensionsFilter(".sf2")
                .build();

        getParentFragmentManager().beginTransaction().add(dialog, null).commitAllowingStateLoss();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assent needs this fragment registered to send the permission request and deliver its
        // result; onResume sets it again.
        Assent.setFragment(this, this);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.preferences);

        Preference soundFont = findPreference(getString(R.string.pref_sound_font_key));

        String selectedSoundFont = PreferencesHelper.getSoundFont();

        // A null or empty stored path shows the no-sound-font text instead of a blank summary.
        if (TextUtils.isEmpty(selectedSoundFont)) {
            soundFont.setSummary(R.string.no_sound_font);
        } else {
            soundFont.setSummary(selectedSoundFont);
        }

        soundFont.setOnPreferenceClickListener(preference -> {
            showSoundFontDialog();
            return true;
        });

        Preference internalSoundFont = findPreference(getString(R.string.pref_fluidsynth_internal_soundfont_key));
        internalSoundFont.setOnPreferenceChangeListener((preference, newValue) -> {
            // The listener runs before the new value is saved; returning true lets the save go
            // ahead after the presets are cleared.
            PreferencesHelper.clearChannelPresets();
            return true;
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unbinds only when the activity is really finishing, so a pause caused by the permission
        // prompt keeps the binding.
        if (getActivity() != null && getActivity().isFinishing()) {
            Assent.setFragment(this, null);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passing results to Assent is what runs the lambda given in OnShowSoundFontDownload.
        Assent.handleResult(permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        Assent.setFragment(this, this);
    }

}
