/*
 * Shows the iris records stored on the lock, pages through them, deletes one or all, and opens the
 * add screen with the lock passed in through the intent. Requests are frames from FrameBuilder
 * turned into the inherited packets list with splitFrames and sent with sendData. Replies arrive
 * in onResponseReceived, which branches on the FrameParser frame type and reads responseData. The
 * refreshing, loadingMore, deletePosition and synced fields link each request to its reply, to
 * IrisHandler or to the timeout listener, so callers set them before sending.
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
import rollup.em1906app.adapter.IrisAdapter;
import rollup.em1906app.ble.FrameBuilder;
import rollup.em1906app.ble.FrameParser;
import rollup.em1906app.bean.IrisBean;
import rollup.em1906app.bean.LockDevice;
import rollup.em1906app.util.DeviceInfo;
import rollup.em1906app.util.DialogHelper;
import rollup.em1906app.util.ProtocolCodes;

public class IrisConfigActivity extends BlueBaseActivity implements View.OnClickListener, IrisAdapter.IrisDeleteListener {
    private final String tag = IrisConfigActivity.class.getSimpleName();
    /**
     * addRequestCode tags the AddIrisActivity launch; results are only forwarded to the base
     * class, and the list reloads on return because onStart starts a refresh.
     */
    private final int addRequestCode = 1000, editRequestCode = 1001;
    /**
     * The activity itself, used as the context for dialogs and toasts.
     */
    private Context context;
    private TextView tipView = null;
    private Button backButton = null, addButton = null, clearButton = null;
    private AnimRFRecyclerView recyclerView = null;
    private IrisAdapter adapter = null;
    /**
     * Backing list handed to IrisAdapter; it is changed in place and every change is followed by
     * notifyDataSetChanged.
     */
    private ArrayList<IrisBean> irises = null;
    private IrisHandler listHandler = null;
    /**
     * Row index of the pending single delete; -1 marks the pending delete as clear-all, so a
     * successful reply empties the whole list.
     */
    private int deletePosition = -1;
    /**
     * Becomes true when a query or delete reply is handled and false on timeout; the add button
     * checks it before opening the add screen.
     */
    private boolean synced = false;
    /**
     * Raised by the load listener before sending and lowered by IrisHandler or the timeout
     * listener, each of which also stops the matching animation.
     */
    private boolean refreshing = false, loadingMore = false;
    /**
     * Total number of records reported in byte 2 of a query reply and kept in step by deletes;
     * adding stops at 20.
     */
    private int irisCount = 0;
    /**
     * Lock read from the "device" extra; passed on unchanged to AddIrisActivity.
     */
    private LockDevice device = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_iris_config);
        context = this;
        device = getIntent().getParcelableExtra("device");
        tipView = (TextView) findViewById(R.id.tv_info);
        backButton = (Button) findViewById(R.id.btn_back);
        addButton = (Button) findViewById(R.id.btn_add);
        clearButton = (Button) findViewById(R.id.btn_clear);
        recyclerView = (AnimRFRecyclerView) findViewById(R.id.animrfrecyclerview);
        backButton.setOnClickListener(this);
        addButton.setOnClickListener(this);
        tipView.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        irises = new ArrayList<>();
        adapter = new IrisAdapter(this, irises, this);
        recyclerView.setAdapter(adapter);
        listHandler = new IrisHandler(this);
        // With no reply in time the screen is marked out of sync, which blocks adding, and any
        // running refresh or load-more animation is ended so the user can try again.
        timeoutListener = new TimeoutListener() {
            @Override
            public void onTimeout() {
                synced = false;
                if (refreshing) {
                    recyclerView.getAdapter().notifyDataSetChanged();
                    //远程停止刷新
                    recyclerView.refreshComplate();
                    refreshing = false;
                }
                if (loadingMore) {
                    loadingMore = false;
                    //远程停止加载更多
                    recyclerView.getAdapter().notifyDataSetChanged();
                    recyclerView.loadMoreComplate();
                }
            }
        };
        //设置布局管理器
        AnimRFLinearLayoutManager manager = new AnimRFLinearLayoutManager(this);
        recyclerView.setLayoutManager(manager);
        //设置适配器
        recyclerView.setAdapter(adapter);
        //设置加载更多视图
        LinearLayout layout = new LinearLayout(this);
        layout.setGravity(Gravity.CENTER);//方向
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));//设置宽高
        layout.addView(new ProgressBar(this, null, android.R.attr.progressBarStyleSmall));//添加
        recyclerView.addFootView(layout);
        //设置加载数据监听
        recyclerView.setLoadDataListener(new AnimRFRecyclerView.LoadDataListener() {
            @Override
            public void onRefresh() {
                refreshing = true;
                loadFirstPage();
            }

            @Override
            public void onLoadMore() {
                loadingMore = true;
                loadNextPage();
            }
        });
    }

    /**
     * 首次加载数据
     */
    private void loadFirstPage() {
        // The first page is requested with 255 in the place of an iris id; splitFrames fills the
        // packets list that sendData sends.
        packets = FrameBuilder.getInstance().splitFrames(FrameBuilder.getInstance().buildQueryIrisFrame(255));
        sendData();
    }

    private void loadNextPage() {
        // An empty list has no last id to page from, so load-more ends immediately without a
        // request.
        if (irises.size() != 0) {
            // Paging continues one past the last id shown: a last record with id 12 makes the
            // query start at 13.
            packets = FrameBuilder.getInstance().splitFrames(FrameBuilder.getInstance().buildQueryIrisFrame(irises.get(irises.size() - 1).getId() + 1));
            sendData();
        } else {
            recyclerView.loadMoreComplate();//作加载更多结束处理
            loadingMore = false;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every return to the screen, including from the add screen, so the records reload
        // from the lock.
        recyclerView.setRefresh(true);//自动刷新
    }


    @Override
    protected void onDestroy() {
        timeoutListener = null;

        super.onDestroy();
    }

    @Override
    public void onResponseReceived() {
        // Base handling runs first; the frame type then picks how responseData is read.
        super.onResponseReceived();
        byte cmdCode = FrameParser.getInstance().getDataType();
        // Query reply: byte 0 is 1 on success, byte 1 the info type (only logged), byte 2 the
        // total on the lock and from byte 3 the page read by parseIrises.
        if (ProtocolCodes.QUERY_INFO == cmdCode) {
            if (responseData[0] == 1) {
                Log.i(tag, "信息类型：" + responseData[1]);
                // A refresh replaces the list, also when the lock now holds none, and load-more
                // adds to the end.
                if (refreshing)
                    irises.clear();
                if (responseData[2] > 0) {
                    tipView.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                    // Parsed on the main thread, which owns the list. Message 1 then redraws the
                    // list and ends the loading state.
                    parseIrises(responseData);
                    listHandler.sendEmptyMessage(1);
                } else {
                    // A count of zero or less: records from earlier pages may still be listed
                    // during load-more, so the empty tip is shown only for an empty list and is
                    // made non-clickable.
                    irisCount = responseData[2];
                    listHandler.sendEmptyMessage(1);
                    if (irises.size() == 0) {
                        tipView.setVisibility(View.VISIBLE);
                        tipView.setText(getString(R.string.str_no_iris));
                        tipView.setOnClickListener(null);
                        if (progressDialog.isShowing())
                            progressDialog.dismiss();
                    }
                }
            } else {
                // A failed query still ends loading; with nothing listed the tip turns into a
                // tap-to-retry control handled in onClick.
                listHandler.sendEmptyMessage(1);
                if (irises.size() == 0) {
                    tipView.setVisibility(View.VISIBLE);
                    tipView.setText(R.string.error_and_retry);
                    tipView.setBackgroundColor(getResources().getColor(R.color.bg_color));
                    tipView.setOnClickListener(this);
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                }
            }
            // Set for every query reply, successful or not.
            synced = true;
        } else if (ProtocolCodes.DELETE_INFO == cmdCode) {
            Log.i(tag, "FUNC_DEL_USERINOF---imei匹配：" + responseData[0] + ",删除结果：" + responseData[1]);
            // Delete reply: byte 0 is the match flag and byte 1 the result; the local list changes
            // only when both are 1.
            if (responseData[0] == 1 && responseData[1] == 1) {
                DeviceInfo.showToast(context, getString(R.string.suc));
                // A single delete drops the recorded row and decrements the count; the clear-all
                // request left deletePosition at -1, so everything is cleared.
                if (deletePosition >= 0) {
                    irises.remove(deletePosition);
                    deletePosition = -1;
                    irisCount--;
                } else {
                    irises.clear();
                    irisCount = 0;
                }
                recyclerView.getAdapter().notifyDataSetChanged();
            } else {
                DeviceInfo.showToast(context, getString(R.string.fail));
            }
            synced = true;
            progressDialog.dismiss();
        } else {
            // An unexpected frame type is logged, and an open dialog is closed so the screen does
            // not stay blocked.
            Log.e(tag, "handlerBackMsg  ERROR!!!!");
            if (progressDialog.isShowing())
                progressDialog.dismiss();
        }
    }

    private void parseIrises(byte[] datas) {
        // The total is stored before the length check, so a 3-byte reply still updates it. From
        // byte 3: entry count, then per entry an id byte, alias length n, n alias bytes, 7
        // creation bytes and 7 expiry bytes. With n = 5 an entry takes 2 + 5 + 14 = 21 bytes, so
        // it needs a reply of at least 25 bytes.
        irisCount = datas[2];
        if (datas.length < 4)
            return;
        byte infoNum = datas[3];
        int offset = 4;
        for (int indexInfo = 0; indexInfo < infoNum; indexInfo++) {
            // Parsing stops at the first entry that would read past the array or has a negative
            // alias length, keeping the records read before it.
            if (offset + 2 > datas.length)
                break;
            byte id = datas[offset];
            offset += 1;
            byte aliasLen = datas[offset];
            offset += 1;
            if (aliasLen < 0 || offset + aliasLen + 14 > datas.length)
                break;
            byte[] aliasValue = new byte[aliasLen];
            System.arraycopy(datas, offset, aliasValue, 0, aliasLen);
            offset += aliasLen;
            byte[] createDate = new byte[7];
            System.arraycopy(datas, offset, createDate, 0, 7);
            offset += 7;
            byte[] expireDate = new byte[7];
            System.arraycopy(datas, offset, expireDate, 0, 7);
            offset += 7;
            // 解析名字
            String nickName = new String(aliasValue);
            // A record whose creation bytes are all zero is permanent and keeps null times with
            // flag 1.
            boolean isPermanent = true;
            for (byte b : createDate) {
                if (b != 0) {
                    isPermanent = false;
                    break;
                }
            }
            String createTime = null, expiredTime = null;
            if (!isPermanent) {// 非永久
                // 解析创建时间
                createTime = DeviceInfo.timeBytesToString(createDate);
                // 解析过期时间
                expiredTime = DeviceInfo.timeBytesToString(expireDate);
            }
            IrisBean item = new IrisBean(id, nickName, createTime, expiredTime, isPermanent ? 1 : 0);
            irises.add(item);
        }
    }

    @Override
    protected void onStop() {
        // Closes a dialog left open by a pending delete before the screen stops.
        if (progressDialog.isShowing())
            progressDialog.dismiss();
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDelete(final int position) {
        // Nothing is sent until OK; then the row is remembered and the delete frame for its id
        // goes out, and the reply removes the row.
        DialogHelper.createTwoButtonDialog(context, getString(R.string.tip), getString(R.string.delete_check), getString(R.string.cancel), getString(R.string.ok), null, new DialogHelper.DialogCallback() {
            @Override
            public void onClick() {
                progressDialog.show();
                deletePosition = position;
                packets = FrameBuilder.getInstance().splitFrames(FrameBuilder.getInstance().buildDeleteIrisFrame(irises.get(position).getId()));
                sendData();
            }
        }).show();
    }

    private void clearAllIrises() {
        DialogHelper.createTwoButtonDialog(this, getString(R.string.tip), getString(R.string.clean_iris_check), getString(R.string.cancel), getString(R.string.ok), null, new DialogHelper.DialogCallback() {
            @Override
            public void onClick() {
                progressDialog.show();
                // deletePosition goes back to -1 here, which makes the reply clear the whole list.
                deletePosition = -1;
                // 255 goes in the place of an iris id for the clear-all request.
                packets = FrameBuilder.getInstance().splitFrames(FrameBuilder.getInstance().buildDeleteIrisFrame(255));
                sendData();
            }
        }).show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_add://增加
                // The add screen needs a current count, so it stays closed until a reply has been
                // handled and again after a timeout.
                if (!synced) {
                    DeviceInfo.showToast(this, getString(R.string.not_syn_with_lock));
                    return;
                }
                // At 20 records or more the add screen is not opened.
                if (irisCount >= 20) {//超过最大数
                    DeviceInfo.showToast(this, getString(R.string.reach_the_max));
                    return;
                }
                Intent intent = new Intent(this, AddIrisActivity.class);
                intent.putExtra("device", device);
                startActivityForResult(intent, addRequestCode);
                break;
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_clear:
                clearAllIrises();
                break;
            // The retry tip starts a new refresh; its listener is removed while the lock holds no
            // records.
            case R.id.tv_info:
                recyclerView.setRefresh(true);
                break;
        }

    }


    /**
     * Holds the activity through a weak reference so pending messages do not keep it alive;
     * message 1 redraws the list and ends the active refresh or load-more.
     */
    private static class IrisHandler extends Handler {
        private WeakReference<IrisConfigActivity> activityRef = null;

        public IrisHandler(IrisConfigActivity activity) {
            activityRef = new WeakReference<IrisConfigActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Does nothing once the activity has been garbage-collected.
            if (activityRef.get() == null) {
                return;
            }
            if (msg.what == 1) {
                activityRef.get().recyclerView.getAdapter().notifyDataSetChanged();
                if (activityRef.get().refreshing) {
                    activityRef.get().refreshing = false;
                    //远程停止刷新
                    activityRef.get().recyclerView.refreshComplate();
                }
                if (activityRef.get().loadingMore) {
                    activityRef.get().loadingMore = false;
                    //远程停止加载更多
                    activityRef.get().recyclerView.loadMoreComplate();
                }
            }
        }
    }
}
