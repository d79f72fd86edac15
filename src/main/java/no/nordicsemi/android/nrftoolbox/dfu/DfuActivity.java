/*
 * Runs a Nordic DFU firmware upload to the device whose address, name and zip path arrive as
 * intent extras from DfuModule. onCreate checks BLE support and whether Bluetooth is on, registers
 * a progress listener and a local log receiver, then asks for permissions; startService runs
 * either immediately or after onRequestPermissionsResult reports that every permission was
 * granted. The progress listener updates the status text. On completion or error it calls
 * toActivityResult, which puts "respond" and "respondCode" extras into the result and finishes,
 * and DfuModule reads them. An abort only updates the screen and shows a toast. The listener and
 * the receiver are unregistered in onDestroy.
 */
package no.nordicsemi.android.nrftoolbox.dfu;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import io.dcloud.uniplugin.DfuModule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceController;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;
import no.nordicsemi.android.nrftoolbox.R;

public class DfuActivity extends Activity {
    private static final String TAG = "DfuActivity";
    private static final int SELECT_FILE_REQ = 1;
    private static final int SELECT_INIT_FILE_REQ = 2;

    private static final int ENABLE_BT_REQ = 0;

    /**
     * Receives DFU service events only between its registration in onCreate and its removal in
     * onDestroy, and writes each stage to textPercentage.
     */
    private final DfuProgressListener dfuProgressListener = new DfuProgressListenerAdapter() {
        @Override
        public void onDeviceConnecting(final String deviceAddress) {
            DfuActivity.this.textPercentage.setText(R.string.dfu_status_connecting);
        }

        @Override
        public void onDfuProcessStarting(final String deviceAddress) {
            DfuActivity.this.textPercentage.setText(R.string.dfu_status_starting);

        }

        @Override
        public void onEnablingDfuMode(final String deviceAddress) {
            DfuActivity.this.textPercentage.setText(R.string.dfu_status_switching_to_dfu);

        }

        @Override
        public void onFirmwareValidating(final String deviceAddress) {
            DfuActivity.this.textPercentage.setText(R.string.dfu_status_validating);

        }

        @Override
        public void onDeviceDisconnecting(final String deviceAddress) {
            DfuActivity.this.textPercentage.setText(R.string.dfu_status_disconnecting);
        }

        @Override
        public void onDfuCompleted(final String deviceAddress) {
            DfuActivity.this.textPercentage.setText(R.string.dfu_status_completed);
            // cancel the DFU notification after a short delay
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    DfuActivity.this.onTransferCompleted();

                    final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    manager.cancel(DfuBaseService.NOTIFICATION_ID);
                }
            }, 200);

            toActivityResult(0,getString(R.string.dfu_status_completed));
        }

        @Override
        public void onDfuAborted(final String deviceAddress) {
            DfuActivity.this.textPercentage.setText(R.string.dfu_status_aborted);
            // cancel the DFU notification after a short delay
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    DfuActivity.this.onUploadCanceled();

                    final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    manager.cancel(DfuBaseService.NOTIFICATION_ID);
                }
            }, 200);
        }

        @Override
        public void onProgressChanged(final String deviceAddress, final int percent, final float speed, final float avgSpeed, final int currentPart, final int partsTotal) {
            // The percent value fills the resource's format argument, so 42 shows the uploading
            // text with 42 in it.
            DfuActivity.this.textPercentage.setText(getString(R.string.dfu_uploading_percentage, percent));

        }

        @Override
        public void onError(final String deviceAddress, final int error, final int errorType, final String message) {
            showErrorMessage(message);
            DfuActivity.this.textPercentage.setText(message);

            // cancel the DFU notification after a short delay
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    manager.cancel(DfuBaseService.NOTIFICATION_ID);
                }
            }, 200);
            toActivityResult(1,message);

        }
    };

    /**
     * code 0 means success and any other value means failure; DfuModule turns nonzero into JS code
     * 1. The first argument of setResult is the result code, which DfuModule does not check.
     */
    protected void toActivityResult(int code,String text){
        showToast(text);
        Intent intent = new Intent();
        intent.putExtra("respond",text);
        intent.putExtra("respondCode",code);
        setResult(DfuModule.REQUEST_CODE,intent);
        finish();
    }

    List<String> mPermissionList = new ArrayList<>();

    private TextView textPercentage;
    private EditText logEdit;
    private BroadcastReceiver logReceiver;

    /**
     * Stays null until startService calls the initiator; onCancelClicked checks this before
     * aborting.
     */
    DfuServiceController dfuServiceController=null;
    String deviceAddress="";
    String deviceName="";
    String zipPath="";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feature_dfu);
        textPercentage =findViewById(R.id.textviewProgress);

        logEdit =findViewById(R.id.logEdit);


        Intent intent = getIntent();
        // These extras are null when the launching intent omits them; DfuModule always sets all
        // three.
        deviceAddress=   intent.getStringExtra("deviceAddress");
        deviceName=   intent.getStringExtra("deviceName");
        zipPath=   intent.getStringExtra("zipPath");

        // finish() inside this check does not end onCreate, so the listener registration and
        // service start below still run on devices without BLE.
        isBLESupported();
        if (!isBLEEnabled()) {
            // The enable dialog is started asynchronously and onCreate does not wait for the
            // user's answer before going on.
            showBLEDialog();
        }


        // Registered before the service can start, so the earliest connecting events are not
        // missed.
        DfuServiceListenerHelper.registerProgressListener(this, dfuProgressListener);

        final IntentFilter filter = new IntentFilter();
        filter.addAction(DfuBaseService.BROADCAST_PROGRESS);
        filter.addAction(DfuBaseService.BROADCAST_ERROR);
        filter.addAction(DfuBaseService.BROADCAST_ACTION);
        filter.addAction(DfuBaseService.BROADCAST_LOG);
        logReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                // All four actions share this receiver; when an intent lacks EXTRA_LOG_MESSAGE,
                // string concatenation in printLog appends the text "null".
                String message = intent.getStringExtra(DfuBaseService.EXTRA_LOG_MESSAGE);
                printLog(message);

            }
        };
        // Unregistered in onDestroy, like the progress listener.
        LocalBroadcastManager.getInstance(this).registerReceiver(logReceiver, filter);

        // A false result defers the start to onRequestPermissionsResult, which starts the service
        // after the user grants everything.
        if (initPermission()){
            startService();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DfuServiceListenerHelper.unregisterProgressListener(DfuActivity.this, dfuProgressListener);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(logReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    private boolean initPermission() {
        // Skips the request only when scan is not denied and fine location is granted; otherwise
        // it asks for the whole set again.
        if (ContextCompat.checkSelfPermission(this,Manifest.permission.BLUETOOTH_SCAN)!=PackageManager.PERMISSION_DENIED
                &&ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_FINE_LOCATION)==PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        //添加需要申请的权限
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.S) {
            mPermissionList.add(Manifest.permission.BLUETOOTH_SCAN);
            mPermissionList.add(Manifest.permission.BLUETOOTH_ADVERTISE);
            mPermissionList.add(Manifest.permission.BLUETOOTH_CONNECT);
        }
        mPermissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
        //需要授权的集合不为空 拉起系统权限框
        if (mPermissionList.size()>0) {
            // Request code 1001 is what onRequestPermissionsResult matches on; returning false
            // tells onCreate not to start the service.
            ActivityCompat.requestPermissions(this, mPermissionList.toArray(new String[0]), 1001);
            return false;
        }
        return true;

    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode==1001) {
            boolean hasPermissionDismiss = false;
            Log.d("申请权限", "onRequestPermissionsResult: " + Arrays.toString(permissions));
            // One denied entry fails the whole request; for example, four results with one denied
            // lead to result code 1 and "Permission not granted".
            for (int i = 0; i<grantResults.length; i++) {
                if (grantResults[i]==PackageManager.PERMISSION_DENIED) {
                    //有权限没有通过
                    hasPermissionDismiss=true;
                }
            }
            //如果有没有被允许的权限
            if (hasPermissionDismiss){
                Log.d("申请权限", "onRequestPermissionsResult: Permission not granted");
                toActivityResult(1,"Permission not granted");
            }else{
                Log.d("申请权限", "onRequestPermissionsResult: Permission granted");
                startService();
            }
        }else{
            // Other request codes are only logged and do not change the flow.
            Log.d("申请权限", "onRequestPermissionsResult: All Permission Granted");
        }
    }


    /**
     * Checks whether BLE is supported on the device.
     */
    private void isBLESupported() {
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            showToast(R.string.no_ble);
            finish();
        }
    }

    /**
     * Checks if Bluetooth is enabled on the device.
     *
     * @return true if Bluetooth is enabled, false otherwise
     */
    private boolean isBLEEnabled() {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Shows BT enable dialog. This method registers for {@link #ENABLE_BT_REQ} activity for result.
     */
    private void showBLEDialog() {
        final Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableIntent, ENABLE_BT_REQ);
    }

    /**
     * Creates the service that will handle DFU.
     */
    private void startService( ) {
        // When a DfuService instance is already running, no new upload starts and
        // dfuServiceController keeps its previous value.
        if (isDfuServiceRunning()) {
            return;
        }

        // Removes the bond after the update, does not force DFU, turns packet receipt
        // notifications off, waits 400 ms before preparing each data object, and allows buttonless
        // DFU switching on secure-DFU devices.
        final DfuServiceInitiator dfuInitiator = new DfuServiceInitiator(deviceAddress).setDeviceName(deviceName).setKeepBond(false).setForceDfu(false).setPacketsReceiptNotificationsEnabled(false).setPacketsReceiptNotificationsValue(DfuServiceInitiator.DEFAULT_PRN_VALUE).setPrepareDataObjectDelay(400L).setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);
        dfuInitiator.setZip(zipPath);
        // The DFU channel must exist before the service posts its progress notification on O and
        // later. Re-creating it on each start only updates the existing channel.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            createDfuNotificationChannel(this);
        }
        // The returned controller is the only way onCancelClicked can abort this upload.
        dfuServiceController = dfuInitiator.start(this, DfuService.class);

        textPercentage.setText(R.string.dfu_start_service);
    }


    public void onConnectClicked(final View view) {


        startService();

    }

    public void onCancelClicked(final View view) {

        // The isAborted check stops a second tap from aborting again and resetting the status
        // text.
        if (dfuServiceController!=null&&!dfuServiceController.isAborted()){
            dfuServiceController.abort();
            textPercentage.setText(R.string.dfu_aborted);
        }


    }


    private void createDfuNotificationChannel(final Context context) {
        // Uses the channel id from DfuBaseService, so the service's progress notifications land on
        // this low-importance channel.
        final NotificationChannel channel = new NotificationChannel(DfuBaseService.NOTIFICATION_CHANNEL_DFU, "Progress", NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("DFU operation progress.");
        channel.setShowBadge(false);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(channel);
    }

    private void onTransferCompleted() {
        showToast(R.string.dfu_success);
    }

    public void onUploadCanceled() {
        showToast(R.string.dfu_aborted);
    }

    private void showErrorMessage(final String message) {
        showToast("Upload failed: " + message);
    }

    private void showToast(final int messageResId) {
        Toast.makeText(this, messageResId, Toast.LENGTH_SHORT).show();
    }

    private void showToast(final String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    private boolean isDfuServiceRunning() {
        final ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Integer.MAX_VALUE as the limit makes the scan cover every running service that is
        // returned, matched by fully qualified class name.
        for (final ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (DfuService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private void printLog(final String message) {
        // Log broadcasts can arrive off the UI thread, so the EditText is updated on the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final String s = logEdit.getText().toString() + "\n" + message;
                logEdit.setText(s);
                // Puts the cursor at the end so the newest line stays in view.
                logEdit.setSelection(logEdit.getText().length());
            }
        });
    }
}
