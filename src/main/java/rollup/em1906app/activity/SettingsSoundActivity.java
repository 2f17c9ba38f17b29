/*
 * The screen preselects the stored volume, tracks the chosen button in selectedVolume through the
 * radio group listener, and sends that volume when OK is pressed. The frame is split into the
 * inherited packets before sendData is called, with a progress dialog shown until a reply arrives.
 * The base class calls onResponseReceived, which acts only on a ProtocolCodes.code36 reply.
 * Success saves the volume and closes the screen, failure shows a toast, and the dialog is
 * dismissed either way.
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
 * Picks a volume of 0–3, sends it with buildSoundFrame, and saves it locally only after the
 * device acknowledges it.
 */
public class SettingsSoundActivity  extends BlueBaseActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
    private final String tag = SettingsSoundActivity.class.getSimpleName();
    private RadioButton rbOption1 = null;
    private RadioButton rbOption2 = null;
    private RadioButton rbOption3 = null;
    private RadioButton rbOption4 = null;
    private RadioGroup radioGroup = null;
    private Button backButton = null;
    private Button okButton = null;

    /**
     * Volume 0 to 3, mapped in order from rbtn_1 to rbtn_4.
     */
    private int selectedVolume;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_sound);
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

        // Buttons are toggled before bindListeners, so the listener does not fire; selectedVolume
        // is therefore set from storage directly.
        selectedVolume = AppPrefs.getSoundLevel(this);
        // This switch has no default, so a stored value outside 0–3 leaves every button unchecked.
        switch (selectedVolume){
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
        Log.i(tag, "setOnCheckedChangeListener value=" + selectedVolume);
        byte[] packet = FrameBuilder.getInstance().buildSoundFrame(selectedVolume);
        // packets is the inherited field, set right before sendData is called.
        packets = FrameBuilder.getInstance().splitFrames(packet);
        sendData();
    }

    @Override
    public void onCheckedChanged(RadioGroup arg0, int checkedId) {
        // Each button maps to its position less one, e.g. rbtn_4 gives volume 3; other ids leave
        // the value unchanged.
        switch (checkedId) {
            case R.id.rbtn_1:
                selectedVolume = 0;
                break;
            case R.id.rbtn_2:
                selectedVolume = 1;
                break;
            case R.id.rbtn_3:
                selectedVolume = 2;
                break;
            case R.id.rbtn_4:
                selectedVolume = 3;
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
        // Replies of other data types are logged and only dismiss the dialog; the volume is not
        // saved.
        if (ProtocolCodes.code36 == dataType) {
            Log.i(tag, "FUNC_SETTINGS_SET_SOUND_LEVEL---imei匹配：" + (int) responseData[0]);
            // Both of the first two reply bytes must be 0x01; only then is the volume saved and
            // the screen closed.
            if (responseData[0] == (byte) 0x01 && responseData[1] == (byte) 0x01) {
                DeviceInfo.showToast(this, getString(R.string.suc));
                AppPrefs.saveSoundLevel(this, selectedVolume);
                finish();
            } else {
                // The screen stays open after a refusal, and the stored volume keeps its previous
                // value.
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
