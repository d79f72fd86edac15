/*
 * Bridges a uni-app JavaScript page to native Bluetooth code by exposing two JS-callable methods
 * that share one stored callback, mCallBack. gotoNativePage checks that deviceAddress, zipPath and
 * deviceName are present, launches DfuActivity for a result, and reports "started" right away. The
 * final DFU outcome arrives later in onActivityResult and goes to whichever callback was stored
 * last. listBondedBT reads the adapter's bonded devices and returns them as a JSON list, first
 * asking for Bluetooth permissions on Android 12 and later when the scan permission is denied.
 */
package io.dcloud.uniplugin;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import no.nordicsemi.android.nrftoolbox.dfu.DfuActivity;

public class DfuModule extends UniModule {
    String TAG="DfuModule";

     /**
      * Request code shared with DfuActivity; onActivityResult uses it, together with the "respond"
      * extra, to recognise the DFU screen's answer.
      */
     public static int REQUEST_CODE=1000;

    /**
     * Each JS call overwrites this field, so if listBondedBT is called while DFU is running, the
     * DFU result is delivered to that later callback.
     */
    UniJSCallback mCallBack=null;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the request code and the "respond" extra are checked; resultCode is ignored, so any
        // value DfuActivity passes to setResult is accepted.
        if (requestCode==REQUEST_CODE&&data!=null&&data.hasExtra("respond")) {
            Log.e(TAG,"原生页面返回----"+data.getStringExtra("respond"));
            String message=data.getStringExtra("respond");
            int respondCode = data.getIntExtra("respondCode",0);
            JSONObject jsonObject = new JSONObject();
            // DfuActivity sends 0 for success and 1 for errors; any nonzero value becomes 1. For
            // example, a failed upload gives respondCode 1, so JS receives code 1 with the error
            // text in msg.
            jsonObject.put("code",respondCode!=0?1:0);
            jsonObject.put("msg",message);
            mCallBack.invoke(jsonObject);
        }else{
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @UniJSMethod(uiThread = true)
    public void gotoNativePage(JSONObject options, UniJSCallback callback) {
        mCallBack=callback;

        if (options.containsKey("deviceAddress")&&options.containsKey("zipPath")
            &&options.containsKey("deviceName")) {
            // When the context is missing or is not an Activity, nothing is started and the
            // callback is never invoked.
            if (mUniSDKInstance != null&&mUniSDKInstance.getContext()!=null) {
                if (mUniSDKInstance.getContext() instanceof Activity) {
                    Intent intent = new Intent(mUniSDKInstance.getContext(), DfuActivity.class);
                    intent.putExtra("deviceAddress",options.getString("deviceAddress"));
                    intent.putExtra("zipPath",options.getString("zipPath"));
                    intent.putExtra("deviceName",options.getString("deviceName"));
                    ((Activity)mUniSDKInstance.getContext()).startActivityForResult(intent,REQUEST_CODE);

                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("code",0);
                    jsonObject.put("errCode",0);
                    jsonObject.put("msg","启动");
                    // invokeAndKeepAlive keeps the callback open so the final result from
                    // onActivityResult can still reach it.
                    mCallBack.invokeAndKeepAlive(jsonObject);
                }
            }
        } else {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code",1);
            jsonObject.put("msg","参数错误");
            mCallBack.invokeAndKeepAlive(jsonObject);
        }
    }

    @UniJSMethod(uiThread = true)
    public void listBondedBT(UniJSCallback callback) {
        mCallBack=callback;
        // 检查是否授予了必要的权限
        if (ContextCompat.checkSelfPermission(mUniSDKInstance.getContext(), Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_DENIED) {
            // On releases before S a denied scan permission is not requested, and the method goes
            // on to read the bonded devices.
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.S) {

                // 请求必要的权限
                ActivityCompat.requestPermissions((Activity)mWXSDKInstance.getContext(), new String[]{
                        Manifest.permission.BLUETOOTH_CONNECT,
                        Manifest.permission.BLUETOOTH_SCAN
                }, 2);
                // Returns without invoking the callback; JS has to call again once permission has
                // been granted.
                return;
            }
        }
        List<JSONObject> dataes = new ArrayList<>();
        // Any failure is reported as code 1, including a null default adapter, which throws a
        // NullPointerException here.
        try {
            Set<BluetoothDevice> bondedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
            for (BluetoothDevice bondedDevice : bondedDevices) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("address", bondedDevice.getAddress());
                // boundState and type carry the raw integer constants from BluetoothDevice.
                jsonObject.put("boundState", bondedDevice.getBondState());
                jsonObject.put("name", bondedDevice.getName());
                jsonObject.put("type", bondedDevice.getType());
                dataes.add(jsonObject);
            }
        } catch (Exception e) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code",1);
            jsonObject.put("msg","获取失败，"+e.getMessage());
            mCallBack.invokeAndKeepAlive(jsonObject);
            return;
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("code", 0);
        jsonObject.put("errCode", 0);
        jsonObject.put("data", dataes);
        jsonObject.put("msg", "启动");
        mCallBack.invokeAndKeepAlive(jsonObject);
    }
}
