/*
 * Lists the face records stored on a lock and lets the user delete one, clear them all, or open
 * the add screen. Each request is placed in the inherited packets field and sent with sendData(),
 * and every reply arrives in onResponseReceived, which branches on the frame's data type: code9
 * carries a page of records parsed into faceList, code10 carries a delete result. The refreshing
 * and loadingMore flags, set by the list's pull listeners, tell the reply and timeout paths which
 * spinner to stop. The synced flag and faceCount decide whether the add button may open the add
 * screen.
 */
package rollup.em1906app.activity;

import android.content.Context;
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
import rollup.em1906app.adapter.FaceAdapter;
import rollup.em1906app.ble.FrameBuilder;
import rollup.em1906app.ble.FrameParser;
import rollup.em1906app.bean.FaceBean;
import rollup.em1906app.bean.LockDevice;
import rollup.em1906app.util.DeviceInfo;
import rollup.em1906app.util.DialogHelper;
import rollup.em1906app.util.ProtocolCodes;

public class FaceConfigActivity extends BlueBaseActivity implements View.OnClickListener, FaceAdapter.FaceDeleteListener {


	private  Context context;
	private final String logTag = FaceConfigActivity.class.getSimpleName();
	private TextView infoText;
	private Button backButton,addButton,clearButton;

	private AnimRFRecyclerView recyclerView;
	private FaceAdapter faceAdapter;
	private ArrayList<FaceBean> faceList;
	private final int requestCodeAdd = 1000,requestCodeSecondary=1001;

	/**
	 * Handles only message 1, which redraws the list and stops whichever of the refresh or
	 * load-more spinners is running, clearing its flag; the null check drops a message that
	 * arrives after the activity has been collected.
	 */
	private static class FaceHandler extends Handler {
		/** 内部, 静态 Handler持有Activity的弱引用 */
		private WeakReference<FaceConfigActivity> activityRef = null;

		public FaceHandler(FaceConfigActivity activity) {
			activityRef = new WeakReference<FaceConfigActivity>(activity);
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

	private FaceHandler handler = null;
	/**
	 * Index of the row whose delete is pending; -1 marks a clear-all request, so the delete reply
	 * knows whether to remove one row or empty the list.
	 */
	private int deletePosition = -1;
	/**
	 * Set true by any code9 or code10 reply and false on timeout; the add button refuses to open
	 * the add screen while it is false.
	 */
	private boolean synced = false;
	/**
	 * Both flags are set by the pull-to-refresh and load-more callbacks and cleared when message 1
	 * or a timeout completes that spinner.
	 */
	private boolean refreshing = false;
	private boolean loadingMore = false;
	private LockDevice lockDevice = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_face_config);
		context=this;
		// The device from the launching intent is used only to hand on to the add screen.
		lockDevice = getIntent().getParcelableExtra("device");

		infoText = (TextView) findViewById(R.id.tv_info);
		backButton=(Button)findViewById(R.id.btn_back);
		addButton=(Button)findViewById(R.id.btn_add);
		clearButton=(Button)findViewById(R.id.btn_clear);
		recyclerView = (AnimRFRecyclerView) findViewById(R.id.animrfrecyclerview);
	
		backButton.setOnClickListener(this);
		addButton.setOnClickListener(this);
		clearButton.setOnClickListener(this);
		infoText.setOnClickListener(this);
		faceList = new ArrayList<FaceBean>();
		faceAdapter = new FaceAdapter(this,faceList,this);

		recyclerView.setAdapter(faceAdapter);

		handler = new FaceHandler(this);

		// With no reply the lock's state is unknown, so synced is cleared to block adding and any
		// running spinner is stopped with the rows left as they were.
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
		recyclerView.setAdapter(faceAdapter);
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
				requestAllFaces();
			}

			@Override
			public void onLoadMore() {
				loadingMore = true;
				loadNextPage();
			}
		});
	}

	private void requestAllFaces(){
		// A refresh passes 255 in place of a record id, the same value clear-all passes to the
		// delete frame.
		packets = FrameBuilder.getInstance().splitFrames(FrameBuilder.getInstance().buildQueryFaceFrame(255));
		sendData();
	}

	private void loadNextPage(){
		// Continues after the last row shown: if its id is 7 the query starts at 8. With an empty
		// list there is no id to continue from, so the spinner stops at once and nothing is sent.
		if(faceList.size() != 0) {
			packets = FrameBuilder.getInstance().splitFrames(FrameBuilder.getInstance().buildQueryFaceFrame(faceList.get(faceList.size() - 1).getId() + 1));
			sendData();
		}else{
			recyclerView.loadMoreComplate();
			loadingMore=false;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Requests a refresh each time the screen becomes visible, including on return from the
		// add screen, so the list is reloaded from the lock.
		recyclerView.setRefresh(true);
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
		// The data type picks the branch: code9 is a record page, code10 a delete result, and
		// anything else only closes the progress dialog.
		final byte code=FrameParser.getInstance().getDataType();
		if(code==ProtocolCodes.code9){//获取的人脸类型
			// responseData[0] equal to 1 marks a successful query; responseData[2] is the lock's
			// total record count, and a value of 0 or less takes the empty branch.
			if(responseData[0]==1){
				Log.i(logTag, "信息类型：" + responseData[1]);
				// Only a full refresh empties the list, also when the lock now holds none.
				// Load-more keeps the shown rows and appends to them.
				if (refreshing)
					faceList.clear();
				if (responseData[2] > 0) {
					infoText.setVisibility(View.GONE);
					recyclerView.setVisibility(View.VISIBLE);
					// Parsed here on the main thread, which owns the list; the handler message
					// then updates the view.
					parseFaceList(responseData);
					handler.sendEmptyMessage(1);
				} else {
					// The reported count (0 or less here) still replaces faceCount so the add
					// limit sees the empty lock.
					faceCount = responseData[2];
					handler.sendEmptyMessage(1);
					if (faceList.size() == 0) {
						infoText.setVisibility(View.VISIBLE);
						infoText.setText(getString(R.string.str_no_face));
						// There is nothing to retry, so the hint is not clickable; the failure
						// branch below restores the click so a tap retries.
						infoText.setOnClickListener(null);
						if (progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
					}
				}
			}else{
				// A failed query keeps any rows already shown; the retry hint appears only when
				// the list is empty.
				handler.sendEmptyMessage(1);
				if (faceList.size() == 0) {
					infoText.setVisibility(View.VISIBLE);
					infoText.setText(R.string.error_and_retry);
					infoText.setBackgroundColor(getResources().getColor(R.color.bg_color));
					infoText.setOnClickListener(this);
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}
			}
			// A code9 reply counts as contact with the lock whether the query succeeded or not.
			synced = true;
		}else if(code== ProtocolCodes.code10){
			Log.i(logTag, "FUNC_DEL_USERINOF---imei匹配："+responseData[0]+",删除结果："+responseData[1]);
			// Both bytes must equal 1: responseData[0] is logged as a match flag and
			// responseData[1] as the delete result.
			if (responseData[0] == 1&&responseData[1]==1) {
				DeviceInfo.showToast(context, getString(R.string.suc));
				// A row index removes that one row and decrements faceCount; -1 from clear-all
				// empties the list and zeroes the count.
				if (deletePosition >= 0) {
					faceList.remove(deletePosition);
					deletePosition = -1;
					faceCount--;
				}else{
					faceList.clear();
					faceCount = 0;
				}
				recyclerView.getAdapter().notifyDataSetChanged();
			} else {
				DeviceInfo.showToast(context, getString(R.string.fail));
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
	 * Total record count last reported by the lock, checked against the limit of 20 before adding.
	 */
	private int faceCount = 0;
	/**
	 * Appends the records of a code9 payload: data[2] is the total, data[3] the number of records
	 * in this reply, and records start at index 4. Each is an id byte, a name length byte, that
	 * many name bytes, then two 7-byte time blocks; a 3-byte name gives a 19-byte record spanning
	 * indices 4 to 22, and the next starts at 23. Parsing stops early when a record would run past
	 * the array or its length byte is negative, keeping the records already added.
	 */
	private void parseFaceList(byte[] data) {
		faceCount = data[2];
		if (data.length < 4) {
			return;
		}
		byte infoCount=data[3];
		int currIndex=4;
		for (int i = 0; i < infoCount; i++) {
			// Both header bytes must exist before they are read.
			if (currIndex + 2 > data.length) {
				break;
			}
			byte btID=data[currIndex++];
			byte nameLen = data[currIndex++];
			// Name and both time blocks must fit: at currIndex 6 with nameLen 3, 6 + 3 + 14 = 23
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

			// The name bytes are decoded with the platform default charset.
			String sname = new String(nameBuffer);
			boolean isPermanent = true;
			// Seven zero bytes in the first time block mark a permanent record, whose time strings
			// stay null; any nonzero byte makes it time-limited and both blocks are converted.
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
			FaceBean face = new FaceBean(btID, sname, stime1, stime2,
					isPermanent ? 1 : 0);
			faceList.add(face);
		}
	}
	@Override
	protected void onStop() {
		// Closes the progress dialog so it is not left showing when the screen is no longer
		// visible.
		if(progressDialog.isShowing()){
			progressDialog.dismiss();
		}
		super.onStop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDelete(final int position) {
		// The position is stored only when the user confirms, and the id sent is read from the
		// list at that moment; the code10 reply later removes the same index.
		DialogHelper.createTwoButtonDialog(context,getString(R.string.tip),getString(R.string.delete_check),getString(R.string.cancel),getString(R.string.ok),null,new DialogHelper.DialogCallback() {
			@Override
			public void onClick() {
				progressDialog.show();
				deletePosition=position;
				packets = FrameBuilder.getInstance().splitFrames(FrameBuilder.getInstance().buildDeleteFaceFrame(faceList.get(position).getId()));
				sendData();
			}
		}).show();
	}

	private void confirmClearAll() {
		DialogHelper.createTwoButtonDialog(this,getString(R.string.tip),getString(R.string.clean_face_check),getString(R.string.cancel),getString(R.string.ok),null,new DialogHelper.DialogCallback() {
			@Override
			public void onClick() {
				progressDialog.show();
				// -1 tells the delete reply to empty the whole list rather than remove one row.
				deletePosition = -1;
				packets = FrameBuilder.getInstance().splitFrames(FrameBuilder.getInstance().buildDeleteFaceFrame(255));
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
				// Adding needs a reply from the lock since the last timeout and fewer than 20
				// reported records.
				if (!synced) {
					DeviceInfo.showToast(this, getString(R.string.not_syn_with_lock));
					return;
				}
				if(faceCount>=20){
					DeviceInfo.showToast(this, getString(R.string.reach_the_max));
					return;
				}
				Intent intent = new Intent(this,AddFaceActivity.class);
				intent.putExtra("device", lockDevice);
				startActivityForResult(intent, requestCodeAdd);
				break;
			case R.id.btn_clear:
				confirmClearAll();
				break;
			case R.id.tv_info:
				// The info text acts as a retry button after a failed query.
				recyclerView.setRefresh(true);
				break;
			default:
				break;
		}
	}

}
