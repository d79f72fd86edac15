/*
 * Drives DfuActivity from the intent that DfuModule itself builds. setUp calls gotoNativePage on a
 * plain page that grants nothing and captures the started intent, and each test then launches the
 * activity from it with its own set of granted permissions. Progress and log events are local
 * broadcasts that the tests send themselves. The exception is the error case, where the real
 * DfuService runs against a device that refuses to connect. Outcomes are read by passing the
 * finished activity's result back into the same module and inspecting the shared
 * RecordingCallback.
 */
package io.dcloud.uniplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.nrftoolbox.R;
import no.nordicsemi.android.nrftoolbox.dfu.DfuActivity;
import no.nordicsemi.android.nrftoolbox.dfu.DfuService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/** DfuActivity as DfuModule starts it: the upload start, progress and log, outcome and cancel. */
@RunWith(RobolectricTestRunner.class)
public class DfuActivityTest {
    /**
     * One address is used for the options, every test broadcast and refuseConnections.
     */
    private static final String ADDRESS = "AA:BB:CC:DD:EE:01";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private DfuModule module;
    private final RecordingCallback callback = new RecordingCallback();
    /**
     * Holds the intent and request code from gotoNativePage; every launch reuses the intent, and
     * answers are routed back with the request code.
     */
    private ShadowActivity.IntentForResult started;
    private String zipPath;
    /**
     * Kept so a test can destroy the activity it launched.
     */
    private ActivityController<DfuActivity> controller;

    @Before
    public void setUp() throws Exception {
        File zip = folder.newFile("fw.zip");
        // A real zip with application.bin and application.dat entries, so zipPath names an
        // existing file.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("application.bin"));
            out.write(new byte[16]);
            out.putNextEntry(new ZipEntry("application.dat"));
            out.write(new byte[4]);
        }
        zipPath = zip.getAbsolutePath();
        Activity page = DfuExample.page();
        module = DfuExample.module(page);
        JSONObject options = new JSONObject();
        options.put("deviceAddress", ADDRESS);
        options.put("zipPath", zipPath);
        options.put("deviceName", "Watch");
        // The module's start answer is already at index 0 of callback when each test begins.
        module.gotoNativePage(options, callback);
        started = shadowOf(page).getNextStartedActivityForResult();
    }

    private DfuActivity launch(String... granted) {
        // Granting before setup means the permissions are in place from onCreate on; with no
        // arguments nothing is granted, since setUp's page granted nothing either.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
        controller = Robolectric.buildActivity(DfuActivity.class, started.intent).setup();
        return controller.get();
    }

    /** Hands the finished activity's result to the module, as the runtime does, and checks the answer. */
    private void assertAnswer(DfuActivity activity, int code, String msg) {
        // Checked first because an unfinished activity has no result yet, and last() would still
        // return the start answer from setUp.
        assertTrue(activity.isFinishing());
        ShadowActivity shadow = shadowOf(activity);
        // Robolectric does not deliver activity results to the caller, so this call does what the
        // runtime would.
        module.onActivityResult(started.requestCode, shadow.getResultCode(), shadow.getResultIntent());
        assertEquals(code, callback.last().getIntValue("code"));
        assertEquals(msg, callback.last().getString("msg"));
    }

    private String progressText(DfuActivity activity) {
        return ((TextView) activity.findViewById(R.id.textviewProgress)).getText().toString();
    }

    private void broadcast(DfuActivity activity, Intent intent) {
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
                intent.putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, ADDRESS));
        // Local broadcasts are dispatched through the main looper, so idling it runs the receivers
        // before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    private void progress(DfuActivity activity, int value) {
        // A plain value such as 42 is shown through dfu_uploading_percentage, while library
        // constants such as PROGRESS_CONNECTING and PROGRESS_COMPLETED take their own paths.
        broadcast(activity, new Intent(DfuBaseService.BROADCAST_PROGRESS).putExtra(DfuBaseService.EXTRA_DATA, value));
    }

    @Test
    public void withPermissionsItStartsDfuServiceWithTheDeviceAndZip() {
        DfuActivity activity = launch(DfuExample.PERMISSIONS);

        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(DfuService.class.getName(), service.getComponent().getClassName());
        assertEquals(ADDRESS, service.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertEquals(zipPath, service.getStringExtra(DfuBaseService.EXTRA_FILE_PATH));
        assertEquals(activity.getString(R.string.dfu_start_service), progressText(activity));
    }

    @Test
    public void missingPermissionsAreRequestedAndAGrantStartsTheUpload() {
        DfuActivity activity = launch();
        // Cancel before any grant must leave the service unstarted, as the null start below shows.
        activity.onCancelClicked(null);

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1001, request.requestCode);
        assertEquals(null, shadowOf(activity).getNextStartedService());
        // A zero-filled array reports every permission granted, since PERMISSION_GRANTED is 0.
        activity.onRequestPermissionsResult(1001, request.requestedPermissions, new int[request.requestedPermissions.length]);
        assertEquals(DfuService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void aDeniedPermissionFinishesWithCodeOne() {
        DfuActivity activity = launch();
        // Only BLUETOOTH_ADVERTISE, at index 1, is denied with -1 (PERMISSION_DENIED), and that
        // single denial ends the activity with code 1.
        activity.onRequestPermissionsResult(1001, DfuExample.PERMISSIONS, new int[] {0, -1, 0, 0});
        assertAnswer(activity, 1, "Permission not granted");
    }

    @Test
    public void progressAndLogBroadcastsAreShownUntilDestroy() {
        DfuActivity activity = launch(DfuExample.PERMISSIONS);

        progress(activity, DfuBaseService.PROGRESS_CONNECTING);
        assertEquals(activity.getString(R.string.dfu_status_connecting), progressText(activity));
        progress(activity, 42);
        assertEquals(activity.getString(R.string.dfu_uploading_percentage, 42), progressText(activity));
        broadcast(activity, new Intent(DfuBaseService.BROADCAST_LOG).putExtra(DfuBaseService.EXTRA_LOG_MESSAGE, "[DFU] hello"));
        TextView log = activity.findViewById(R.id.logEdit);
        assertTrue(log.getText().toString().endsWith("\n[DFU] hello"));
        controller.destroy();
        // After destroy the late line must not reach the view, which shows the receivers are gone.
        broadcast(activity, new Intent(DfuBaseService.BROADCAST_LOG).putExtra(DfuBaseService.EXTRA_LOG_MESSAGE, "[DFU] late"));
        assertTrue(log.getText().toString().endsWith("\n[DFU] hello"));
    }

    @Test
    public void completionAnswersCodeZeroOnTheSameCallback() {
        DfuActivity activity = launch(DfuExample.PERMISSIONS);
        progress(activity, DfuBaseService.PROGRESS_COMPLETED);
        assertAnswer(activity, 0, activity.getString(R.string.dfu_status_completed));
        // Index 0 is the kept-alive start answer; the completion answer at index 1 uses plain
        // invoke, so it is the final answer.
        assertFalse(callback.keptAlive.get(1));
    }

    @Test
    public void aLibraryErrorAnswersCodeOneWithItsMessage() throws InterruptedException {
        // Every connect attempt the service makes then reports status 133, which the activity
        // answers as GATT ERROR.
        DfuExample.refuseConnections(ADDRESS);
        DfuActivity activity = launch(DfuExample.PERMISSIONS);
        DfuExample.runUpload(activity);
        assertAnswer(activity, 1, "GATT ERROR");
    }

    @Test
    public void cancelAbortsTheUpload() {
        DfuActivity activity = launch(DfuExample.PERMISSIONS);
        AtomicInteger aborts = new AtomicInteger();
        // Counts broadcasts of the library's action intent, which is the channel a cancel uses to
        // abort the service.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                aborts.incrementAndGet();
            }
        }, new IntentFilter(DfuBaseService.BROADCAST_ACTION));

        activity.onCancelClicked(null);
        ShadowLooper.idleMainLooper();
        assertEquals(1, aborts.get());
        assertEquals(activity.getString(R.string.dfu_aborted), progressText(activity));
    }
}
