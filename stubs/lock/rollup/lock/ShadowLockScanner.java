/*
 * Answers a BLE scan by posting each in-range lock's matching advertisement once. Every result
 * comes as CALLBACK_TYPE_ALL_MATCHES whatever the settings ask for, unlike Android.
 */
package rollup.lock;

/*
 * Stand-in for the air between the phone and the locks: a BLE scan (BluetoothLeScanner.startScan)
 * reports each lock in range (Lock.inRange) to the app's callback, as the locks' advertising would.
 */

import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

@Implements(BluetoothLeScanner.class)
public class ShadowLockScanner extends ShadowBluetoothLeScanner {

    @Implementation
    protected void startScan(final List<ScanFilter> filters, ScanSettings settings, final ScanCallback callback) {
        super.startScan(filters, settings, callback);
        new Handler(Looper.getMainLooper()).post(() -> {
            for (Lock lock : Lock.inRange()) {
                ScanResult result = lock.advertise();
                if (getScanCallbacks().contains(callback)
                        && (filters == null || filters.isEmpty() || filters.stream().anyMatch(f -> f.matches(result)))) {
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
            }
        });
    }
}
