/*
 * Keeps every answer in arrival order with a parallel flag for whether it was kept alive, so index
 * i of answers and of keptAlive describe one call.
 */
package io.dcloud.uniplugin;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.ArrayList;
import java.util.List;

/** Records and prints what the module answers, as the JS side would receive it. */
public class RecordingCallback implements UniJSCallback {
    public final List<JSONObject> answers = new ArrayList<>();
    public final List<Boolean> keptAlive = new ArrayList<>();

    @Override
    public void invoke(Object data) {
        System.out.println("invoke " + data);
        // Any answer that is not a JSONObject throws ClassCastException here.
        answers.add((JSONObject) data);
        keptAlive.add(false);
    }

    @Override
    public void invokeAndKeepAlive(Object data) {
        System.out.println("invokeAndKeepAlive " + data);
        answers.add((JSONObject) data);
        keptAlive.add(true);
    }

    public JSONObject last() {
        // Throws IndexOutOfBoundsException before any answer has arrived.
        return answers.get(answers.size() - 1);
    }
}
