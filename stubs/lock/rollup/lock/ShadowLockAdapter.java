/*
 * Answers a legacy LE scan by posting each in-range lock once to the callback; serviceUuids
 * narrows nothing, unlike Android, which reports only devices advertising those services.
 */
package rollup.lock;

/*
 * Stand-in for the air between the phone and the locks, for the older scan
 * (BluetoothAdapter.startLeScan): each lock in range (Lock.inRange) is reported to the callback.
 */

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@Implements(BluetoothAdapter.class)
public class ShadowLockAdapter extends ShadowBluetoothAdapter {

    @Implementation
    protected boolean startLeScan(UUID[] serviceUuids, final BluetoothAdapter.LeScanCallback callback) {
        boolean started = super.startLeScan(serviceUuids, callback);
        new Handler(Looper.getMainLooper()).post(() -> {
            for (Lock lock : Lock.inRange()) {
                if (getLeScanCallbacks().contains(callback)) {
                    callback.onLeScan(lock.device(), lock.rssi, lock.scanRecord());
                }
            }
        });
        return started;
    }
}
