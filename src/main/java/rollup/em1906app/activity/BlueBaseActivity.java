/*
 * Base for the screens that talk to the lock. A subclass fills packets and calls sendData, and the
 * packets go out through the shared BleManager. Each notification packet is fed to FrameParser
 * until the frame's last one arrives; then the assembled bytes land in responseData and
 * onResponseReceived runs. A timer started on every send dismisses the wait dialog and calls
 * timeoutListener if no complete reply comes within RESPONSE_TIMEOUT milliseconds. When the link
 * is down, a send first reconnects, and the packets wait in pendingPackets until services are
 * found.
 */
package rollup.em1906app.activity;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import rollup.em1906app.Em1906AppApplication;
import rollup.em1906app.ble.BleManager;
import rollup.em1906app.ble.BleUuids;
import rollup.em1906app.ble.FrameParser;

/**
 * 与门锁通讯的界面的基类：发送数据包，接收并拼接应答，应答超时处理
 */
public class BlueBaseActivity extends AppCompatActivity implements BleManager.Callback {

    /**
     * 发送后在规定时间内未收到应答时回调
     */
    public interface TimeoutListener {
        void onTimeout();
    }

    //应答超时时间
    private static final long RESPONSE_TIMEOUT = 5000;

    /**
     * The one app-wide manager; whichever screen resumed last receives its events.
     */
    protected BleManager bleManager = BleManager.getInstance();

    //等待门锁应答时显示
    protected ProgressDialog progressDialog = null;

    //待发送的数据包
    protected List<byte[]> packets = null;

    //收到的完整应答数据
    protected byte[] responseData = null;

    protected TimeoutListener timeoutListener = null;

    //连接断开时待发送的数据包，重新连接并发现服务后发送
    private List<byte[]> pendingPackets = null;

    /**
     * Created with the activity on the main thread, so timeoutTask runs there too.
     */
    private Handler timeoutHandler = new Handler();

    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            // A send still waiting for reconnection is dropped, so a link that comes up later does
            // not deliver a request the screen has given up on.
            pendingPackets = null;
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (timeoutListener != null) {
                timeoutListener.onTimeout();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Made here, so subclasses must call super.onCreate before touching progressDialog.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("请稍候...");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering in onResume makes the visible screen the receiver of all link events; an
        // earlier screen loses them.
        bleManager.setCallback(this);
    }

    @Override
    protected void onDestroy() {
        timeoutHandler.removeCallbacks(timeoutTask);
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        bleManager.removeCallback(this);
        super.onDestroy();
    }

    /**
     * 发送packets。可在任意线程调用；连接已断开时先重新连接最近打开的门锁。
     */
    public void sendData() {
        // FrameBuilder refills one shared list on each split, so the packets are copied now.
        final List<byte[]> packetsToSend = new ArrayList<>(packets);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Restarting the timer means only the latest send is timed, and any earlier
                // pending timeout is cancelled.
                timeoutHandler.removeCallbacks(timeoutTask);
                timeoutHandler.postDelayed(timeoutTask, RESPONSE_TIMEOUT);
                if (Em1906AppApplication.linkReady) {
                    bleManager.writePackets(packetsToSend);
                } else {
                    pendingPackets = packetsToSend;
                    bleManager.connect(Em1906AppApplication.lockAddress);
                }
            }
        });
    }

    /**
     * 收到应答的最后一包后调用，此时responseData为完整的应答数据
     */
    public void onResponseReceived() {
    }

    @Override
    public void onPacketReceived(byte[] packet) {
        // The parser is a shared instance that accumulates the frame across packets.
        FrameParser.getInstance().parseFrame(packet);
        // Byte 1 is the packet count and byte 2 this packet's index.
        if ((packet[2] & 0xFF) == (packet[1] & 0xFF) - 1) {
            // With a count of 3, the packets with index 0 and 1 only feed the parser, and index 2
            // completes the frame. The & 0xFF reads both bytes as 0 to 255, and a count of 0 never
            // matches.
            timeoutHandler.removeCallbacks(timeoutTask);
            responseData = FrameParser.getInstance().toByteArray();
            onResponseReceived();
        }
    }

    @Override
    public void onConnected(BluetoothGatt gatt) {
    }

    @Override
    public void onDisconnected(BluetoothGatt gatt) {
        // Clearing the flag makes the next sendData reconnect instead of writing to a dead link.
        Em1906AppApplication.linkReady = false;
    }

    /**
     * 重新连接后：取读写特征值、开启通知，再发送待发的数据包
     */
    @Override
    public void onServiceDiscovered(BluetoothGatt gatt) {
        // Only the read and write characteristics are picked out by UUID. The link counts as ready
        // once the write characteristic has been found.
        for (BluetoothGattService service : bleManager.getSupportedGattServices()) {
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                String uuid = characteristic.getUuid().toString();
                if (uuid.equals(BleUuids.readCharUuid)) {
                    bleManager.setReadCharacteristic(characteristic);
                    bleManager.setCharacteristicNotification(characteristic, true);
                } else if (uuid.equals(BleUuids.writeCharUuid)) {
                    bleManager.setWriteCharacteristic(characteristic);
                    Em1906AppApplication.linkReady = true;
                }
            }
        }
        // Packets held back by sendData go out only now, after the write characteristic is set,
        // because BleManager writes nothing without it.
        if (Em1906AppApplication.linkReady && pendingPackets != null) {
            bleManager.writePackets(pendingPackets);
            pendingPackets = null;
        }
    }
}
