package io.dcloud.uniplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;

import no.nordicsemi.android.nrftoolbox.dfu.DfuActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class DfuModuleTest {
    private Activity page;
    private DfuModule module;
    private final RecordingCallback callback = new RecordingCallback();

    @Before
    public void setUp() {
        page = Robolectric.buildActivity(Activity.class).setup().get();
        module = new DfuModule();
        module.mUniSDKInstance = module.mWXSDKInstance = new UniSDKInstance(page);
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
        assertEquals("AA:BB:CC:DD:EE:01", intent.getStringExtra("deviceAddress"));
        assertEquals("/fw.zip", intent.getStringExtra("zipPath"));
        assertEquals("Watch", intent.getStringExtra("deviceName"));
        assertEquals(0, callback.last().getIntValue("code"));
        assertEquals("启动", callback.last().getString("msg"));
        assertTrue(callback.keptAlive.get(0));
    }

    @Test
    public void gotoNativePageWithoutAKeyAnswersParameterError() {
        JSONObject options = new JSONObject();
        options.put("deviceAddress", "AA:BB:CC:DD:EE:01");
        options.put("deviceName", "Watch");
        module.gotoNativePage(options, callback);

        assertEquals(null, shadowOf(page).getNextStartedActivityForResult());
        assertEquals(1, callback.last().getIntValue("code"));
        assertEquals("参数错误", callback.last().getString("msg"));
    }
}
