/*
 * The screen preselects the stored level, tracks the chosen button in selectedLevel through the
 * radio group listener, and sends that level when OK is pressed. The frame is split into the
 * inherited packets before sendData is called. A progress dialog stays up until the base class
 * calls onResponseReceived. That method acts only on a ProtocolCodes.code30 reply: it saves and
 * closes on success, shows a failure toast otherwise, and always dismisses the dialog.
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
 * Picks one of four levels (0–3), sends it with buildTongueReleaseFrame, and saves it locally only after
 * the device acknowledges it.
 */
public class SettingsInclinedTongueReleaseActivity extends BlueBaseActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
    private final String tag = SettingsInclinedTongueReleaseActivity.class.getSimpleName();
    private RadioButton rbOption1 = null;
    private RadioButton rbOption2 = null;
    private RadioButton rbOption3 = null;
    private RadioButton rbOption4 = null;
    private RadioGroup radioGroup = null;
    private Button backButton = null;
    private Button okButton = null;

    /**
     * Level 0 to 3, mapped in order from rbtn_1 to rbtn_4.
     */
    private int selectedLevel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_inclinedtonguerelease);
        initViews();
        bindListeners();
    }

    private void initViews() {
        rbOption1 = (RadioButton) findViewById(R.id.rbtn_1);
        rbOption2 = (RadioButton) findViewById(R.id.rbtn_2);
        rbOption3 = (RadioButton) findViewById(R.id.rbtn_3);
        rbOption4 = (RadioButton) findViewById(R.id.rbtn_4);
        radioGroup = (RadioGroup) findViewById(R.id.radiogroup);
        backButton = (Button) findViewById(R.id.btn_back);
        okButton = (Button) findViewById(R.id.btn_ok);

        selectedLevel = AppPrefs.getInclinedTongueRelease(this);
        // Toggling happens before bindListeners, so onCheckedChanged does not run; selectedLevel
        // is taken straight from the stored value.
        switch (selectedLevel){
            case 0:
                rbOption1.toggle();
                break;
            case 1:
                rbOption2.toggle();
                break;
            case 2:
                rbOption3.toggle();
                break;
            case 3:
                rbOption4.toggle();
                break;
            // A stored value outside 0–3 shows the third button, level 2, as checked.
            default:
                rbOption3.toggle();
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
        // Shown here and dismissed in onResponseReceived, whatever reply type arrives.
        progressDialog.show();
        Log.i(tag, "setOnCheckedChangeListener value=" + selectedLevel);
        byte[] packet = FrameBuilder.getInstance().buildTongueReleaseFrame(selectedLevel);
        // packets is the inherited field, set right before sendData is called.
        packets = FrameBuilder.getInstance().splitFrames(packet);
        sendData();
    }

    @Override
    public void onCheckedChanged(RadioGroup arg0, int checkedId) {
        // Each button maps to its position less one, e.g. rbtn_3 gives level 2; other ids leave
        // the value unchanged.
        switch (checkedId) {
            case R.id.rbtn_1:
                selectedLevel = 0;
                break;
            case R.id.rbtn_2:
                selectedLevel = 1;
                break;
            case R.id.rbtn_3:
                selectedLevel = 2;
                break;
            case R.id.rbtn_4:
                selectedLevel = 3;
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
        // Replies of any other data type are logged and only close the dialog; the level is not
        // saved.
        if (ProtocolCodes.code30 == dataType) {
            Log.i(tag, "FUNC_SETTINGS_SET_INCLINED_TONGUE_RELEASE_LEVEL---imei匹配：" + (int) responseData[0]);
            // Both of the first two reply bytes must be 0x01; only then is the level saved and the
            // screen closed.
            if (responseData[0] == (byte) 0x01 && responseData[1] == (byte) 0x01) {
                DeviceInfo.showToast(this, getString(R.string.suc));
                AppPrefs.saveInclinedTongueRelease(this, selectedLevel);
                finish();
            } else {
                // A refused setting keeps the screen open and leaves the stored level unchanged.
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
