/*
 * Lists the records a lock reports and lets the user page through them or clear them all.
 * Pull-to-refresh and load-more store a query frame in packets and call sendData.
 * onResponseReceived parses list replies straight into records and posts a message to
 * RecordHandler, whose codes 1 to 4 stand for list loaded, list failed, clear done and clear
 * failed. Those cases end the active paging spinner or close the progress dialog, and set the
 * empty text or the list visible. The timeout listener stops the spinners when no reply comes.
 */
package rollup.em1906app.activity;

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
import rollup.em1906app.adapter.RecordAdapter;
import rollup.em1906app.ble.FrameBuilder;
import rollup.em1906app.ble.FrameParser;
import rollup.em1906app.bean.RecordBean;
import rollup.em1906app.util.DeviceInfo;
import rollup.em1906app.util.DialogHelper;
import rollup.em1906app.util.ProtocolCodes;

public class RecordActivity extends BlueBaseActivity implements View.OnClickListener
{
    private static final String TAG = RecordActivity.class.getSimpleName();

    private Button                   backButton    = null;
    private Button                   deleteButton  = null;
    private TextView                 infoText      = null;
    private AnimRFRecyclerView       recyclerView    = null;
    private RecordAdapter            adapter       = null;
    private ArrayList<RecordBean>    records       = null;
    private RecordHandler            uiHandler     = null;
    /**
     * Mark the outstanding paging request so replies and timeouts know whether to clear records
     * and which spinner to stop.
     */
    private boolean                  refreshing    = false;
    private boolean                  loadingMore   = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record);
        initViews();
        uiHandler = new RecordHandler(this);
        records   = new ArrayList<RecordBean>();
        // The adapter holds the same records object, so in-place edits show after
        // notifyDataSetChanged.
        adapter   = new RecordAdapter(this, records);

        AnimRFLinearLayoutManager linearLayoutManager = new AnimRFLinearLayoutManager(RecordActivity.this);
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
        recyclerView.setLoadDataListener(new AnimRFRecyclerView.LoadDataListener()
        {
            @Override
            public void onRefresh()
            {
                refreshing = true;
                requestRecords();
            }

            @Override
            public void onLoadMore()
            {
                loadingMore = true;
                requestMoreRecords();
            }
        });


        // Called after the load listener is registered, so the refresh callback is in place when
        // the list enters its refresh state.
        recyclerView  . setRefresh(true);

        // Stops whichever spinner is running when a request gets no reply; records are redrawn
        // unchanged.
        timeoutListener = new TimeoutListener()
        {
            @Override
            public void onTimeout()
            {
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


    }

    @Override
    protected void onDestroy()
    {
        // Cleared before the base teardown so this activity no longer holds the listener.
        timeoutListener = null;
        super.onDestroy();
    }

    private void requestRecords()
    {
        // Refresh queries with 5 and 255; load-more keeps the 5 and passes the last record id plus
        // one, for example 12 after a last id of 11.
        packets = FrameBuilder.getInstance().splitFrames(FrameBuilder.getInstance().buildQueryRecordFrame(5, 255));
        sendData();
    }

    private void requestMoreRecords()
    {
        if(records.size() != 0)
        {
            packets = FrameBuilder.getInstance().splitFrames(FrameBuilder.getInstance().buildQueryRecordFrame(5 , records.get( records.size() -1  ).getId() + 1));
            sendData();
        }
        else
        {
            // There is no record to page from, so message 1 ends the load-more spinner and shows
            // the empty text, with no frame sent.
            uiHandler.sendEmptyMessage(1);
        }
    }





    private void initViews()
    {
        backButton   = (Button)findViewById(R.id.btn_back);
        deleteButton = (Button)findViewById(R.id.btn_delete);
        infoText     = (TextView)findViewById(R.id.tv_info);
        recyclerView   = (AnimRFRecyclerView) findViewById(R.id.animrfrecyclerview);
        {
            AnimRFLinearLayoutManager linearLayoutManager = new AnimRFLinearLayoutManager(this);
            recyclerView.setLayoutManager(linearLayoutManager);
            // The divider decoration stays on the view, while onCreate later sets another layout
            // manager of the same kind.
            recyclerView.addItemDecoration(new com.sch.rfview.decoration.DividerItemDecoration(this,linearLayoutManager.getOrientation(),true));

            backButton.setOnClickListener(this);
            deleteButton.setOnClickListener(this);
        }

    }

    // 每条记录：编号、类型、名称长度、名称、7字节时间
    private void parseRecords(byte[] bytes)
    {
        // Byte 0 is the status the caller has already checked, byte 1 is the unsigned record
        // count, and records start at byte 2. A truncated frame throws inside the loop and is
        // caught here, so records parsed before the short one stay in the list. For example, a
        // count of 2 with names of 3 and 5 bytes spans bytes 2 to 14 and 15 to 29, 30 bytes in
        // all.
        try
        {
            int offset = 1;
            int count = (int)bytes[offset++] & 0xff;
            for(int i = 0; i < count; i++)
            {
                RecordBean recordBean = new RecordBean();
                // Each single-byte field is masked to 0..255, so a byte read as -56 becomes 200.
                recordBean.setId((int)(bytes[offset++] & 0xff));
                recordBean.setType((int)(bytes[offset++] & 0xff));
                int nameLength = (int)(bytes[offset++] &0xff);
                byte[] nameBytes = new byte[nameLength];
                System.arraycopy(bytes, offset, nameBytes, 0, nameLength);
                offset += nameLength;
                recordBean.setName(new String(nameBytes));
                byte[] timeBytes = new byte[7];
                System.arraycopy(bytes, offset, timeBytes, 0, 7);
                offset += 7;
                recordBean.setTime(DeviceInfo.timeBytesToString(timeBytes));
                records.add(recordBean);
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onResponseReceived()
    {
        super.onResponseReceived();
        byte dataType = FrameParser.getInstance().getDataType();
        if(ProtocolCodes.QUERY_RECORD_LIST == dataType)
        {
            // Status 1 means records follow; any other value posts message 2, which stops the
            // spinners and shows a failure toast with the list unchanged.
            if(responseData[0] == 1)
            {
                // The refresh clear and the parsing both run here on the main thread, which owns
                // the list; message 1 then updates the views.
                if(refreshing)
                    records.clear();
                parseRecords(responseData);
                uiHandler.sendEmptyMessage(1);

            }
            else
            {
                uiHandler.sendEmptyMessage(2);
            }
        }
        else if(ProtocolCodes.CLEAR_RECORD == dataType)
        {
            // Byte 0 is the match flag named in the logs and byte 1 the clear result; only both
            // equal to 1 empties the list, through message 3. Reply types other than list and
            // clear get no handling here.
            if(responseData[0] == 1)
            {
                if(responseData[1] == 1)
                {
                    uiHandler.sendEmptyMessage(3);
                }
                else
                {
                    Log.e(TAG, "清除门锁记录失败：" + responseData[1]);
                    uiHandler.sendEmptyMessage(4);
                }
            }
            else
            {
                Log.e(TAG,"IMEI号不匹配，清除门锁记录失败");
                uiHandler.sendEmptyMessage(4);
            }
        }
    }

    private void showClearDialog()
    {
        DialogHelper.createTwoButtonDialog(RecordActivity.this, getString(R.string.tip), getString(R.string.delete_check),
                getString(R.string.cancel), getString(R.string.ok), null, new DialogHelper.DialogCallback()
                {
                    @Override
                    public void onClick()
                    {
                        // The frame is sent before the progress dialog shows; message 3 or 4 from
                        // the reply dismisses it.
                        packets = FrameBuilder.getInstance().splitFrames(FrameBuilder.getInstance().buildClearRecordFrame());
                        sendData();
                        progressDialog.show();
                    }
                }).show();
    }

    @Override
    public void onClick(View view)
    {
        switch(view.getId())
        {
            case R.id.btn_back:
                // Spinners are stopped before finishing so the view does not stay in a refresh or
                // load-more state.
                if(loadingMore)
                {
                    loadingMore = false;
                    recyclerView.loadMoreComplate();
                }
                if(refreshing)
                {
                    refreshing = false;
                    recyclerView.refreshComplate();
                }
                finish();
                break;
            case R.id.btn_delete:
                showClearDialog();
                break;

        }
    }

    /**
     * Holds the activity weakly so queued messages do not keep it alive; each case reads it
     * through activityRef, and handling stops early once it is gone.
     */
    private static class RecordHandler extends Handler
    {

        private WeakReference<RecordActivity> activityRef = null;

        public RecordHandler(RecordActivity activity)
        {
            activityRef = new WeakReference<RecordActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            if (activityRef.get() == null) {
                return;
            }
            switch (msg.what) {
                // Records loaded: redraw, stop the active spinner, then show the list if it has
                // rows, or the empty text if it has none, as after a refresh that returns zero
                // records.
                case 1:
                    activityRef.get().recyclerView.getAdapter().notifyDataSetChanged();
                    if (activityRef.get().refreshing) {
                        activityRef.get().refreshing = false;
                        activityRef.get().recyclerView.refreshComplate();
                    }
                    if (activityRef.get().loadingMore) {
                        activityRef.get().loadingMore = false;
                        activityRef.get().recyclerView.loadMoreComplate();
                    }
                    if (activityRef.get().records != null && activityRef.get().records.size() > 0) {
                        activityRef.get().infoText.setVisibility(View.GONE);
                        activityRef.get().recyclerView.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        activityRef.get().infoText.setVisibility(View.VISIBLE);
                        activityRef.get().recyclerView.setVisibility(View.GONE);
                    }
                    break;
                // List query failed: spinners stop and a toast shows, with records and view
                // visibility left as they were.
                case 2:
                    if (activityRef.get().refreshing) {
                        activityRef.get().refreshing = false;
                        activityRef.get().recyclerView.refreshComplate();
                    }
                    if (activityRef.get().loadingMore) {
                        activityRef.get().loadingMore = false;
                        activityRef.get().recyclerView.loadMoreComplate();
                    }
                    DeviceInfo.showToast(activityRef.get(), activityRef.get().getString(R.string.fail));
                break;

                // The lock confirmed the clear: the list is emptied here to match and the empty
                // text shown.
                case 3:
                if(activityRef.get().progressDialog.isShowing())
                    activityRef.get().progressDialog.dismiss();
                activityRef.get().records.clear();
                activityRef.get().recyclerView.getAdapter().notifyDataSetChanged();
                activityRef.get().infoText.setVisibility(View.VISIBLE);
                activityRef.get().recyclerView.setVisibility(View.GONE);
                break;

                // The clear failed or the match flag was off: the dialog closes and a toast shows,
                // and records stay.
                case 4:
                    if(activityRef.get().progressDialog.isShowing())
                        activityRef.get().progressDialog.dismiss();
                    DeviceInfo.showToast(activityRef.get(), activityRef.get().getString(R.string.fail));
                    break;

            }
        }
    }
}
