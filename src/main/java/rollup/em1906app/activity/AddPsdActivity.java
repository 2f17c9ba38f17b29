/*
 * Collects a name, a six-digit password and either permanent or start-to-end validity, checks
 * them, and sends them to the lock as one framed request through the base class's sendData. The
 * reply arrives in onResponseReceived. On success, the lock-assigned id from the reply and the
 * values captured at submit time go into a PsdBean. That bean and the device are handed to
 * PsdShareActivity and this screen closes. A refused reply leaves the form open for another try.
 */
package rollup.em1906app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Date;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.TimePickerView;

import rollup.em1906app.R;
import rollup.em1906app.ble.FrameBuilder;
import rollup.em1906app.ble.FrameParser;
import rollup.em1906app.bean.LockDevice;
import rollup.em1906app.bean.PsdBean;
import rollup.em1906app.util.DeviceInfo;
import rollup.em1906app.util.ProtocolCodes;

/**
 * 添加密码界面：名称、6位数字密码、永久或限时，门锁保存后进入分享界面
 */
public class AddPsdActivity extends BlueBaseActivity implements View.OnClickListener {
    private final String TAG = AddPsdActivity.class.getSimpleName();

    private EditText nameEdit = null;                                   //输入名称
    private EditText psdEdit = null;                                    //输入密码
    private TextView startTimeText = null;                              //开始时间
    private TextView endTimeText = null;                                //结束时间
    private Button okButton = null;                                     //确定按钮
    private Button backButton = null;                                   //返回按钮
    private CheckBox permanentCheckBox = null;                          //永久有效选中框
    private TimePickerView startTimePicker = null;           //开始时间选择器
    private TimePickerView endTimePicker = null;             //结束时间选择器

    /**
     * Not used on this screen except to pass on to PsdShareActivity together with the new
     * password.
     */
    private LockDevice device = null;                                   //门锁信息
    /**
     * Only the checkbox listener changes it. When it is 1, submitPsd skips every time check, and
     * the value is stored as the bean's isPermanent.
     */
    private int validityMode = 1;                                       //有效模式: 1-永久, 0-限时
    /**
     * Null until the start picker confirms a date. Once set, it stays even if the user switches
     * back to permanent, and it is passed to the frame builder as it stands in either mode.
     */
    private String startTime = null;                                    //开始时间
    private String endTime = null;                                      //结束时间
    /**
     * name and psd are captured in submitPsd and reused when the reply arrives, so the bean holds
     * exactly what was sent even if the text fields change afterwards.
     */
    private String name = null;                                         //发送的名称
    private String psd = null;                                          //发送的密码

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_psd);
        device = getIntent().getParcelableExtra("device");

        nameEdit = (EditText)findViewById(R.id.et_name);
        psdEdit = (EditText)findViewById(R.id.et_psd);
        startTimeText = (TextView)findViewById(R.id.tv_start_time);
        endTimeText = (TextView)findViewById(R.id.tv_end_time);
        okButton = (Button)findViewById(R.id.btn_ok);
        backButton = (Button)findViewById(R.id.btn_back);
        permanentCheckBox = (CheckBox)findViewById(R.id.checkbox);
        // The layout starts checked with both time fields hidden, matching validityMode 1.
        permanentCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                validityMode = isChecked ? 1 : 0;
                startTimeText.setVisibility(isChecked ? View.GONE : View.VISIBLE);
                endTimeText.setVisibility(isChecked ? View.GONE : View.VISIBLE);
            }
        });
        startTimeText.setOnClickListener(this);
        endTimeText.setOnClickListener(this);
        okButton.setOnClickListener(this);
        backButton.setOnClickListener(this);

        // Both pickers show year, month, day, hour and minute columns with no seconds, and open as
        // dialogs. The chosen date is formatted by DeviceInfo.formatTime into the one string that
        // is displayed, validated and sent.
        startTimePicker = new TimePickerBuilder(this, new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                startTime = DeviceInfo.formatTime(date.getTime());
                startTimeText.setText(startTime);
            }
        }).setType(new boolean[]{ true, true, true, true, true, false}).setLabel(".", ".", "    ", ":", ":", " ")
                .isCenterLabel(true).isDialog(true).setCancelText(getString(R.string.cancel)).setSubmitText(getString(R.string.ok)).build();
        endTimePicker = new TimePickerBuilder(this, new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                endTime = DeviceInfo.formatTime(date.getTime());
                endTimeText.setText(endTime);
            }
        }).setType(new boolean[]{ true, true, true, true, true, false}).setLabel(".", ".", "    ", ":", ":", " ")
                .isCenterLabel(true).isDialog(true).setCancelText(getString(R.string.cancel)).setSubmitText(getString(R.string.ok)).build();
    }

    @Override
    public void onResponseReceived() {
        super.onResponseReceived();
        // The frame type of the reply just parsed. Only code8 answers the add-password request;
        // any other type is logged and otherwise ignored.
        byte dataType = FrameParser.getInstance().getDataType();
        // The wait dialog closes before the type is checked, so even an unexpected reply ends the
        // wait.
        if(progressDialog.isShowing()){
            progressDialog.dismiss();
        }
        if(ProtocolCodes.code8 != dataType){
            Log.e(TAG, "handlerBackMsg  ERROR!!!!");
        }else if(responseData[0] == 1){
            //成功，字节1为门锁分配的密码ID
            DeviceInfo.showToast(this, getString(R.string.suc));
            // A first reply byte of 1 means the lock stored the password. Because finish follows,
            // pressing back on the share screen skips this form.
            Intent intent = new Intent(this, PsdShareActivity.class);
            intent.putExtra("psdBean", new PsdBean(responseData[1], name, psd, startTime, endTime, validityMode));
            intent.putExtra("device", device);
            startActivity(intent);
            finish();
        }else{
            DeviceInfo.showToast(this, getString(R.string.fail));
        }
    }

    /**
     * 提交密码信息
     */
    private void submitPsd(){
        // Trimming first means a name of only spaces counts as empty, and spaces around the
        // password are ignored.
        name = nameEdit.getText().toString().trim();
        psd = psdEdit.getText().toString().trim();
        if(name.length() == 0){
            DeviceInfo.showToast(this, getString(R.string.input_psd_name));
            return;
        }
        // matches needs the whole string to fit. For example, "123456" passes, while "12345" and
        // "12a456" are rejected.
        if(!psd.matches("[0-9]{6}")){                                   //6位数字密码
            DeviceInfo.showToast(this, getString(R.string.input_six_psd));
            return;
        }
        // The three time checks apply only in limited mode. In permanent mode, any times picked
        // earlier go out unchecked.
        if(validityMode == 0 && startTime == null){                      //设置开始时间
            DeviceInfo.showToast(this, getString(R.string.select_start));
            return;
        }
        if(validityMode == 0 && endTime == null){                        //设置结束时间
            DeviceInfo.showToast(this, getString(R.string.select_start));
            return;
        }
        // The formatted strings are compared as text, not as dates, so the order is right only
        // while formatTime writes fixed-width fields from year down. An end equal to the start is
        // rejected too, since the test is <= 0.
        if(validityMode == 0 && endTime.compareToIgnoreCase(startTime) <= 0){    //比较开始和结束时间
            DeviceInfo.showToast(this, getString(R.string.info_time));
            return;
        }
        // The dialog stays up until a reply or the base class's timeout dismisses it.
        progressDialog.show();
        // The built frame is split into packets and stored in the inherited packets field, which
        // sendData copies before queueing.
        packets = FrameBuilder.getInstance().splitFrames(FrameBuilder.getInstance().buildAddPsdFrame(
                name, psd, startTime, endTime, validityMode));
        sendData();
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
                submitPsd();
                break;
            case R.id.btn_back:
                finish();
                break;
        }
    }
}
