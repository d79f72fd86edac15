/*
 * Holds the fixtures that both test classes share, plus an example run driven by system
 * properties. page must run first: it sets up the application's permissions, the BLE feature and
 * the enabled adapter that the module and activity later query, and module then wraps the
 * resulting page. refuseConnections and runUpload together take the place of a device. The first
 * fixes how the shadow device answers a connect. The second pumps service starts and the main
 * looper, since under Robolectric neither runs unless the test drives it.
 */
package io.dcloud.uniplugin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.alibaba.fastjson.JSON;

import io.dcloud.feature.uniapp.UniSDKInstance;

import java.util.LinkedHashSet;
import java.util.Set;

import no.nordicsemi.android.nrftoolbox.dfu.DfuActivity;
import no.nordicsemi.android.nrftoolbox.dfu.DfuService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays the uni-app runtime, which no registry serves, under Robolectric: it loads DfuModule into a
 * page, calls its JS methods with -Doptions and -Dbonded, runs the DfuActivity and DfuService that
 * they start, hands the activity's result back to the module, and prints every callback. No BLE
 * device is rebuilt: Robolectric's device refuses every connection with GATT status 133.
 */
@RunWith(RobolectricTestRunner.class)
public class DfuExample {
    /**
     * Order matters to DfuActivityTest, whose denial case rejects the entry at index 1.
     */
    static final String[] PERMISSIONS = {Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION};

    /** A page with BLE present and enabled; the user allows the given permissions. */
    static Activity page(String... granted) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(granted);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // setup takes the activity through to resumed, so the module can start activities for a
        // result from it.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    static DfuModule module(Activity page) {
        DfuModule module = new DfuModule();
        // Both SDK instance fields point at one instance, as the runtime sets them.
        module.mUniSDKInstance = module.mWXSDKInstance = new UniSDKInstance(page);
        return module;
    }

    /** The device at this address refuses every connection at once, as no DFU target is here. */
    static void refuseConnections(String address) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        // Every connectGatt on this device immediately reports status 133 with STATE_DISCONNECTED
        // to the callback that the caller passed.
        shadowOf(device).setGattConnectionInterceptor((BluetoothGatt gatt) -> shadowOf(gatt)
                .getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED));
    }

    static BluetoothDevice bondedDevice(String address, String name) {
        // The name may be null when a bonded entry carries none.
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        return device;
    }

    /** Runs each DfuService start in turn until the activity finishes. */
    static void runUpload(DfuActivity activity) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // Polls for at most 60 seconds, sleeping 20 ms between passes; on timeout it simply
        // returns, so callers learn of it only from the result they check afterwards.
        for (long end = System.currentTimeMillis() + 60_000; !activity.isFinishing()
                && System.currentTimeMillis() < end; Thread.sleep(20)) {
            Intent start = shadowOf(app).getNextStartedService();
            if (start != null) {
                // Each pending start gets a fresh service instance, with flags 0 and start id 1.
                Robolectric.buildService(DfuService.class, start).create().startCommand(0, 1);
            }
            // Lets broadcasts from the service reach the activity's receivers before the finish
            // check.
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void run() throws InterruptedException {
        Activity page = page(PERMISSIONS);
        DfuModule module = module(page);
        RecordingCallback callback = new RecordingCallback();
        // When gotoNativePage rejects the options, started is null and the upload part is skipped,
        // leaving only the bonded listing.
        String options = System.getProperty("options", "{}");
        module.gotoNativePage(JSON.parseObject(options), callback);
        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        if (started != null) {
            refuseConnections(started.intent.getStringExtra("deviceAddress"));
            ActivityController<DfuActivity> controller =
                    Robolectric.buildActivity(DfuActivity.class, started.intent).setup();
            runUpload(controller.get());
            ShadowActivity result = shadowOf(controller.get());
            module.onActivityResult(started.requestCode, result.getResultCode(), result.getResultIntent());
        }

        Set<BluetoothDevice> bonded = new LinkedHashSet<>();
        // -Dbonded is a comma-separated list of address=name entries. The name is split off at the
        // first '=' only, so 'x=Band=2' is named 'Band=2'. Empty entries are skipped, and an entry
        // without '=' gets a null name.
        for (String entry : System.getProperty("bonded", "").split(",")) {
            if (!entry.isEmpty()) {
                String[] addressAndName = entry.split("=", 2);
                bonded.add(bondedDevice(addressAndName[0], addressAndName.length > 1 ? addressAndName[1] : null));
            }
        }
        // Set after the upload, so the listing answers on the same callback and is printed last.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(bonded);
        module.listBondedBT(callback);
    }
}
