/*
 * Displays unlock records in a RecyclerView, two lines per row: the record time on top, and below
 * it the record's name with a bracketed label for the unlock method. The records list is held by
 * reference, not copied, so the owner updates it and notifies the adapter. There is no click
 * handling; rows are display-only.
 */
package rollup.em1906app.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import rollup.em1906app.R;
import rollup.em1906app.bean.RecordBean;

public class RecordAdapter extends RecyclerView.Adapter<RecordAdapter.RecordViewHolder> {

    private Context context = null;

    private ArrayList<RecordBean> records = null;

    public RecordAdapter(Context context, ArrayList<RecordBean> records) {
        this.context = context;
        this.records = records;
    }

    @Override
    public int getItemCount() {
        if (records != null) {
            return records.size();
        }
        return 0;
    }

    @Override
    public RecordViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View item = LayoutInflater.from(context).inflate(R.layout.item_record, null);
        RecordViewHolder holder = new RecordViewHolder(item);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecordViewHolder holder, int i) {
        //设置开锁时间
        holder.timeText.setText(records.get(i).getTime());
        //设置记录内容
        String content = records.get(i).getName();
        String type = "";
        // Type codes 1 to 6 map to card, fingerprint, password, admin, face and iris labels; any
        // other code leaves the label empty.
        if (records.get(i).getType() == 1) {
            type = context.getString(R.string.ic_card);
        } else if (records.get(i).getType() == 2) {
            type = context.getString(R.string.finger_print);
        } else if (records.get(i).getType() == 3) {
            type = context.getString(R.string.psd);
        } else if (records.get(i).getType() == 4) {
            type = context.getString(R.string.admin);
        } else if (records.get(i).getType() == 5) {
            type = context.getString(R.string.str_unlock_record_type_face);
        } else if (records.get(i).getType() == 6) {
            type = context.getString(R.string.str_unlock_record_type_iris);
        }
        // E.g. name X with type 3 gives "X[" plus the password label plus "]"; an unknown type
        // gives "X[]".
        content = content + "[" + type + "]";
        holder.recordText.setText(content);
    }

    public class RecordViewHolder extends RecyclerView.ViewHolder {

        private TextView timeText;

        private TextView recordText;

        public RecordViewHolder(View itemView) {
            super(itemView);
            timeText = (TextView) itemView.findViewById(R.id.tv_top);
            recordText = (TextView) itemView.findViewById(R.id.tv_bottom);
        }
    }
}
