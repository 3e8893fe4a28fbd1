/*
 * Exposes a software synthesizer as an Android MIDI device whose single input port feeds bytes
 * straight into SynthEngine. The engine runs only while that port is open, and each start reloads
 * all 16 channel presets from PreferencesHelper. UI code reaches the running service through the
 * static instance to pick programs, list presets or record. A change to the sound font preference
 * stops the service, so a later bind creates a fresh engine.
 */
package net.raltenix.fluidsynthmidi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.midi.MidiDeviceService;
import android.media.midi.MidiDeviceStatus;
import android.media.midi.MidiReceiver;
import android.os.Build;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

import java.util.List;

public class MidiSynthDeviceService extends MidiDeviceService {

    private static final String TAG = "MidiSynthDeviceService";

    private static final String CHANNEL_ID = "net.raltenix.fluidsynthmidi.FLUIDSYNTH_CHANNEL_ID";
    private static final int NOTIFICATION_ID = 1;

    /**
     * Set in onCreate and cleared in onDestroy; callers must null-check it because the service may
     * not be running.
     */
    private static MidiSynthDeviceService mInstance;

    private NotificationManager mNotificationManager;
    private SynthEngine mSynthEngine = null;
    private int mNotificationColor;
    private boolean mSynthStarted = false;

    private final SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener =
            (defaultSharedPreferences, key) -> {
        // Stopping the service discards the engine loaded with the old font.
        if (key.equals(getString(R.string.pref_sound_font_key))) {
            stopSelf();
        }
    };

    private Notification createNotification() {

        // Notification channels exist only from Android O, so older versions build the
        // notification without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
        builder.setContentText(getString(R.string.notification_text))
                .setContentTitle(getString(R.string.notification_title))
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(mNotificationColor);
        return builder.build();
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private void createNotificationChannel() {
        NotificationChannel notificationChannel = mNotificationManager.getNotificationChannel(CHANNEL_ID);
        // An existing channel is reused instead of being created again on every notification.
        if (notificationChannel == null) {
            notificationChannel = new NotificationChannel(CHANNEL_ID, getString(R.string.notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setDescription(getString(R.string.notification_channel_description));
            mNotificationManager.createNotificationChannel(notificationChannel);
        }
    }

    public static MidiSynthDeviceService getInstance() {
        return mInstance;
    }

    private void loadChannelMapping() {
        // MIDI has 16 channels, 0 to 15; each gets its stored bank and program, or the default
        // from PreferencesHelper, such as bank 128 on index 9.
        for (int ch = 0; ch < 16; ch++) {
            PreferencesHelper.ChannelPreset channelPreset = PreferencesHelper.getChannelPreset(ch);
            mSynthEngine.programSelect(ch, channelPreset.bank, channelPreset.program);
        }
    }

    public Preset getPreset(int index) {
        return mSynthEngine.getPreset(index);
    }

    public List<Preset> getPresets() {
        return mSynthEngine.getPresets();
    }

    public boolean isConnected() {
        return mSynthStarted;
    }

    public boolean isRecording() {
        return mSynthEngine != null && mSynthEngine.isRecording();
    }

    public void midiSend(byte[] msg) {
        if (mSynthEngine != null) {
            mSynthEngine.midiSend(msg);
        }
    }

    @Override
    public void onCreate() {
        mInstance = this;
        // The engine must exist before super.onCreate(), because MidiDeviceService.onCreate asks
        // onGetInputPortReceivers for its receivers.
        mSynthEngine = new SynthEngine(this);

        mNotificationColor = ResourceHelper.getThemeColor(this, R.attr.colorPrimary, Color.DKGRAY);
        super.onCreate();
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotificationManager.cancelAll();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        sharedPreferences.registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
    }

    @Override
    public void onDestroy() {
        mInstance = null;
        // Nulling the engine makes later calls such as midiSend and isRecording see no engine
        // instead of a stopped one.
        if (mSynthEngine != null) {
            mSynthEngine.stop();
            mSynthStarted = false;
            mSynthEngine = null;
        }
        super.onDestroy();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
    }

    @Override
    public void onDeviceStatusChanged(MidiDeviceStatus status) {
        try {
            if (status.isInputPortOpen(0)) {
                // The flag keeps repeated status callbacks on an open port from restarting the
                // engine or resetting presets; the notification is still reposted each time.
                if (!mSynthStarted) {
                    mSynthEngine.start();
                    loadChannelMapping();
                    mSynthStarted = true;
                }

                mNotificationManager.notify(NOTIFICATION_ID, createNotification());
            }
            if (!status.isInputPortOpen(0)) {
                if (mSynthStarted) {
                    mSynthEngine.stop();
                    mSynthStarted = false;
                }
                mNotificationManager.cancel(NOTIFICATION_ID);
            }
        } catch (Exception e) {
            // Failures are only logged; if start throws, the flag stays false, so the next open
            // tries again.
            Log.e(TAG, String.valueOf(e.getMessage()));
        }
    }

    @Override
    public MidiReceiver[] onGetInputPortReceivers() {
        // One receiver matches the one input port checked as port 0 above.
        return new MidiReceiver[]{mSynthEngine};
    }

    /**
     * Applying and persisting together means the next engine start restores this choice through
     * loadChannelMapping.
     */
    public void programSelect(int channel, int bank, int program) {
        mSynthEngine.programSelect(channel, bank, program);
        PreferencesHelper.setChannelPreset(channel, bank, program);
    }

    public void startRecording() {
        if (mSynthEngine != null) {
            mSynthEngine.startRecording();
        }
    }

    public void stopRecording() {
        if (mSynthEngine != null) {
            mSynthEngine.stopRecording();
        }
    }
}
