/*
 * Lets the user name a lock and give its position, sends both to the lock, and updates the
 * LockDevice passed in once the lock accepts. Opened for modification, it returns the updated
 * device to the caller and closes. Otherwise it marks the device bound and opens its detail
 * screen. The request and reply go through the base class's sendData and onResponseReceived.
 */
package rollup.em1906app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import rollup.em1906app.R;
import rollup.em1906app.ble.FrameBuilder;
import rollup.em1906app.ble.FrameParser;
import rollup.em1906app.bean.LockDevice;
import rollup.em1906app.util.DeviceInfo;
import rollup.em1906app.util.ProtocolCodes;

/**
 * 绑定门锁：输入门锁名称和位置发送给门锁。从详情界面的修改进入时(isModify)，只修改名称和位置并返回。
 */
public class BindActivity extends BlueBaseActivity implements View.OnClickListener {
    private final String TAG = BindActivity.class.getSimpleName();

    private EditText nameEdit = null;                                   //输入名称
    private EditText positionEdit = null;                               //输入位置
    private Button okButton = null;                                     //确定按钮
    private Button backButton = null;                                   //返回按钮

    private LockDevice lockDevice = null;                               //门锁信息
    /**
     * Read from the intent extra of the same name. It decides in onResponseReceived whether to
     * return a result or open the detail screen.
     */
    private boolean isModify = false;                                   //修改名称和位置
    /**
     * Captured when OK is pressed, but written into lockDevice only after the lock confirms. A
     * refused or timed-out request therefore leaves the device unchanged.
     */
    private String name = null;                                         //发送的名称
    private String position = null;                                     //发送的位置

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind);
        lockDevice = getIntent().getParcelableExtra("device");
        isModify = getIntent().getBooleanExtra("isModify", false);

        nameEdit = (EditText)findViewById(R.id.et_name);
        positionEdit = (EditText)findViewById(R.id.et_pos);
        okButton = (Button)findViewById(R.id.btn_ok);
        backButton = (Button)findViewById(R.id.btn_back);
        // The fields start with the device's current name and position, so a modification changes
        // only what the user retypes.
        nameEdit.setText(lockDevice.getDeviceName());
        positionEdit.setText(lockDevice.getPosition());
        okButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
    }

    @Override
    public void onResponseReceived() {
        super.onResponseReceived();
        byte dataType = FrameParser.getInstance().getDataType();
        if(progressDialog.isShowing()){
            progressDialog.dismiss();
        }
        // Only a code2 reply answers this request. Other types are logged and ignored, and the
        // wait dialog has already been closed.
        if(ProtocolCodes.code2 != dataType){
            Log.e(TAG, "handlerBackMsg  ERROR!!!!");
        }else if(responseData[0] == 1){
            DeviceInfo.showToast(this, getString(R.string.suc));
            lockDevice.setDeviceName(name);
            lockDevice.setPosition(position);
            if(isModify){
                // DeviceDetailActivity reads the edited device under "lockDevice" with result 1001.
                Intent intent = new Intent();
                intent.putExtra("lockDevice", lockDevice);
                setResult(1001, intent);
            }else{
                //绑定到本机，进入详情界面
                lockDevice.setStatus(1);
                // A fresh bind sets status 1 on the device copy before handing it to
                // DeviceDetailActivity. In modify mode the status is left as it was.
                Intent intent = new Intent(this, DeviceDetailActivity.class);
                intent.putExtra("device", lockDevice);
                startActivity(intent);
            }
            // Both success paths close this screen, while a refused reply keeps it open for a
            // retry.
            finish();
        }else{
            DeviceInfo.showToast(this, getString(R.string.fail));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_ok:
                name = nameEdit.getText().toString().trim();
                position = positionEdit.getText().toString().trim();
                // Only the name is required; an empty position is passed on as an empty string.
                if(name.length() == 0){
                    DeviceInfo.showToast(this, getString(R.string.input_lock_name));
                    return;
                }
                progressDialog.show();
                packets = FrameBuilder.getInstance().splitFrames(FrameBuilder.getInstance().buildBindFrame(name, position));
                sendData();
                break;
            case R.id.btn_back:
                finish();
                break;
        }
    }
}
