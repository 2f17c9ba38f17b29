/*
 * onResponseReceived maps the reply bytes of the fingerprint frames to message codes, and
 * FingerPrintHandler turns each code into a toast and a view change on the thread that created it.
 * An accepted setup reply starts the scan through startRegister, and a rejected one returns to the
 * form through showInputPage. Register replies either advance the progress image, deliver the id,
 * or end in resetToInput. scanning and scanTimer are shared by startRegister, resetToInput,
 * cancelRegister and the back handling, and the timer is cancelled in resetToInput and onDestroy.
 * initViews also sizes the image and the header to the screen.
 */
package rollup.em1906app.activity;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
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
import rollup.em1906app.bean.FingerPrintBean;
import rollup.em1906app.util.DeviceInfo;
import rollup.em1906app.util.ProtocolCodes;

/**
 * Screen for adding a fingerprint: it collects a name and an optional validity window, sends a
 * add frame, then shows the scan view. The image steps through progress stages until the device
 * returns an id, an error code, or 30 s pass.
 */
public class AddFingerPrintActivity extends BlueBaseActivity implements View.OnClickListener {

	private final String TAG = AddFingerPrintActivity.class.getSimpleName();

	/**
	 * Its background shows the scan stage, moving from finger_0 through finger_35, 50 and 70 to
	 * finger_100.
	 */
	private View fingerImage = null;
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

	private TimePickerView startPicker = null;
	private TimePickerView endPicker = null;
	/**
	 * Filled in by submitFinger and given the device id when registration succeeds; it is the
	 * extra returned to the caller.
	 */
	private FingerPrintBean finger = null;
	private FingerPrintHandler messageHandler = null;

	/**
	 * 1 means no validity window and hides the time rows, 0 means both times must be picked; it
	 * follows the checkbox.
	 */
	private int permanentFlag = 1;
	private String startTime = null;
	private String endTime = null;

	/**
	 * Posts message 17 after 30 s of scanning; resetToInput and onDestroy cancel it.
	 */
	private Timer scanTimer = null;

	/**
	 * Set by startRegister and cleared by resetToInput; while it is true, back sends a cancel
	 * frame instead of closing the screen.
	 */
	private boolean scanning = false;

	/**
	 * Holds the activity weakly so that a message delivered after the activity is gone is dropped
	 * at the null check instead of touching dead views.
	 */
	private static class FingerPrintHandler extends Handler {

		private WeakReference<AddFingerPrintActivity> activityRef = null;

		public FingerPrintHandler(AddFingerPrintActivity activity) {
			activityRef = new WeakReference<AddFingerPrintActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (activityRef.get() == null) {
				return;
			}

			// Codes: 1 setup accepted, 2 generic setup failure, 3 id received, 4 and 17 generic
			// scan failure or timeout, 6 to 9 specific scan errors, 10 to 16 specific setup
			// errors.
			switch (msg.what) {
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
                // Shows the full-progress image just before the bean is returned under fpBean with
                // result code 1001 and the screen finishes.
                activityRef.get().fingerImage.setBackgroundResource(R.drawable.finger_100);

                DeviceInfo.showToast(activityRef.get(), activityRef.get().getString(R.string.suc));
                Intent intent = new Intent();
                intent.putExtra("fpBean", activityRef.get().finger);
                activityRef.get().setResult(1001, intent);
                activityRef.get().finish();
                break;
            }
            case 4:
            case 17: {
                activityRef.get().resetToInput();
                DeviceInfo.showToast(activityRef.get(), activityRef.get().getString(R.string.fp_regist_fail));
                break;
            }
            case 6: {
                // Each scan error resets to the form, which clears scanning, the timer and the
                // image, and then shows its own message.
                activityRef.get().resetToInput();
                DeviceInfo.showToast(activityRef.get(), activityRef.get().getString(R.string.fp_regist_error6));
                break;
            }
            case 7: {
                activityRef.get().resetToInput();
                DeviceInfo.showToast(activityRef.get(), activityRef.get().getString(R.string.fp_regist_error7));
                break;
            }
            case 8: {
                activityRef.get().resetToInput();
                DeviceInfo.showToast(activityRef.get(), activityRef.get().getString(R.string.fp_regist_error8));
                break;
            }
            case 9: {
                activityRef.get().resetToInput();
                DeviceInfo.showToast(activityRef.get(), activityRef.get().getString(R.string.fp_regist_error9));
                break;
            }
            case 10: {
                if (activityRef.get().progressDialog.isShowing()) {
                    activityRef.get().progressDialog.dismiss();
                }
                DeviceInfo.showToast(activityRef.get(), activityRef.get().getString(R.string.fp_set_error1));
                activityRef.get().showInputPage();
                break;
            }
            case 11: {
                if (activityRef.get().progressDialog.isShowing()) {
                    activityRef.get().progressDialog.dismiss();
                }
                DeviceInfo.showToast(activityRef.get(), activityRef.get().getString(R.string.fp_set_error2));
                activityRef.get().showInputPage();
                break;
            }
            case 12: {
                if (activityRef.get().progressDialog.isShowing()) {
                    activityRef.get().progressDialog.dismiss();
                }
                DeviceInfo.showToast(activityRef.get(), activityRef.get().getString(R.string.fail) + " error:0xF1");
                activityRef.get().showInputPage();
                break;
            }
            // Unlike codes 10 to 12, codes 13 to 16 only dismiss the dialog and show the error;
            // they do not change the layouts.
            case 13: {
                if (activityRef.get().progressDialog.isShowing()) {
                    activityRef.get().progressDialog.dismiss();
                }
                DeviceInfo.showToast(activityRef.get(), activityRef.get().getString(R.string.fail) + " error:0xF2");
                break;
            }
            case 14: {
                if (activityRef.get().progressDialog.isShowing()) {
                    activityRef.get().progressDialog.dismiss();
                }
                DeviceInfo.showToast(activityRef.get(), activityRef.get().getString(R.string.fail) + " error:0xF3");
                break;
            }
            case 15: {
                if (activityRef.get().progressDialog.isShowing()) {
                    activityRef.get().progressDialog.dismiss();
                }
                DeviceInfo.showToast(activityRef.get(), activityRef.get().getString(R.string.fail) + " error:0xF4");
                break;
            }
            case 16: {
                if (activityRef.get().progressDialog.isShowing()) {
                    activityRef.get().progressDialog.dismiss();
                }
                DeviceInfo.showToast(activityRef.get(), activityRef.get().getString(R.string.fail) + " error:0xF5");
                break;
            }
            }
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_finger_print);

		initViews();

		messageHandler = new FingerPrintHandler(this);

		// Shows year, month, day, hour and minute wheels with no seconds; the confirmed date is
		// stored as a formatted string and shown in the view.
		startPicker = new TimePickerBuilder(AddFingerPrintActivity.this,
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

		endPicker = new TimePickerBuilder(AddFingerPrintActivity.this,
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
		if (finger == null) {
			finger = new FingerPrintBean();
		}
	}

	private void initViews() {
		fingerImage = findViewById(R.id.view_animation);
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

		// Matches permanentFlag and the time rows to the checkbox's initial state in the layout
		// before the listener takes over.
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

		// Uses the shorter screen side so the square image fits in either orientation; a 1080 x
		// 1920 screen gives 1080 - 60 = 1020 px.
		Display display = getWindowManager().getDefaultDisplay();
		Point point = new Point();
		display.getSize(point);
		int width = point.x < point.y ? point.x : point.y;

		width = width - 60;
		// The cast requires fingerImage to sit in a LinearLayout; any other parent would throw
		// ClassCastException.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) fingerImage.getLayoutParams();
		params.width = width;
		params.height = width;
		fingerImage.setLayoutParams(params);

		// The header keeps a 750:340 ratio to the screen width: 1080 px wide gives 1080 * 340 /
		// 750 = 489 px after integer division.
		RelativeLayout.LayoutParams topParams = (RelativeLayout.LayoutParams) topView.getLayoutParams();
		topParams.width = point.x;
		topParams.height = point.x * 340 / 750;
		topView.setLayoutParams(topParams);

		params.width = width;
		params.height = width;

		startTimeView.setOnClickListener(this);
		endTimeView.setOnClickListener(this);
		okButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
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
		// Cancels the timer so its thread cannot post message 17 after the screen is destroyed.
		if (scanTimer != null) {
			scanTimer.cancel();
			scanTimer = null;
		}
		super.onDestroy();
	}

	@Override
	public void onResponseReceived() {
		super.onResponseReceived();

		byte fpId = 0;
		// The frame type selects how responseData is read: as a setup status, a register progress
		// or result, or a cancel acknowledgement.
		byte type = FrameParser.getInstance().getDataType();

		if (type == ProtocolCodes.fingerInfoSet) {
			// Setup reply: byte 0 and byte 1 both equal to 1 starts the scan; the listed byte 1
			// values select messages 10 to 16; any other value, or byte 0 not equal to 1, posts
			// the generic failure 2.
			if (responseData[0] == 1) {
				if (responseData[1] == 1) {
					messageHandler.sendEmptyMessage(1);
				} else if ((responseData[1] & 0xff) == 0xFE) {
					messageHandler.sendEmptyMessage(10);
				} else if ((responseData[1] & 0xff) == 0xFB) {
					messageHandler.sendEmptyMessage(11);
				} else if ((responseData[1] & 0xff) == 0xF1) {
                    messageHandler.sendEmptyMessage(12);
                } else if ((responseData[1] & 0xff) == 0xF2) {
                    messageHandler.sendEmptyMessage(13);
                } else if ((responseData[1] & 0xff) == 0xF3) {
                    messageHandler.sendEmptyMessage(14);
                } else if ((responseData[1] & 0xff) == 0xF4) {
                    messageHandler.sendEmptyMessage(15);
                } else if ((responseData[1] & 0xff) == 0xF5) {
                    messageHandler.sendEmptyMessage(16);
                } else {
					messageHandler.sendEmptyMessage(2);
				}
			} else {
				messageHandler.sendEmptyMessage(2);
			}
		} else if (type == ProtocolCodes.fingerRegister) {
			// Register replies are used only while the scan view is shown, so late ones that
			// arrive after a reset are ignored.
			if (scanLayout.getVisibility() == View.VISIBLE) {
				// Read as unsigned: below 240, the values 225, 226 and 227 move the image to the
				// 35, 50 and 70 stages and keep the scan running; any other value is the id, so 12
				// sets id 12 and posts 3.
				if ((responseData[0] & 0xff) < 240) {
					if ((responseData[0] & 0xff) == 225) {
						fingerImage.setBackgroundResource(R.drawable.finger_35);
					} else if ((responseData[0] & 0xff) == 226) {
						fingerImage.setBackgroundResource(R.drawable.finger_50);
					} else if ((responseData[0] & 0xff) == 227) {
						fingerImage.setBackgroundResource(R.drawable.finger_70);
					} else {
						fpId = responseData[0];
						finger.setId(fpId);
						messageHandler.sendEmptyMessage(3);
					}
				} else {
					// Values from 240 up are errors: 0xF6 to 0xF9 map to messages 6 to 9, and
					// every other value maps to 4.
					if ((responseData[0] & 0xff) == 0xF6) {
						messageHandler.sendEmptyMessage(6);
					} else if ((responseData[0] & 0xff) == 0xF7) {
						messageHandler.sendEmptyMessage(7);
					} else if ((responseData[0] & 0xff) == 0xF8) {
						messageHandler.sendEmptyMessage(8);
					} else if ((responseData[0] & 0xff) == 0xF9) {
						messageHandler.sendEmptyMessage(9);
					} else {
						messageHandler.sendEmptyMessage(4);
					}
				}
			}
		} else if (type == ProtocolCodes.fingerCancel) {
			// A cancel acknowledgement resets the screen directly rather than through the handler.
			resetToInput();
		}
	}

	private void cancelRegister() {
		// Sends the cancel frame only during a scan; the dialog stays up until the cancel reply
		// reaches resetToInput.
		if (scanning) {
			packets = FrameBuilder.getInstance().splitFrames(FrameBuilder.getInstance().buildFingerCancelFrame());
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

	private void submitFinger() {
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

		// Start and end times are copied even when permanentFlag is 1, holding whatever was last
		// picked, or null.
		finger.setName(name);
		finger.setStartTime(startTime);
		finger.setEndTime(endTime);
		finger.setIsPermanent(permanentFlag);
		// The add frame is split into packets for sendData; the device answers with a
		// fingerInfoSet reply handled in onResponseReceived.
		packets = FrameBuilder.getInstance()
				.splitFrames(FrameBuilder.getInstance().buildAddFingerFrame(finger.getName(), finger.getIsPermanent(),
						finger.getStartTime(), finger.getEndTime()));

		sendData();

		progressDialog.show();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_ok:
			submitFinger();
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
	 * Returns to the form after a setup error. It leaves scanning, scanTimer and the image as they
	 * are.
	 */
	private void showInputPage() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		scanLayout.setVisibility(View.GONE);
		infoLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * 停止扫描后，将信息重置为信息输入模式
	 */
	private void resetToInput() {
		// Used for the timeout, scan errors and the cancel reply: it clears scanning and the timer
		// so that back closes the screen again and a new submit starts fresh.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		scanning = false;
		// Puts the image back to the empty stage so the next scan starts from 0.
		fingerImage.setBackgroundResource(R.drawable.finger_0);
		scanLayout.setVisibility(View.GONE);
		infoLayout.setVisibility(View.VISIBLE);

		if (scanTimer != null) {
			scanTimer.cancel();
			scanTimer = null;
		}
	}

	/**
	 * Runs after an accepted setup reply: it shows the scan view with the empty image and arms the
	 * 30 s timeout.
	 */
	private void startRegister() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		scanning = true;

		fingerImage.setBackgroundResource(R.drawable.finger_0);
		scanLayout.setVisibility(View.VISIBLE);
		infoLayout.setVisibility(View.GONE);

		//30秒后结束扫描，重置信息界面
		if (scanTimer != null) {
			scanTimer.cancel();
		}
		scanTimer = new Timer();
		scanTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// The TimerTask runs on the timer's own thread, so it only posts message 17 and
				// leaves view changes to the handler.
				messageHandler.sendEmptyMessage(17);
			}
		}, 1000 * 30);
	}

}
