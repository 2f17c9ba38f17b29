/*
 * Registers an IC card with the connected device in two phases. While the scan view is shown, a
 * find-card response carries either an already-registered flag or the card's eight-byte ID. The ID
 * is stored in icBean, and the handler then swaps the scan view for the info form. submitIc
 * validates the name and the optional validity window and sends the add-card frame. The set-card
 * response is mapped to a success, a specific device error or a generic failure;
 * onResponseReceived only posts message codes, and IcHandler turns them into view changes, toasts
 * and the final setResult.
 */
package rollup.em1906app.activity;

import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.Animatable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Date;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.TimePickerView;

import rollup.em1906app.R;
import rollup.em1906app.ble.FrameBuilder;
import rollup.em1906app.ble.FrameParser;
import rollup.em1906app.bean.IcBean;
import rollup.em1906app.util.DeviceInfo;
import rollup.em1906app.util.ProtocolCodes;

/**
 * 添加IC卡设置界面
 */
public class AddIcActivity extends BlueBaseActivity implements View.OnClickListener {
    private final String TAG = AddIcActivity.class.getSimpleName();

    private View animationView = null;                                  //动画视图
    private RelativeLayout infoLayout = null;                           //信息布局
    private LinearLayout scanLayout = null;                             //扫描布局
    private LinearLayout startTimeLayout = null;                        //开始时间布局
    private LinearLayout endTimeLayout = null;                          //结束时间布局
    private TextView idText = null;                                     //显示ID文本
    private EditText nameEdit = null;                                   //输入名称
    private TextView startTimeText = null;                              //开始时间
    private TextView endTimeText = null;                                //结束时间
    private Button retryButton = null;                                  //重试按钮
    private Button okButton = null;                                     //确定按钮
    private Button backButton = null;                                   //返回按钮
    private CheckBox permanentCheckBox = null;                          //永久有效选中框
    private TimePickerView startTimePicker = null;           //开始时间选择器
    private TimePickerView endTimePicker = null;             //结束时间选择器

    /**
     * Holds the UID from the find-card step, later the name, times, validity flag and
     * device-assigned ID, and is handed back to the caller on success.
     */
    private IcBean icBean = null;                                       //IC卡信息
    private Animatable scanAnimation = null;                            //扫描动画
    /**
     * Created in onCreate and used by onResponseReceived to move every outcome onto the thread
     * that owns the views.
     */
    private IcHandler messageHandler = null;                            //消息处理器

    /**
     * Kept in step with permanentCheckBox by initViews and its listener; only mode 0 makes
     * submitIc require and compare the start and end times.
     */
    private int validityMode = 1;                                       //有效模式: 1-永久, 0-限时
    /**
     * Set only by the start picker to the text from DeviceInfo.formatTime, and stays null until a
     * time is picked.
     */
    private String startTime = null;                                    //开始时间
    private String endTime = null;                                      //结束时间

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_ic);

        initViews();
        // Both pickers show year, month, day, hour and minute with seconds switched off. On
        // confirm they store the formatted text in the field that submitIc reads and in the label
        // the user sees.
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
        // The handler is created on the thread running onCreate, the main thread, so every message
        // sent from onResponseReceived is handled there, where views may be changed.
        messageHandler = new IcHandler(this);
        // icBean is always null on a fresh instance, so this creates the bean that the find-card
        // step fills and submitIc completes.
        if(icBean == null){
            icBean = new IcBean();
        }
    }

    @Override
    protected void onResume() {
        // The animation is restarted only while the scan area is showing; once a card has been
        // found, the info form is up and the animation stays stopped.
        super.onResume();

        //开始动画
        if(scanLayout.getVisibility() == View.VISIBLE){
            if(!scanAnimation.isRunning()){
                scanAnimation.start();
            }
        }
    }

    @Override
    protected void onPause() {
        // The animation is stopped on every pause, whichever layout is visible; onResume restarts
        // it only if scanning is still in progress.
        super.onPause();

        //停止动画
        if(scanAnimation.isRunning()){
            scanAnimation.stop();
        }
    }

    /**
     * 初始化控件
     */
    private void initViews(){
        animationView = findViewById(R.id.view_animation);
        infoLayout = (RelativeLayout)findViewById(R.id.rl_info);
        scanLayout = (LinearLayout)findViewById(R.id.ll);
        startTimeLayout = (LinearLayout)findViewById(R.id.ll_2);
        endTimeLayout = (LinearLayout)findViewById(R.id.ll_3);
        nameEdit = (EditText)findViewById(R.id.et_name);
        startTimeText = (TextView)findViewById(R.id.tv_start_time);
        endTimeText = (TextView)findViewById(R.id.tv_end_time);
        retryButton = (Button)findViewById(R.id.btn_retry);
        okButton = (Button)findViewById(R.id.btn_ok);
        backButton = (Button)findViewById(R.id.btn_back);
        idText = (TextView)findViewById(R.id.tv_id);
        // Hidden until IcHandler handles FIND and writes the found card's UID into it.
        idText.setVisibility(View.GONE);
        permanentCheckBox = (CheckBox)findViewById(R.id.checkbox);

        // The layout's initial checkbox state is applied once here, since the listener below only
        // fires on later changes. Checked means permanent mode 1 with the time rows hidden;
        // unchecked means mode 0 with the rows shown.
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

        //调整扫描区域宽高(小于等于屏幕的宽高)
        Display currentDisplay = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        currentDisplay.getSize(size);
        int width = size.x;
        int height = size.y;
        // The scan square takes the shorter screen side less 60 px, so it fits in either
        // orientation; on a 1080 x 1920 screen, for example, both width and height become 1020.
        int length = width < height ? width : height;
        length = length - 60;
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)animationView.getLayoutParams();
        params.width = length;
        params.height = length;
        animationView.setLayoutParams(params);

        //动画背景
        scanAnimation = (Animatable)animationView.getBackground();
        // scanAnimation, cast from the background above, must implement Animatable or the cast
        // throws. onResume, onPause, the retry button and the handler all start and stop that one
        // object.
        startTimeText.setOnClickListener(this);
        endTimeText.setOnClickListener(this);
        retryButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
    }

    @Override
    public void onResponseReceived() {
        super.onResponseReceived();
        // The frame type decides how the inherited responseData bytes are read.
        byte funcCode = FrameParser.getInstance().getDataType();
        if(funcCode == ProtocolCodes.FUNC_FIND_CARD){
            // isShown is true only while the animation view and all its ancestors are visible.
            // Find-card frames that arrive after a card was found are therefore ignored until the
            // retry button shows the scan area again.
            if(animationView.isShown()){
                // Byte 0 set to 1 means the card is already registered. Any other value means
                // bytes 1 to 8 hold the new card's ID, so responseData must have at least 9 bytes
                // here.
                if(responseData[0] == 1){
                    //该IC卡信息已经在设备中注册
                    messageHandler.sendEmptyMessage(IcHandler.EXIST);
                }else{
                    if(icBean == null){
                        icBean = new IcBean();
                    }
                    byte[] idBuffer = new byte[8];
                    System.arraycopy (responseData, 1, idBuffer, 0, 8);
                    String id = DeviceInfo.icIdToString(idBuffer);
                    icBean.setUid(id);
                    messageHandler.sendEmptyMessage(IcHandler.FIND);
                }
            }else{
                Log.w(TAG, "不在检测卡状态, 不响应FUNC_FIND_CARD");
            }
        }else if(funcCode == ProtocolCodes.FUNC_SET_IC){
            // Byte 0 of 1 means the device answered the set request; byte 1 is then either an
            // error code at or above 0xF0 or the ID the device assigned.
            if(responseData[0] == 1){
                // Masking with 0xFF reads the signed byte as 0 to 255, so byte -2 becomes 254
                // (0xFE), which maps to SET_ERROR_1. Codes 0xFB to 0xFE each have their own
                // message; other values from 0xF0 up, such as 0xF0 or 0xFF, fall through to the
                // generic failure.
                if((responseData[1] & 0xFF) >= 0xF0){           //设置失败
                    if((responseData[1] & 0xFF) == 0xFE){
                        messageHandler.sendEmptyMessage(IcHandler.SET_ERROR_1);
                    }else if((responseData[1] & 0xFF) == 0xFD){
                        messageHandler.sendEmptyMessage(IcHandler.SET_ERROR_2);
                    }else if((responseData[1] & 0xFF) == 0xFC){
                        messageHandler.sendEmptyMessage(IcHandler.SET_ERROR_3);
                    }else if((responseData[1] & 0xFF) == 0xFB){
                        messageHandler.sendEmptyMessage(IcHandler.SET_ERROR_4);
                    }else{
                        //通用提示
                        messageHandler.sendEmptyMessage(IcHandler.FAILURE);
                    }
                }else{
                    //成功，保存设备返回的ID
                    if(icBean == null){
                        icBean = new IcBean();
                    }
                    // A value below 0xF0, for example 0x05, is stored unchanged as the card's ID 5
                    // before the success message returns the bean.
                    icBean.setId(responseData[1]);
                    messageHandler.sendEmptyMessage(IcHandler.SUCCESS);
                }
            }else{
                messageHandler.sendEmptyMessage(IcHandler.FAILURE);
            }
        }
    }

    /**
     * 提交IC卡信息
     */
    private void submitIc(){
        String name = nameEdit.getText().toString().trim();
        // trim() makes a name of only spaces count as empty, so the user is asked for a name and
        // nothing is sent.
        if(name == null || name.length() == 0){
            DeviceInfo.showToast(AddIcActivity.this, getString(R.string.input_ic_name));
        }else{
            // The three time checks run only in limited mode 0. In permanent mode, whatever
            // startTime and endTime hold, possibly null, is still copied into the bean and the
            // frame.
            if(validityMode == 0 && (startTime == null || startTime.length() == 0)){    //设置开始时间
                DeviceInfo.showToast(AddIcActivity.this, getString(R.string.select_start));
                return;
            }
            if(validityMode == 0 && (endTime == null || endTime.length() == 0)){    //设置结束时间
                DeviceInfo.showToast(AddIcActivity.this, getString(R.string.select_start));
                return;
            }
            // Times are compared as text, case-insensitively, and an end equal to the start is
            // rejected as well as an earlier one.
            if(validityMode == 0 && endTime.compareToIgnoreCase(startTime) <= 0){    //比较开始和结束时间
                DeviceInfo.showToast(AddIcActivity.this, getString(R.string.info_time));
                return;
            }

            //ic卡信息
            icBean.setName(name);
            // The bean is filled first because the frame below is built from its getters, and the
            // same bean is later returned to the caller.
            icBean.setStartTime(startTime);
            icBean.setEndTime(endTime);
            icBean.setIsPermanent(validityMode);

            //发送数据包
            packets = FrameBuilder.getInstance().splitFrames(FrameBuilder.getInstance().buildAddIcFrame(
                    icBean.getName(),
                    icBean.getUid(),
                    icBean.getStartTime(),
                    icBean.getEndTime(),
                    icBean.getIsPermanent()));
            // The frame is built from the bean, split into the inherited packets field and then
            // sent by sendData. The progress dialog stays up until IcHandler handles SUCCESS,
            // FAILURE or one of the SET_ERROR codes.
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
                submitIc();
                break;
            case R.id.btn_back:
                finish();
                break;
            // Going back to the scan view makes animationView shown again, which re-enables
            // find-card handling in onResponseReceived; icBean keeps the previous UID until a new
            // card is reported.
            case R.id.btn_retry:
                //重新显示动画和背景
                infoLayout.setVisibility(View.GONE);
                scanLayout.setVisibility(View.VISIBLE);
                animationView.setVisibility(View.VISIBLE);
                if(!scanAnimation.isRunning()){
                    scanAnimation.start();
                }
                break;
        }
    }

    /**
     * 定义消息处理器
     */
    private static class IcHandler extends Handler {
        /**
         * The handler is static and holds the activity only through a weak reference, so a pending
         * message does not keep a finished activity alive. Codes 1 to 4 are the outcomes, and 5 to
         * 8 stand for the four device error codes.
         */
        public static final int SUCCESS = 1;                    //设置成功
        public static final int FAILURE = 2;                    //设置失败
        public static final int EXIST = 3;                      //IC卡已经存在
        public static final int FIND = 4;                       //发现IC卡

        public static final int SET_ERROR_1 = 5;                //设置失败，错误码0xFE
        public static final int SET_ERROR_2 = 6;                //设置失败，错误码0xFD
        public static final int SET_ERROR_3 = 7;                //设置失败，错误码0xFC
        public static final int SET_ERROR_4 = 8;                //设置失败，错误码0xFB
        private WeakReference<AddIcActivity> activityRef = null;

        public IcHandler(AddIcActivity activity){
            activityRef = new WeakReference<AddIcActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A message that arrives after the activity has been collected is dropped.
            if(activityRef.get() == null){
                return;
            }

            switch (msg.what){
                // A found card stops the animation and swaps the scan area for the info form,
                // which also makes later find-card frames be ignored.
                case IcHandler.FIND:                    //发现IC卡
                    //停止动画
                    if(activityRef.get().scanAnimation.isRunning()){
                        activityRef.get().scanAnimation.stop();
                    }
                    activityRef.get().scanLayout.setVisibility(View.GONE);
                    activityRef.get().infoLayout.setVisibility(View.VISIBLE);
                    if(activityRef.get().icBean != null){
                        activityRef.get().idText.setText(activityRef.get().getString(R.string.find_ic) + activityRef.get().icBean.getUid());
                        activityRef.get().idText.setVisibility(View.VISIBLE);
                    }
                    break;
                case IcHandler.SUCCESS:                 //设置成功
                    // The progress dialog opened by submitIc is closed in each set outcome. EXIST
                    // comes from the find-card step and only shows a toast, leaving the scan area
                    // up for another card.
                    if(activityRef.get().progressDialog != null && activityRef.get().progressDialog.isShowing()){
                        activityRef.get().progressDialog.dismiss();
                    }
                    DeviceInfo.showToast(activityRef.get(), activityRef.get().getString(R.string.suc));
                    Intent intent = new Intent();
                    intent.putExtra("icBean", activityRef.get().icBean);
                    // The caller receives result code 1001 with the bean under the key icBean
                    // before this activity closes.
                    activityRef.get().setResult(1001, intent);
                    activityRef.get().finish();
                    break;
                case IcHandler.FAILURE:                 //设置失败
                    if(activityRef.get().progressDialog != null && activityRef.get().progressDialog.isShowing()){
                        activityRef.get().progressDialog.dismiss();
                    }
                    DeviceInfo.showToast(activityRef.get(), activityRef.get().getString(R.string.fail));
                    break;
                case IcHandler.EXIST:                   //IC卡已经存在
                    DeviceInfo.showToast(activityRef.get(), activityRef.get().getString(R.string.have_registed));
                    break;
                case IcHandler.SET_ERROR_1:
                    if(activityRef.get().progressDialog != null && activityRef.get().progressDialog.isShowing()){
                        activityRef.get().progressDialog.dismiss();
                    }
                    DeviceInfo.showToast(activityRef.get(), activityRef.get().getString(R.string.ic_set_error1));
                    break;
                case IcHandler.SET_ERROR_2:
                    if(activityRef.get().progressDialog != null && activityRef.get().progressDialog.isShowing()){
                        activityRef.get().progressDialog.dismiss();
                    }
                    DeviceInfo.showToast(activityRef.get(), activityRef.get().getString(R.string.ic_set_error2));
                    break;
                case IcHandler.SET_ERROR_3:
                    if(activityRef.get().progressDialog != null && activityRef.get().progressDialog.isShowing()){
                        activityRef.get().progressDialog.dismiss();
                    }
                    DeviceInfo.showToast(activityRef.get(), activityRef.get().getString(R.string.ic_set_error3));
                    break;
                case IcHandler.SET_ERROR_4:
                    if(activityRef.get().progressDialog != null && activityRef.get().progressDialog.isShowing()){
                        activityRef.get().progressDialog.dismiss();
                    }
                    DeviceInfo.showToast(activityRef.get(), activityRef.get().getString(R.string.ic_set_error4));
                    break;
            }
        }
    }
}
