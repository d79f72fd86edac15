/*
 * Keeps every upload step of the DFU library's base service and overrides only the activity class
 * its notification opens.
 */
package no.nordicsemi.android.nrftoolbox.dfu;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * Runs the upload that DfuActivity starts; its notification opens DfuActivity.
 */
public class DfuService extends DfuBaseService {
    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return DfuActivity.class;
    }
}
