/*
 * Calls DfuModule's JS methods directly on a module bound to a page with BLE on and all
 * PERMISSIONS granted. Each test then checks what was started or requested on that page and the
 * last answer on the RecordingCallback. Every failure case changes one thing from that setup: a
 * missing option, a denied scan permission or no adapter.
 */
package io.dcloud.uniplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;

import no.nordicsemi.android.nrftoolbox.dfu.DfuActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/** DfuModule's JS methods: opening the update screen and listing bonded devices. */
@RunWith(RobolectricTestRunner.class)
public class DfuModuleTest {
    private Activity page;
    private DfuModule module;
    private final RecordingCallback callback = new RecordingCallback();

    @Before
    public void setUp() {
        page = DfuExample.page(DfuExample.PERMISSIONS);
        module = DfuExample.module(page);
    }

    @Test
    public void gotoNativePageStartsDfuActivityForResult() {
        JSONObject options = new JSONObject();
        options.put("deviceAddress", "AA:BB:CC:DD:EE:01");
        options.put("zipPath", "/fw.zip");
        options.put("deviceName", "Watch");
        module.gotoNativePage(options, callback);

        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(DfuModule.REQUEST_CODE, started.requestCode);
        Intent intent = started.intent;
        assertEquals(DfuActivity.class.getName(), intent.getComponent().getClassName());
        // The three options are passed on unchanged as string extras of the same names.
        assertEquals("AA:BB:CC:DD:EE:01", intent.getStringExtra("deviceAddress"));
        assertEquals("/fw.zip", intent.getStringExtra("zipPath"));
        assertEquals("Watch", intent.getStringExtra("deviceName"));
        assertEquals(0, callback.last().getIntValue("code"));
        assertEquals("启动", callback.last().getString("msg"));
        // The start answer uses invokeAndKeepAlive, so the same callback can later carry the
        // upload's outcome.
        assertTrue(callback.keptAlive.get(0));
    }

    @Test
    public void gotoNativePageWithoutAKeyAnswersParameterError() {
        JSONObject options = new JSONObject();
        options.put("deviceAddress", "AA:BB:CC:DD:EE:01");
        options.put("deviceName", "Watch");
        // Only zipPath is missing, and one absent key is enough to reject the call.
        module.gotoNativePage(options, callback);

        assertEquals(null, shadowOf(page).getNextStartedActivityForResult());
        assertEquals(1, callback.last().getIntValue("code"));
        assertEquals("参数错误", callback.last().getString("msg"));
    }

    @Test
    public void listBondedBTAnswersTheBondedDevices() {
        // No device type is set, so the listing reports DEVICE_TYPE_UNKNOWN.
        BluetoothDevice device = DfuExample.bondedDevice("AA:BB:CC:DD:EE:02", "Band");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
        module.listBondedBT(callback);

        assertEquals(0, callback.last().getIntValue("code"));
        // data is an array with one object per bonded device, keyed address, name, boundState and
        // type.
        JSONObject listed = callback.last().getJSONArray("data").getJSONObject(0);
        assertEquals("AA:BB:CC:DD:EE:02", listed.getString("address"));
        assertEquals("Band", listed.getString("name"));
        assertEquals(BluetoothDevice.BOND_BONDED, listed.getIntValue("boundState"));
        assertEquals(BluetoothDevice.DEVICE_TYPE_UNKNOWN, listed.getIntValue("type"));
    }

    @Test
    public void listBondedBTWithoutScanPermissionRequestsItAndAnswersNothing() {
        // Revokes only the scan permission that setUp granted.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        module.listBondedBT(callback);

        ShadowActivity.PermissionsRequest request = shadowOf(page).getLastRequestedPermission();
        // The module asks with request code 2 and lists BLUETOOTH_SCAN second, and it leaves the
        // callback unanswered while it waits.
        assertEquals(2, request.requestCode);
        assertEquals(Manifest.permission.BLUETOOTH_SCAN, request.requestedPermissions[1]);
        assertTrue(callback.answers.isEmpty());
    }

    @Test
    public void listBondedBTWithoutAdapterAnswersAFailure() {
        // Makes BluetoothAdapter.getDefaultAdapter return null from here on, even though setUp
        // enabled the adapter.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        module.listBondedBT(callback);

        assertEquals(1, callback.last().getIntValue("code"));
        // Only the prefix is checked; the rest of the message is not.
        assertTrue(callback.last().getString("msg").startsWith("获取失败，"));
    }
}
