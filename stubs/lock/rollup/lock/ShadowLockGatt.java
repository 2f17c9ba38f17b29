/*
 * Plays a lock's GATT server on one link. connectTo publishes the lock and battery services and
 * claims the lock. Writes then reach the lock as packets, and the lock's packets come back as
 * notifications until disconnect or close releases the claim.
 */
package rollup.lock;

/*
 * Stand-in for a lock's GATT server on the phone's link (BluetoothGatt): it offers the lock service
 * (read characteristic: notify, write characteristic: write) and the battery service, hands each
 * write to the Lock as one packet, and delivers the lock's packets as notifications.
 */

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

@Implements(BluetoothGatt.class)
public class ShadowLockGatt extends ShadowBluetoothGatt {

    private static final UUID CLIENT_CONFIG = uuid("2902");

    @RealObject
    private BluetoothGatt gatt;

    private Lock lock;
    private BluetoothGattCharacteristic readCharacteristic;
    private final Handler main = new Handler(Looper.getMainLooper());

    private static UUID uuid(String short16) {
        return UUID.fromString("0000" + short16 + "-0000-1000-8000-00805f9b34fb");
    }

    /** The lock accepts this link: its services become discoverable and the phone hears "connected". */
    void connectTo(Lock lock) {
        if (isClosed()) {
            return;
        }
        this.lock = lock;
        BluetoothGattService service = new BluetoothGattService(uuid("fff0"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        readCharacteristic = new BluetoothGattCharacteristic(uuid("fff1"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        readCharacteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(readCharacteristic);
        service.addCharacteristic(new BluetoothGattCharacteristic(uuid("fff2"),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattService battery = new BluetoothGattService(uuid("180f"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        battery.addCharacteristic(new BluetoothGattCharacteristic(uuid("2a19"),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ));
        addDiscoverableService(service);
        addDiscoverableService(battery);
        allowCharacteristicNotification(readCharacteristic);
        lock.link = this;
        notifyConnection(lock.address);
    }

    @Implementation
    protected boolean writeCharacteristic(final BluetoothGattCharacteristic characteristic) {
        // Only fff2 on the link that holds the lock accepts a write. Android instead accepts any
        // characteristic that has write properties.
        if (lock == null || lock.link != this || !characteristic.getUuid().equals(uuid("fff2"))) {
            return false;
        }
        main.post(() -> getGattCallback().onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS));
        lock.receive(characteristic.getValue());
        return true;
    }

    /** A packet from the lock, delivered once the phone has switched notifications on. */
    void notifyPacket(final byte[] packet) {
        if (!Arrays.equals(readCharacteristic.getDescriptor(CLIENT_CONFIG).getValue(),
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            return;
        }
        main.post(() -> {
            readCharacteristic.setValue(packet);
            getGattCallback().onCharacteristicChanged(gatt, readCharacteristic, packet);
        });
    }

    @Implementation
    protected void disconnect() {
        drop();
        super.disconnect();
    }

    @Implementation
    protected void close() {
        drop();
        super.close();
    }

    private void drop() {
        if (lock != null && lock.link == this) {
            lock.link = null;
        }
    }
}
