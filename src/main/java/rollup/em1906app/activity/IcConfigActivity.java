/*
 * Shows the IC cards stored on the lock and lets the user page through them, delete one or all of
 * them, or open the add screen. Each request builds a frame with FrameBuilder, turns it into the
 * inherited packets list with splitFrames and calls sendData. The reply comes back in
 * onResponseReceived, which branches on the frame type from FrameParser and reads the inherited
 * responseData array. The refreshing, loadingMore, deletePosition and synced fields carry state
 * from a request to its reply, to IcHandler or to the timeout listener, so each caller sets them
 * before sendData.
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
import rollup.em1906app.adapter.IcAdapter;
import rollup.em1906app.ble.FrameBuilder;
import rollup.em1906app.ble.FrameParser;
import rollup.em1906app.bean.IcBean;
import rollup.em1906app.util.DeviceInfo;
import rollup.em1906app.util.DialogHelper;
import rollup.em1906app.util.ProtocolCodes;

public class IcConfigActivity extends BlueBaseActivity implements View.OnClickListener, IcAdapter.IcDeleteListener {
    private final String tag = IcConfigActivity.class.getSimpleName();
    /**
     * addRequestCode tags the AddIcActivity launch; onActivityResult only forwards results to the
     * base class, and the list reloads on return because onStart starts a refresh.
     */
    private final int addRequestCode = 1000, editRequestCode = 1001;
    private TextView tipView = null;
    private Button backButton = null, addButton = null, clearButton = null;
    private AnimRFRecyclerView recyclerView = null;
    private IcAdapter adapter = null;
    /**
     * Backing list handed to IcAdapter; it is changed in place (clear, add, remove) and each
     * change is followed by notifyDataSetChanged.
     */
    private ArrayList<IcBean> cards = null;
    private IcHandler listHandler = null;
    /**
     * Index of the card whose single delete is pending; -1 marks the pending delete as the
     * clear-all request, so a successful reply empties the whole list.
     */
    private int deletePosition = -1;
    /**
     * True once a query or delete reply has been handled and false again after a timeout; the add
     * button refuses to open the add screen while it is false.
     */
    private boolean synced = false;
    /**
     * Set by the load listener before a request goes out and cleared by IcHandler or by the
     * timeout listener, which also stop the matching recycler view animation.
     */
    private boolean refreshing = false, loadingMore = false;
    /**
     * Total number of cards the lock reports in byte 2 of a query reply, kept in step by deletes
     * and checked against the limit of 20 before adding.
     */
    private int cardCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ic_config);
        tipView = (TextView) findViewById(R.id.tv_info);
        backButton = (Button) findViewById(R.id.btn_back);
        addButton = (Button) findViewById(R.id.btn_add);
        clearButton = (Button) findViewById(R.id.btn_clear);
        recyclerView = (AnimRFRecyclerView) findViewById(R.id.animrfrecyclerview);
        backButton.setOnClickListener(this);
        addButton.setOnClickListener(this);
        tipView.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        cards = new ArrayList<>();
        adapter = new IcAdapter(this, cards, this);
        recyclerView.setAdapter(adapter);
        listHandler = new IcHandler(this);
        // Runs when no reply arrives in time: the screen counts as out of sync, so adding is
        // blocked, and any running refresh or load-more animation is ended so the user can pull
        // again.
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
        // 255 goes in the place of a card id for the first page; splitFrames turns the frame into
        // the packets list that sendData sends.
        packets = FrameBuilder.getInstance().splitFrames(FrameBuilder.getInstance().buildQueryIcFrame(255));
        sendData();
    }

    /**
     * 加载更多数据
     */
    private void loadNextPage() {
        // With no cards listed there is no last id to continue from, so load-more ends at once
        // without a request.
        if (cards.size() != 0) {
            // The next page starts one past the id of the last card shown; for example, a last
            // card with id 7 makes the query start at 8.
            packets = FrameBuilder.getInstance().splitFrames(FrameBuilder.getInstance().buildQueryIcFrame(cards.get(cards.size() - 1).getId() + 1));
            sendData();
        } else {
            recyclerView.loadMoreComplate();//作加载更多结束处理
            loadingMore = false;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Starts a refresh each time the screen becomes visible, including after returning from
        // the add screen, so the list reloads from the lock.
        recyclerView.setRefresh(true);//自动刷新
    }


    @Override
    protected void onDestroy() {
        timeoutListener = null;
        super.onDestroy();
    }

    @Override
    public void onResponseReceived() {
        // Base handling runs first; the frame type then decides which reply layout responseData is
        // read with.
        super.onResponseReceived();
        byte cmdCode = FrameParser.getInstance().getDataType();
        // Query reply: byte 0 is 1 on success, byte 1 the info type (only logged), byte 2 the
        // total count on the lock and from byte 3 the page read by parseCards.
        if (ProtocolCodes.QUERY_INFO == cmdCode) {
            if (responseData[0] == 1) {
                Log.i(tag, "信息类型：" + responseData[1]);
                // A pull-to-refresh replaces the list, also when the lock now holds none, and
                // load-more appends to it.
                if (refreshing)
                    cards.clear();
                if (responseData[2] > 0) {
                    tipView.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                    // Parsed on the main thread, which owns the list. Message 1 goes through
                    // listHandler so the list is redrawn and the loading state ends.
                    parseCards(responseData);
                    listHandler.sendEmptyMessage(1);
                } else {
                    // A count of zero or less: during load-more earlier pages may still be listed,
                    // so the empty tip appears only when nothing is listed, and removing its click
                    // listener keeps it from retrying.
                    cardCount = responseData[2];
                    listHandler.sendEmptyMessage(1);
                    if (cards.size() == 0) {
                        tipView.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                        tipView.setText(R.string.no_ic);
                        tipView.setOnClickListener(null);
                        if (progressDialog.isShowing())
                            progressDialog.dismiss();
                    }
                }
            } else {
                // A failed query still ends the loading state, and when nothing is listed the tip
                // becomes a tap-to-retry control that onClick turns into a new refresh.
                listHandler.sendEmptyMessage(1);
                if (cards.size() == 0) {
                    tipView.setVisibility(View.VISIBLE);
                    tipView.setText(R.string.error_and_retry);
                    tipView.setBackgroundColor(getResources().getColor(R.color.bg_color));
                    tipView.setOnClickListener(this);
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                }
            }
            // Any query reply, even a failed one, marks the screen as synced.
            synced = true;
        } else if (ProtocolCodes.DELETE_INFO == cmdCode) {
            Log.i(tag, "FUNC_DEL_USERINOF---imei匹配：" + responseData[0] + ",删除结果：" + responseData[1]);
            // Delete reply: byte 0 is the match flag and byte 1 the result; both must be 1 before
            // the local list is changed.
            if (responseData[0] == 1 && responseData[1] == 1) {
                DeviceInfo.showToast(this, getString(R.string.suc));
                // A single delete removes the stored row and lowers the count; clear-all left
                // deletePosition at -1, so the whole list and the count are reset.
                if (deletePosition >= 0) {
                    cards.remove(deletePosition);
                    deletePosition = -1;
                    cardCount--;
                } else {
                    cards.clear();
                    cardCount = 0;
                }
                recyclerView.getAdapter().notifyDataSetChanged();
            } else {
                DeviceInfo.showToast(this, getString(R.string.fail));
            }
            // The dialog shown by onDelete or clearAllCards closes on success and on failure
            // alike.
            progressDialog.dismiss();
            synced = true;
        } else {
            Log.e(tag, "handlerBackMsg  ERROR!!!!");
        }
    }

    /**
     * 解析 ic 卡
     */
    private void parseCards(byte[] datas) {
        // The total count is stored before the length check, so even a 3-byte reply updates it.
        // From byte 3: entry count, then per entry an id byte, an alias length byte n, n alias
        // bytes, 7 creation bytes and 7 expiry bytes. With n = 3 an entry spans 2 + 3 + 14 = 19
        // bytes, so a 23-byte reply holds one entry at offsets 4 to 22.
        cardCount = datas[2];
        if (datas.length < 4)
            return;
        byte infoNum = datas[3];
        int offset = 4;
        for (int indexInfo = 0; indexInfo < infoNum; indexInfo++) {
            // Each bounds check stops at the first entry that would run past the array and keeps
            // the cards read so far; a negative alias length byte also stops parsing.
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
            // All-zero creation bytes mark a permanent card, which keeps null times and flag 1 in
            // the bean.
            boolean isPermanent = true;
            for (byte b : createDate) {
                if (b != 0) {
                    isPermanent = false;
                    break;
                }
            }
            // 解析名字
            String nickName = new String(aliasValue);
            String createTime = null, expiredTime = null;
            if (!isPermanent) {// 非永久
                // 解析创建时间
                createTime = DeviceInfo.timeBytesToString(createDate);
                // 解析过期时间
                expiredTime = DeviceInfo.timeBytesToString(expireDate);
            }
            IcBean item = new IcBean(id, null, nickName, createTime, expiredTime, isPermanent ? 1 : 0);
            cards.add(item);
        }
    }

    @Override
    protected void onStop() {
        // Closes a dialog left open by a pending delete so it does not outlive the visible screen.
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
        // Only on OK is the position recorded and the delete frame for that card's id sent; the
        // reply in onResponseReceived then removes the row.
        DialogHelper.createTwoButtonDialog(this, getString(R.string.tip), getString(R.string.delete_check), getString(R.string.cancel), getString(R.string.ok), null, new DialogHelper.DialogCallback() {
            @Override
            public void onClick() {
                progressDialog.show();
                deletePosition = position;
                packets = FrameBuilder.getInstance().splitFrames(FrameBuilder.getInstance().buildDeleteIcFrame(cards.get(position).getId()));
                sendData();
            }
        }).show();
    }

    private void clearAllCards() {
        DialogHelper.createTwoButtonDialog(this, getString(R.string.tip), getString(R.string.clean_card_check), getString(R.string.cancel), getString(R.string.ok), null, new DialogHelper.DialogCallback() {
            @Override
            public void onClick() {
                progressDialog.show();
                // deletePosition goes back to -1 here, which makes the reply clear the whole list.
                deletePosition = -1;
                // 255 goes in the place of a card id for the clear-all request.
                packets = FrameBuilder.getInstance().splitFrames(FrameBuilder.getInstance().buildDeleteIcFrame(255));
                sendData();
            }
        }).show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_add://添加IC卡
                // Adding needs a current count from the lock, so it is blocked until a reply has
                // been handled and again after any timeout.
                if (!synced) {
                    DeviceInfo.showToast(this, getString(R.string.not_syn_with_lock));
                    return;
                }
                // At 20 cards or more the add screen is not opened.
                if (cardCount >= 20) {//超过最大数
                    DeviceInfo.showToast(this, getString(R.string.reach_the_max));
                    return;
                }
                startActivityForResult(new Intent(this, AddIcActivity.class), addRequestCode);
                break;
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_clear:
                clearAllCards();
                break;
            // Tapping the tip retries by starting a refresh; the listener is removed while the
            // lock simply has no cards.
            case R.id.tv_info:
                recyclerView.setRefresh(true);
                break;
        }
    }


    /**
     * Holds the activity weakly so a queued message does not keep a finished activity alive;
     * message 1 redraws the list and ends whichever refresh or load-more animation the reply
     * answered.
     */
    private static class IcHandler extends Handler {
        private WeakReference<IcConfigActivity> activityRef = null;

        public IcHandler(IcConfigActivity activity) {
            activityRef = new WeakReference<IcConfigActivity>(activity);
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
