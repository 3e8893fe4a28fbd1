/*
 * Offers a fixed list of sound fonts to download and handles the one picked. Each list item
 * carries its SoundFont as a tag. On selection, the target file in the app's external Downloads
 * folder is checked. If it exists, it becomes the current sound font at once. Otherwise a
 * DownloadManager request is queued, and its id and destination path are stored as the current
 * download. Failures to queue show an ErrorDialogFragment, and the dialog closes after every
 * selection.
 */
package net.raltenix.fluidsynthmidi.ui.settings;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListAdapter;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListItem;

import java.io.File;

import net.raltenix.fluidsynthmidi.PreferencesHelper;
import net.raltenix.fluidsynthmidi.R;

public class SoundFontDownloadDialogFragment extends DialogFragment {

    /**
     * Pairs a list label resource with a download URL and a file name. The file name is used both
     * as the saved file and as the notification title.
     */
    private static class SoundFont {
        @StringRes
        private int resId;

        private String url;
        private String target;

        private SoundFont(@StringRes int resId, String url, String target) {
            this.resId = resId;
            this.url = url;
            this.target = target;
        }
    }

    /**
     * The array order is the order shown in the list.
     */
    private static final SoundFont[] SOUND_FONTS = {
            new SoundFont(R.string.chaosv20,"http://www.downloads.example/soundfonts/Chaos_V20.sf2","Chaos_V20.sf2"),
            new SoundFont(R.string.gu147,"http://www.downloads.example/soundfonts//GeneralUser%20GS%201.47/GeneralUser%20GS%20v1.47.sf2","GeneralUser GS v1.47.sf2"),
            new SoundFont(R.string.fluidr3,"http://www.emu-france.com/?wpfb_dl=4230","FluidR3_GM.sf2")
    };

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        MaterialSimpleListAdapter adapter = new MaterialSimpleListAdapter((dialog, index, item) -> {
            SoundFont selectedSoundFont = (SoundFont) item.getTag();

            // getExternalFilesDir gives the same app-specific folder that
            // setDestinationInExternalFilesDir writes to, so the existence check and the stored
            // path match the download's destination.
            File downloadFolder = requireContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            File soundFontFile = new File(downloadFolder, selectedSoundFont.target);

            // An existing file is reused instead of being downloaded again, and channel presets
            // are cleared as for any font change.
            if (soundFontFile.exists()) {
                Toast.makeText(getActivity(), R.string.soundfont_already_downloaded, Toast.LENGTH_LONG).show();
                PreferencesHelper.setSoundFont(soundFontFile.getAbsolutePath());
                PreferencesHelper.clearChannelPresets();

                // Also updates the summary directly. The lookup is null-checked in case the
                // settings fragment is no longer in the container.
                SettingsFragment fragment = (SettingsFragment) getParentFragmentManager().findFragmentById(R.id.container);
                if (fragment != null) {
                    fragment.findPreference(getString(R.string.pref_sound_font_key)).setSummary(soundFontFile.getAbsolutePath());
                }
            } else {
                try {
                    DownloadManager downloadManager = (DownloadManager) requireContext().getSystemService(Context.DOWNLOAD_SERVICE);
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(selectedSoundFont.url));
                    request.setDestinationInExternalFilesDir(getActivity(), Environment.DIRECTORY_DOWNLOADS, selectedSoundFont.target);
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
                    request.setVisibleInDownloadsUi(true);
                    request.setTitle(selectedSoundFont.target);
                    request.setDescription(getString(R.string.download_description));

                    // enqueue returns the id DownloadManager uses for this request. Storing it
                    // with the path lets the id be matched to its file.
                    long downloadId = downloadManager.enqueue(request);

                    PreferencesHelper.setCurrentDownload(downloadId, soundFontFile.getAbsolutePath());
                } catch (SecurityException|IllegalStateException e) {
                    ErrorDialogFragment.newInstance(R.string.download_soundfont_error, R.string.download_soundfont_content)
                            .show(getParentFragmentManager(), null);
                }
            }

            // Runs after every branch, including the error branch.
            dismiss();
        });

        // The tag set here is what the click handler casts back to SoundFont.
        for (SoundFont soundFont : SOUND_FONTS) {
            adapter.add(new MaterialSimpleListItem.Builder(getActivity())
                    .content(soundFont.resId)
                    .tag(soundFont)
                    .build());
        }

        return new MaterialDialog.Builder(requireContext())
                .title(R.string.donwload_soundfount_title)
                .adapter(adapter, new LinearLayoutManager(requireContext()))
                .build();
    }
}
