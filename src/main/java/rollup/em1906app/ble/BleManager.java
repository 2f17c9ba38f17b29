/*
 * Owns the app's single GATT connection and turns its events into Callback calls. connect opens
 * the link, the connected event starts service discovery, and the receiver then hands back the
 * read and write characteristics. writePackets queues packets and writes one per
 * onCharacteristicWrite. Notifications from the chosen read characteristic are passed on as
 * packets. Every event is checked in post against the current gatt, so close or a newer connect
 * silences the old link.
 */
package rollup.em1906app.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import rollup.em1906app.Em1906AppApplication;

/**
 * 管理应用唯一的BLE连接：连接、发现服务、逐包写入、接收通知。
 * The link outlives the screen that opened it, so there is one instance for the app. GATT events
 * arrive on a binder thread and are handed to the callback on the main thread; events of a link
 * already closed are dropped.
 */
public class BleManager {
    private static final String TAG = "BleManager";

    //通知开关描述符
    private static final UUID clientConfigUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * 接收GATT事件的界面（当前在前台的界面）
     */
    public interface Callback {
        void onConnected(BluetoothGatt gatt);

        void onDisconnected(BluetoothGatt gatt);

        void onServiceDiscovered(BluetoothGatt gatt);

        void onPacketReceived(byte[] packet);
    }

    private static BleManager instance;

    private Context context;
    private BluetoothAdapter adapter;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic readCharacteristic;
    private BluetoothGattCharacteristic writeCharacteristic;
    /**
     * One slot only; setCallback replaces the previous receiver rather than adding another.
     */
    private Callback callback;
    /**
     * Bound to the main looper, so every posted event runs on the UI thread whichever thread
     * delivered it.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    //待写入的数据包，上一包写完后再写下一包
    private LinkedList<byte[]> queue = new LinkedList<>();
    /**
     * True while a write has been issued and its onCharacteristicWrite is awaited; writePackets
     * starts writing only when it is false.
     */
    private boolean writing = false;

    /**
     * synchronized keeps two threads from building two instances at once.
     */
    public static synchronized BleManager getInstance() {
        // A new Application (a new process on a phone, a new run under Robolectric) gets its own.
        if (instance == null || instance.context != Em1906AppApplication.getInstance()) {
            instance = new BleManager(Em1906AppApplication.getInstance());
        }
        return instance;
    }

    private BleManager(Context context) {
        this.context = context;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void removeCallback(Callback callback) {
        // Clearing only when the caller is the current receiver stops an older screen's onDestroy
        // from unregistering a newer one.
        if (this.callback == callback) {
            this.callback = null;
        }
    }

    /**
     * 取得蓝牙适配器，手机不支持蓝牙时返回false
     */
    public boolean initialize() {
        // The adapter is looked up once and cached, so later calls only report whether one was
        // found.
        if (adapter == null) {
            BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (manager != null) {
                adapter = manager.getAdapter();
            }
        }
        return adapter != null;
    }

    /**
     * 连接指定地址的设备，先关闭已有的连接；无法开始连接时返回false
     */
    public boolean connect(String address) {
        if (!initialize() || address == null) {
            return false;
        }
        // Closing first drops the old link's queue and characteristics, and post then ignores any
        // event still coming from it.
        close();
        Log.i(TAG, "connect " + address);
        // With autoConnect false, this asks for a direct connection attempt. The outcome arrives
        // later in onConnectionStateChange, so true here only means the attempt started.
        gatt = adapter.getRemoteDevice(address).connectGatt(context, false, gattCallback);
        return gatt != null;
    }

    public void disconnect() {
        if (gatt != null) {
            // Unlike close, this keeps gatt set, so the disconnected event still passes post and
            // reaches the callback.
            gatt.disconnect();
        }
    }

    public void close() {
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
        readCharacteristic = null;
        writeCharacteristic = null;
        // Packets not yet written are discarded, and writing is reset so the next writePackets
        // starts at once.
        queue.clear();
        writing = false;
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        // Null before connect or after close.
        if (gatt == null) {
            return null;
        }
        return gatt.getServices();
    }

    public void setReadCharacteristic(BluetoothGattCharacteristic characteristic) {
        readCharacteristic = characteristic;
    }

    public void setWriteCharacteristic(BluetoothGattCharacteristic characteristic) {
        writeCharacteristic = characteristic;
    }

    /**
     * 开关特征值的通知，并写入其通知描述符
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (gatt == null) {
            return;
        }
        gatt.setCharacteristicNotification(characteristic, enabled);
        // 0x2902 is the standard Client Characteristic Configuration descriptor. A peripheral
        // sends notifications only once it is written, so setCharacteristicNotification alone is
        // not enough.
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(clientConfigUuid);
        if (descriptor != null) {
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }
    }

    /**
     * 依次写入数据包，每包在上一包写完（onCharacteristicWrite）后写入。在主线程调用。
     */
    public void writePackets(List<byte[]> packets) {
        // Packets are appended, so a call made during a running write queues behind the earlier
        // packets.
        queue.addAll(packets);
        if (!writing) {
            writeNext();
        }
    }

    private void writeNext() {
        // writing is cleared when the queue is empty or no link or write characteristic exists.
        // Any queued packets then stay until the next writePackets.
        writing = !queue.isEmpty() && gatt != null && writeCharacteristic != null;
        if (writing) {
            writeCharacteristic.setValue(queue.poll());
            // If the stack refuses the write, writing turns false and the rest waits. For example,
            // three packets queued while idle: the first is written here, each
            // onCharacteristicWrite writes the next, and after the third the empty queue leaves
            // writing false.
            writing = gatt.writeCharacteristic(writeCharacteristic);
        }
    }

    /**
     * Runs the event on the main thread, unless its link has been closed or replaced meanwhile.
     */
    private void post(final BluetoothGatt from, final Runnable event) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The comparison runs on the main thread, where gatt is changed, so the check and
                // the event see the same link.
                if (from == gatt) {
                    event.run();
                }
            }
        });
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt g, int status, final int newState) {
            Log.i(TAG, "onConnectionStateChange status=" + status + " newState=" + newState);
            post(g, new Runnable() {
                @Override
                public void run() {
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        // Discovery starts before the callback is told, and its result arrives in
                        // onServicesDiscovered.
                        g.discoverServices();
                        if (callback != null) {
                            callback.onConnected(g);
                        }
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        if (callback != null) {
                            callback.onDisconnected(g);
                        }
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt g, int status) {
            // A failed discovery is dropped without any callback.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                post(g, new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onServiceDiscovered(g);
                        }
                    }
                });
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            // The write status is not checked; the next packet is written either way.
            post(g, new Runnable() {
                @Override
                public void run() {
                    writeNext();
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, final BluetoothGattCharacteristic characteristic) {
            // The value is taken now: the next notification replaces it.
            final byte[] packet = characteristic.getValue();
            post(g, new Runnable() {
                @Override
                public void run() {
                    // Notifications from any other characteristic, or from before the read
                    // characteristic is chosen, are dropped.
                    if (callback != null && readCharacteristic != null
                            && readCharacteristic.getUuid().equals(characteristic.getUuid())) {
                        callback.onPacketReceived(packet);
                    }
                }
            });
        }
    };
}
