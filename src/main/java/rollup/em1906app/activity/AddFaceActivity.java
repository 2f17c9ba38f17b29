/*
 * Registers a face on the connected device through the BLE frame layer. The user enters a name
 * and, unless the permanent box is ticked, a start and end time; submitFace then sends an add
 * frame and shows a progress dialog. If the device accepts that frame, the screen switches to a
 * scan view with a looping line animation and a 30 s timer. A later register reply that carries an
 * id returns the bean to the caller, while an error code, the timer or a cancel reply restores the
 * form. onResponseReceived turns replies into message codes that FaceHandler applies to the views,
 * and scanning and scanTimer record whether a scan is under way.
 */
package rollup.em1906app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.TimePickerView;

import rollup.em1906app.R;
import rollup.em1906app.ble.FrameBuilder;
import rollup.em1906app.ble.FrameParser;
import rollup.em1906app.bean.FaceBean;
import rollup.em1906app.util.DeviceInfo;
import rollup.em1906app.util.ProtocolCodes;

public class AddFaceActivity extends BlueBaseActivity implements View.OnClickListener {
	private final String TAG = AddFaceActivity.class.getSimpleName();

	private RelativeLayout animationView;
	private View topView = null;
	private RelativeLayout infoLayout = null;
	private LinearLayout scanLayout = null;
	private LinearLayout startTimeLayout = null;
	private LinearLayout endTimeLayout = null;
	private EditText nameEdit = null;
	private TextView startTimeView = null;
	private TextView endTimeView = null;
	private Button okButton = null;
	private Button backButton = null;
	private CheckBox permanentCheckBox = null;
	private ImageView scanLine;

	private TranslateAnimation scanAnimation;


	private TimePickerView startPicker = null;
	private TimePickerView endPicker = null;
	/**
	 * Filled in by submitFace and given the device id in onResponseReceived; it is the extra
	 * handed back on success.
	 */
	private FaceBean face = null;
	private FaceHandler messageHandler = null;

	/**
	 * 1 means no validity window and hides the time rows, 0 means both times are required; it is
	 * kept in step with the checkbox.
	 */
	private int permanentFlag = 1;
	/**
	 * Set by the start picker as a string from DeviceInfo.formatTime; it stays null until a time
	 * is confirmed.
	 */
	private String startTime = null;
	private String endTime = null;

	/**
	 * Posts message 17 after 30 s of scanning; resetToInput and onDestroy cancel it.
	 */
	private Timer scanTimer = null;

	/**
	 * True from startRegister until resetToInput; while it is set, back and the back button send a
	 * cancel frame instead of leaving.
	 */
	private boolean scanning = false;

	/**
	 * Applies reply outcomes on the thread that created it in onCreate, and holds the activity
	 * weakly so a message that arrives after the activity is gone is dropped at the null check.
	 */
	private static class FaceHandler extends Handler {

		private WeakReference<AddFaceActivity> activityRef = null;

		public FaceHandler(AddFaceActivity activity) {
			activityRef = new WeakReference<AddFaceActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (activityRef.get() == null) {
				return;
			}

            // Codes: 1 setup accepted, 2 setup failed, 3 id received, 4 and 9 device errors during
            // setup or scan, 17 timeout posted by scanTimer.
            switch (msg.what) {
                case 4:
                case 9:
                case 17: {
                    activityRef.get().resetToInput();
                    DeviceInfo.showToast(activityRef.get(), activityRef.get().getString(R.string.face_regist_error9));
                    break;
                }
                case 1: {
                    activityRef.get().startRegister();
                    break;
                }
                case 2: {
                    if (activityRef.get().progressDialog.isShowing()) {
                        activityRef.get().progressDialog.dismiss();
                    }
                    DeviceInfo.showToast(activityRef.get(), activityRef.get().getString(R.string.fail));
                    activityRef.get().showInputPage();
                    break;
                }
                case 3: {
                    DeviceInfo.showToast(activityRef.get(), activityRef.get().getString(R.string.suc));
                    Intent intent = new Intent();
                    // The bean already holds the id set in onResponseReceived; it goes back under
                    // the fpBean key with result code 1001.
                    intent.putExtra("fpBean", activityRef.get().face);
                    activityRef.get().setResult(1001, intent);
                    activityRef.get().finish();
                    break;
                }
            }
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_face);

		initViews();

		messageHandler = new FaceHandler(this);

		// Shows year, month, day, hour and minute wheels with no seconds; the chosen date is
		// stored as a formatted string and shown in the text view.
		startPicker = new TimePickerBuilder(AddFaceActivity.this,
				new OnTimeSelectListener() {
					@Override
					public void onTimeSelect(Date date, View v) {
						String time = DeviceInfo.formatTime(date.getTime());
						Log.i(TAG, "生效时间：" + time);
						startTime = time;
						startTimeView.setText(startTime);
					}
				}).setType(new boolean[] { true, true, true, true, true, false })
				.setLabel(".", ".", "    ", ":", ":", " ").isCenterLabel(true).isDialog(true)
				.setCancelText(getString(R.string.cancel)).setSubmitText(getString(R.string.ok))
				.build();

		endPicker = new TimePickerBuilder(AddFaceActivity.this,
				new OnTimeSelectListener() {
					@Override
					public void onTimeSelect(Date date, View v) {
						String time = DeviceInfo.formatTime(date.getTime());
						Log.i(TAG, "失效时间：" + time);
						endTime = time;
						endTimeView.setText(endTime);
					}
				}).setType(new boolean[] { true, true, true, true, true, false })
				.setLabel(".", ".", "    ", ":", ":", " ").isCenterLabel(true).isDialog(true)
				.setCancelText(getString(R.string.cancel)).setSubmitText(getString(R.string.ok))
				.build();

		// The field starts as null, so a new bean is created on every onCreate.
		if (face == null) {
			face = new FaceBean();
		}
	}

	private void initViews() {
		animationView = (RelativeLayout) findViewById(R.id.view_animation);
		topView = findViewById(R.id.view_top);
		infoLayout = (RelativeLayout) findViewById(R.id.rl_info);
		scanLayout = (LinearLayout) findViewById(R.id.ll);
		startTimeLayout = (LinearLayout) findViewById(R.id.ll_2);
		endTimeLayout = (LinearLayout) findViewById(R.id.ll_3);
		nameEdit = (EditText) findViewById(R.id.et_name);
		startTimeView = (TextView) findViewById(R.id.tv_start_time);
		endTimeView = (TextView) findViewById(R.id.tv_end_time);
		okButton = (Button) findViewById(R.id.btn_ok);
		backButton = (Button) findViewById(R.id.btn_back);
		permanentCheckBox = (CheckBox) findViewById(R.id.checkbox);

		scanLine = findViewById(R.id.scan_line);

		initAnimation();

		// Applies the checkbox's initial state from the layout before the listener is attached, so
		// permanentFlag matches the box from the start.
		if (permanentCheckBox.isChecked()) {
			permanentFlag = 1;
			startTimeLayout.setVisibility(View.GONE);
			endTimeLayout.setVisibility(View.GONE);
		} else {
			permanentFlag = 0;
			startTimeLayout.setVisibility(View.VISIBLE);
			endTimeLayout.setVisibility(View.VISIBLE);
		}

		permanentCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					permanentFlag = 1;
					startTimeLayout.setVisibility(View.GONE);
					endTimeLayout.setVisibility(View.GONE);
				} else {
					permanentFlag = 0;
					startTimeLayout.setVisibility(View.VISIBLE);
					endTimeLayout.setVisibility(View.VISIBLE);
				}
			}
		});

		startTimeView.setOnClickListener(this);
		endTimeView.setOnClickListener(this);
		okButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
	}

	private void initAnimation() {
		// X stays fixed; Y moves from the top of the parent to 90% of its height in 1.5 s,
		// restarting from the top on each loop at constant speed.
		scanAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE,0.0f,
				TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
				TranslateAnimation.RELATIVE_TO_PARENT, 0.9f);
		scanAnimation.setDuration(1500);
		scanAnimation.setRepeatCount(Animation.INFINITE);//动画的重复次数
		scanAnimation.setRepeatMode(Animation.RESTART);//每次从起点重新开始
		scanAnimation.setInterpolator(new LinearInterpolator());//匀速移动
	}

	private void startScanAnimation() {
		// Does nothing if initViews has not yet created the animation or found the line view.
		if (scanAnimation != null && scanLine != null) {
			scanLine.setAnimation(scanAnimation);
			scanAnimation.start();
		}
	}

	private void stopScanAnimation() {
		if (scanAnimation != null && scanLine != null) {
			scanAnimation.cancel();//停止动画
			scanLine.clearAnimation();//将绑定在View的动画清空掉
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Stops the timer so its thread cannot post message 17 after the screen is destroyed.
		if (scanTimer != null) {
			scanTimer.cancel();
			scanTimer = null;
		}
		super.onDestroy();
	}

	@Override
	public void onResponseReceived() {
		super.onResponseReceived();

		byte faceId = 0;

		// The frame type decides how responseData is read: as a setup status, a register result or
		// a cancel acknowledgement.
		byte type = FrameParser.getInstance().getDataType();

		if (type == ProtocolCodes.faceInfoSet) {
			// Setup reply: byte 0 and byte 1 both equal to 1 means accepted and starts the scan;
			// byte 1 equal to 0xF9 maps to message 9; every other combination, including byte 0
			// not being 1, is a plain failure.
			if (responseData[0] == 1) {
				if (responseData[1] == 1) {
					messageHandler.sendEmptyMessage(1);
				} else if ((responseData[1] & 0xff) == 0xF9) {
					messageHandler.sendEmptyMessage(9);
				} else {
					messageHandler.sendEmptyMessage(2);
				}
			} else {
				messageHandler.sendEmptyMessage(2);
			}
		} else if (type == ProtocolCodes.faceRegister) {
			// Register replies count only while the scan view is shown, so one that arrives after
			// the form has been restored is ignored.
			if (scanLayout.getVisibility() == View.VISIBLE) {
				// 0xFF is the error value; any other byte becomes the id, so 0x05 sets id 5 and
				// posts message 3.
				if ((responseData[0] & 0xff) == 0xFF) {
					messageHandler.sendEmptyMessage(4);
				} else {
					faceId = responseData[0];
					face.setId(faceId);
					messageHandler.sendEmptyMessage(3);
				}
			}
		} else if (type == ProtocolCodes.faceCancel) {
			// A cancel acknowledgement resets the screen directly rather than through the handler.
			resetToInput();
		}
	}

	private void cancelRegister() {
		// The dialog shown here stays up until the cancel reply reaches resetToInput, which
		// dismisses it.
		if (scanning) {
			packets = FrameBuilder.getInstance().splitFrames(FrameBuilder.getInstance().buildFaceCancelFrame());
			sendData();

			progressDialog.show();
		}
	}

	@Override
	public void onBackPressed() {
		if (scanning) {
			cancelRegister();
		} else {
			super.onBackPressed();
		}
	}

	private void submitFace() {
		String name = nameEdit.getText().toString().trim();
		// A name is always required; the time checks below apply only when permanentFlag is 0.
		if (name == null || name.length() == 0) {
			DeviceInfo.showToast(this, getString(R.string.input_ic_name));
			return;
		}

		if (permanentFlag == 0 && ((startTime == null) || startTime.length() == 0)) {
			DeviceInfo.showToast(this, getString(R.string.select_start));
			return;
		}
		if (permanentFlag == 0 && ((endTime == null) || endTime.length() == 0)) {
			DeviceInfo.showToast(this, getString(R.string.select_start));
			return;
		}

		// Compares the formatted strings, so an end time that does not sort after the start,
		// including an equal one, is rejected.
		if (permanentFlag == 0 && endTime.compareToIgnoreCase(startTime) <= 0) {
			DeviceInfo.showToast(this, getString(R.string.info_time));
			return;
		}

		// Start and end are copied even when permanentFlag is 1, so they hold whatever was last
		// picked, or null.
		face.setName(name);
		face.setStartTime(startTime);
		face.setEndTime(endTime);
		face.setIsPermanent(permanentFlag);
		// The add frame is split into packets that sendData sends; the device's answer comes back
		// through onResponseReceived as a faceInfoSet reply.
		packets = FrameBuilder.getInstance()
				.splitFrames(FrameBuilder.getInstance().buildAddFaceFrame(face.getName(), face.getIsPermanent(),
						face.getStartTime(), face.getEndTime()));

		sendData();

		progressDialog.show();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_ok:
			submitFace();
			break;
		case R.id.tv_start_time:
			startPicker.show();
			break;
		case R.id.tv_end_time:
			endPicker.show();
			break;
		case R.id.btn_back: {
			if (scanning) {
				cancelRegister();
			} else {
				finish();
			}
			break;
		}

		default:
			break;
		}
	}

	/**
	 * Returns to the form after a failed setup reply. It leaves scanning and scanTimer as they are.
	 */
	private void showInputPage() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		stopScanAnimation();
		scanLayout.setVisibility(View.GONE);
		infoLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * 停止扫描后，将信息重置为信息输入模式
	 */
	private void resetToInput() {
		// Handles the timeout, device errors and the cancel reply by clearing scanning and the
		// timer, so the next submit starts again from the form.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		stopScanAnimation();

		scanning = false;
		stopScanAnimation();
		scanLayout.setVisibility(View.GONE);
		infoLayout.setVisibility(View.VISIBLE);

		if (scanTimer != null) {
			scanTimer.cancel();
			scanTimer = null;
		}
	}

	/**
	 * Runs after an accepted setup reply: it hides the form, starts the animation and arms the 30
	 * s timeout.
	 */
	private void startRegister() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		scanning = true;

		scanLayout.setVisibility(View.VISIBLE);
		infoLayout.setVisibility(View.GONE);

		startScanAnimation();

		//30秒后结束扫描，重置信息界面
		if (scanTimer != null) {
			scanTimer.cancel();
		}
		scanTimer = new Timer();
		scanTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// The TimerTask runs on the timer's own thread, so it only posts a message and
				// leaves view changes to the handler.
				messageHandler.sendEmptyMessage(17);
			}
		}, 1000 * 30);
	}

}
