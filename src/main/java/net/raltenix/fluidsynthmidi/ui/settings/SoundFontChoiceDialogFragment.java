/*
 * Asks whether to download a sound font or to pick one from storage, and reports the choice to the
 * target fragment through SoundFontChoiceCallback. The positive button calls
 * OnShowSoundFontDownload and the negative button calls OnShowSoundFontSelector.
 */
package net.raltenix.fluidsynthmidi.ui.settings;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;

import net.raltenix.fluidsynthmidi.R;

public class SoundFontChoiceDialogFragment extends DialogFragment {

    public interface SoundFontChoiceCallback {
        void OnShowSoundFontDownload();
        void OnShowSoundFontSelector();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // SettingsFragment sets itself as the target before showing this dialog and implements
        // this interface.
        SoundFontChoiceCallback callback = (SoundFontChoiceCallback) getTargetFragment();

        return new MaterialDialog.Builder(requireContext())
                .title(R.string.soundfont_choice_title)
                .content(R.string.soundfont_choice_content)
                .positiveText(R.string.soundfont_choice_positive)
                .onPositive((dialog, which) -> {
                    callback.OnShowSoundFontDownload();
                })
                .negativeText(R.string.soudnfont_choice_negative)
                .onNegative((dialog, which) -> {
                    callback.OnShowSoundFontSelector();
                })
                .build();
    }
}
