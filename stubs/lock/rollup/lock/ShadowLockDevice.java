/*
 * Connects a device to the in-range lock at its address, or otherwise reports status 133 after 30
 * s even when autoConnect is set, unlike Android, which keeps waiting for an autoConnect link.
 */
package rollup.lock;

/*
 * Stand-in for connecting to a lock (BluetoothDevice.connectGatt): a lock in range at the device's
 * address accepts the link; with none there, the attempt fails after 30 s as on a phone (status 133).
 */

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

@Implements(BluetoothDevice.class)
public class ShadowLockDevice extends ShadowBluetoothDevice {

    @RealObject
    private BluetoothDevice device;

    @Implementation
    protected BluetoothGatt connectGatt(Context context, boolean autoConnect, final BluetoothGattCallback callback) {
        final BluetoothGatt gatt = super.connectGatt(context, autoConnect, callback);
        final ShadowLockGatt link = Shadow.extract(gatt);
        final Lock lock = Lock.at(device.getAddress());
        Handler main = new Handler(Looper.getMainLooper());
        if (lock != null) {
            main.post(() -> link.connectTo(lock));
        } else {
            main.postDelayed(() -> callback.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED), 30000);
        }
        return gatt;
    }
}
