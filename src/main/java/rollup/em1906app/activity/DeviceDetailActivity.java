/*
 * Shows one lock passed in the "device" intent extra and sends it commands through the Bluetooth
 * send path this activity inherits. Each command button builds a frame with FrameBuilder, splits
 * it into the inherited packets field and calls sendData. onResponseReceived then branches on
 * FrameParser's data type and the status byte in responseData, and mostly posts a numbered message
 * to UiHandler, which dismisses the progress dialog and shows a toast. The More button chains two
 * queries before opening MoreActivity, unbinding ends this screen with result 1003, and editing
 * returns through onActivityResult to refresh the shown details.
 */
package rollup.em1906app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import rollup.em1906app.R;
import rollup.em1906app.ble.FrameBuilder;
import rollup.em1906app.ble.FrameParser;
import rollup.em1906app.bean.LockDevice;
import rollup.em1906app.util.AppPrefs;
import rollup.em1906app.util.DeviceInfo;
import rollup.em1906app.util.DialogHelper;
import rollup.em1906app.util.ProtocolCodes;

/**
 * 描述：门锁基本信息显示，并有同步、校时和解绑等操作
 */
public class DeviceDetailActivity extends BlueBaseActivity implements View.OnClickListener {
    private final String logTag = DeviceDetailActivity.class.getSimpleName();

    // 门锁名称、ID、RSSi、电量和位置
    private TextView tvName = null;
    private TextView tvId = null;
    private TextView tvBattery = null;
    private TextView tvPosition = null;
    private TextView tvRssi = null;
    private View batteryView = null;

    // 同步、解绑、设置等操作按钮
    private Button btnUnlock = null;
    private Button btnPsd = null;
    private Button btnIc = null;
    private Button btnFingerprint = null;
    private Button btnMore = null;
    private Button btnSyncTime = null;
    private Button btnUnbind = null;
    private Button btnRecord = null;
    private Button btnModify = null;
    private Button btnBack = null;

    private Button btnFace;
    private Button btnIris;

    private LockDevice lockDevice = null;

    /**
     * Set only when the sync time button is pressed and read by message 13 to report the round
     * trip, so it means nothing before the first sync.
     */
    private long syncStartTime;

    /**
     * Turns the numbered messages from onResponseReceived into dialog dismissal and toasts. It
     * holds the activity only through a WeakReference, so a queued message does not keep a
     * finished activity reachable.
     */
    private static class UiHandler extends Handler {
        private WeakReference<DeviceDetailActivity> activityRef = null;

        public UiHandler(DeviceDetailActivity activity) {
            this.activityRef = new WeakReference<DeviceDetailActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The referent may already be collected when a late message arrives, so every case
            // below depends on this early return.
            if (activityRef.get() == null) {
                return;
            }
            // Every case first dismisses the progress dialog if it is showing, then toasts the
            // string for that outcome. Codes 1 to 13 match only the values chosen in
            // onResponseReceived, so the two must change together.
            switch (msg.what) {
                case 1:
                    if (activityRef.get().progressDialog.isShowing()) {
                        activityRef.get().progressDialog.dismiss();
                    }
                    DeviceInfo.showToast(activityRef.get(), activityRef.get().getString(R.string.unlock_suc));
                    break;
                case 2:
                    if (activityRef.get().progressDialog.isShowing()) {
                        activityRef.get().progressDialog.dismiss();
                    }
                    DeviceInfo.showToast(activityRef.get(), activityRef.get().getString(R.string.unlock_fail));
                    break;
                case 3:
                    if (activityRef.get().progressDialog.isShowing()) {
                        activityRef.get().progressDialog.dismiss();
                    }
                    DeviceInfo.showToast(activityRef.get(), activityRef.get().getString(R.string.syn_time_suc));
                    break;
                case 4:
                    if (activityRef.get().progressDialog.isShowing()) {
                        activityRef.get().progressDialog.dismiss();
                    }
                    DeviceInfo.showToast(activityRef.get(), activityRef.get().getString(R.string.syn_time_fail));
                    break;
                case 5:
                    if (activityRef.get().progressDialog.isShowing()) {
                        activityRef.get().progressDialog.dismiss();
                    }
                    DeviceInfo.showToast(activityRef.get(), activityRef.get().getString(R.string.unbind_suc));
                    // Hands result 1003 to the caller before finishing, so the screen that opened
                    // this one can react to the unbind.
                    activityRef.get().setResult(1003);
                    activityRef.get().finish();
                    break;
                case 6:
                    if (activityRef.get().progressDialog.isShowing()) {
                        activityRef.get().progressDialog.dismiss();
                    }
                    DeviceInfo.showToast(activityRef.get(), activityRef.get().getString(R.string.unbind_fail));
                    break;
                case 7:
                    if (activityRef.get().progressDialog.isShowing()) {
                        activityRef.get().progressDialog.dismiss();
                    }
                    DeviceInfo.showToast(activityRef.get(), activityRef.get().getString(R.string.has_unlock));
                    break;
                // Used for failures of both the power saving query and the all settings query, so
                // both show the power saving failure text.
                case 8:
                    if (activityRef.get().progressDialog.isShowing()) {
                        activityRef.get().progressDialog.dismiss();
                    }
                    DeviceInfo.showToast(activityRef.get(), activityRef.get().getString(R.string.get_power_saving_mode_fail));
                    break;
                case 9:
                    if (activityRef.get().progressDialog.isShowing()) {
                        activityRef.get().progressDialog.dismiss();
                    }
                    DeviceInfo.showToast(activityRef.get(), activityRef.get().getString(R.string.lock_suc));
                    break;
                case 10:
                    if (activityRef.get().progressDialog.isShowing()) {
                        activityRef.get().progressDialog.dismiss();
                    }
                    DeviceInfo.showToast(activityRef.get(), activityRef.get().getString(R.string.lock_fail));
                    break;
                case 11:
                    if (activityRef.get().progressDialog.isShowing()) {
                        activityRef.get().progressDialog.dismiss();
                    }
                    DeviceInfo.showToast(activityRef.get(), activityRef.get().getString(R.string.has_locked));
                    break;
                case 12:
                    if (activityRef.get().progressDialog.isShowing()) {
                        activityRef.get().progressDialog.dismiss();
                    }
                    DeviceInfo.showToast(activityRef.get(), activityRef.get().getString(R.string.not_support_lock));
                    break;
                case 13:
                    if (activityRef.get().progressDialog.isShowing()) {
                        activityRef.get().progressDialog.dismiss();
                    }
                    // Elapsed time since the sync button press, for example a press at 1000 ms and
                    // a reply at 1350 ms gives "time:350ms".
                    DeviceInfo.showToast(activityRef.get(), "time:" + (System.currentTimeMillis() - activityRef.get().syncStartTime) + "ms");
                    break;
            }
        }
    }

    /**
     * Created in onCreate, so its messages are handled on the thread that ran onCreate.
     */
    private UiHandler uiHandler = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_detail);
        // Read before initViews because initViews calls showDeviceInfo, which reads this field.
        lockDevice = getIntent().getParcelableExtra("device");
        initViews();
        uiHandler = new UiHandler(this);
    }

    /**
     * Writes the current lockDevice into the views and does nothing when it is null. It is called
     * once at start and again after a successful edit.
     */
    private void showDeviceInfo() {
        if (lockDevice != null) {
            tvName.setText(lockDevice.getDeviceName());
            tvId.setText(getString(R.string.device_id) + ":" + lockDevice.getDeviceId());
            setBatteryLevel(lockDevice.getBattery());
            tvPosition.setText(lockDevice.getPosition());
            // The signal value gets a plain suffix, for example -60 becomes "-60dB".
            tvRssi.setText(lockDevice.getRssi() + "dB");
        }
    }

    private void initViews() {
        // 门锁名称、ID、RSSi、电量和位置
        tvName = (TextView) findViewById(R.id.tv_name);
        tvId = (TextView) findViewById(R.id.tv_id);
        tvBattery = (TextView) findViewById(R.id.tv_battery);
        tvPosition = (TextView) findViewById(R.id.tv_pos);
        tvRssi = (TextView) findViewById(R.id.tv_rssi);
        batteryView = findViewById(R.id.view_battery);

        // 同步、解绑、设置等操作按钮
        btnUnlock = (Button) findViewById(R.id.btn_unlock);
        btnPsd = (Button) findViewById(R.id.btn_psd);
        btnIc = (Button) findViewById(R.id.btn_ic);
        btnFingerprint = (Button) findViewById(R.id.btn_fingerprint);
        btnMore = (Button) findViewById(R.id.btn_more);
        btnSyncTime = (Button) findViewById(R.id.btn_syn_time);
        btnUnbind = (Button) findViewById(R.id.btn_unbind);
        btnRecord = (Button) findViewById(R.id.btn_record);
        btnModify = (Button) findViewById(R.id.btn_modify);
        btnBack = (Button) findViewById(R.id.btn_back);
        btnFace = (Button) findViewById(R.id.btn_face);
        btnIris = (Button) findViewById(R.id.btn_iris);

        // Runs only after every view above is found, because it writes to those fields.
        showDeviceInfo();

        // All twelve buttons share onClick, which tells them apart by view id.
        btnUnlock.setOnClickListener(this);
        btnPsd.setOnClickListener(this);
        btnIc.setOnClickListener(this);
        btnFingerprint.setOnClickListener(this);
        btnMore.setOnClickListener(this);
        btnSyncTime.setOnClickListener(this);
        btnUnbind.setOnClickListener(this);
        btnRecord.setOnClickListener(this);
        btnModify.setOnClickListener(this);
        btnBack.setOnClickListener(this);
        btnFace.setOnClickListener(this);
        btnIris.setOnClickListener(this);

        // Long press sends the lock frame instead of the unlock frame.
        btnUnlock.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                progressDialog.show();
                packets = FrameBuilder.getInstance().splitFrames(
                        FrameBuilder.getInstance().buildLockFrame());
                sendData();
                // Returning true consumes the long press, so onClick does not also send an unlock
                // frame.
                return true;
            }
        });
    }

    // 设置电量显示
    private void setBatteryLevel(int level) {
        // Maps the lock's level code to a text and an icon: 0 shows 1%, 1 shows 10%, 2 to 5 step
        // by 20 from 20% to 80%, and 6 shows 100%. For example level 3 shows "40%". Any other
        // value, negative or above 6, falls to the default and also shows 100%.
        switch (level) {
            case 0:
                tvBattery.setText("1%");
                batteryView.setBackgroundResource(R.drawable.battery_ver_0);
                break;
            case 1:
                tvBattery.setText("10%");
                batteryView.setBackgroundResource(R.drawable.battery_ver_10);
                break;
            case 2:
                tvBattery.setText("20%");
                batteryView.setBackgroundResource(R.drawable.battery_ver_20);
                break;
            case 3:
                tvBattery.setText("40%");
                batteryView.setBackgroundResource(R.drawable.battery_ver_40);
                break;
            case 4:
                tvBattery.setText("60%");
                batteryView.setBackgroundResource(R.drawable.battery_ver_60);
                break;
            case 5:
                tvBattery.setText("80%");
                batteryView.setBackgroundResource(R.drawable.battery_ver_80);
                break;
            case 6:
                tvBattery.setText("100%");
                batteryView.setBackgroundResource(R.drawable.battery_ver_100);
                break;
            default:
                tvBattery.setText("100%");
                batteryView.setBackgroundResource(R.drawable.battery_ver_100);
                break;
        }
    }

    @Override
    public void onResponseReceived() {
        // The inherited handling runs before this method reads FrameParser's data type and the
        // inherited responseData.
        super.onResponseReceived();
        byte dataType = FrameParser.getInstance().getDataType();
        if (ProtocolCodes.unlockReply == dataType) {//开门返回
            Log.i(logTag, "开锁返回");
            // Status 1 means unlocked (message 1), 2 means already unlocked (message 7), and any
            // other value is a failure (message 2).
            if (responseData[0] == 1) {
                uiHandler.sendEmptyMessage(1);
            } else if (responseData[0] == 2) {
                uiHandler.sendEmptyMessage(7);
            } else {
                uiHandler.sendEmptyMessage(2);
            }
        } else if (ProtocolCodes.setTimeReply == dataType) {//同步时间返回
            Log.i(logTag, "同步时间返回");
            if (responseData[0] == 1) {
                uiHandler.sendEmptyMessage(3);
            } else {
                uiHandler.sendEmptyMessage(4);
            }
        } else if (ProtocolCodes.unbindReply == dataType) {//解绑返回
            Log.i(logTag, "解绑锁返回");
            if (responseData[0] == 1) {
                uiHandler.sendEmptyMessage(5);
            } else {
                Log.w(logTag, "IMEI匹配失败");
                uiHandler.sendEmptyMessage(6);
            }
        } else if (ProtocolCodes.powerSavingModeReply == dataType) {//省电模式状态返回
            Log.i(logTag, "省电模式状态获取返回");
            if (responseData[0] == 1) {
                Log.i(logTag, "省电模式状态：" + (int) responseData[1]);
                // responseData[1] carries the power saving mode, which is stored so MoreActivity
                // can read it from preferences.
                AppPrefs.savePowerMode(this, responseData[1]);

                // Only locks whose Bluetooth name starts with "Rollup" get a second query for all
                // settings. Their dialog stays up until the allLockSettingsReply branch handles
                // it. Other locks close the dialog here and open MoreActivity with
                // show_all_settings set to 0.
                if (lockDevice.getBtName().startsWith("Rollup")) {
                    packets = FrameBuilder.getInstance().splitFrames(FrameBuilder.getInstance().buildQueryAllSettingsFrame());
                    sendData();
                } else {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    Intent intent = new Intent(this, MoreActivity.class);
                    intent.putExtra("show_all_settings", 0);
                    startActivity(intent);
                }


            } else {
                Log.w(logTag, "IMEI匹配失败");
                uiHandler.sendEmptyMessage(8);
            }
        } else if (ProtocolCodes.lockReply == dataType) {//关锁返回
            Log.i(logTag, "关锁返回");
            // Status 1 means locked (message 9), 2 means already locked (message 11), 3 means the
            // lock does not support it (message 12), and any other value is a failure (message
            // 10).
            if (responseData[0] == 1) {
                uiHandler.sendEmptyMessage(9);
            } else if (responseData[0] == 2) {
                uiHandler.sendEmptyMessage(11);
            } else if (responseData[0] == 3) {
                uiHandler.sendEmptyMessage(12);
            } else {
                uiHandler.sendEmptyMessage(10);
            }
        } else if (ProtocolCodes.syncTimeReply == dataType) {
            // This reply's payload is not read; only the elapsed time since syncStartTime is
            // shown.
            uiHandler.sendEmptyMessage(13);
        } else if (ProtocolCodes.allLockSettingsReply == dataType) {
            Log.i(logTag, "获取所有锁体相关设置返回");
            if (responseData[0] == 1) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // Payload after the status byte: [1] and [2] are stored as raw bytes, [3] to [6]
                // hold the auto lock time, and [7] to [12] are each one unsigned setting.
                // MoreActivity then opens with show_all_settings set to 1.
                AppPrefs.savePsdMult(this, responseData[1]);
                AppPrefs.saveInclinedTongueRelease(this, responseData[2]);
                // 4字节大端序
                int autoLockTime = (responseData[6] & 0xFF)
                        + ((responseData[5] & 0xFF) << 8)
                        + ((responseData[4] & 0xFF) << 16)
                        + ((responseData[3] & 0xFF) << 24);
                // For example bytes 0x00, 0x00, 0x01, 0x2C give 1*256 + 44 = 300. Masking each
                // byte with 0xFF stops bytes above 0x7F from sign extending before the shift.
                Log.i(logTag, "自动上锁时间：" + autoLockTime);
                AppPrefs.saveAutoLock(this, autoLockTime);
                // The 0xFF mask stores these as 0 to 255, whereas [1] and [2] above are passed as
                // signed bytes.
                AppPrefs.saveBodySensor(this, responseData[7] & 0xFF);
                AppPrefs.saveSoundLevel(this, responseData[8] & 0xFF);
                AppPrefs.saveFace(this, responseData[9] & 0xFF);
                AppPrefs.saveSelfFiringLock(this, responseData[10] & 0xFF);
                AppPrefs.saveDirection(this, responseData[11] & 0xFF);
                AppPrefs.saveInclinedTongueReset(this, responseData[12] & 0xFF);

                Intent intent = new Intent(this, MoreActivity.class);
                intent.putExtra("show_all_settings", 1);
                startActivity(intent);
            } else {
                Log.w(logTag, "IMEI匹配失败");
                // A failed all settings query reuses message 8, the same toast as a failed power
                // saving query.
                uiHandler.sendEmptyMessage(8);
            }
        }
    }

    /**
     * Only the confirm button sends the unbind frame, which carries the device id; cancel has a
     * null callback and just closes the dialog. The answer comes back as unbindReply.
     */
    private void showDeleteConfirm() {
        String title = getString(R.string.tip);
        DialogHelper.createTwoButtonDialog(this, title, getString(R.string.delete_check),
                getString(R.string.cancel), getString(R.string.ok), null, new DialogHelper.DialogCallback() {
                    @Override
                    public void onClick() {
                        //发送数据
                        progressDialog.show();
                        packets = FrameBuilder.getInstance().splitFrames(FrameBuilder.getInstance().buildUnbindFrame(lockDevice.getDeviceId()));
                        sendData();
                    }
                }).show();
    }

    @Override
    public void onClick(View v) {
        // Unlock, More and Sync time show the progress dialog and send a frame, and their replies
        // arrive in onResponseReceived. Unbind first asks for confirmation, and Back finishes. The
        // rest open other screens: the password, face, iris and edit screens get the device extra,
        // while the IC, fingerprint and record screens get no extra.
        switch (v.getId()) {
            case R.id.btn_unlock:
                progressDialog.show();
                packets = FrameBuilder.getInstance().splitFrames(FrameBuilder.getInstance().buildUnlockFrame());
                sendData();//开锁
                break;
            case R.id.btn_psd:
                Intent psdIntent = new Intent(this, PsdConfigActivity.class);
                psdIntent.putExtra("device", lockDevice);
                startActivity(psdIntent);
                break;
            case R.id.btn_ic:
                Intent icIntent = new Intent(this, IcConfigActivity.class);
                startActivity(icIntent);
                break;
            case R.id.btn_fingerprint:
                Intent fingerIntent = new Intent(this, FingerPrintConfigActivity.class);
                startActivity(fingerIntent);
                break;
            case R.id.btn_face:
                Intent faceIntent = new Intent(this, FaceConfigActivity.class);
                faceIntent.putExtra("device", lockDevice);
                startActivity(faceIntent);
                break;
            case R.id.btn_iris:
                Intent irisIntent = new Intent(this, IrisConfigActivity.class);
                irisIntent.putExtra("device", lockDevice);
                startActivity(irisIntent);
                break;
            case R.id.btn_more:
                progressDialog.show();
                packets = FrameBuilder.getInstance().splitFrames(FrameBuilder.getInstance().buildQueryPowerSavingFrame());
                sendData();//设置
                break;
            case R.id.btn_syn_time:
                progressDialog.show();
                // Stamped before the frame is built and sent, so the reported time includes
                // building and sending as well as the lock's reply.
                syncStartTime = System.currentTimeMillis();
                packets = FrameBuilder.getInstance().splitFrames(FrameBuilder.getInstance().buildSyncTimeFrame());
                sendData();
                break;
            case R.id.btn_unbind:
                showDeleteConfirm();
                break;
            case R.id.btn_record:
                Intent recordIntent = new Intent(this, RecordActivity.class);
                startActivity(recordIntent);
                break;
            case R.id.btn_modify:
                Intent modifyIntent = new Intent(this, BindActivity.class);
                modifyIntent.putExtra("isModify", true);
                modifyIntent.putExtra("device", lockDevice);
                // Request code 1000 is the one onActivityResult checks for.
                startActivityForResult(modifyIntent, 1000);
                break;
            case R.id.btn_back:
                finish();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1000 && resultCode == 1001) {
            if (data != null) {
                lockDevice = data.getParcelableExtra("lockDevice");
                showDeviceInfo();
            }
        }
    }
}
