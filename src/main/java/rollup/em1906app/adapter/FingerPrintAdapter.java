/*
 * Binds fingerprint entries to a RecyclerView, each row giving the entry's name, a validity text
 * and a delete button. The list passed to the constructor is kept by reference, not copied, so
 * rows reflect that list once the adapter is notified of changes. Removal is left to whoever
 * implements FingerPrintDeleteListener, which receives the position of the pressed row.
 */
package rollup.em1906app.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

import rollup.em1906app.R;
import rollup.em1906app.bean.FingerPrintBean;

public class FingerPrintAdapter extends RecyclerView.Adapter<FingerPrintAdapter.FingerPrintViewHolder> {

    private final String TAG = FingerPrintAdapter.class.getSimpleName();

    private Context context = null;

    private ArrayList<FingerPrintBean> fingerPrints = null;

    private FingerPrintDeleteListener listener = null;

    public FingerPrintAdapter(Context context, ArrayList<FingerPrintBean> fingerPrints, FingerPrintDeleteListener listener) {
        this.context = context;
        this.fingerPrints = fingerPrints;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // Without a list the RecyclerView shows no rows instead of failing.
        if (fingerPrints != null) {
            return fingerPrints.size();
        }
        return 0;
    }

    @Override
    public FingerPrintViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View item = LayoutInflater.from(context).inflate(R.layout.item_finger_print_config, null);
        FingerPrintViewHolder holder = new FingerPrintViewHolder(item);
        return holder;
    }

    @Override
    public void onBindViewHolder(FingerPrintViewHolder holder, final int position) {
        holder.nameText.setText(fingerPrints.get(position).getName());
        // A flag of 1 shows the permanent label; every other value shows start time, a line break,
        // then "-" and end time.
        if (fingerPrints.get(position).getIsPermanent() == 1) {
            holder.timeText.setText(context.getString(R.string.permanent));
        } else {
            holder.timeText.setText(fingerPrints.get(position).getStartTime() + "\n-" + fingerPrints.get(position).getEndTime());
        }
        // A new click listener is attached on every bind, capturing the position this row had when
        // it was bound.
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener supplied, delete clicks do nothing.
                if (listener != null) {
                    listener.onDelete(position);
                }
            }
        });
    }

    public interface FingerPrintDeleteListener {

        void onDelete(int position);
    }

    public class FingerPrintViewHolder extends RecyclerView.ViewHolder {

        private TextView nameText;

        private TextView timeText;

        private Button deleteButton;

        public FingerPrintViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.tv_top);
            timeText = (TextView) itemView.findViewById(R.id.tv_bottom);
            deleteButton = (Button) itemView.findViewById(R.id.btn_delete);
        }
    }
}
