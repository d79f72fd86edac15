// Stand-in for the uni-app SDK's JS callback, which no registry serves: invoke answers once,
// invokeAndKeepAlive answers and keeps the callback usable for later answers.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
