/*
 * Lets the user choose a time and send it to the device, and shows which stored value is active.
 * initViews preselects the stored time, and the radio group listener then tracks the chosen button
 * in selectedTime. OK builds the reset frame, splits it into the inherited packets and calls
 * sendData, with a progress dialog shown meanwhile. The base class calls onResponseReceived, which
 * acts only on a ProtocolCodes.code44 reply: it saves and closes on success, shows a failure toast
 * otherwise, and always dismisses the dialog.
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
 * Picks a time of 3, 4, 5 or 6 seconds, sends it with buildTongueResetFrame, and saves it locally only
 * after the device acknowledges it.
 */
public class SettingsInclinedTongueResetActivity extends BlueBaseActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
    private final String tag = SettingsInclinedTongueResetActivity.class.getSimpleName();
    private RadioButton rbSec3 = null;
    private RadioButton rbSec4 = null;
    private RadioButton rbSec5 = null;
    private RadioButton rbSec6 = null;
    private RadioGroup radioGroup = null;
    private Button backButton = null;
    private Button okButton = null;

    /**
     * Seconds from 3 to 6, mapped in order from rbtn_1 to rbtn_4.
     */
    private int selectedTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_inclinedtonguereset);
        initViews();
        bindListeners();
    }

    private void initViews() {
        rbSec3 = (RadioButton) findViewById(R.id.rbtn_1);
        rbSec4 = (RadioButton) findViewById(R.id.rbtn_2);
        rbSec5 = (RadioButton) findViewById(R.id.rbtn_3);
        rbSec6 = (RadioButton) findViewById(R.id.rbtn_4);
        radioGroup = (RadioGroup) findViewById(R.id.radiogroup);
        backButton = (Button) findViewById(R.id.btn_back);
        okButton = (Button) findViewById(R.id.btn_ok);

        // Each label is the number followed by the localized R.string.second, e.g. 3 plus that
        // unit.
        rbSec3.setText(3 + getString(R.string.second));
        rbSec4.setText(4 + getString(R.string.second));
        rbSec5.setText(5 + getString(R.string.second));
        rbSec6.setText(6 + getString(R.string.second));
        // Buttons are toggled before bindListeners, so the group listener does not fire;
        // selectedTime comes straight from the stored value.
        selectedTime = AppPrefs.getInclinedTongueReset(this);
        // This switch has no default, so a stored value outside 3–6 leaves every button unchecked.
        switch (selectedTime){
            case 3:
                rbSec3.toggle();
                break;
            case 4:
                rbSec4.toggle();
                break;
            case 5:
                rbSec5.toggle();
                break;
            case 6:
                rbSec6.toggle();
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
        Log.i(tag, "setOnCheckedChangeListener value=" + selectedTime);
        byte[] packet = FrameBuilder.getInstance().buildTongueResetFrame(selectedTime);
        // packets is the inherited field, set right before sendData is called.
        packets = FrameBuilder.getInstance().splitFrames(packet);
        sendData();
    }

    @Override
    public void onCheckedChanged(RadioGroup arg0, int checkedId) {
        // Each button maps to its position plus two, e.g. rbtn_2 gives 4 seconds; other ids leave
        // the value unchanged.
        switch (checkedId) {
            case R.id.rbtn_1:
                selectedTime = 3;
                break;
            case R.id.rbtn_2:
                selectedTime = 4;
                break;
            case R.id.rbtn_3:
                selectedTime = 5;
                break;
            case R.id.rbtn_4:
                selectedTime = 6;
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
        // Only a reply of this data type counts; any other is logged and only dismisses the
        // dialog.
        if (ProtocolCodes.code44 == dataType) {
            Log.i(tag, "FUNC_SETTINGS_SET_INCLINED_TONGUE_RESET_TIME---imei匹配：" + (int) responseData[0]);
            // Both of the first two reply bytes must be 0x01 before the time is saved and the
            // screen closes.
            if (responseData[0] == (byte) 0x01 && responseData[1] == (byte) 0x01) {
                DeviceInfo.showToast(this, getString(R.string.suc));
                AppPrefs.saveInclinedTongueReset(this, selectedTime);
                finish();
            } else {
                // On failure the stored time is untouched and the screen stays open for another
                // try.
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
