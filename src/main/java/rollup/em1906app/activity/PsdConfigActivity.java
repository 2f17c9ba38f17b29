/*
 * Shows the code entries stored on a lock and lets the user page through, delete, clear and add
 * them, using the framing helpers and the sendData path of BlueBaseActivity. Pull-to-refresh and
 * load-more build a query frame, split it into packets and call sendData. onResponseReceived then
 * reads the reply bytes by data type, edits psdList in place and posts message 1 to PsdHandler,
 * which redraws the list and ends the paging state that is set. The refreshing, loadingMore,
 * synced, psdCount and deletePosition fields carry state from a request to its reply, and the
 * timeout listener resets the paging flags when no reply comes.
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
import rollup.em1906app.adapter.PsdAdapter;
import rollup.em1906app.ble.FrameBuilder;
import rollup.em1906app.ble.FrameParser;
import rollup.em1906app.bean.LockDevice;
import rollup.em1906app.bean.PsdBean;
import rollup.em1906app.util.DeviceInfo;
import rollup.em1906app.util.DialogHelper;
import rollup.em1906app.util.ProtocolCodes;

public class PsdConfigActivity extends BlueBaseActivity implements View.OnClickListener ,  PsdAdapter.PsdDeleteListener
{

    private final String TAG = PsdConfigActivity.class.getSimpleName();
    private final int    REQUEST_CODE_ADD = 1000;
    private final int REQUEST_CODE_PSD_UPDATE = 1001;

    private TextView              infoText    = null;
    private Button                backButton  = null;
    private Button                addButton   = null;
    private Button                clearButton = null;
    private AnimRFRecyclerView    recyclerView  = null;
    private PsdAdapter            adapter     = null;
    private ArrayList<PsdBean>    psdList     = null;
    private PsdHandler            uiHandler   = null;

    /**
     * Index of the row a confirmed single delete targets; -1 tells the delete reply to empty the
     * whole list instead.
     */
    private int                   deletePosition = -1;
    /**
     * True once a list reply has been handled, even a failed one; the timeout clears it, and the
     * add button refuses to open while it is false.
     */
    private boolean               synced = false;
    /**
     * refreshing and loadingMore mark which paging request is outstanding, so the reply or the
     * timeout knows whether to clear the list and which spinner to stop.
     */
    private boolean               refreshing = false;
    private boolean               loadingMore = false;

    /**
     * Taken from byte 2 of the last list reply, lowered by each delete, and checked against 20
     * before AddPsdActivity opens.
     */
    private int                   psdCount = 0;

    private LockDevice            device = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_psd_config);
        device = getIntent().getParcelableExtra("device");

        infoText    = (TextView) findViewById(R.id.tv_info);
        backButton  = (Button)   findViewById(R.id.btn_back);
        addButton   = (Button)   findViewById(R.id.btn_add);
        clearButton = (Button)   findViewById(R.id.btn_clear);
        recyclerView  = (AnimRFRecyclerView)   findViewById(R.id.animrfrecyclerview);

        backButton.setOnClickListener(this);
        addButton.setOnClickListener(this);
        infoText.setOnClickListener(this);
        clearButton.setOnClickListener(this);

        psdList = new ArrayList<PsdBean>();
        // The adapter gets the same psdList object and this activity as its delete listener, so
        // row deletes reach onDelete and in-place list edits appear after notifyDataSetChanged.
        adapter = new PsdAdapter(PsdConfigActivity.this , psdList , this);
        recyclerView.setAdapter(adapter);
        uiHandler = new PsdHandler(this);
        // Runs when a request gets no reply in time: sync is dropped, which blocks adding, and any
        // running refresh or load-more spinner is stopped with the list redrawn as it is.
        timeoutListener = new TimeoutListener()
        {
            @Override
            public void onTimeout()
            {
                synced = false;
                if(refreshing)
                {
                    recyclerView.getAdapter().notifyDataSetChanged();
                    recyclerView.refreshComplate();
                    refreshing = false;
                }
                if(loadingMore)
                {
                    loadingMore = false;
                    recyclerView.getAdapter().notifyDataSetChanged();
                    recyclerView.loadMoreComplate();
                }
            }
        };

        AnimRFLinearLayoutManager linearLayoutManager = new AnimRFLinearLayoutManager(PsdConfigActivity.this);
        recyclerView.setLayoutManager(linearLayoutManager);

        recyclerView.setAdapter(adapter);
        LinearLayout loadMoreView = new LinearLayout(this);
        loadMoreView.setGravity(Gravity.CENTER);
        loadMoreView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        ProgressBar mLoadMoreProgressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleSmall);
        loadMoreView.addView(mLoadMoreProgressBar);

        //等待图标的加载
        recyclerView.addFootView(loadMoreView);


        /**
         *    刷新事件
         *
         * */
        recyclerView.setLoadDataListener(new AnimRFRecyclerView.LoadDataListener() {
            @Override
            public void onRefresh()
            {
                // Set before the request so the reply knows to clear the list before parsing.
                refreshing = true;
                requestPsdList();
            }

            @Override
            public void onLoadMore()
            {
                loadingMore = true;
                requestMorePsds();
            }
        });

    }

    private void requestPsdList()
    {
        // A refresh always queries with 255; the split frames are stored in packets, which has to
        // happen before sendData is called.
        packets = FrameBuilder.getInstance().splitFrames(FrameBuilder.getInstance().buildQueryPsdFrame(255));
        sendData();
    }
    private void requestMorePsds()
    {
        // Paging needs a last entry to continue from: with a last id of 7 the query passes 8.
        if(psdList.size() != 0)
        {
            packets = FrameBuilder.getInstance().splitFrames(FrameBuilder.getInstance().buildQueryPsdFrame(psdList.get(psdList.size() - 1).getId() + 1));
            sendData();
        }
        else
        {
            // Nothing is listed yet, so there is no id to page from; the load-more spinner stops
            // at once and no frame is sent.
            recyclerView.loadMoreComplate();
            loadingMore = false;
        }
    }





    @Override
    protected void onStart() {
        super.onStart();
        // Puts the list into its refresh state on every start, the same call the retry tap on
        // infoText uses.
        recyclerView.setRefresh(true);
    }

    @Override
    protected void onDestroy()
    {
        // Cleared before the base teardown so this activity no longer holds the listener, which
        // touches recyclerView.
        timeoutListener = null;
        super.onDestroy();
    }

    @Override
    public void onResponseReceived()
    {
        super.onResponseReceived();
        // The data type read from the parser decides how the bytes in responseData are read.
        byte dataType = FrameParser.getInstance().getDataType();

        if(ProtocolCodes.QUERY_PSD_LIST == dataType)
        {
            // Byte 0 is the status, where 1 means success; byte 2 is the total the lock reports.
            if(responseData[0] == 1)
            {
                Log.i(TAG,"信息类型：" + responseData[1]);
                // Only a refresh replaces the list, also when the lock now holds none; a
                // load-more appends to it.
                if(refreshing)
                    psdList.clear();
                // Only a positive total means entries follow; zero, or a negative value since the
                // byte is signed, takes the empty path.
                if(responseData[2] > 0)
                {
                    infoText.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                    // Parsed here on the main thread, which owns the list. Message 1 then lets
                    // the handler redraw the list and end the paging state.
                    parsePsdList(responseData);
                    uiHandler.sendEmptyMessage(1);
                }
                else
                {
                    // The total is kept even when zero, so after the lock empties the add limit
                    // check sees the new count.
                    psdCount = responseData[2];
                    uiHandler.sendEmptyMessage(1);
                    // The empty text shows only when nothing is listed; a load-more that brings no
                    // more entries keeps the rows already shown.
                    if(psdList.size() == 0)
                    {
                        infoText.setVisibility(View.VISIBLE);
                        infoText.setText(R.string.no_psd);
                        // The no-entries text is not tappable, unlike the error text below, which
                        // retries.
                        infoText.setOnClickListener(null);
                        if(progressDialog.isShowing())
                            progressDialog.dismiss();
                    }
                }

            }
            else
            {
                // A failed reply still posts message 1 so the paging spinner stops.
                uiHandler.sendEmptyMessage(1);
                if(psdList.size() == 0)
                {
                    infoText.setVisibility(View.VISIBLE);
                    infoText.setText(R.string.error_and_retry);
                    infoText.setBackgroundColor(getResources().getColor(R.color.bg_color));
                    // Tapping the error text runs the tv_info case in onClick, which starts the
                    // refresh again.
                    infoText.setOnClickListener(this);
                    if(progressDialog.isShowing())
                        progressDialog.dismiss();
                }
            }
            // Set for success and failure alike; only the timeout listener sets it back to false.
            synced = true;
        }
        else if(ProtocolCodes.DEL_USER_INFO == dataType)
        {
            Log.i(TAG, "FUNC_DEL_USERINOF---imei匹配：" + responseData[0] + ",删除结果：" + responseData[1]);
            // Byte 0 is the match flag named in the log and byte 1 the delete result; both must be
            // 1 for the list to change.
            if(responseData[0] == 1 && responseData[1] == 1)
            {
                DeviceInfo.showToast(PsdConfigActivity.this, getString(R.string.suc));
                // A row index comes from onDelete, while the clear dialog leaves -1; for example,
                // deleting row 2 of 5 leaves 4 rows and lowers psdCount by one.
                if(deletePosition >= 0)
                {
                    psdList.remove(deletePosition);
                    // Reset so the index is not applied again by a later reply.
                    deletePosition = -1;
                    psdCount--;
                }
                else
                {
                    psdList.clear();
                    psdCount = 0;
                }
                recyclerView.getAdapter().notifyDataSetChanged();
            }
            else
            {
                DeviceInfo.showToast(PsdConfigActivity.this, getString(R.string.fail));
            }
            // Dismissed without an isShowing check; onDelete and showClearDialog both show the
            // dialog before sending.
            progressDialog.dismiss();
            synced = true;
        }
        else
        {
            // Any other reply type only logs and drops the progress dialog; the list stays as it
            // is.
            Log.e(TAG, "handlerBackMsg  ERROR!!!!");
            if(progressDialog.isShowing())
                progressDialog.dismiss();
        }
    }

    /**
     * Reads byte 2 as the total, then walks entries from byte 4: id, name length, name, three PIN
     * bytes, seven start-time bytes and seven end-time bytes. A bounds check stops the loop at a
     * truncated entry and keeps the entries already added. For example, an entry with a 4-byte
     * name needs 2 + 4 + 3 + 14 = 23 bytes.
     */
    private void parsePsdList(byte[] data)
    {
        psdCount = data[2];
        // A frame with no entry-count byte only updates the total.
        if(data.length < 4)
            return;
        // Entries in this frame, read from byte 3.
        int entryCount = data[3];
        int curPosition = 4;
        int nameLength ;
        int byteLength = 7;
        byte[] nameBytes;
        byte[] startTimeBytes;
        byte[] endTimeBytes;

        for(int i = 0; i < entryCount; i++)
        {
            // The two header bytes, id and name length, must be there before they are read.
            if(curPosition + 2 > data.length)
                break;
            byte usrNo = data[curPosition++];
            // Masked to 0..255 so a length above 127 does not turn negative.
            nameLength = (int)data[curPosition++] & 0xff;
            // The rest of the entry is the name, 3 PIN bytes and two 7-byte times; if that would
            // run past the end, parsing stops.
            if(curPosition + nameLength + 3 + byteLength * 2 > data.length)
                break;
            nameBytes = new byte[nameLength];
            System.arraycopy(data, curPosition, nameBytes, 0, nameLength);
            curPosition += nameLength;
            String usrPin = "";
            // Each PIN byte is written as its unsigned decimal value with no padding, so bytes of
            // value 1, 23 and 255 give "123255".
            for(int j = 0; j < 3; j++)
                usrPin += "" + ((int)data[curPosition++] & 0xff);

            startTimeBytes = new byte[byteLength];
            System.arraycopy(data, curPosition, startTimeBytes, 0, byteLength);
            curPosition += byteLength;

            endTimeBytes = new byte[byteLength];
            System.arraycopy(data, curPosition, endTimeBytes, 0, byteLength);
            curPosition += byteLength;

            // Ends as 1 only when all seven start-time bytes are zero; the first non-zero byte
            // breaks out with 0.
            int isPermanent = 0;
            /**
             *  ----开始时间全为0即为永久密码
             * */
            for(int j = 0; j < startTimeBytes.length; j++)
            {
                if(startTimeBytes[j] != 0)
                {
                    isPermanent = 0;
                    break;
                }
                else
                {
                    isPermanent = 1;
                }
            }

            // The name bytes are decoded with the platform default charset.
            String name = new String(nameBytes);
            String startTime = null;
            String endTime = null;
            // Permanent entries keep null times, and their end-time bytes are skipped without
            // being read.
            if(isPermanent == 0)
            {
                startTime = DeviceInfo.timeBytesToString(startTimeBytes);
                endTime = DeviceInfo.timeBytesToString(endTimeBytes);
            }
            PsdBean psdBean = new PsdBean((byte)usrNo, name , usrPin , startTime, endTime , isPermanent);
            psdList.add(psdBean);
        }

    }

    private void showClearDialog()
    {
        // Asks first; only the confirm callback sends the clear frame and shows the progress
        // dialog.
        DialogHelper.createTwoButtonDialog(PsdConfigActivity.this, getString(R.string.tip), getString(R.string.clean_psd_check),
                getString(R.string.cancel), getString(R.string.ok), null, new DialogHelper.DialogCallback()
                {
                    @Override
                    public void onClick()
                    {
                        progressDialog.show();
                        // Same frame as a single delete, but with 255 where a single delete passes
                        // the entry id. deletePosition goes back to -1, so the reply clears the
                        // whole list.
                        deletePosition = -1;
                        packets = FrameBuilder.getInstance().splitFrames(FrameBuilder.getInstance().buildDeletePsdFrame(255));
                        sendData();
                    }
                }).show();
    }

    @Override
    protected void onStop()
    {
        // Dismissed when the activity stops so the dialog does not stay up over a request whose
        // reply may never come.
        if(progressDialog.isShowing())
            progressDialog.dismiss();
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDelete(final int position) {
        // Called by the adapter with the tapped row; the entry id is read only after the user
        // confirms, from the list as it is then.
        DialogHelper.createTwoButtonDialog(PsdConfigActivity.this, getString(R.string.tip), getString(R.string.delete_check),
                getString(R.string.cancel), getString(R.string.ok), null, new DialogHelper.DialogCallback()
                {
                    @Override
                    public void onClick()
                    {
                        progressDialog.show();
                        // Stored so the delete reply removes this same row from psdList.
                        deletePosition = position;
                        packets = FrameBuilder.getInstance().splitFrames(FrameBuilder.getInstance().buildDeletePsdFrame(psdList.get(position).getId()));
                        sendData();
                    }
                }).show();
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.btn_back:
                finish();
                break;

            case R.id.btn_add:
                // Adding waits until a list reply has come in, so psdCount reflects the lock.
                if(!synced)
                {
                    DeviceInfo.showToast(PsdConfigActivity.this,getString(R.string.not_syn_with_lock));
                    return;
                }
                // At 20 or more, for example when the lock reports 20, a toast shows and the add
                // screen does not open.
                if(psdCount >= 20)
                {
                    DeviceInfo.showToast(PsdConfigActivity.this, getString(R.string.reach_the_max));
                    return;
                }
                Intent intent = new Intent(PsdConfigActivity.this, AddPsdActivity.class);
                intent.putExtra("device", device);
                // The result reaches onActivityResult, which only calls super.
                startActivityForResult(intent, REQUEST_CODE_ADD);
                break;
            case R.id.btn_clear:
                showClearDialog();
                break;
            case R.id.tv_info:
                recyclerView.setRefresh(true);
                break;

        }
    }

    /**
     * Holds the activity weakly so queued messages do not keep it alive; a message that arrives
     * after the activity is gone returns without doing anything.
     */
    private static class PsdHandler extends Handler
    {
        private WeakReference<PsdConfigActivity> activityRef = null;

        public PsdHandler(PsdConfigActivity activity)
        {
            activityRef = new WeakReference<PsdConfigActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            if(activityRef.get() == null)
                return;
            switch (msg.what)
            {
                // Message 1 follows each list reply: it redraws and stops whichever spinner is
                // active, or both if both flags are set.
                case 1:
                    activityRef.get().recyclerView.getAdapter().notifyDataSetChanged();
                    if(activityRef.get().refreshing)
                    {
                        activityRef.get().refreshing = false;
                        activityRef.get().recyclerView.refreshComplate();
                    }
                    if(activityRef.get().loadingMore)
                    {
                        activityRef.get().loadingMore = false;
                        activityRef.get().recyclerView.loadMoreComplate();
                    }
                    break;
            }
        }
    }
}
