/*
 * Lets the user choose an auto-lock time of off, 15, 30 or 50 seconds, send it to the device and
 * keep it locally once the device accepts it. initViews preselects the stored value, and the radio
 * group listener then tracks the choice in selectedSeconds. The OK button builds a duration frame,
 * splits it into the inherited packets and calls sendData. The base class then calls
 * onResponseReceived, which checks the reply type and either saves the value and closes or shows a
 * failure toast.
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

public class SettingsAutoLockActivity extends BlueBaseActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    private final String tag = SettingsAutoLockActivity.class.getSimpleName();
    private RadioButton rbOff = null;
    private RadioButton rbSec15 = null;
    private RadioButton rbSec30 = null;
    private RadioButton rbSec50 = null;
    private RadioGroup radioGroup = null;
    private Button backButton = null;
    private Button okButton = null;

    /**
     * Seconds value both sent and saved; 0 stands for the Off button.
     */
    private int selectedSeconds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_autolock);
        initViews();
        bindListeners();
    }

    private void initViews() {
        rbOff = (RadioButton) findViewById(R.id.rbtn_off);
        rbSec15 = (RadioButton) findViewById(R.id.rbtn_1);
        rbSec30 = (RadioButton) findViewById(R.id.rbtn_2);
        rbSec50 = (RadioButton) findViewById(R.id.rbtn_3);
        radioGroup = (RadioGroup) findViewById(R.id.radiogroup);
        backButton = (Button) findViewById(R.id.btn_back);
        okButton = (Button) findViewById(R.id.btn_ok);

        // Labels join the number with the localized unit string, e.g. 15 followed by
        // R.string.second.
        rbSec15.setText(15 + getString(R.string.second));
        rbSec30.setText(30 + getString(R.string.second));
        rbSec50.setText(50 + getString(R.string.second));

        // Buttons are toggled here, before bindListeners, so the group listener does not fire;
        // selectedSeconds is therefore set directly from the stored value.
        selectedSeconds = AppPrefs.getAutoLock(this);
        switch (selectedSeconds){
            case 0:
                rbOff.toggle();
                break;
            case 15:
                rbSec15.toggle();
                break;
            case 30:
                rbSec30.toggle();
                break;
            case 50:
                rbSec50.toggle();
                break;
            // A stored value other than 0, 15, 30 or 50 shows the Off button as checked.
            default:
                rbOff.toggle();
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
        // The dialog stays up until onResponseReceived dismisses it.
        progressDialog.show();
        Log.i(tag, "setOnCheckedChangeListener value=" + selectedSeconds);
        byte[] packet = FrameBuilder.getInstance().buildDurationFrame(selectedSeconds);
        // packets is the inherited field, set right before sendData is called.
        packets = FrameBuilder.getInstance().splitFrames(packet);
        sendData();
    }

    @Override
    public void onCheckedChanged(RadioGroup arg0, int checkedId) {
        // Any id not listed leaves selectedSeconds unchanged.
        switch (checkedId) {
            case R.id.rbtn_1:
                selectedSeconds = 15;
                break;
            case R.id.rbtn_2:
                selectedSeconds = 30;
                break;
            case R.id.rbtn_3:
                selectedSeconds = 50;
                break;
            case R.id.rbtn_off:
                selectedSeconds = 0;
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
        // Only a reply whose data type equals ProtocolCodes.code32 is handled as the answer to
        // this setting; any other type is logged and only closes the dialog.
        if (ProtocolCodes.code32 == dataType) {
            Log.i(tag, "FUNC_SETTINGS_SET_AUTO_LOCK_TIME---imei匹配：" + (int) responseData[0]);
            // Success needs both of the first two reply bytes to equal 0x01. The value is saved
            // only then, so a refused setting leaves the stored time as it was.
            if (responseData[0] == (byte) 0x01 && responseData[1] == (byte) 0x01) {
                DeviceInfo.showToast(this, getString(R.string.suc));
                AppPrefs.saveAutoLock(this, selectedSeconds);
                finish();
            } else {
                // On failure the screen stays open so the user can pick again and resend.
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
