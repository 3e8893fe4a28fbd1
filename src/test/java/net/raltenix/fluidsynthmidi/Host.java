package net.raltenix.fluidsynthmidi;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiInputPort;
import android.media.midi.MidiManager;
import android.os.Handler;
import android.os.Looper;

import com.mobileer.miditools.MidiTools;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import net.raltenix.fluidsynthmidi.data.source.RecordingsRepository;
import net.raltenix.fluidsynthmidi.ui.main.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import standin.BillingStandIn;
import standin.MidiServiceStandIn;

/**
 * The host as the tests need it: a device with MIDI, the MIDI and billing services' stand-ins, and
 * a user who grants the storage permission at the prompt.
 */
public final class Host {

    public final android.app.Application app = RuntimeEnvironment.getApplication();
    public final BillingStandIn billing;

    public Host() {
        // The app keeps its preferences, repository and service in statics, which outlive one test's
        // application in Robolectric's sandbox: each test starts them anew, as a new process would.
        ReflectionHelpers.setStaticField(PreferencesHelper.class, "PREFERENCES", null);
        ReflectionHelpers.setStaticField(RecordingsRepository.class, "sInstance", null);
        ReflectionHelpers.setStaticField(MidiSynthDeviceService.class, "mInstance", null);
        // Material's snackbar queue is static too: an earlier test's indefinite snackbar would hold
        // back this test's until its dismiss animation ends.
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(Host.class.getClassLoader(),
                "com.google.android.material.snackbar.SnackbarManager"), "snackbarManager", null);
        PreferencesHelper.init(app);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MIDI, true);
        MidiServiceStandIn.install(app);
        billing = BillingStandIn.install(app);
    }

    /**
     * MainActivity from its launcher intent, with the storage permission granted at its prompt.
     */
    public ActivityController<MainActivity> startMain() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        if (request != null) {
            shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE);
            controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED});
        }
        idle();
        return controller;
    }

    /**
     * Opens the synth's input port as a client of its MIDI device does.
     */
    public MidiInputPort openSynthPort() {
        MidiManager midiManager = app.getSystemService(MidiManager.class);
        MidiDeviceInfo synth = MidiTools.findDevice(midiManager, "Volcano Mobile", "FluidSynth 1.1.6");
        MidiDevice[] device = new MidiDevice[1];
        midiManager.openDevice(synth, opened -> device[0] = opened, new Handler(Looper.getMainLooper()));
        idle();
        MidiInputPort port = device[0].openInputPort(0);
        idle();
        return port;
    }

    /**
     * Hands bytes to the synth's input port receiver, as the system's MIDI server does.
     */
    public static void send(int... bytes) throws IOException {
        byte[] message = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            message[i] = (byte) bytes[i];
        }
        MidiSynthDeviceService.getInstance().onGetInputPortReceivers()[0].send(message, 0, message.length);
    }

    /**
     * MainActivity with premium as the test's own call sets it, once billing's unpaid answer has
     * revoked the cached flag.
     */
    public MainActivity startMainWithPremium() {
        PreferencesHelper.setIsPremium(true);
        MainActivity activity = startMain().get();
        await(() -> !PreferencesHelper.getIsPremium());
        PreferencesHelper.setIsPremium(true);
        return activity;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles the main looper until the condition holds, for work that other threads post back.
     */
    public static void await(BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not met in time");
        }
    }
}
