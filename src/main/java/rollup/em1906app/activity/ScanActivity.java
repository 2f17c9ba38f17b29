/*
 * Shows a live camera preview with a looping scan-line animation, and returns a scanned string to
 * the caller only when it matches six colon-separated two-character groups. onResume builds the
 * animator once, then calls startScan to start the camera and the animation. The preview view is
 * revealed one second later by a delayed handler message, which onPause drops before stopping
 * camera and animation. Each scan result stops scanning and plays feedback, then either finishes
 * with result code 1001 or restarts scanning with a toast.
 */
package rollup.em1906app.activity;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zbar.camera.CameraPreview;
import com.zbar.camera.ScanCallback;
import com.zbar.camera.ScanFeedback;

import rollup.em1906app.R;
import rollup.em1906app.util.DeviceInfo;

public class ScanActivity extends Activity {
	
	private static final String TAG = ScanActivity.class.getSimpleName();
	
	private CameraPreview cameraPreview;
	private RelativeLayout cropView;
	private ImageView scanLineView;
	private Button backButton;
	private ValueAnimator scanAnimator;
	
	/**
	 * Message code for the delayed reveal of the preview; onPause removes pending messages by this
	 * code.
	 */
	private final int previewMsgWhat = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scan);
		
		cropView = (RelativeLayout) findViewById(R.id.capture_crop_view);
		scanLineView = (ImageView) findViewById(R.id.capture_scan_line);
		cameraPreview = (CameraPreview) findViewById(R.id.capture_preview);
		cameraPreview.setScanCallback(scanCallback);
		cameraPreview.setVisibility(View.INVISIBLE);
		backButton = (Button) findViewById(R.id.btn_back);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// Created with no Looper argument, so it runs on the thread that calls onCreate; it must
		// exist before onResume and onPause use it.
		uiHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if(msg.what == previewMsgWhat){
					cameraPreview.setVisibility(View.VISIBLE);
				}
			}
		};
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(scanAnimator != null){
			startScan();
			Log.i(TAG, "time2:" + System.currentTimeMillis());
		}else if(scanAnimator == null){
			// Scan-line travel in pixels: the value DeviceInfo.dpToPx returns for 250 dp, less
			// 100.
			int animatorValue = DeviceInfo.dpToPx(ScanActivity.this, 250) - 100;
			scanAnimator = ObjectAnimator.ofFloat(scanLineView, "translationY", 0, animatorValue).setDuration(1500);
			
			scanAnimator.setInterpolator(new LinearInterpolator());
			//设置动画循环播放
			scanAnimator.setRepeatCount(ObjectAnimator.INFINITE);
			// Infinite repeats in REVERSE mode make the line sweep down and back up, 1.5 s each
			// way, until stopScan cancels it.
			scanAnimator.setRepeatMode(ObjectAnimator.REVERSE);
			startScan();
		}
		
		// Sent on every resume, so after returning from the background the preview shows again one
		// second later.
		uiHandler.sendEmptyMessageDelayed(previewMsgWhat, 1000);
		Log.i("ELAINE", "onResume");
	}

	private Handler uiHandler = null;

	@Override
	public void onPause() {

		// A message still queued from onResume could otherwise make the preview visible after the
		// camera is stopped.
		if(uiHandler != null && uiHandler.hasMessages(previewMsgWhat)){
			uiHandler.removeMessages(previewMsgWhat);
		}
		stopScan();
		super.onPause();
	}

	private void startScan(){
		// If cameraPreview.start() returns false, the activity finishes with no result.
		if(cameraPreview.start()){
			scanAnimator.start();
		} else {
			finish();
		}
	}
	
	private void stopScan(){
		if(scanAnimator != null){
			scanAnimator.cancel();
		}
		cameraPreview.stop();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	private ScanCallback scanCallback = new ScanCallback() {

		@Override
		public void onScanResult(String s) {// 扫码结果回调
			stopScan();
			new ScanFeedback(ScanActivity.this).play();
			// Accepts six pairs of ASCII letters or digits joined by colons, e.g.
			// "0A:1b:2C:3d:4E:5f"; "0A-1b-2C-3d-4E-5f" or only five pairs fails, so scanning
			// restarts.
			if (s.matches("([0-9a-zA-Z]{2}:){5}[0-9a-zA-Z]{2}")) {
				finishWithResult(s);
			} else {
				startScan();
				Toast.makeText(ScanActivity.this, getString(R.string.not_bt_addr), Toast.LENGTH_LONG).show();
			}
		}
	};
	
	private void finishWithResult(String address){
		// Keeps a second scan result from setting a result after finish has already been called.
		if(!isFinishing()){
			Intent intent = new Intent();
			intent.putExtra("result", address);
			// The caller reads the address from the "result" extra under result code 1001.
			this.setResult(1001, intent);
			finish();
		}
	}
	
}
