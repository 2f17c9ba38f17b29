/*
 * Shows the fingerprint records held by a lock, with paging, single delete, clear-all and a link
 * to the add screen. Requests go into the inherited packets field and out through sendData();
 * onResponseReceived reads each reply's data type, parsing code9 record pages into fingerPrintList
 * and applying code10 delete results to it. The pull callbacks raise refreshing or loadingMore,
 * and the reply handler message or the timeout listener lowers them again while stopping the
 * matching spinner. The synced flag and fingerPrintCount, kept current by the replies, gate the
 * add button.
 */
package rollup.em1906app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sch.rfview.AnimRFRecyclerView;
import com.sch.rfview.manager.AnimRFLinearLayoutManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import rollup.em1906app.R;
import rollup.em1906app.adapter.FingerPrintAdapter;
import rollup.em1906app.ble.FrameBuilder;
import rollup.em1906app.ble.FrameParser;
import rollup.em1906app.bean.FingerPrintBean;
import rollup.em1906app.util.DeviceInfo;
import rollup.em1906app.util.DialogHelper;
import rollup.em1906app.util.ProtocolCodes;

public class FingerPrintConfigActivity extends BlueBaseActivity implements View.OnClickListener, FingerPrintAdapter.FingerPrintDeleteListener {



	private final String logTag = FingerPrintConfigActivity.class.getSimpleName();
	private TextView infoText;
	private Button backButton,addButton,clearButton;

	private AnimRFRecyclerView recyclerView;
	private FingerPrintAdapter fingerPrintAdapter;
	private ArrayList<FingerPrintBean> fingerPrintList;
	private final int requestCodeAdd = 1000,requestCodeSecondary=1001;

	/**
	 * Message 1 is the only one acted on: it redraws the list and ends whichever spinner is
	 * active, resetting its flag; a message arriving after the activity is collected is ignored
	 * through the weak reference.
	 */
	private static class FingerPrintHandler extends Handler {
		/** 内部, 静态 Handler持有Activity的弱引用 */
		private WeakReference<FingerPrintConfigActivity> activityRef = null;

		public FingerPrintHandler(FingerPrintConfigActivity activity) {
			activityRef = new WeakReference<FingerPrintConfigActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			if (activityRef.get() == null) {
				return;
			}
			if (1 == msg.what) {
				activityRef.get().recyclerView.getAdapter().notifyDataSetChanged();
				if (activityRef.get().refreshing) {
					activityRef.get().refreshing = false;
					activityRef.get().recyclerView.refreshComplate();
				}
				if (activityRef.get().loadingMore) {
					activityRef.get().loadingMore = false;
					activityRef.get().recyclerView.loadMoreComplate();
				}
			}
		}
	}

	private FingerPrintHandler handler = null;
	/**
	 * Row index of a pending single delete, or -1 for clear-all, read when the code10 reply
	 * arrives to decide between removing one row and clearing everything.
	 */
	private int deletePosition = -1;
	/**
	 * True after any code9 or code10 reply and false after a timeout; adding is refused while it
	 * is false.
	 */
	private boolean synced = false;
	/**
	 * These flags mark which spinner is running so the reply or timeout path can stop it exactly
	 * once.
	 */
	private boolean refreshing = false;
	private boolean loadingMore = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_finger_print_config);

		infoText = (TextView) findViewById(R.id.tv_info);
		backButton=(Button)findViewById(R.id.btn_back);
		addButton=(Button)findViewById(R.id.btn_add);
		clearButton=(Button)findViewById(R.id.btn_clear);
		recyclerView = (AnimRFRecyclerView) findViewById(R.id.animrfrecyclerview);
	
		backButton.setOnClickListener(this);
		addButton.setOnClickListener(this);
		infoText.setOnClickListener(this);
		clearButton.setOnClickListener(this);
		
		fingerPrintList = new ArrayList<FingerPrintBean>();
		fingerPrintAdapter = new FingerPrintAdapter(this,fingerPrintList,this);

		handler = new FingerPrintHandler(this);

		// A timeout leaves the lock's state unknown, so adding is blocked again and any active
		// spinner is stopped without changing the rows.
		timeoutListener = new TimeoutListener() {
			@Override
			public void onTimeout() {
				synced = false;
				if (refreshing) {
					recyclerView.getAdapter().notifyDataSetChanged();
					recyclerView.refreshComplate();
					refreshing = false;
				}
				if (loadingMore) {
					loadingMore = false;
					recyclerView.getAdapter().notifyDataSetChanged();
					recyclerView.loadMoreComplate();
				}
			};
		};

		AnimRFLinearLayoutManager manager = new AnimRFLinearLayoutManager(this);
		recyclerView.setLayoutManager(manager);
		recyclerView.setAdapter(fingerPrintAdapter);
		// 底部自定义View
		LinearLayout llFooter = new LinearLayout(this);
		llFooter.setGravity(Gravity.CENTER);
		llFooter.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		ProgressBar progressBar = new ProgressBar(this, null,
				android.R.attr.progressBarStyleSmall);
		llFooter.addView(progressBar);

		recyclerView.addFootView(llFooter);
		// 设置加载数据监听
		recyclerView.setLoadDataListener(new AnimRFRecyclerView.LoadDataListener() {


			@Override
			public void onRefresh() {
				refreshing = true;
				requestAllFingerPrints();
			}

			@Override
			public void onLoadMore() {
				loadingMore = true;
				loadNextPage();
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Every time the screen becomes visible, including on return from the add screen, the list
		// is asked to refresh so it reloads from the lock.
		recyclerView.setRefresh(true);
	}


	private void requestAllFingerPrints(){
		// A refresh passes 255 where a record id would go, the same value clear-all passes to the
		// delete frame.
		packets = FrameBuilder.getInstance().splitFrames(FrameBuilder.getInstance().buildQueryFingerFrame(255));
		sendData();
	}

	private void loadNextPage(){
		// Pages on from the last row's id: a last id of 12 asks from 13. An empty list has no id
		// to go on from, so the spinner is stopped and no request is sent.
		if(fingerPrintList.size() != 0) {
			packets = FrameBuilder.getInstance().splitFrames(FrameBuilder.getInstance().buildQueryFingerFrame(fingerPrintList.get(fingerPrintList.size() - 1).getId() + 1));
			sendData();
		}else{
			recyclerView.loadMoreComplate();
			loadingMore=false;
		}
	}

	@Override
	protected void onDestroy() {
		// Cleared before the base teardown so the activity no longer supplies a timeout callback
		// that touches its views.
		timeoutListener = null;
		super.onDestroy();
	}

	@Override
	public void onResponseReceived() {
		super.onResponseReceived();
		// code9 is a record page, code10 a delete result; any other type just closes the progress
		// dialog.
		final byte code=FrameParser.getInstance().getDataType();
		if(code==ProtocolCodes.code9){//获取的指纹类型
			// responseData[0] equal to 1 means the query succeeded; responseData[2] is the total
			// on the lock, and 0 or less counts as empty.
			if(responseData[0]==1){
				Log.i(logTag, "信息类型：" + responseData[1]);
				// Only a full refresh clears the list, also when the lock now holds none.
				// Load-more appends.
				if (refreshing)
					fingerPrintList.clear();
				if (responseData[2] > 0) {
					infoText.setVisibility(View.GONE);
					recyclerView.setVisibility(View.VISIBLE);
					// Parsed here on the main thread, which owns the list. Message 1 then updates
					// the view.
					parseFingerPrintList(responseData);
					handler.sendEmptyMessage(1);
				} else {
					// The count still updates here so the add limit reflects an empty lock.
					fingerPrintCount = responseData[2];
					handler.sendEmptyMessage(1);
					if (fingerPrintList.size() == 0) {
						infoText.setVisibility(View.VISIBLE);
						infoText.setText(R.string.no_fp);
						// With no records there is nothing to retry, so the hint is not clickable;
						// the failure branch re-enables the tap.
						infoText.setOnClickListener(null);
						if (progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
					}
				}
			}else {
				// Rows already shown are kept on failure; the retry hint is shown only when the
				// list is empty.
				handler.sendEmptyMessage(1);
				if (fingerPrintList.size() == 0) {
					infoText.setVisibility(View.VISIBLE);
					infoText.setText(R.string.error_and_retry);
					infoText.setBackgroundColor(getResources().getColor(R.color.bg_color));
					infoText.setOnClickListener(this);
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}
			}
			// Any code9 reply, success or failure, counts as contact with the lock.
			synced = true;
		}else if(code== ProtocolCodes.code10){
			Log.i(logTag, "FUNC_DEL_USERINOF---imei匹配："+responseData[0]+",删除结果："+responseData[1]);
			// Succeeds only when both bytes equal 1: responseData[0] is logged as a match flag,
			// responseData[1] as the delete result.
			if (responseData[0] == 1&&responseData[1]==1) {
				DeviceInfo.showToast(this, getString(R.string.suc));
				// A stored index removes one row and lowers the count by one; -1 from clear-all
				// empties the list and sets the count to 0.
				if (deletePosition >= 0) {
					fingerPrintList.remove(deletePosition);
					deletePosition = -1;
					fingerPrintCount--;
				}else{
					fingerPrintList.clear();
					fingerPrintCount = 0;
				}
				recyclerView.getAdapter().notifyDataSetChanged();
			} else {
				DeviceInfo.showToast(this, getString(R.string.fail));
			}
			synced = true;
			progressDialog.dismiss();
		}else {
			Log.e(logTag, "handlerBackMsg  ERROR!!!!");
			if (progressDialog.isShowing())
				progressDialog.dismiss();
		}
	}

	/**
	 * Total fingerprint count last reported by the lock, checked against the limit of 20 before
	 * adding.
	 */
	private int fingerPrintCount = 0;
	/**
	 * Appends the records from a code9 payload, starting at index 4 after the total in data[2] and
	 * the per-reply count in data[3]. A record is an id byte, a name length byte, the name, then
	 * two 7-byte time blocks, so a 5-byte name takes 21 bytes. Parsing stops at the first record
	 * that would run past the array or has a negative length byte, keeping earlier ones.
	 */
	private void parseFingerPrintList(byte[] data) {
		fingerPrintCount = data[2];
		if (data.length < 4) {
			return;
		}
		byte infoCount=data[3];
		int currIndex=4;
		for (int i = 0; i < infoCount; i++) {
			// The id and length bytes must both be inside the array before they are read.
			if (currIndex + 2 > data.length) {
				break;
			}
			byte btID=data[currIndex++];
			byte nameLen = data[currIndex++];
			// Name and both time blocks must fit: at currIndex 6 with nameLen 5, 6 + 5 + 14 = 25
			// must not exceed the array length.
			if (nameLen < 0 || currIndex + nameLen + 14 > data.length) {
				break;
			}
			byte[] nameBuffer = new byte[nameLen];
			System.arraycopy(data, currIndex, nameBuffer, 0, nameLen);
			currIndex += (nameLen);

			byte[] buffer1 = new byte[7];
			System.arraycopy(data, currIndex, buffer1, 0, 7);
			currIndex += (7);

			byte[] buffer2 = new byte[7];
			System.arraycopy(data, currIndex, buffer2, 0, 7);
			currIndex += (7);

			// Decoded with the platform default charset.
			String sname = new String(nameBuffer);
			boolean isPermanent = true;
			// An all-zero first time block marks a permanent record whose time strings stay null;
			// any nonzero byte makes it time-limited and both blocks are converted.
			for (int j = 0; j < buffer1.length; j++) {
				if (0 != buffer1[j]) {
					isPermanent = false;
					break;
				}
			}
			String stime1 = null, stime2 = null;
			if (!isPermanent) {
				stime1 = DeviceInfo.timeBytesToString(buffer1);
				stime2 = DeviceInfo.timeBytesToString(buffer2);
			}
			FingerPrintBean fp = new FingerPrintBean(btID, sname, stime1, stime2,
					isPermanent ? 1 : 0);
			fingerPrintList.add(fp);
		}
	}

	
	@Override
	protected void onStop() {
		// Closes the progress dialog when the screen stops so it is not left showing over a hidden
		// activity.
		if(progressDialog.isShowing()){
			progressDialog.dismiss();
		}
		super.onStop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only logs the result; the refresh in onStart is what reloads the list after adding.
		Log.i(logTag, "onActivityResult");
	}

	@Override
	public void onDelete(final int position) {
		DialogHelper.createTwoButtonDialog(this,getString(R.string.tip),getString(R.string.delete_check),getString(R.string.cancel),getString(R.string.ok),null,new DialogHelper.DialogCallback() {
			@Override
			public void onClick() {

				progressDialog.show();
				// The position is saved only once the user confirms, and the id sent is taken from
				// the list at that moment; the code10 reply removes the same index.
				deletePosition = position;
				packets = FrameBuilder.getInstance().splitFrames(FrameBuilder.getInstance().buildDeleteFingerFrame(fingerPrintList.get(position).getId()));
				sendData();
			}
		}).show();
	}

	private void confirmClearAll() {
		DialogHelper.createTwoButtonDialog(this,getString(R.string.tip),getString(R.string.clean_fp_check),getString(R.string.cancel),getString(R.string.ok),null,new DialogHelper.DialogCallback() {
			@Override
			public void onClick() {
				progressDialog.show();
				// -1 marks a clear-all so the delete reply empties the list instead of removing
				// one row.
				deletePosition = -1;
				packets = FrameBuilder.getInstance().splitFrames(FrameBuilder.getInstance().buildDeleteFingerFrame(255));
				sendData();
			}
		}).show();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_back:
				finish();
				break;
			case R.id.btn_add:
				// Adding requires a reply from the lock since the last timeout and fewer than 20
				// reported records.
				if (!synced) {
					DeviceInfo.showToast(this, getString(R.string.not_syn_with_lock));
					return;
				}
				if(fingerPrintCount>=20){
					DeviceInfo.showToast(this, getString(R.string.reach_the_max));
					return;
				}
				Intent intent = new Intent(this,AddFingerPrintActivity.class);
				// No device is attached to this intent, unlike the face screen.
				startActivityForResult(intent, requestCodeAdd);
				break;
			case R.id.btn_clear:
				confirmClearAll();
				break;
			case R.id.tv_info:
				// After a failed query the info text is clickable and starts a new refresh.
				recyclerView.setRefresh(true);
				break;
			default:
				break;
		}
	}



}
