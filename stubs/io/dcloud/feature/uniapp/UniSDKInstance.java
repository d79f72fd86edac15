// Stand-in for the uni-app SDK's page instance, which no registry serves: it only hands on the
// context of the page that the runtime runs the module in.
package io.dcloud.feature.uniapp;

import android.content.Context;

public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
