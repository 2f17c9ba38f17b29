/*
 * The screen preselects the stored direction, tracks the chosen button in selectedDirection
 * through the radio group listener, and sends that direction when OK is pressed. The frame is
 * split into the inherited packets before sendData is called, with a progress dialog shown
 * meanwhile. When the base class calls onResponseReceived, only a ProtocolCodes.code42 reply is
 * acted on: success saves and closes, failure shows a toast. The dialog is dismissed either way.
 */
package rollup.em1906app.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;


import rollup.em1906app.R;
import rollup.em1906app.ble.FrameBuilder;
import rollup.em1906app.ble.FrameParser;
import rollup.em1906app.util.AppPrefs;
import rollup.em1906app.util.DeviceInfo;
import rollup.em1906app.util.ProtocolCodes;

/**
 * Picks direction 0 or 1, sends it with buildRotationDirectionFrame, and saves it locally only after the
 * device acknowledges it.
 */
public class SettingsRotationDirectionActivity extends BlueBaseActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
    private final String tag = SettingsRotationDirectionActivity.class.getSimpleName();
    private RadioButton rbOption1 = null;
    private RadioButton rbOption2 = null;
    private RadioGroup radioGroup = null;
    private Button backButton = null;
    private Button okButton = null;

    /**
     * 0 for rbtn_1, 1 for rbtn_2.
     */
    private int selectedDirection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_rotationdirection);
        initViews();
        bindListeners();
    }

    private void initViews() {
        rbOption1 = (RadioButton) findViewById(R.id.rbtn_1);
        rbOption2 = (RadioButton) findViewById(R.id.rbtn_2);
        radioGroup = (RadioGroup) findViewById(R.id.radiogroup);
        backButton = (Button) findViewById(R.id.btn_back);
        okButton = (Button) findViewById(R.id.btn_ok);

        // Toggling before bindListeners keeps onCheckedChanged from running, so the value is taken
        // from storage directly.
        selectedDirection = AppPrefs.getDirection(this);
        // No default case, so a stored value other than 0 or 1 leaves both buttons unchecked.
        switch (selectedDirection){
            case 0:
                rbOption1.toggle();
                break;
            case 1:
                rbOption2.toggle();
                break;
        }
    }

    private void bindListeners() {
        backButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
        radioGroup.setOnCheckedChangeListener(this);
    }

    //提交设置
    private void submitSetting() {
        // Dismissed in onResponseReceived on every reply path.
        progressDialog.show();
        Log.i(tag, "setOnCheckedChangeListener value=" + selectedDirection);
        byte[] packet = FrameBuilder.getInstance().buildRotationDirectionFrame(selectedDirection);
        // packets is the inherited field, set right before sendData is called.
        packets = FrameBuilder.getInstance().splitFrames(packet);
        sendData();
    }

    @Override
    public void onCheckedChanged(RadioGroup arg0, int checkedId) {
        switch (checkedId) {
            case R.id.rbtn_1:
                selectedDirection = 0;
                break;
            case R.id.rbtn_2:
                selectedDirection = 1;
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_ok:
                submitSetting();
                break;
        }
    }

    @Override
    public void onResponseReceived() {
        super.onResponseReceived();
        byte dataType = FrameParser.getInstance().getDataType();
        // Other reply types are logged and only close the dialog; nothing is saved.
        if (ProtocolCodes.code42 == dataType) {
            Log.i(tag, "FUNC_SETTINGS_SET_ROTATION_DIRECTION---imei匹配：" + (int) responseData[0]);
            // Both of the first two reply bytes must be 0x01 before the direction is saved and the
            // screen closes.
            if (responseData[0] == (byte) 0x01 && responseData[1] == (byte) 0x01) {
                DeviceInfo.showToast(this, getString(R.string.suc));
                AppPrefs.saveDirection(this, selectedDirection);
                finish();
            } else {
                // A refused setting keeps the old stored direction and leaves the screen open.
                DeviceInfo.showToast(this, getString(R.string.fail));
            }
            if(progressDialog.isShowing()){
                progressDialog.dismiss();
            }
        } else {
            Log.e(tag, "handlerBackMsg  ERROR!!!!");
            if(progressDialog.isShowing()){
                progressDialog.dismiss();
            }
        }
    }

}
