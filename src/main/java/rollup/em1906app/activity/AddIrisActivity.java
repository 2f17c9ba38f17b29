/*
 * Registers an iris with the connected device through a request, a scan phase and a result.
 * submitIris validates the name and the optional validity window and sends the add-iris frame. A
 * register reply with status 1 moves the screen into scanning, with the line animation and a
 * 30-second timer; other replies end in a failure view. A result frame, handled only while the
 * scan area is visible, ends in success, which returns the bean, or in failure. While isScanning
 * is set, back sends a cancel frame instead of leaving, and the cancel reply resets the view, the
 * flag and the timer directly; the other replies and the timer post message codes to IrisHandler.
 */
package rollup.em1906app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.TimePickerView;

import rollup.em1906app.R;
import rollup.em1906app.ble.FrameBuilder;
import rollup.em1906app.ble.FrameParser;
import rollup.em1906app.bean.IrisBean;
import rollup.em1906app.util.DeviceInfo;
import rollup.em1906app.util.ProtocolCodes;

/**
 * 添加虹膜设置
 */
public class AddIrisActivity extends BlueBaseActivity implements View.OnClickListener {
    private final String TAG = AddIrisActivity.class.getSimpleName();

    private View topView = null;                                        //顶部视图
    private ImageView scanLine;                                         // 扫描线
    private RelativeLayout infoLayout = null;                           //信息布局
    private LinearLayout scanLayout = null;                             //扫描布局
    private LinearLayout startTimeLayout = null;                        //开始时间布局
    private LinearLayout endTimeLayout = null;                          //结束时间布局
    private EditText nameEdit = null;                                   //输入名称
    private TextView startTimeText = null;                              //开始时间
    private TextView endTimeText = null;                                //结束时间
    private Button okButton = null;                                     //确定按钮
    private Button backButton = null;                                   //返回按钮
    private CheckBox permanentCheckBox = null;                          //永久有效选中框
    private TimePickerView startTimePicker = null;           //开始时间选择器
    private TimePickerView endTimePicker = null;             //结束时间选择器
    private RelativeLayout animationLayout; // 动画布局
    /**
     * Built once in initScanAnimation and reused for every scan; startScanAnimation and
     * stopScanAnimation attach it to scanLine and detach it.
     */
    private TranslateAnimation scanAnimation; // 平移动画

    /**
     * Filled by submitIris and, for result values other than 0 and 0xFF, given the device's iris
     * ID; it is returned to the caller on success.
     */
    private IrisBean irisBean = null;                                       //虹膜信息
    private IrisHandler messageHandler = null;                            //消息处理器

    private int validityMode = 1;                                       //有效模式: 1-永久, 0-限时
    private String startTime = null;                                    //开始时间
    private String endTime = null;                                      //结束时间
    // 扫描计时器，30秒后发送超时消息
    private Timer scanTimer = null;

    /**
     * True from startScanning until resetScanState. While it is true, both the back key and the
     * back button send a cancel frame instead of closing.
     */
    private boolean isScanning = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_iris);

        initViews();
        // Created on the main thread in onCreate, so the timer thread and the device replies reach
        // the views only through its messages.
        messageHandler = new IrisHandler(this);
        // Same picker setup as in the card screen: year to minute without seconds, storing the
        // formatted time for submitIris and in the visible label.
        startTimePicker = new TimePickerBuilder(this, new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                String time = DeviceInfo.formatTime(date.getTime());
                Log.i(TAG, "生效时间：" + time);
                startTime = time;
                startTimeText.setText(time);
            }
        }).setType(new boolean[]{ true, true, true, true, true, false}).setLabel(".", ".", "    ", ":", ":", " ")
                .isCenterLabel(true).isDialog(true).setCancelText(getString(R.string.cancel)).setSubmitText(getString(R.string.ok)).build();
        endTimePicker = new TimePickerBuilder(this, new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                String time = DeviceInfo.formatTime(date.getTime());
                Log.i(TAG, "失效时间：" + time);
                endTime = time;
                endTimeText.setText(time);
            }
        }).setType(new boolean[]{ true, true, true, true, true, false}).setLabel(".", ".", "    ", ":", ":", " ")
                .isCenterLabel(true).isDialog(true).setCancelText(getString(R.string.cancel)).setSubmitText(getString(R.string.ok)).build();
        // Always null on a fresh instance; the bean must exist before submitIris fills it.
        if(irisBean == null){
            irisBean = new IrisBean();
        }
    }

    private void initViews(){
        animationLayout = (RelativeLayout) findViewById(R.id.view_animation);
        topView = findViewById(R.id.view_top);
        infoLayout = (RelativeLayout)findViewById(R.id.rl_info);
        scanLayout = (LinearLayout)findViewById(R.id.ll);
        startTimeLayout = (LinearLayout)findViewById(R.id.ll_2);
        endTimeLayout = (LinearLayout)findViewById(R.id.ll_3);
        nameEdit = (EditText)findViewById(R.id.et_name);
        startTimeText = (TextView)findViewById(R.id.tv_start_time);
        endTimeText = (TextView)findViewById(R.id.tv_end_time);
        okButton = (Button)findViewById(R.id.btn_ok);
        backButton = (Button)findViewById(R.id.btn_back);
        permanentCheckBox = (CheckBox)findViewById(R.id.checkbox);
        scanLine = (ImageView) findViewById(R.id.scan_line);
        // 初始化扫描线动画
        initScanAnimation();

        // The layout's initial checkbox state is applied once, since the listener only reports
        // later changes; checked means permanent mode 1 with the time rows hidden.
        if(permanentCheckBox.isChecked()){
            validityMode = 1;
            startTimeLayout.setVisibility(View.GONE);
            endTimeLayout.setVisibility(View.GONE);
        }else{
            validityMode = 0;
            startTimeLayout.setVisibility(View.VISIBLE);
            endTimeLayout.setVisibility(View.VISIBLE);
        }
        permanentCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    validityMode = 1;
                    startTimeLayout.setVisibility(View.GONE);
                    endTimeLayout.setVisibility(View.GONE);
                }else{
                    validityMode = 0;
                    startTimeLayout.setVisibility(View.VISIBLE);
                    endTimeLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        startTimeText.setOnClickListener(this);
        endTimeText.setOnClickListener(this);
        okButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
    }

    // 初始化扫描线动画
    private void initScanAnimation() {
        //从扫描区域的上部到扫描区域的底部
        scanAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f, Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT,
                0.9f);

        // X stays at 0 while Y moves from 0 to 0.9 of the parent's height. In a 500 px tall
        // parent, for example, the line slides from 0 to 450 px over 1.5 s at constant speed, then
        // jumps back to the top and repeats until cancelled.
        scanAnimation.setDuration(1500);
        scanAnimation.setRepeatCount(Animation.INFINITE);
        // 重复模式：从头开始
        scanAnimation.setRepeatMode(Animation.RESTART);
        scanAnimation.setInterpolator(new LinearInterpolator());
    }

    // 启动扫描动画
    private void startScanAnimation() {
        if (scanAnimation != null && scanLine != null) {
            // setAnimation attaches the animation to the line, and start makes it begin on the
            // next draw.
            scanLine.setAnimation(scanAnimation);
            scanAnimation.start();
        }
    }

    // 停止扫描动画
    private void stopScanAnimation() {
        // cancel stops the running animation and clearAnimation detaches it from the line, so the
        // line is drawn at its layout position again.
        if (scanAnimation != null && scanLine != null) {
            // 取消动画
            scanAnimation.cancel();
            // 清空动画
            scanLine.clearAnimation();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The timer runs on its own thread, so it is cancelled here to keep a pending timeout from
        // posting after the activity is destroyed.
        if(scanTimer != null) {
            scanTimer.cancel();
            scanTimer = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResponseReceived() {
        super.onResponseReceived();
        byte funcCode = FrameParser.getInstance().getDataType();
        // In the register reply, byte 0 of 1 means the frame was accepted. Byte 1 of 1 then means
        // the device is ready to scan, and 0xF9 (249 after masking) means a register timeout; any
        // other value is a generic error.
        if(funcCode == ProtocolCodes.FUNC_IRIS_REGISTER) {
            if(responseData[0] == 1) {
                if(responseData[1] == 1) {
                    // 准备扫虹膜
                    messageHandler.sendEmptyMessage(IrisHandler.DEVICE_READY);
                } else if((responseData[1] & 0xff) == 0xf9) {
                    messageHandler.sendEmptyMessage(IrisHandler.REGIST_OUTTIME);
                } else {
                    // 失败
                    messageHandler.sendEmptyMessage(IrisHandler.ERROR);
                }
            } else {
                // 失败
                messageHandler.sendEmptyMessage(IrisHandler.ERROR);
            }
        } else if(funcCode == ProtocolCodes.FUNC_IRIS_RESULT) {
            // responseData[0]: 0-录入成功，255-录入失败，其他为虹膜ID
            if(scanLayout.getVisibility() == View.VISIBLE) {
                // Result frames count only while the scan area is visible, that is, after
                // DEVICE_READY. 0 means success and 0xFF failure; any other value, such as 0x02,
                // is taken as iris ID 2 and also reported as success.
                if((responseData[0] & 0xff) == 0) {
                    // 录入成功
                    messageHandler.sendEmptyMessage(IrisHandler.SUCCESS);
                } else if((responseData[0] & 0xff) == 0xff) {
                    // 录入失败
                    messageHandler.sendEmptyMessage(IrisHandler.NO_SUCCESS_OUTTIME);
                } else {
                    messageHandler.sendEmptyMessage(IrisHandler.SUCCESS);
                    irisBean.setId(responseData[0]);
                }
            } // end scanLayout
        } else if(funcCode == ProtocolCodes.FUNC_IRIS_CANCEL) {
            // 取消扫描指令回复
            resetScanState();
        }
    }

    /**
     * Does nothing unless scanning. The progress dialog stays up until the cancel reply reaches
     * resetScanState.
     */
    private void cancelScanning() {
        if(isScanning) {
            // 发送包
            packets = FrameBuilder.getInstance().splitFrames(FrameBuilder.getInstance().buildIrisCancelFrame());
            sendData();
            progressDialog.show();
        }
    }

    @Override
    public void onBackPressed() {
        // While scanning, back sends a cancel frame and stays on the screen; a second back after
        // the cancel reply leaves normally.
        if(isScanning)
            cancelScanning();
        else
            super.onBackPressed();
    }

    /**
     * 提交虹膜信息
     */
    private void submitIris(){
        String name = nameEdit.getText().toString().trim();
        // trim() makes a blank name count as empty, so nothing is sent.
        if(name == null || name.length() == 0){
            DeviceInfo.showToast(AddIrisActivity.this, getString(R.string.input_ic_name));
        }else{
            // Times are checked only in limited mode 0 and compared as text, and an end equal to
            // the start is also rejected. In permanent mode the current startTime and endTime,
            // possibly null, still go into the bean.
            if(validityMode == 0 && (startTime == null || startTime.length() == 0)){    //设置开始时间
                DeviceInfo.showToast(AddIrisActivity.this, getString(R.string.select_start));
                return;
            }
            if(validityMode == 0 && (endTime == null || endTime.length() == 0)){    //设置结束时间
                DeviceInfo.showToast(AddIrisActivity.this, getString(R.string.select_start));
                return;
            }
            if(validityMode == 0 && endTime.compareToIgnoreCase(startTime) <= 0){    //比较开始和结束时间
                DeviceInfo.showToast(AddIrisActivity.this, getString(R.string.info_time));
                return;
            }

            //虹膜数据
            irisBean.setName(name);
            irisBean.setStartTime(startTime);
            irisBean.setEndTime(endTime);
            irisBean.setIsPermanent(validityMode);

            //发送数据包
            packets = FrameBuilder.getInstance().splitFrames(FrameBuilder.getInstance().buildAddIrisFrame(
                    irisBean.getName(),
                    irisBean.getIsPermanent(),
                    irisBean.getStartTime(),
                    irisBean.getEndTime()));
            // The add-iris frame carries no card UID, and its arguments put the permanent flag
            // before the two times. The progress dialog stays up until the register reply is
            // handled.
            sendData();
            progressDialog.show();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tv_start_time:
                startTimePicker.show();
                break;
            case R.id.tv_end_time:
                endTimePicker.show();
                break;
            case R.id.btn_ok:
                submitIris();
                break;
            case R.id.btn_back:
                if(isScanning) {
                    cancelScanning();
                } else {
                    finish();
                }
                break;
        }
    }

    // 复位扫描失败状态
    private void showScanFailure() {
        // A failed scan ends by hiding the scan area and showing the form again. Unlike
        // resetScanState, this leaves isScanning and scanTimer unchanged, so back still sends a
        // cancel frame afterwards.
        if(progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        stopScanAnimation();
        scanLayout.setVisibility(View.GONE);
        infoLayout.setVisibility(View.VISIBLE);
    }

    // 复位状态
    private void resetScanState() {
        // Handles the cancel reply: it clears the scanning flag so back closes the screen again,
        // and stops the timeout timer.
        if(progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        stopScanAnimation();
        isScanning = false;
        stopScanAnimation();
        scanLayout.setVisibility(View.GONE);
        infoLayout.setVisibility(View.VISIBLE);
        if (scanTimer != null) {
            scanTimer.cancel();
            scanTimer = null;
        }
    }

    // 进入扫描状态
    private void startScanning() {
        if(progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Entered on DEVICE_READY. Any earlier timer is cancelled before the new one, so only one
        // 30-second timeout is pending.
        isScanning = true;
        //开始动画
        scanLayout.setVisibility(View.VISIBLE);
        infoLayout.setVisibility(View.GONE);
        startScanAnimation();
        if (scanTimer != null) {
            scanTimer.cancel();
        }
        scanTimer = new Timer();
        // 30秒后发送超时消息
        scanTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer's thread, so it only posts a message and leaves the views to
                // the handler.
                messageHandler.sendEmptyMessage(IrisHandler.SCAN_TIME_OUT);
            }
        }, 30000);
    }

    private static class IrisHandler extends Handler {
        /**
         * The handler is static and holds the activity through a weak reference, so pending
         * messages, including the timer's, do not keep a destroyed activity alive. If the activity
         * has been collected, the message does nothing.
         */
        public static final int DEVICE_READY = 1;                       // 准备完成，开始扫描
        public static final int ERROR = 2;                              // 失败
        public static final int SUCCESS = 3;                            // 录入虹膜成功
        public static final int NO_SUCCESS_OUTTIME = 4;                 // 录入虹膜失败
        public static final int REGIST_OUTTIME = 9;                     // 设备返回0xF9
        public static final int SCAN_TIME_OUT = 17;                     // 扫描计时器超时

        private WeakReference<AddIrisActivity> activityRef = null;

        public IrisHandler(AddIrisActivity activity){
            activityRef = new WeakReference<AddIrisActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(activityRef.get() == null){
                return;
            }

            switch (msg.what) {
                case DEVICE_READY:
                    activityRef.get().startScanning();
                    break;
                // All three timeouts, from the device result, the register reply and the local
                // timer, lead to the same failure view and toast.
                case NO_SUCCESS_OUTTIME:
                case REGIST_OUTTIME:
                case SCAN_TIME_OUT:
                    activityRef.get().showScanFailure();
                    DeviceInfo.showToast(activityRef.get(), activityRef.get().getString(R.string.itis_regist_outtime));
                    break;
                case SUCCESS:
                    DeviceInfo.showToast(activityRef.get(), activityRef.get().getString(R.string.suc));
                    Intent intent = new Intent();
                    // The bean is returned under the key fpBean with result code 1001 before the
                    // activity closes.
                    intent.putExtra("fpBean", activityRef.get().irisBean);
                    activityRef.get().setResult(1001, intent);
                    activityRef.get().finish();
                    break;
                case ERROR:
                    // ERROR comes from the register reply while submitIris's progress dialog is
                    // showing, so the dialog is closed before the failure view.
                    if(activityRef.get().progressDialog.isShowing()) {
                        activityRef.get().progressDialog.dismiss();
                    }
                    DeviceInfo.showToast(activityRef.get(), activityRef.get().getString(R.string.fail));
                    activityRef.get().showScanFailure();
                    break;
            }
        }
    }
}
