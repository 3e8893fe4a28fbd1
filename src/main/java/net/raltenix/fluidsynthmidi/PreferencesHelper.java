/*
 * Static wrapper around the default SharedPreferences that holds per-channel bank and program
 * choices, the sound font path, premium and screen flags, and a pending download's id and path.
 * init must be called before any other method, because every accessor dereferences the stored
 * instance. Channel presets live under keys ending in the channel number and fall back to the
 * default table when absent.
 */
package net.raltenix.fluidsynthmidi;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

public class PreferencesHelper {

    // one preset per MIDI channel; channel 10 (index 9) uses bank 128
    private static final ChannelPreset DEFAULT_CHANNEL_PRESETS[] = {
            new ChannelPreset(0, 0),
            new ChannelPreset(0, 0),
            new ChannelPreset(0, 0),
            new ChannelPreset(0, 0),
            new ChannelPreset(0, 0),
            new ChannelPreset(0, 0),
            new ChannelPreset(0, 0),
            new ChannelPreset(0, 0),
            new ChannelPreset(0, 0),
            new ChannelPreset(128, 0),
            new ChannelPreset(0, 0),
            new ChannelPreset(0, 0),
            new ChannelPreset(0, 0),
            new ChannelPreset(0, 0),
            new ChannelPreset(0, 0),
            new ChannelPreset(0, 0)
    };

    private static final String KEEP_SCREEN_ON_KEY = "keep_screen_on";
    private static final String IS_PREMIUM_KEY = "is_premium";
    private static final String FLUIDSYNTH_INTERNAL_SOUNDFONT_KEY = "fluidsynth_internal_soundfont";
    /**
     * Kept static so every caller shares the one store taken from the application context.
     */
    private static SharedPreferences PREFERENCES;

    public static void clearChannelPresets() {
        SharedPreferences.Editor editor = PREFERENCES.edit();
        // Removing the keys rather than overwriting them lets getChannelPreset fall back to the
        // defaults, so channel 9 returns bank 128 again.
        for (int ch = 0; ch < 16; ch++) {
            editor.remove("channel_bank_" + ch);
            editor.remove("channel_program_" + ch);
        }
        editor.apply();
    }

    public static ChannelPreset getChannelPreset(int channel) {
        // The channel also indexes the 16-entry default table, so a value outside 0 to 15 throws
        // ArrayIndexOutOfBoundsException even when a value is stored.
        int bank = PREFERENCES.getInt("channel_bank_" + channel, DEFAULT_CHANNEL_PRESETS[channel].bank);
        int program = PREFERENCES.getInt("channel_program_" + channel, DEFAULT_CHANNEL_PRESETS[channel].program);
        return new ChannelPreset(bank, program);
    }

    public static long getCurrentDownloadId() {
        // -1 means no download is recorded.
        return PREFERENCES.getLong("current_download", -1L);
    }

    public static String getCurrentDownloadPath() {
        return PREFERENCES.getString("download_path", null);
    }

    public static boolean getIsPremium() {
        return PREFERENCES.getBoolean(IS_PREMIUM_KEY, false);
    }

    public static boolean getKeepScreenOn() {
        return PREFERENCES.getBoolean(KEEP_SCREEN_ON_KEY, true);
    }

    public static String getSoundFont() {
        String soundFont = PREFERENCES.getString("sound_font", null);
        // Only paths ending in lower-case ".sf2" are accepted; "font.SF2", an empty string or an
        // unset preference all yield null.
        return TextUtils.isEmpty(soundFont) || !soundFont.endsWith(".sf2") ? null : soundFont;
    }

    public static void init(Context context) {
        // Later calls keep the first store, and the application context avoids holding on to an
        // activity.
        if (PREFERENCES == null) {
            PREFERENCES = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        }
    }

    public static void setChannelPreset(int channel, int bank, int program) {
        // apply writes to disk asynchronously, but later reads in this process already see the new
        // values.
        PREFERENCES.edit()
                .putInt("channel_bank_" + channel, bank)
                .putInt("channel_program_" + channel, program)
                .apply();
    }

    public static void setCurrentDownload(long id, String path) {
        PREFERENCES.edit()
                .putLong("current_download", id)
                .putString("download_path", path)
                .apply();
    }

    public static void setIsPremium(boolean isPremium) {
        PREFERENCES.edit().putBoolean(IS_PREMIUM_KEY, isPremium).apply();
    }

    public static void setSoundFont(String soundFont) {
        PREFERENCES.edit().putString("sound_font", soundFont).apply();
    }

    public static boolean useFluidSynthInternalSoundfont() {
      return PREFERENCES.getBoolean(FLUIDSYNTH_INTERNAL_SOUNDFONT_KEY, false);
    }

    /**
     * Immutable pair; because the constructor is private, instances come only from this class.
     */
    public static class ChannelPreset {
        public final int bank;
        public final int program;

        private ChannelPreset(int bank, int program) {
            this.bank = bank;
            this.program = program;
        }
    }

}
