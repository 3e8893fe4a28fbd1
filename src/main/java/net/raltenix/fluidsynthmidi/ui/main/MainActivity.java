/*
 * Hosts the main screen: a navigation drawer, a spinner for connecting to the synth's MIDI output
 * port, and a content area showing UsageFragment or CommandFragment. A MIDI device callback
 * watches the synth device. While its input port 0 is open it swaps in CommandFragment and locks
 * orientation; when the port closes it swaps back to UsageFragment. In-app billing runs through a
 * Checkout instance started in onCreate and stopped in onDestroy. Inventory loads after startup, a
 * purchase or a received broadcast set the stored premium flag and pick the drawer menu whenever
 * in-app products are supported. onResume asks for storage read permission, warns when no sound
 * font is set and applies the keep-screen-on preference.
 */
package net.raltenix.fluidsynthmidi.ui.main;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiDeviceStatus;
import android.media.midi.MidiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.afollestad.assent.Assent;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.kobakei.ratethisapp.RateThisApp;
import com.mobileer.miditools.MidiDeviceMonitor;
import com.mobileer.miditools.MidiOutputPortConnectionSelector;
import com.mobileer.miditools.MidiPortConnector;
import com.mobileer.miditools.MidiTools;

import net.raltenix.fluidsynthmidi.Application;
import net.raltenix.fluidsynthmidi.PreferencesHelper;
import net.raltenix.fluidsynthmidi.R;
import net.raltenix.fluidsynthmidi.ui.bluetooth.DeviceScanActivity;
import net.raltenix.fluidsynthmidi.ui.recordings.RecordingsActivity;
import net.raltenix.fluidsynthmidi.ui.settings.SettingsActivity;

import org.solovyev.android.checkout.ActivityCheckout;
import org.solovyev.android.checkout.BillingRequests;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.Inventory;
import org.solovyev.android.checkout.ProductTypes;
import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.RequestListener;
import org.solovyev.android.checkout.ResponseCodes;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Fragment tags used to check which screen is already shown before replacing it.
     */
    private static final String COMMAND_TAG = "COMMAND_FRAGMENT";
    private static final String USAGE_TAG = "USAGE_FRAGMENT";

    /**
     * Manufacturer and product property values that identify the synth's MIDI device, used both to
     * find it in setupMidi and to filter status changes in MyDeviceCallback.
     */
    private static final String DEVICE_MANUFACTURER_NAME = "Volcano Mobile";
    private static final String DEVICE_PRODUCT_NAME = "FluidSynth 1.1.6";

    /**
     * Request code handed to Assent for the storage permission request.
     */
    private static final int REQUEST_PERMISSION = 10;

    /**
     * Kept as one instance so that closeSynthResources unregisters the same callback that
     * setupMidi registered.
     */
    private final MyDeviceCallback deviceCallback = new MyDeviceCallback();
    private MidiOutputPortConnectionSelector mPortSelector;
    private MidiManager mMidiManager;

    /**
     * Built at construction from the application's shared Checkout; it is started in onCreate and
     * stopped in onDestroy.
     */
    private final ActivityCheckout checkout = Checkout.forActivity(this, Application.getInstance().getCheckout());
    private Inventory inventory;

    private NavigationView navigationView;

    /**
     * Reloads the inventory when the billing update broadcast arrives, which re-runs the premium
     * check. It is registered only between onStart and onStop, after onCreate has already set
     * inventory.
     */
    private final BroadcastReceiver promoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            inventory.load().whenLoaded(new InventoryLoadedListener());
        }
    };

    /**
     * Close MIDI resources
     **/
    private void closeSynthResources() {
        // mPortSelector is set only when setupMidi ran, which happens only on devices with the
        // MIDI feature, so teardown is skipped where nothing was opened.
        if (mPortSelector != null) {
            mPortSelector.close();
            mPortSelector.onDestroy();
            MidiDeviceMonitor.getInstance(mMidiManager).unregisterDeviceCallback(deviceCallback);
        }
    }

    private void launchPurchaseFlow() {
        checkout.whenReady(new Checkout.ListenerAdapter() {
            @Override
            public void onReady(@NonNull BillingRequests requests) {
                requests.purchase(ProductTypes.IN_APP, "premium", null, checkout.getPurchaseFlow());
            }
        });
    }

    /**
     * Handle the user has purchased premium
     */
    private void onPremiumGranted() {
        PreferencesHelper.setIsPremium(true);
        // The premium item exists only in the free menu, so finding it means the free menu is
        // showing. The menu is cleared first because inflateMenu adds to the existing items.
        if (navigationView.getMenu().findItem(R.id.premium) != null) {
            navigationView.getMenu().clear();
            navigationView.inflateMenu(R.menu.drawer_actions);
        }
    }

    /**
     * Handle the user has not purchased premium
     */
    private void onPremiumRevoked() {
        PreferencesHelper.setIsPremium(false);
        // If the premium item is absent, the paid menu is showing and gets swapped for the free
        // one; otherwise the menu is left as it is.
        if (navigationView.getMenu().findItem(R.id.premium) == null) {
            navigationView.getMenu().clear();
            navigationView.inflateMenu(R.menu.drawer_actions_free);
        }
    }

    private void setKeepScreenOn(boolean enabled) {
        if (enabled) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    private void setupMidi() {
        mMidiManager = (MidiManager) this.getSystemService(Context.MIDI_SERVICE);

        // Looks up the synth device by its manufacturer and product properties and binds a port
        // selector to the spinner for its output port 0. Connection results go to
        // MyPortsConnectedListener.
        MidiDeviceInfo sendDeviceInfo = MidiTools.findDevice(mMidiManager,
                DEVICE_MANUFACTURER_NAME, DEVICE_PRODUCT_NAME);

        Spinner portSpinner = findViewById(R.id.spinner_synth_sender);
        mPortSelector = new MidiOutputPortConnectionSelector(mMidiManager, portSpinner, sendDeviceInfo, 0);
        mPortSelector.setConnectedListener(new MyPortsConnectedListener());

        MidiDeviceMonitor deviceMonitor = MidiDeviceMonitor.getInstance(mMidiManager);
        // Device callbacks are delivered on the main looper, so MyDeviceCallback can change
        // orientation and commit fragments directly.
        deviceMonitor.registerDeviceCallback(deviceCallback, new Handler(Looper.getMainLooper()));
    }

    /**
     * A successful purchase and the already-owned error both reload the inventory;
     * InventoryLoadedListener then sets the premium flag, not this class. Other errors are
     * ignored.
     */
    private class PurchaseListener implements RequestListener<Purchase> {

        private void onPurchased() {
            inventory.load().whenLoaded(new InventoryLoadedListener());
        }

        @Override
        public void onSuccess(@NonNull Purchase purchase) {
            onPurchased();
        }

        @Override
        public void onError(int response, @NonNull Exception e) {
            if (response == ResponseCodes.ITEM_ALREADY_OWNED) {
                onPurchased();
            }
        }
    }

    private class InventoryLoadedListener implements Inventory.Listener {

        @Override
        public void onLoaded(@NonNull Inventory.Products products) {
            // When in-app products are unsupported nothing changes, so the menu chosen from the
            // stored flag in onCreate stays.
            final Inventory.Product product = products.get(ProductTypes.IN_APP);
            if (product.supported) {
                if (product.isPurchased("premium")) {
                    onPremiumGranted();
                } else {
                    onPremiumRevoked();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards results so Checkout can complete the purchase flow started by
        // launchPurchaseFlow.
        checkout.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Gives Assent this activity for permission requests. It is cleared in onPause when
        // finishing and set again in onResume.
        Assent.setActivity(this, this);

        setContentView(R.layout.main);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Without the platform MIDI feature, no port selector or device callback exists and the
        // content stays on UsageFragment.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_MIDI)) {
            setupMidi();
        }

        // Runs only on a fresh start; after recreation the fragment manager restores whichever
        // fragment was showing.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content, UsageFragment.newInstance(), USAGE_TAG)
                    .commit();
        }

        getSupportActionBar().setDisplayShowTitleEnabled(false);

        final DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // The drawer menu starts from the stored premium flag and is corrected once the inventory
        // loaded below arrives.
        if (PreferencesHelper.getIsPremium()) {
            navigationView.inflateMenu(R.menu.drawer_actions);
        } else {
            navigationView.inflateMenu(R.menu.drawer_actions_free);
        }

        // Checkout is started before the purchase flow and inventory are created from it; the
        // first inventory load triggers the initial premium check.
        checkout.start();
        checkout.createPurchaseFlow(new PurchaseListener());
        inventory = checkout.loadInventory();
        inventory.whenLoaded(new InventoryLoadedListener());
    }

    @Override
    public void onDestroy() {
        // Releases MIDI resources before stopping billing and calling the superclass.
        closeSynthResources();

        checkout.stop();

        super.onDestroy();
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        final int itemId = item.getItemId();

        // Recordings are premium-only, so free users get the purchase dialog instead. Every item,
        // handled or not, closes the drawer and is reported as handled.
        if (itemId == R.id.nav_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else if (itemId == R.id.nav_my_recordings) {
            if (PreferencesHelper.getIsPremium()) {
                startActivity(new Intent(this, RecordingsActivity.class));
            } else {
                showNoRecordingsDialog();
            }
        } else if (itemId == R.id.nav_bluetooth) {
            startActivity(new Intent(this, DeviceScanActivity.class));
        } else if (itemId == R.id.premium) {
            launchPurchaseFlow();
        }

        final DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer != null) {
            drawer.closeDrawer(GravityCompat.START);
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Assent's activity reference is dropped only when the activity is finishing.
        if (isFinishing()) {
            Assent.setActivity(this, null);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes grant results to Assent, which invokes the callback registered in onResume.
        Assent.handleResult(permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Assent.setActivity(this, this);

        // Checked on every resume; if the user denies the storage permission, the activity
        // finishes.
        if (!Assent.isPermissionGranted(READ_EXTERNAL_STORAGE)) {
            Assent.requestPermissions(result -> {
                if (!result.isGranted(READ_EXTERNAL_STORAGE)) {
                    finish();
                }
            }, REQUEST_PERMISSION, READ_EXTERNAL_STORAGE);
        }

        // An empty sound font preference shows an indefinite snackbar with a shortcut to settings.
        if (TextUtils.isEmpty(PreferencesHelper.getSoundFont())) {
            final View rootView = findViewById(R.id.content);
            if (rootView != null) {
                Snackbar.make(rootView, R.string.no_sound_font, Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.settings, view -> startActivity(new Intent(MainActivity.this, SettingsActivity.class)))
                        .show();
            }
        }

        // Applied on each resume so changes made in settings take effect on return.
        setKeepScreenOn(PreferencesHelper.getKeepScreenOn());
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Paired with unregisterReceiver in onStop so the receiver is registered only while the
        // activity is started.
        registerReceiver(promoReceiver, new IntentFilter("com.appcoins.billing.PURCHASES_UPDATED"));

        RateThisApp.onStart(this);
        RateThisApp.showRateDialogIfNeeded(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        unregisterReceiver(promoReceiver);
    }

    /**
     * Public so CommandFragment can show it when a free user taps record; accepting starts the
     * purchase flow.
     */
    public void showNoRecordingsDialog() {
        new MaterialDialog.Builder(this)
                .title(R.string.premium_dialog_title)
                .content(R.string.no_recordings_dialog_content)
                .positiveText(R.string.premium_dialog_agree)
                .negativeText(R.string.premium_dialog_disagree)
                .onPositive((dialog, which) -> launchPurchaseFlow())
                .show();
    }

    /**
     * Callback for when a MIDI device changes status.
     */
    private class MyDeviceCallback extends MidiManager.DeviceCallback {
        @Override
        public void onDeviceStatusChanged(MidiDeviceStatus status) {
            // Show the command screen while the synth input port is open, the usage screen otherwise.
            if (!isFinishing()) {
                // Ignores status changes of other devices by comparing the manufacturer and
                // product properties with the constants.
                MidiDeviceInfo deviceInfo = status.getDeviceInfo();
                if (DEVICE_MANUFACTURER_NAME.equals(deviceInfo.getProperties().getString(MidiDeviceInfo.PROPERTY_MANUFACTURER)) &&
                        DEVICE_PRODUCT_NAME.equals(deviceInfo.getProperties().getString(MidiDeviceInfo.PROPERTY_PRODUCT))) {
                    if (status.isInputPortOpen(0)) {
                        // Locks orientation to the one the screen already has, while the sensor
                        // can still flip it by 180 degrees, for as long as the port is open.
                        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                        } else {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                        }
                        // Tag lookups keep repeated status callbacks from replacing a fragment
                        // that is already shown. commitAllowingStateLoss lets the swap happen even
                        // after state has been saved, where commit would throw.
                        if (getSupportFragmentManager().findFragmentByTag(COMMAND_TAG) == null) {
                            getSupportFragmentManager().beginTransaction()
                                    .replace(R.id.content, CommandFragment.newInstance(), COMMAND_TAG)
                                    .commitAllowingStateLoss();
                        }
                    } else {
                        // Releasing the lock returns orientation control to the system.
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                        if (getSupportFragmentManager().findFragmentByTag(USAGE_TAG) == null) {
                            getSupportFragmentManager().beginTransaction()
                                    .replace(R.id.content, UsageFragment.newInstance(), USAGE_TAG)
                                    .commitAllowingStateLoss();
                        }
                    }
                }
            }
        }
    }

    private class MyPortsConnectedListener implements MidiPortConnector.OnPortsConnectedListener {

        @Override
        public void onPortsConnected(MidiDevice.MidiConnection connection) {
            // A null connection means the selected port could not be opened, so the spinner
            // selection is cleared. The work is posted to the UI thread because it shows toasts
            // and touches the spinner.
            runOnUiThread(() -> {
                if (connection == null) {
                    Toast.makeText(MainActivity.this, R.string.error_port_busy, Toast.LENGTH_SHORT).show();
                    mPortSelector.clearSelection();
                } else {
                    Toast.makeText(MainActivity.this, R.string.port_open_ok, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
