package net.raltenix.fluidsynthmidi;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import net.raltenix.fluidsynthmidi.ui.main.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.function.BooleanSupplier;

import standin.BillingStandIn;
import standin.MidiServiceStandIn;

/**
 * The host as the tests need it: a device with MIDI, the MIDI and billing services' stand-ins, and
 * a user who grants the storage permission at the prompt.
 */
public final class Host {

    public final android.app.Application app = RuntimeEnvironment.getApplication();
    public final MidiServiceStandIn midi;
    public final BillingStandIn billing;

    public Host() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MIDI, true);
        midi = MidiServiceStandIn.install(app);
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
