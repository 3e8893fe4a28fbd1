/*
 * On a download-complete broadcast, makes the file the sound font only when the broadcast's id
 * equals the saved download id and the saved path exists. It then clears the presets saved per
 * channel and the saved download.
 */
package net.raltenix.fluidsynthmidi;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.File;

/**
 * Makes a finished sound font download, the one SoundFontDownloadDialogFragment saved, the sound
 * font.
 */
public class SoundFontDownloadReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
        String path = PreferencesHelper.getCurrentDownloadPath();
        // The saved id is reset to -1 once a download is handled, and an id of -1 is rejected, so
        // a repeated broadcast changes nothing.
        if (id != -1L && id == PreferencesHelper.getCurrentDownloadId() && path != null && new File(path).exists()) {
            PreferencesHelper.setSoundFont(path);
            PreferencesHelper.clearChannelPresets();
            PreferencesHelper.setCurrentDownload(-1L, null);
        }
    }
}
