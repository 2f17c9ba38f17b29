/*
 * Shows device settings that are switched over the BLE link and opens separate screens for the
 * others. Each switch starts from the value kept in AppPrefs. When the user flips one, its
 * checked-change listener builds a frame with FrameBuilder, splits it into packets and sends them
 * through the base activity while a progress dialog shows. When the reply arrives,
 * onResponseReceived picks the setting by the data type FrameParser reports. On success it stores
 * the new position in AppPrefs; on failure it flips the switch back with ignoreCheckChange set, so
 * the revert is not sent again.
 */
package rollup.em1906app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;

import rollup.em1906app.R;
import rollup.em1906app.ble.FrameBuilder;
import rollup.em1906app.ble.FrameParser;
import rollup.em1906app.util.AppPrefs;
import rollup.em1906app.util.DeviceInfo;
import rollup.em1906app.util.ProtocolCodes;

/**
 * Shares progressDialog, packets, sendData and responseData with the base activity: a listener
 * fills packets and calls sendData, and onResponseReceived reads the device's reply from
 * responseData after running the base version.
 */
public class MoreActivity extends BlueBaseActivity implements View.OnClickListener {
    private static final String TAG = MoreActivity.class.getSimpleName();
    private Switch powerSwitch = null;
    private Switch psdMultiSwitch = null;
    private Switch bodySensorSwitch = null;
    private Switch faceSwitch = null;
    private Switch selfFiringLockSwitch = null;
    private RelativeLayout inclinedTongueReleaseLayout = null;
    private RelativeLayout autoLockLayout = null;
    private RelativeLayout soundLevelLayout = null;
    private RelativeLayout rotationDirectionLayout = null;
    private RelativeLayout inclinedTongueResetLayout = null;
    private Button backButton = null;
    // set before a switch is reverted in code, so its listener skips sending once
    private boolean ignoreCheckChange = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more);
        Intent intent = getIntent();
        // A missing extra reads as 0, which hides the extra setting rows below; any other value
        // leaves them all visible.
        int showAllSettings = intent.getIntExtra("show_all_settings", 0);
        initViews(showAllSettings);
    }

    /**
     * findId and set status.
     */
    private void initViews(int showAllSettings){
        powerSwitch = (Switch)findViewById(R.id.switch_power);
        psdMultiSwitch = (Switch)findViewById(R.id.switch_psd_multi);
        bodySensorSwitch = (Switch)findViewById(R.id.switch_body_sensor);
        faceSwitch = (Switch)findViewById(R.id.switch_face);
        selfFiringLockSwitch = (Switch)findViewById(R.id.switch_self_firing_lock);
        backButton = (Button)findViewById(R.id.btn_back);
        inclinedTongueReleaseLayout = (RelativeLayout)findViewById(R.id.rl_inclined_tongue_release);
        autoLockLayout = (RelativeLayout)findViewById(R.id.rl_auto_lock);
        soundLevelLayout = (RelativeLayout)findViewById(R.id.rl_sound_level);
        rotationDirectionLayout = (RelativeLayout)findViewById(R.id.rl_rotation_direction);
        inclinedTongueResetLayout = (RelativeLayout)findViewById(R.id.rl_inclined_tongue_reset_time);

        // Zero hides nine separator views, the rl1 to rl4 layouts and all five navigation rows, so
        // none of the sub-screen entries can be tapped.
        if(showAllSettings == 0) {
            View xian1 = findViewById(R.id.view1);
            View xian2 = findViewById(R.id.view2);
            View xian3 = findViewById(R.id.view3);
            View xian4 = findViewById(R.id.view4);
            View xian5 = findViewById(R.id.view5);
            View xian6 = findViewById(R.id.view6);
            View xian7 = findViewById(R.id.view7);
            View xian8 = findViewById(R.id.view8);
            View xian9 = findViewById(R.id.view9);
            xian1.setVisibility(View.GONE);
            xian2.setVisibility(View.GONE);
            xian3.setVisibility(View.GONE);
            xian4.setVisibility(View.GONE);
            xian5.setVisibility(View.GONE);
            xian6.setVisibility(View.GONE);
            xian7.setVisibility(View.GONE);
            xian8.setVisibility(View.GONE);
            xian9.setVisibility(View.GONE);

            RelativeLayout rl1 = (RelativeLayout)findViewById(R.id.rl1);
            RelativeLayout rl2 = (RelativeLayout)findViewById(R.id.rl2);
            RelativeLayout rl3 = (RelativeLayout)findViewById(R.id.rl3);
            RelativeLayout rl4 = (RelativeLayout)findViewById(R.id.rl4);
            rl1.setVisibility(View.GONE);
            rl2.setVisibility(View.GONE);
            rl3.setVisibility(View.GONE);
            rl4.setVisibility(View.GONE);

            inclinedTongueReleaseLayout.setVisibility(View.GONE);
            autoLockLayout.setVisibility(View.GONE);
            soundLevelLayout.setVisibility(View.GONE);
            rotationDirectionLayout.setVisibility(View.GONE);
            inclinedTongueResetLayout.setVisibility(View.GONE);
        }

        // The power switch is checked only for a stored value of exactly 1.
        if(AppPrefs.getPowerMode(this) == 1) {
            powerSwitch.setChecked(true);
        }else{
            powerSwitch.setChecked(false);
        }

        // This switch and the next three are checked for any non-zero stored value, so a stored 2
        // shows as on here, while it would show power off above.
        if(AppPrefs.getPsdMult(this) == 0) {
            psdMultiSwitch.setChecked(false);
        }else{
            psdMultiSwitch.setChecked(true);
        }

        if(AppPrefs.getBodySensor(this) == 0) {
            bodySensorSwitch.setChecked(false);
        }else{
            bodySensorSwitch.setChecked(true);
        }

        if(AppPrefs.getFace(this) == 0) {
            faceSwitch.setChecked(false);
        }else{
            faceSwitch.setChecked(true);
        }

        if(AppPrefs.getSelfFiringLock(this) == 0) {
            selfFiringLockSwitch.setChecked(false);
        }else{
            selfFiringLockSwitch.setChecked(true);
        }

        //set listener.
        powerSwitch.setOnClickListener(this);
        // Taps on the switches reach onClick's default case and do nothing there; a setting change
        // travels only through the checked-change listeners bound at the end of this method.
        psdMultiSwitch.setOnClickListener(this);
        bodySensorSwitch.setOnClickListener(this);
        faceSwitch.setOnClickListener(this);
        selfFiringLockSwitch.setOnClickListener(this);
        backButton.setOnClickListener(this);
        // Taps on these five rows open their own setting screens through onClick.
        inclinedTongueReleaseLayout.setOnClickListener(this);
        autoLockLayout.setOnClickListener(this);
        soundLevelLayout.setOnClickListener(this);
        rotationDirectionLayout.setOnClickListener(this);
        inclinedTongueResetLayout.setOnClickListener(this);


        // Bound only after every switch holds its saved state; binding earlier would turn each
        // restore into a frame sent to the device behind a progress dialog.
        bindListeners();
    }

    /**
     * Binding Listener.
     */
    private void bindListeners() {
        // Unless the flag marks a revert made in code, the listener shows the progress dialog,
        // builds the frame for the new position, splits it into packets and sends them. During a
        // revert it only clears the flag, so the next change the user makes is sent again.
        powerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(!ignoreCheckChange) {
                    progressDialog.show();
                    Log.i(TAG, "setOnCheckedChangeListener isChecked==" + isChecked);
                    packets = FrameBuilder.getInstance().splitFrames(FrameBuilder.getInstance().buildPowerSavingFrame(isChecked));
                    sendData();
                }else{
                    // Clearing the flag here works because the revert in onResponseReceived always
                    // changes the checked state, so this listener fires once for it.
                    ignoreCheckChange = false;
                }
            }
        });

        // Same pattern as the power switch, with the psd multi frame.
        psdMultiSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(!ignoreCheckChange) {
                    progressDialog.show();
                    Log.i(TAG, "setOnCheckedChangeListener isChecked==" + isChecked);
                    packets = FrameBuilder.getInstance().splitFrames(FrameBuilder.getInstance().buildPsdMultiFrame(isChecked));
                    sendData();
                }else {
                    ignoreCheckChange = false;
                }
            }
        });

        // Same pattern, with the body sensor frame.
        bodySensorSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(!ignoreCheckChange) {
                    progressDialog.show();
                    Log.i(TAG, "setOnCheckedChangeListener isChecked==" + isChecked);
                    packets = FrameBuilder.getInstance().splitFrames(FrameBuilder.getInstance().buildBodySensorFrame(isChecked));
                    sendData();
                }else {
                    ignoreCheckChange = false;
                }
            }
        });

        // Same pattern, with the face status frame.
        faceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(!ignoreCheckChange) {
                    progressDialog.show();
                    Log.i(TAG, "setOnCheckedChangeListener isChecked==" + isChecked);
                    packets = FrameBuilder.getInstance().splitFrames(FrameBuilder.getInstance().buildFaceStatusFrame(isChecked));
                    sendData();

                }else {
                    ignoreCheckChange = false;
                }
            }
        });

        // Same pattern, with the self-firing lock frame.
        selfFiringLockSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(!ignoreCheckChange) {
                    progressDialog.show();
                    Log.i(TAG, "setOnCheckedChangeListener isChecked==" + isChecked);
                    packets = FrameBuilder.getInstance().splitFrames(FrameBuilder.getInstance().buildSelfFiringLockFrame(isChecked));
                    sendData();
                }else {
                    ignoreCheckChange = false;
                }
            }
        });
    }
    /**
     * set status.
     */
    @Override
    public void onResponseReceived(){
        // Base handling runs first; the branch is then chosen by the data type FrameParser reports
        // for the reply.
        super.onResponseReceived();
        byte funCode = FrameParser.getInstance().getDataType();
        if(ProtocolCodes.FUNC_SET_POWER_SAVING_MODE == funCode){
            Log.i(TAG,"FUNC_SET_POWER_SAVING_MODE---imei匹配："+responseData[0]);
            // Success needs the first and the second reply bytes both equal to 0x01; anything else
            // counts as failure. On success the switch already shows the user's new position, so
            // that position is stored: checked saves 1, unchecked saves 0.
            if(responseData[0] == 0x01 && responseData[1] == 0x01){
                DeviceInfo.showToast(this,getString(R.string.suc));
                if(powerSwitch.isChecked()){
                    AppPrefs.savePowerMode(this,1);
                }else{
                    AppPrefs.savePowerMode(this,0);
                }
            }else{
                // The flag is set before the flip so the listener treats the change as a revert
                // and sends nothing. The switch returns to the position it had before the tap,
                // which still matches AppPrefs.
                ignoreCheckChange = true;
                powerSwitch.setChecked(!powerSwitch.isChecked());
                DeviceInfo.showToast(this,getString(R.string.fail));
            }
            // The dialog is closed on both outcomes; isShowing skips the call when it is already
            // closed.
            if(progressDialog.isShowing()){
                progressDialog.dismiss();
            }
        }else if(ProtocolCodes.FUNC_SETTINGS_SET_PSD_MULTI == funCode){
            Log.i(TAG,"FUNC_SETTINGS_SET_PSD_MULTI---imei匹配："+responseData[0]);
            // Same two-byte success test, save and revert as the power branch, using the psd multi
            // preference.
            if(responseData[0] == 0x01 && responseData[1] == 0x01){
                DeviceInfo.showToast(this,getString(R.string.suc));
                if(psdMultiSwitch.isChecked()){
                    AppPrefs.savePsdMult(this,1);
                }else{
                    AppPrefs.savePsdMult(this,0);
                }
            }else{
                ignoreCheckChange = true;
                psdMultiSwitch.setChecked(!psdMultiSwitch.isChecked());
                DeviceInfo.showToast(this,getString(R.string.fail));
            }
            if(progressDialog.isShowing()){
                progressDialog.dismiss();
            }
        }else if(ProtocolCodes.FUNC_SETTINGS_SET_BODY_SENSOR == funCode){
            Log.i(TAG,"FUNC_SETTINGS_SET_BODY_SENSOR---imei匹配："+responseData[0]);
            // Same steps as the power branch, for the body sensor preference.
            if(responseData[0] == 0x01 && responseData[1] == 0x01){
                DeviceInfo.showToast(this,getString(R.string.suc));
                if(bodySensorSwitch.isChecked()){
                    AppPrefs.saveBodySensor(this,1);
                }else{
                    AppPrefs.saveBodySensor(this,0);
                }
            }else{
                ignoreCheckChange = true;
                bodySensorSwitch.setChecked(!bodySensorSwitch.isChecked());
                DeviceInfo.showToast(this,getString(R.string.fail));
            }
            if(progressDialog.isShowing()){
                progressDialog.dismiss();
            }
        }
        else if(ProtocolCodes.FUNC_SETTINGS_SET_FACE_STATUS == funCode){
            Log.i(TAG,"FUNC_SETTINGS_SET_FACE_STATUS---imei匹配："+responseData[0]);
            // Same steps as the power branch, for the face preference.
            if(responseData[0] == 0x01 && responseData[1] == 0x01){
                DeviceInfo.showToast(this,getString(R.string.suc));
                if(faceSwitch.isChecked()){
                    AppPrefs.saveFace(this,1);
                }else{
                    AppPrefs.saveFace(this,0);
                }
            }else{
                ignoreCheckChange = true;
                faceSwitch.setChecked(!faceSwitch.isChecked());
                DeviceInfo.showToast(this,getString(R.string.fail));
            }
            if(progressDialog.isShowing()){
                progressDialog.dismiss();
            }
        }else if(ProtocolCodes.FUNC_SETTINGS_SET_SELF_FIRING_LOCK == funCode){
            Log.i(TAG,"FUNC_SETTINGS_SET_SELF_FIRING_LOCK---imei匹配："+responseData[0]);
            // Same steps as the power branch, for the self-firing lock preference.
            if(responseData[0] == 0x01 && responseData[1] == 0x01){
                DeviceInfo.showToast(this,getString(R.string.suc));
                if(selfFiringLockSwitch.isChecked()){
                    AppPrefs.saveSelfFiringLock(this,1);
                }else{
                    AppPrefs.saveSelfFiringLock(this,0);
                }
            }else{
                ignoreCheckChange = true;
                selfFiringLockSwitch.setChecked(!selfFiringLockSwitch.isChecked());
                DeviceInfo.showToast(this,getString(R.string.fail));
            }
            if(progressDialog.isShowing()){
                progressDialog.dismiss();
            }
        }
        else {
            // A reply with a code none of the branches handle changes no switch or preference, but
            // the dialog is still closed so the screen is not left blocked.
            Log.e(TAG,"handlerBackMsg  ERROR!!!!");
            if(progressDialog.isShowing()){
                progressDialog.dismiss();
            }
        }
    }

    /**
     * click event listener
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                this.finish();
                break;
            case R.id.rl_inclined_tongue_release:
                // Each row opens its own settings activity; this screen stays on the back stack
                // and shows again when that activity finishes.
                startActivity(new Intent(MoreActivity.this, SettingsInclinedTongueReleaseActivity.class));
                break;
            case R.id.rl_auto_lock:
                startActivity(new Intent(MoreActivity.this, SettingsAutoLockActivity.class));
                break;
            case R.id.rl_sound_level:
                startActivity(new Intent(MoreActivity.this, SettingsSoundActivity.class));
                break;
            case R.id.rl_rotation_direction:
                startActivity(new Intent(MoreActivity.this, SettingsRotationDirectionActivity.class));
                break;
            case R.id.rl_inclined_tongue_reset_time:
                startActivity(new Intent(MoreActivity.this, SettingsInclinedTongueResetActivity.class));
                break;
            default:
                break;
        }
    }
}
