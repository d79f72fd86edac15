/*
 * Checks the static helpers in ApiModelOutline0 without Robolectric. notifyPhyUpdate must forward
 * gatt, tx, rx and status to the callback's onPhyUpdate in that order. The other two helpers must
 * return an unfinished future and the value that a ClassValue computes.
 */
package no.nordicsemi.android.dfu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.bluetooth.BluetoothGatt;

import kotlin.streams.jdk8.ApiModelOutline0;

import org.junit.Test;

/** Plain JUnit: Robolectric hands kotlin.* classes to the ordinary class loader. */
public class ApiModelOutline0Test {
    @Test
    public void notifyPhyUpdateForwardsToTheCallback() {
        // Arrays hold what the anonymous callback sees, since it may only capture effectively
        // final locals.
        int[] seen = new int[3];
        BluetoothGatt[] gatt = {null};
        DfuCallback.DfuGattCallback callback = new DfuCallback.DfuGattCallback() {
            @Override
            public void onPhyUpdate(BluetoothGatt g, int txPhy, int rxPhy, int status) {
                gatt[0] = g;
                seen[0] = txPhy;
                seen[1] = rxPhy;
                seen[2] = status;
            }
        };
        // The distinct values 2, 1 and 0 show that no arguments are swapped.
        ApiModelOutline0.notifyPhyUpdate(callback, null, 2, 1, 0);
        assertArrayEquals(new int[] {2, 1, 0}, seen);
        assertNull(gatt[0]);
    }

    @Test(expected = NullPointerException.class)
    public void notifyPhyUpdateWithoutCallbackThrows() {
        // A null callback ends in NullPointerException rather than being skipped.
        ApiModelOutline0.notifyPhyUpdate(null, null, 2, 1, 0);
    }

    @Test
    public void futuresAndCachedValues() {
        assertFalse(ApiModelOutline0.newCompletableFuture().isDone());
        ClassValue<String> names = new ClassValue<String>() {
            @Override
            protected String computeValue(Class<?> type) {
                return type.getSimpleName();
            }
        };
        assertEquals("String", ApiModelOutline0.getCachedValue(names, String.class));
    }
}
