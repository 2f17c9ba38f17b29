/*
 * Scans for BLE lock devices for six seconds, then connects to each device it found in turn, sends
 * the frame built by buildSyncFrame, and copies the device-info reply into that list entry before
 * disconnecting and moving on. Tapping an entry connects to that device alone and opens the
 * binding or detail screen, chosen by the status it reports. startConnectFlow must pass the
 * Bluetooth and location checks before startScan runs, and scanReady lets later scan-button taps
 * skip those checks. The devices list, connectIndex, the scanning and discovering flags and
 * Em1906AppApplication.linkReady are shared by every step. Timers and Bluetooth callbacks hand the
 * next step to ConnectHandler messages, which run on the main thread.
 */
package rollup.em1906app.activity;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import rollup.em1906app.Em1906AppApplication;
import rollup.em1906app.R;
import rollup.em1906app.adapter.LockDeviceAdapter;
import rollup.em1906app.bean.LockDevice;
import rollup.em1906app.ble.BleUuids;
import rollup.em1906app.ble.FrameBuilder;
import rollup.em1906app.ble.FrameParser;
import rollup.em1906app.permission.PermissionCodes;
import rollup.em1906app.permission.PermissionRequester;
import rollup.em1906app.permission.SdkPermissionRequester;
import rollup.em1906app.permission.result.PermissionResultCallback;
import rollup.em1906app.permission.result.PermissionResultHandler;
import rollup.em1906app.util.DeviceInfo;
import rollup.em1906app.util.DialogHelper;
import rollup.em1906app.util.ProtocolCodes;

/**
 * Uses bleManager, progressDialog, timeoutListener, packets, responseData and sendData() from the
 * base class, and overrides its link callbacks (onConnected, onDisconnected, onServiceDiscovered,
 * onResponseReceived) to drive the poll.
 */
public class DeviceListActivity extends BlueBaseActivity implements AdapterView.OnItemClickListener
{

    private static final String TAG = "DeviceListActivity";

    private ListView listView = null;

    private TextView infoText = null;

    private Button scanButton = null;

    private Button barcodeButton = null;

    private ProgressBar progressBar = null;

    private TextView versionText = null;

    private TextView privacyText = null;

    /**
     * Null until initBluetooth fills it, and set back to null when Bluetooth starts turning off.
     * startConnectFlow treats null as the sign to initialize again.
     */
    private BluetoothAdapter bluetoothAdapter;

    //发送首个指令帧的定时器
    private Timer connectTimer;

    //是否正在扫描蓝牙设备
    private boolean discovering = false;

    //搜索到的蓝牙设备列表
    private ArrayList<LockDevice> devices = null;

    /**
     * Position in devices of the device the poll is currently reading. -1 means no device has been
     * polled yet. startScan and stopScan reset it, and message 1 advances it.
     */
    private int connectIndex = -1;

    /**
     * Wraps the same devices list object, so any change to devices shows once a message 4 refresh
     * runs.
     */
    private LockDeviceAdapter deviceAdapter = null;

    /**
     * Created in onCreate on the main thread, so its messages are handled there even when Timer
     * threads or Bluetooth callbacks post them.
     */
    private ConnectHandler eventHandler = null;

    /**
     * True from the connect call in message 1 until onConnected or onDisconnected. While it or
     * linkReady is set, message 1 tears the link down before it moves on.
     */
    private boolean connecting = false;

    //连接蓝牙设备后，是否接着要打开详情界面的操作...
    private boolean pendingOperation = false;

    /**
     * Only meaningful while pendingOperation is true. openDeviceActivity and the info-reply
     * handler both read devices at this index.
     */
    private int selectedIndex = -1;  //Item Click事件时的索引号

    /**
     * Ends a scan run after six seconds. Each startScan replaces it and stopScan cancels it.
     */
    private Timer scanTimer = null;

    //设备开启蓝牙扫描的开关标志...
    private boolean scanning = false;

    //通过扫描二维码获取到的设备地址
    private String filterAddress = null;

    /**
     * Built only on API 21 and up. The same instance must be passed both to startScan and to
     * stopScan of the BluetoothLeScanner.
     */
    private ScanCallback scanCallback = null;

    /**
     * Registered by startDiscovery and unregistered by stopDiscovery; the discovering flag pairs
     * the two calls.
     */
    private DiscoveryReceiver discoveryReceiver = null;

    /**
     * Registered for the whole life of the activity, from onCreate to onDestroy.
     */
    private BroadcastReceiver stateReceiver = null;

    /**
     * True only after startConnectFlow has passed the Bluetooth and location checks. While true,
     * the scan button calls startScan directly. It is cleared when Bluetooth turns off and in
     * onDestroy.
     */
    private boolean scanReady = false;

    //发现蓝牙未开启，等待其开启才能扫描设备....
    private boolean bluetoothCheckPending = false;

    /**
     * Built once on first need and reused. The Bluetooth STATE_ON broadcast dismisses it, and
     * onDestroy drops it.
     */
    private Dialog locationDialog = null;

    private Dialog bluetoothDialog = null;

    //权限请求及结果处理的工具类...
    PermissionRequester       permissionManager = SdkPermissionRequester.getInstance();
    /**
     * onRequestPermissionsResult asks it whether the requested set was granted before resuming the
     * action that asked for it.
     */
    PermissionResultCallback  permissionResult  = PermissionResultHandler.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);
        listView = findViewById(R.id.listview);
        infoText = findViewById(R.id.tv_info);
        privacyText = findViewById(R.id.tv_privacy);
        scanButton = findViewById(R.id.btn_scan);
        barcodeButton = findViewById(R.id.btn_scan_barcode);
        progressBar = findViewById(R.id.progressbar);
        versionText = findViewById(R.id.tv_version);
        versionText.setText("V" + DeviceInfo.getVersionName(DeviceListActivity.this));

        scanButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // When this returns false the tap ends here. Once the permissions are granted,
                // onRequestPermissionsResult calls startConnectFlow itself.
                if (!checkBlePermissions())
                {
                    return;
                }

                //说明当前BL逻辑允许搜索的处于正常状态...
                if (scanReady)
                {
                    //直接点击的扫描，清除通过二维码扫描获取的地址过滤器...
                    if (!scanning)
                    {
                        filterAddress = null;
                    }
                    // While a run is under way, startScan returns without doing anything. A second
                    // tap therefore neither restarts the run nor clears an address filter that
                    // came from the barcode screen.
                    startScan();
                } else
                {
                    // The flow was started before but stopped at a check. Show whichever condition
                    // is still unmet; once both are met, the flow starts again.
                    if (bluetoothCheckPending)
                    {
                        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled())
                        {
                            showBluetoothDisabledDialog();
                        } else if (!isLocationEnabled())
                        {
                            showLocationDisabledDialog();
                        } else
                        {
                            startConnectFlow();
                        }
                    } else
                    {
                        // No flow has run yet, so the full set of checks runs first.
                        startConnectFlow();
                    }
                }
            }
        });

        //点击二维码到摄像头扫描界面...
        barcodeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (!checkCameraPermission())
                {
                    return;
                }

                // Request code 1000 is matched in onActivityResult together with result code 1001,
                // which carries the scanned address.
                startActivityForResult(new Intent(DeviceListActivity.this, ScanActivity.class), 1000);
            }
        });

        //点击Privacy Policy 字符到其详情介绍的界面...
        privacyText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (!checkInternetPermission())
                {
                    return;
                }

                startActivity(new Intent(DeviceListActivity.this, PrivacyPolicyActivity.class));
            }
        });

        if (android.os.Build.VERSION.SDK_INT >= 21)
        {
            // One callback instance is kept so stopDiscovery can stop the same scan that
            // startDiscovery started.
            scanCallback = new ScanCallback()
            {
                @Override
                public void onScanResult(int callbackType, ScanResult result)
                {
                    super.onScanResult(callbackType, result);
                    // Sends scanner results into the same onDeviceFound used by the legacy
                    // callback and the discovery receiver.
                    DeviceListActivity.this.onDeviceFound(result.getDevice(), result.getRssi());
                }

                @Override
                public void onScanFailed(int errorCode)
                {
                    super.onScanFailed(errorCode);
                }
            };
        }

        // The list is shared by reference with the adapter. The code clears it in place rather
        // than replacing it, so the adapter keeps seeing the same object.
        devices = new ArrayList<LockDevice>();
        deviceAdapter = new LockDeviceAdapter(this, devices);
        listView.setAdapter(deviceAdapter);
        listView.setOnItemClickListener(this);

        eventHandler = new ConnectHandler(this);

        discoveryReceiver = new DiscoveryReceiver();
        stateReceiver = new BroadcastReceiver()
        {
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();
                if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action))
                {
                    // The default of 0 matches none of the handled states, so an intent without
                    // the extra is ignored.
                    switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0))
                    {
                        // Clearing the adapter makes the next startConnectFlow() call
                        // initBluetooth() again. stopScan() ends any run that is under way.
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            Toast.makeText(context, "蓝牙正在关闭", Toast.LENGTH_SHORT).show();
                            scanReady = false;  //蓝牙恢复前，状态不可用
                            bluetoothAdapter = null;
                            stopScan(); //系统蓝牙关闭，则点击刷新按钮就不进行扫描
                            break;
                        case BluetoothAdapter.STATE_ON:
                            Toast.makeText(context, "蓝牙已经打开", Toast.LENGTH_SHORT).show();
                            if (null != locationDialog && locationDialog.isShowing())
                            {
                                locationDialog.dismiss();
                            }
                            if (null != bluetoothDialog && bluetoothDialog.isShowing())
                            {
                                bluetoothDialog.dismiss();
                            }
                            // Turning Bluetooth on, even from the settings screen, restarts the
                            // whole flow without another tap on the scan button.
                            startConnectFlow();
                            break;
                        case BluetoothAdapter.STATE_TURNING_ON:
                            Toast.makeText(context, "蓝牙正在打开", Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            break;
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Only adapter state changes are registered here. Discovery broadcasts use a separate
        // receiver that is registered for each run.
        registerReceiver(stateReceiver, filter);
    }

    //通过扫描二维码，获取到扫描出来的地址信息...
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 1000 && resultCode == 1001)
        {
            //解析扫描结果...
            filterAddress = data.getStringExtra("result");  //取地址信息...
            // If a run is already scanning, startScan returns at once and the new filter applies
            // to devices that run still reports through onDeviceFound.
            if (scanReady)
            {
                startScan();
            } else
            {
                startConnectFlow();
            }
        }
    }

    private void startScan()
    {
        // The guard makes repeated calls during a run do nothing. Only stopScan clears scanning.
        if (!scanning)
        {
            scanning = true;
            devices.clear();

            //重置索引号...
            connectIndex = -1;

            //取消定时器扫描任务...
            if (scanTimer != null)
            {
                scanTimer.cancel();
            }

            //开启扫描任务...
            eventHandler.sendEmptyMessage(3);

            //扫描6秒后结束：有设备则开始依次连接，否则结束扫描流程...
            scanTimer = new Timer();
            // The task runs on the Timer's own thread, so it hands the next step to eventHandler.
            // For example, with two devices found, discovery stops and message 1 connects to
            // devices[0]; with none, message 5 ends the run.
            scanTimer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    if (devices.size() > 0)
                    {
                        stopDiscovery();
                        eventHandler.sendEmptyMessage(1);
                    } else
                    {
                        eventHandler.sendEmptyMessage(5);
                    }
                    // Marks the timer as spent so a later stopScan has nothing to cancel.
                    scanTimer = null;
                }
            }, 6000L);
        }
    }

    private void stopScan()
    {
        // Drops a queued message 3 in every case, so discovery cannot start after this stop.
        eventHandler.removeMessages(3);
        if (scanning)
        {
            stopDiscovery();   //停止蓝牙扫描...

            //断开当前连接正在连接的设备...
            bleManager.disconnect();
            // The link is torn down as disconnect followed by close, here and everywhere else.
            // Clearing linkReady stops message 1 from tearing the same link down again.
            bleManager.close();
            Em1906AppApplication.linkReady = false;
            connecting = false;

            if (scanTimer != null)
            {
                scanTimer.cancel();
                scanTimer = null;
            }

            //重置索引号...
            connectIndex = -1;
            // onDisconnected and the info-reply handler read this flag. Once it is false, neither
            // of them advances the poll.
            scanning = false;
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    private boolean isLocationEnabled()
    {
        if (Build.VERSION.SDK_INT >= 19)
        {
            int locationMode = 0;
            try
            {
                // On API 19 and up, a missing LOCATION_MODE setting is treated as location off.
                // Below 19, any non-empty list of allowed providers counts as on.
                locationMode = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e)
            {
                e.printStackTrace();
                return false;
            }
            return locationMode != Settings.Secure.LOCATION_MODE_OFF;
        } else
        {
            String locationProviders = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    private void openLocationSettings() //去打开位置
    {
        // onActivityResult reacts only to request code 1000. Coming back from this screen restarts
        // nothing; the next scan-button tap checks location again.
        startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 1002);
    }

    private void showBluetoothDisabledDialog()
    {
        // The tip replaces the list with the message text, so the reason stays visible after the
        // dialog closes.
        showTip(R.string.open_BL);
        if (bluetoothDialog == null)
        {
            // The supplied callback opens the Bluetooth settings screen. It is attached once, when
            // the dialog is first built.
            bluetoothDialog = DialogHelper.createTwoButtonDialog(DeviceListActivity.this, getString(R.string.tip),
                    getString(R.string.open_BL), getString(R.string.cancel), getString(R.string.setting_bl),
                    null, new DialogHelper.DialogCallback()
            {
                @Override
                public void onClick()
                {
                    openBluetoothSettings();
                }
            });
        }

        if (!bluetoothDialog.isShowing())
        {
            bluetoothDialog.show();
        }
    }

    private void showLocationDisabledDialog()
    {
        // Same pattern as the Bluetooth dialog, but its callback opens location settings.
        showTip(R.string.open_pos);
        if (locationDialog == null)
        {
            locationDialog = DialogHelper.createTwoButtonDialog(DeviceListActivity.this, getString(R.string.tip),
                    getString(R.string.open_pos), getString(R.string.cancel), getString(R.string.setting_bl),
                    null, new DialogHelper.DialogCallback()
            {
                @Override
                public void onClick()
                {
                    openLocationSettings();
                }
            });
        }

        if (!locationDialog.isShowing())
        {
            locationDialog.show();
        }
    }

    //检测手机APP是否允许访问外网权限...
    private boolean checkInternetPermission()
    {
        String internet = Manifest.permission.INTERNET;
        String[] permissions = new String[]{internet};
        // When this returns false, the privacy screen is opened from onRequestPermissionsResult
        // after the grant.
        return permissionManager.requestPermissions(this, permissions, PermissionCodes.REQUEST_CODE);
    }

    //check Camera权限...
    private boolean checkCameraPermission()
    {
        String camera  = Manifest.permission.CAMERA;   //照相...
        String vibrate = Manifest.permission.VIBRATE;  //震动....
        String[] permissions = new String[]{camera, vibrate};
        // Camera and vibrate are requested together, and the scan screen opens only when this
        // returns true or after the grant.
        return permissionManager.requestPermissions(this, permissions, PermissionCodes.REQUEST_CODE);
    }

    //check blue ble 权限...
    private boolean checkBlePermissions()
    {
        String bluetoothAdmin = Manifest.permission.BLUETOOTH_ADMIN;
        String bluetoothPermission      = Manifest.permission.BLUETOOTH;
        String coarseLocation   = Manifest.permission.ACCESS_COARSE_LOCATION;  //定位(模糊)...
        String fineLocation   = Manifest.permission.ACCESS_FINE_LOCATION;    //定位(精确)...
        String[] permissions = new String[]{bluetoothAdmin, bluetoothPermission, coarseLocation, fineLocation};
        // This is the only request that includes coarse location. onRequestPermissionsResult uses
        // that entry to tell which action to resume.
        return permissionManager.requestPermissions(this, permissions, PermissionCodes.REQUEST_CODE);
    }

    //onRequestPermissionsResult()回调，由handler进行真实的处理...
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        //由handler负责统一处理...
        if (permissionResult.handleResult(this, permissions, grantResults))
        {
            // Each request holds one permission no other request holds: coarse location, camera or
            // internet. That lets this chain map a result back to the button that asked for it.
            if (hasPermission(permissions, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                startConnectFlow();
            }else if (hasPermission(permissions, Manifest.permission.CAMERA)) {
                startActivityForResult(new Intent(DeviceListActivity.this,
                        ScanActivity.class), 1000);
            } else if (hasPermission(permissions, Manifest.permission.INTERNET)) {
                startActivity(new Intent(DeviceListActivity.this, PrivacyPolicyActivity.class));
            }
        }
    }

    //从返回的权限列表中，查找是否包含某权限...
    private boolean hasPermission(String[] permissions, String what)
    {
        // Compares each entry by text and returns on the first match. An empty array gives false.
        for(int i = 0; i < permissions.length; i++)
        {
            if (permissions[i].contentEquals(what))
            {
                return true;
            }
        }
        return false;
    }

    private void startConnectFlow()
    {
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // With the screen off, the method returns before touching any state, so scanReady and
        // bluetoothCheckPending keep their earlier values.
        if (!powerManager.isScreenOn())
        {
            return;
        }

        // scanReady is cleared here and set again only after both checks pass. A failed check
        // leaves the scan button on its check path. bluetoothCheckPending records that the flow
        // has run at least once.
        scanReady = false;
        bluetoothCheckPending = true;

        //清除上次连接的设备名
        Em1906AppApplication.lockAddress = null;
        // Clearing the list empties the screen through the shared adapter and removes stale
        // indices before a new run.
        devices.clear();

        //如果当前处于连接蓝牙的debug状态，则断开当前正在连接的设备...
        if (Em1906AppApplication.linkReady == true)
        {
            // A link left open from an earlier poll or a tap is closed so the new run starts
            // without a link.
            bleManager.disconnect();
            bleManager.close();
            Em1906AppApplication.linkReady = false;
            connecting = false;
        }

        //如果当前扫描界面处于正在扫描设备状态，则强制关闭弹出的进度对话框
        if (progressDialog.isShowing())
        {
            progressDialog.dismiss();
        }

        // The adapter is null on the first run or after Bluetooth went off. When initBluetooth
        // fails it has already shown a tip or dialog, and the flow waits for a retry or the
        // STATE_ON broadcast.
        if (bluetoothAdapter == null)
        {
            if (!initBluetooth())
            {
                return;
            }
        }

        //当前手机未打开定位信息...
        if (!isLocationEnabled())
        {
            showLocationDisabledDialog();
            return;
        }

        scanReady = true;
        infoText.setVisibility(View.GONE);
        // If a run is already under way, startScan does nothing, while the list was still cleared
        // above.
        startScan();

        // Example: with three devices and devices[1] still at status -1 when a timeout fires,
        // message 1 tries devices[2]. If devices[1] already has a status, or the index is out of
        // range, the run ends.
        timeoutListener = new TimeoutListener()
        {
            @Override
            public void onTimeout()
            {
                if (connectIndex >= 0 && connectIndex <= devices.size() - 1 && devices.get(connectIndex).getStatus() == -1)
                {
                    eventHandler.sendEmptyMessage(1);
                } else
                {
                    stopScan();
                }
            }
        };
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        // The listener is cleared first so a timeout cannot drive the poll while the activity
        // tears it down.
        timeoutListener = null;

        stopScan();

        // Delayed message 1s, queued 100 ms or 1 s earlier, are removed so nothing reconnects
        // after the activity has stopped.
        eventHandler.removeMessages(1);
        eventHandler.removeMessages(3);
        eventHandler.removeMessages(2);
        eventHandler.removeMessages(4);
        eventHandler.removeMessages(5);
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (stateReceiver != null)
        {
            // The null check matches the field; onCreate always assigns and registers it.
            unregisterReceiver(stateReceiver);
        }


        if (connectTimer != null)
        {
            // Cancelling the timer stops a queued frame from being sent over a link that is about
            // to close.
            connectTimer.cancel();
            connectTimer = null;
        }

        scanReady = false;

        if (bluetoothDialog != null)
        {
            if (bluetoothDialog.isShowing())
            {
                bluetoothDialog.dismiss();
            }
            bluetoothDialog = null;
        }

        if (locationDialog != null)
        {
            if (locationDialog.isShowing())
            {
                locationDialog.dismiss();
            }
            locationDialog = null;
        }

        // Closes any link opened by a tap or a poll, even if onStop already ran stopScan.
        bleManager.disconnect();
        bleManager.close();
        Em1906AppApplication.linkReady = false;
        connecting = false;
        devices.clear();
    }

    /**
     * Used only below API 21, where the BluetoothLeScanner is unavailable.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback()
    {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord)
        {
            DeviceListActivity.this.onDeviceFound(device, rssi);
        }
    };

    //停止蓝牙的扫描操作...
    private void stopDiscovery()
    {
        // stopDiscovery can be called from the scanTimer thread, so the view change is posted to
        // the UI thread.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                progressBar.setVisibility(View.GONE);
            }
        });

        // register/unregister of discoveryReceiver are paired through the discovering flag, also
        // when Bluetooth turning off has already dropped the adapter. Unregistering a receiver
        // that is not registered throws IllegalArgumentException.
        if (discovering)
        {
            unregisterReceiver(discoveryReceiver);
        }
        // After Bluetooth starts turning off, the adapter is null, so only the unregister above
        // runs.
        if (bluetoothAdapter != null && discovering)
        {
            if (bluetoothAdapter.isDiscovering())
            {
                // Cancels a classic discovery if one is running, in addition to stopping the BLE
                // scan.
                bluetoothAdapter.cancelDiscovery();
            }

            if (Build.VERSION.SDK_INT >= 21)
            {
                // 蓝牙设备搜索工具 ： BluetoothLeScanner是API21之后提供的BLE扫描API，通过它可以可以更加方便的扫描BLE设备，而且可以进行数据包过滤
                bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
            } else
            {
                bluetoothAdapter.stopLeScan(leScanCallback);
            }
        }

        // Reset even when the adapter was gone, keeping the flag paired with the receiver
        // registration.
        discovering = false;
    }

    // 启动系统蓝牙的ble扫描操作...
    private void startDiscovery()
    {
        if (bluetoothAdapter != null && !discovering)
        {
            // 启动搜索蓝牙设备的进度条
            progressBar.setVisibility(View.VISIBLE);
            // Set before registering, so a later stopDiscovery always unregisters what was
            // registered here.
            discovering = true;
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            // The same receiver also forwards classic found events to onDeviceFound. A
            // discovery-finished event stops discovery and queues message 1.
            registerReceiver(discoveryReceiver, filter);

            if (Build.VERSION.SDK_INT >= 21)
            {
                // 蓝牙设备搜索工具，默认不进行数据包过滤
                ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
                // A null filter list makes the scanner report every advertiser. On API 21 to 25,
                // devices are selected only by the name check in onDeviceFound.
                List<ScanFilter> filters = null;

                //Android26及以上进行数据包过滤....
                if (android.os.Build.VERSION.SDK_INT >= 26)
                {
                    //按设备服务的UUID进行过滤...
                    filters = new ArrayList<ScanFilter>();
                    // On API 26 and up, only advertisers that list the BleUuids service UUID are
                    // reported.
                    ScanFilter f1 = new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(BleUuids.bleServiceUuid)).build();
                    filters.add(f1);
                }
                bluetoothAdapter.getBluetoothLeScanner().startScan(filters, scanSettings, scanCallback);
            } else
            {
                //android 21以前，实现的是标准低功耗蓝牙设备扫描操作...
                bluetoothAdapter.startLeScan(leScanCallback);
            }
        }
    }

    @Override
    public void onResponseReceived()
    {
        super.onResponseReceived();
        // Type of the frame just parsed. Only device-info replies are handled here.
        byte dataType = FrameParser.getInstance().getDataType();

        //接收到设备信息的回复...
        if (ProtocolCodes.DEVICE_INFO == dataType)
        {
            //取得结果，用于连接之后的操作...
            if (pendingOperation)
            {
                //取消掉进入详情页面的进度条...
                if (progressDialog.isShowing())
                {
                    // The dialog shown by onItemClick is closed whether or not the reply can be
                    // used.
                    progressDialog.dismiss();
                }

                //应答数据长度与其中的字段长度不符时，不进行解析...
                if (!isDeviceInfoComplete(responseData))
                {
                    // A truncated reply aborts the tap, clears pendingOperation and leaves the
                    // entry unchanged.
                    DeviceInfo.showToast(DeviceListActivity.this, getString(R.string.can_not_oprate));
                    pendingOperation = false;
                    return;
                }

                // Reply layout is status, battery, name length, position length, name bytes,
                // position bytes, then 8 id bytes. Example: {1, 80, 3, 2, three name bytes, two
                // position bytes, 8 id bytes} gives status 1, battery 80, a name at 4..6, a
                // position at 7..8 and the id at 9..16.
                devices.get(selectedIndex).setStatus(responseData[0]);
                devices.get(selectedIndex).setBattery(responseData[1]);    //保存锁的状态...
                byte[] val = null;

                //取长度，长度为0则解析时不进行操作...
                byte nameLength = responseData[2];
                byte positionLength = responseData[3];

                //数据内容从索引4开始...
                int idx = 4;

                //取名字...
                if (nameLength != 0)
                {
                    val = new byte[nameLength];
                    System.arraycopy(responseData, idx, val, 0, nameLength);
                    // new String decodes with the platform default charset.
                    String name = new String(val);
                    devices.get(selectedIndex).setDeviceName(name);    //设置蓝牙名字...
                }
                idx += nameLength;

                //取定位...
                if (positionLength != 0)
                {
                    val = new byte[positionLength];
                    System.arraycopy(responseData, idx, val, 0, positionLength);
                    String position = new String(val);
                    devices.get(selectedIndex).setPosition(position);
                }
                idx += positionLength;

                // 取 device id...
                val = new byte[8];
                // The id starts at 4 + nameLength + positionLength. isDeviceInfoComplete has
                // already checked that these 8 bytes exist.
                System.arraycopy(responseData, idx, val, 0, 8);
                String idStr = DeviceInfo.deviceIdFromBytes(val);
                devices.get(selectedIndex).setDeviceId(idStr);   //lock id...

                //状态为0或1时才进入绑定或详情界面...
                if (pendingOperation && (devices.get(selectedIndex).getStatus() == 0 || devices.get(selectedIndex).getStatus() == 1))
                {
                    // Status 0 opens the binding screen and 1 the detail screen. Any other
                    // reported status, including -1, shows the toast below.
                    openDeviceActivity();
                } else
                {
                    //不进入详情界面时，弹出消息提示...
                    DeviceInfo.showToast(DeviceListActivity.this, getString(R.string.can_not_oprate));
                }

                // Cleared in every branch so a later reply is treated as part of a poll again.
                pendingOperation = false;
            } else
            {
                //收到正确应答，则执行...
                if (connectIndex >= 0 && connectIndex < devices.size() && isDeviceInfoComplete(responseData))
                {
                    // The entry is filled only when the index is valid and the reply is complete.
                    // Otherwise it keeps its earlier values, but the poll still moves on below.
                    devices.get(connectIndex).setStatus(responseData[0]);
                    devices.get(connectIndex).setBattery(responseData[1]);   //保存锁的状态...
                    byte[] val = null;

                    //取长度，长度为0则解析时不进行操作...
                    byte nameLength = responseData[2];
                    byte positionLength = responseData[3];

                    //数据内容从索引4开始...
                    int idx = 4;
                    //取名字...
                    if (nameLength != 0)
                    {
                        val = new byte[nameLength];
                        System.arraycopy(responseData, idx, val, 0, nameLength);
                        String name = new String(val);
                        devices.get(connectIndex).setDeviceName(name);
                    }
                    idx += nameLength;

                    //取定位...
                    if (positionLength != 0)
                    {
                        val = new byte[positionLength];
                        System.arraycopy(responseData, idx, val, 0, positionLength);
                        String position = new String(val);
                        devices.get(connectIndex).setPosition(position);
                    }
                    idx += positionLength;

                    //取 device id...
                    val = new byte[8];
                    System.arraycopy(responseData, idx, val, 0, 8);
                    String idStr = DeviceInfo.deviceIdFromBytes(val);
                    devices.get(connectIndex).setDeviceId(idStr);
                }
                // Message 4 redraws the list, showing it again if a tip had hidden it.
                eventHandler.sendEmptyMessage(4);

                if (Em1906AppApplication.linkReady)
                {
                    // Each device is disconnected after its reply so the next one can connect.
                    // linkReady is cleared so message 1 doesn't tear it down again.
                    bleManager.disconnect();
                    bleManager.close();
                    Em1906AppApplication.linkReady = false;
                }

                //通过二维码扫描留出的蓝牙地址过滤...
                if (filterAddress != null || !scanning)
                {
                    // A barcode run polls only the one matched device, and a run stopped in the
                    // meantime must not continue, so both end here.
                    stopScan();
                } else if (connectIndex < devices.size() - 1)
                {
                    // Example: three devices with connectIndex 1 means 1 < 2, so device 2 is
                    // polled after 100 ms. At index 2 the run ends below.
                    eventHandler.sendEmptyMessageDelayed(1, 100);
                } else
                {
                    stopScan();
                }
            }
        }
    }

    //检查设备信息应答中的名字、定位长度及8字节的device id是否都在数据范围内...
    private boolean isDeviceInfoComplete(byte[] data)
    {
        // The two length bytes sit at indices 2 and 3, so fewer than 4 bytes cannot be checked.
        if (data == null || data.length < 4)
        {
            return false;
        }
        // Bytes are signed, so a length byte from 0x80 to 0xFF is negative and fails the check
        // below.
        int nameLen = data[2];
        int positionLen = data[3];
        // Example: name length 5 and position length 3 need 4 + 5 + 3 + 8 = 20 bytes, so a 19-byte
        // reply is rejected.
        return nameLen >= 0 && positionLen >= 0 && 4 + nameLen + positionLen + 8 <= data.length;
    }

    @Override
    public void onConnected(BluetoothGatt gatt)
    {
        super.onConnected(gatt);
        // Clearing it lets message 1 skip its teardown branch if this link is dropped without
        // linkReady ever being set.
        connecting = false;
    }

    @Override
    public void onDisconnected(BluetoothGatt gatt)
    {
        super.onDisconnected(gatt);
        connecting = false;

        // A link that drops while the current device still has status -1 (no info reply yet)
        // counts as a failed attempt, and the poll moves to the next device. Before the first
        // poll (index -1) no device is being read.
        if (scanning && connectIndex >= 0 && devices.get(connectIndex).getStatus() == -1)
        {
            // The 100 ms delay matches the other places that queue the next poll step.
            eventHandler.sendEmptyMessageDelayed(1, 100);
        }

        Log.i(TAG, "BluetoothGatt onDisconnect");
    }

    @Override
    public void onServiceDiscovered(BluetoothGatt gatt)
    {
        // Becomes true only when the lock service exposes the write characteristic. Without it no
        // frame is sent and the poll waits for a timeout or a disconnect.
        boolean canTransferData = false;
        //从EM1906-GATT获取获取所有的gatt服务和其中的特征值...
        List<BluetoothGattService> services = bleManager.getSupportedGattServices();
        for (BluetoothGattService serv: services)
        {
            // With null as the default, lookupName yields null for unknown UUIDs, and
            // TextUtils.isEmpty covers that.
            String serviceName = BleUuids.lookupName(serv.getUuid().toString(), null);   //取service的别名...

            //从低功耗蓝牙设备中获取蓝牙服务...
            if (!TextUtils.isEmpty(serviceName) && serviceName.equals("BL_Service"))
            {
                List<BluetoothGattCharacteristic> list = serv.getCharacteristics();
                for (BluetoothGattCharacteristic characteristic : list)
                {
                    //取出每个特征值的别名...
                    String characteristicName = BleUuids.lookupName(characteristic.getUuid().toString(), null);
                    if (!TextUtils.isEmpty(characteristicName))
                    {
                        // 启用读特征值的通知...
                        if (characteristicName.equals("read"))
                        {
                            bleManager.setReadCharacteristic(characteristic);
                            // Notifications are turned on for the read characteristic, so the
                            // device's replies can arrive without polling.
                            bleManager.setCharacteristicNotification(characteristic, true);
                        } else if (characteristicName.equals("write"))
                        {
                            bleManager.setWriteCharacteristic(characteristic);
                            // linkReady marks a link that message 1, stopScan, startConnectFlow
                            // and the reply handler must tear down before they continue.
                            canTransferData = true;
                            //标记当前已连接并可进行通信...
                            Em1906AppApplication.linkReady = true;
                        }
                    }
                }
            } else if (!TextUtils.isEmpty(serviceName) && serviceName.equals("battery_service"))
            {
                List<BluetoothGattCharacteristic> list = serv.getCharacteristics();
                for (BluetoothGattCharacteristic characteristic : list)
                {
                    String characteristicName = BleUuids.lookupName(characteristic.getUuid().toString(), null);
                    if (!TextUtils.isEmpty(characteristicName) && characteristicName.equals("battery"))
                    {
                        // The battery characteristic is only logged; battery level is taken from
                        // the device-info reply instead.
                        Log.i(TAG, "发现电池服务");
                    }
                }
            }
        }

        //取到目前的设备（当前连接的设备）所接收到的write服务...
        if (canTransferData)
        {
            //点击列表项连接成功且设备状态已知时，直接进入详情页面...
            if (pendingOperation && devices.get(selectedIndex).getStatus() != -1)
            {
                //取消掉进入详情页面的进度条...
                if (progressDialog.isShowing())
                {
                    progressDialog.dismiss();
                }
                // The status was already read during the poll, so no info request is needed. A -1
                // entry takes the else path, and onResponseReceived opens the screen once the
                // reply arrives.
                openDeviceActivity();
            } else
            {
                if (connectTimer != null)
                {
                    // Cancelling any earlier timer keeps at most one first frame scheduled per
                    // link.
                    connectTimer.cancel();
                    connectTimer = null;
                }
                connectTimer = new Timer();
                // The first frame is sent 100 ms after service discovery, from the timer thread.
                // packets must be set before sendData is called.
                connectTimer.schedule(new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        //发送首个指令帧...
                        packets = FrameBuilder.getInstance().splitFrames(FrameBuilder.getInstance().buildSyncFrame());
                        sendData();
                        connectTimer = null;
                    }
                }, 100);
            }
        } else
        {
            Log.e(TAG, "onServiceDiscover isOpen==false!!!!!");
        }
    }

    //进入详情页面...
    private void openDeviceActivity()
    {
        // Cleared here too, because onServiceDiscovered can open the screen without a reply
        // passing through onResponseReceived.
        pendingOperation = false;
        // The selected address is kept in the application-wide lockAddress. startConnectFlow
        // clears it.
        Em1906AppApplication.lockAddress = devices.get(selectedIndex).getDeviceAddr();
        if (0 == devices.get(selectedIndex).getStatus())
        {
            //第一次绑定使用...
            Intent i = new Intent(this, BindActivity.class);
            i.putExtra("device", devices.get(selectedIndex));
            startActivity(i);
        } else
        {
            Intent i = new Intent(this, DeviceDetailActivity.class);
            i.putExtra("device", devices.get(selectedIndex));
            startActivity(i);
        }
    }

    private void onDeviceFound(BluetoothDevice device, int rssi)
    {
        // Called from the scanner callback, the legacy callback and the discovery receiver alike.
        Log.i(TAG, "扫描到蓝牙设备：" + device.getAddress() + "  " + device.getName() + "  rssi=" + rssi);

        //通过二维码界面提供的地址参数，进行过滤...
        if (null != filterAddress && filterAddress.equals(device.getAddress()))
        {
            // In barcode mode the name isn't checked; a device matches only by address.
            Log.i(TAG, "ADDRfILTER:" + filterAddress);
            LockDevice lockDevice = new LockDevice();
            // The entry is new, so its fields are filled whenever it has no address yet.
            if (lockDevice.getDeviceAddr() == null || lockDevice.getDeviceAddr().trim().equals(""))
            {
                lockDevice.setDeviceAddr(device.getAddress());
                lockDevice.setRssi(rssi);
                lockDevice.setBtName(device.getName());
            }
            //加入到处理连接操作的列表中...
            devices.add(lockDevice);
            eventHandler.sendEmptyMessage(4);
            // Discovery stops at once and the poll starts after 100 ms, without waiting for the
            // six-second timer.
            stopDiscovery();
            eventHandler.sendEmptyMessageDelayed(1, 100);
        } else if (null == filterAddress && device.getName() != null &&
                (device.getName().startsWith("EM1906-GATT") || device.getName().startsWith("Rollup")))
        {
            //去除重复设备
            boolean found = false;
            // Advertisements repeat during a scan, so an address already in the list is skipped.
            for (int i = 0; i < devices.size(); i++)
            {
                if (devices.get(i).getDeviceAddr().equals(device.getAddress()))
                {
                    found = true;
                    break;
                }
            }
            if (!found)
            {
                LockDevice lockDevice = new LockDevice();

                //设置蓝牙设备的名字...
                if (lockDevice.getDeviceAddr() == null || lockDevice.getDeviceAddr().trim().equals(""))
                {
                    lockDevice.setDeviceAddr(device.getAddress());
                    lockDevice.setRssi(rssi);
                    lockDevice.setBtName(device.getName());
                }
                // Appending at the end keeps earlier indices stable, which connectIndex and
                // selectedIndex depend on.
                devices.add(devices.size(), lockDevice);
                eventHandler.sendEmptyMessage(4);
            }
        }
    }

    private void showTip(int resId)
    {
        // Hides the list so the message text takes its place. Message 4 swaps them back.
        listView.setVisibility(View.GONE);
        infoText.setText(resId);
        infoText.setVisibility(View.VISIBLE);
    }

    private boolean initBluetooth()
    {
        //检测当前设备是否支持ble功能...
        final boolean bleSupported = getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_BLUETOOTH_LE);
        boolean ready = false;
        if (!bleSupported)
        {
            showTip(R.string.not_support_BLE);
            return false;
        }

        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // The adapter is kept even when Bluetooth is off. The scan button's pending path then
        // checks isEnabled itself.
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null)
        {
            showTip(R.string.not_support_bl);
        } else if (!bluetoothAdapter.isEnabled())
        {
            //手机未打开蓝牙服务...
            showBluetoothDisabledDialog();
        } else
        {
            ready = true;
        }

        //初始化蓝牙管理，失败时给出提示，结果不影响返回值...
        if (!bleManager.initialize())
        {
            // A failed initialize shows a tip but does not change the return value, which depends
            // only on the adapter.
            showTip(R.string.not_support_bl);
        }

        return ready;
    }

    //处理扫描与连接流程的消息
    private static class ConnectHandler extends Handler
    {
        /**
         * A weak reference keeps queued messages from holding the activity in memory.
         */
        private WeakReference<DeviceListActivity> activityRef;

        public ConnectHandler(DeviceListActivity act)
        {
            activityRef = new WeakReference<>(act);
        }

        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 1:   //正常情况：开始连接
                    /**
                      * 设备列表里面，正常情况下依次自动连接一次! 若连接不上：则跳入下一个设备的连接操作...
                      * 若此设备连接已经正常，同时也跳入下一个设备的连接操作...
                      */
                    removeMessages(1);
                    Log.i(TAG, "connectIndex=" + activityRef.get().connectIndex);
                    // Example: with three devices, indices -1, 0 and 1 pass this test and the next
                    // device is tried. At index 2 the run ends.
                    if (activityRef.get().connectIndex < (activityRef.get().devices.size() - 1))
                    {
                        /**
                          * 当前处于蓝牙连接状态时： 则切换到下一个设备连接时，需要强制进行 断开连接的处理，
                          * 重置连接标志，才能进行搜索到设备的后续连接操作...
                          */
                        if ((Em1906AppApplication.linkReady == true) || (activityRef.get().connecting == true))
                        {
                            activityRef.get().bleManager.disconnect();
                            activityRef.get().bleManager.close();
                            activityRef.get().connecting = false;
                            // The retry after 1 s comes back here with both flags clear and then
                            // advances the index.
                            Em1906AppApplication.linkReady = false;

                            //延迟1秒发送一条消息，做下一次连接到EM1906-GATT设备的操作...
                            sendEmptyMessageDelayed(1, 1000);
                        } else
                        {
                            //标准情况下获得连接位置...
                            activityRef.get().connectIndex++;
                            // The index advances before the address check, so an entry with a
                            // blank address is passed over without a connect.
                            if (activityRef.get().devices.get(activityRef.get().connectIndex).getDeviceAddr() != null && activityRef.get().devices.get(activityRef.get().connectIndex).getDeviceAddr().trim().length() > 0)
                            {
                                // Set before connect so a retry can see a connection attempt is
                                // still open.
                                activityRef.get().connecting = true;
                                //开始连接EM1906-GATT设备...
                                if (!activityRef.get().bleManager.connect(activityRef.get().devices.get(activityRef.get().connectIndex).getDeviceAddr()))
                                {
                                    //处于意外情况下
                                    activityRef.get().stopScan();
                                }
                            }
                        }
                    } else
                    {
                        // No device is left after the current one, so the run ends.
                        activityRef.get().stopScan();
                    }
                    break;
                case 2:   //停止扫描
                    // Discovery is touched only while an adapter exists, since Bluetooth turning
                    // off sets it to null.
                    if (activityRef.get().bluetoothAdapter != null)
                    {
                        activityRef.get().stopDiscovery();
                    }
                    break;
                case 3:   //开始扫描
                    if (activityRef.get().bluetoothAdapter != null)
                    {
                        activityRef.get().startDiscovery();
                    }
                    break;
                case 4:   //刷新设备列表
                    // A tip may have hidden the list. The first refresh with devices shows it
                    // again.
                    if (activityRef.get().listView.getVisibility() != View.VISIBLE)
                    {
                        activityRef.get().listView.setVisibility(View.VISIBLE);
                        activityRef.get().infoText.setVisibility(View.GONE);
                    }
                    if (activityRef.get().deviceAdapter != null)
                    {
                        activityRef.get().deviceAdapter.refresh();
                    }
                    break;
                case 5:   //扫描结束
                    // Sent when the six-second timer finds no devices.
                    activityRef.get().stopScan();
                    break;
                default:
                    break;
            }
        }
    }

    private void openBluetoothSettings()
    {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try
        {
            // onActivityResult ignores request code 1001. Bluetooth turning on is picked up by the
            // STATE_ON broadcast instead.
            startActivityForResult(intent, 1001);
        } catch (ActivityNotFoundException e)
        {
            e.printStackTrace();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // -1 marks a device whose info reply hasn't been read. 0 and 1 are the states
        // openDeviceActivity knows how to open.
        int status = devices.get(position).getStatus();

        //只有状态为0、1或-1的设备才能进行操作
        if (status == 0 || status == 1 || status == -1)
        {
            // Ending the poll first tears down its link, so the tapped device can be connected.
            stopScan();
            pendingOperation = true;
            selectedIndex = position;
            // The progress dialog is dismissed in onServiceDiscovered or onResponseReceived, once
            // the link is ready or the info reply has arrived.
            bleManager.connect(devices.get(position).getDeviceAddr());
            progressDialog.show();
        } else
        {
            DeviceInfo.showToast(DeviceListActivity.this, getString(R.string.can_not_oprate));
        }
    }

    private class DiscoveryReceiver extends BroadcastReceiver
    {
        public DiscoveryReceiver()
        {
        }

        public void onReceive(Context context, Intent intent)
        {
            try
            {
                String action = intent.getAction();
                if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action))
                {
                    Log.i(TAG, "ACTION_DISCOVERY_STARTED");
                } else if (BluetoothDevice.ACTION_FOUND.equals(action))
                {
                    //储存蓝牙设备...
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // A broadcast without an RSSI extra reports 0.
                    int rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, (short) 0);
                    onDeviceFound(device, rssi);
                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
                {
                    Log.i(TAG, "ACTION_DISCOVERY_FINISHED");
                    //分别是：扫描操作（开始）----》停止扫描---》去执行正常蓝牙设备连接...
                    stopDiscovery();
                    // After a classic discovery finishes, the poll step runs 100 ms later.
                    eventHandler.sendEmptyMessageDelayed(1, 100);
                }
            } catch (Exception e)
            {
                // Exceptions thrown while handling a broadcast are printed and not rethrown.
                e.printStackTrace();
            }
        }
    }

}
