/*
 * Feeds iris entries to a RecyclerView, rendering each one as its name, either a permanent label
 * or a two-line time range, and a delete button. The adapter shares the caller's list rather than
 * copying it, so the caller updates that list and then notifies the adapter. Delete presses are
 * only reported, by position, to the IrisDeleteListener.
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
import rollup.em1906app.bean.IrisBean;

public class IrisAdapter extends RecyclerView.Adapter<IrisAdapter.IrisViewHolder> {

    private final String TAG = IrisAdapter.class.getSimpleName();

    private Context context = null;

    private ArrayList<IrisBean> irises = null;

    private IrisDeleteListener listener = null;

    public IrisAdapter(Context context, ArrayList<IrisBean> irises, IrisDeleteListener listener) {
        this.context = context;
        this.irises = irises;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        if (irises != null) {
            return irises.size();
        }
        return 0;
    }

    @Override
    public IrisViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // The row view gets no parent at inflation, so its root layout_ attributes are dropped.
        View item = LayoutInflater.from(context).inflate(R.layout.item_iris_config, null);
        IrisViewHolder holder = new IrisViewHolder(item);
        return holder;
    }

    @Override
    public void onBindViewHolder(IrisViewHolder holder, final int position) {
        holder.nameText.setText(irises.get(position).getName());
        if (irises.get(position).getIsPermanent() == 1) {
            holder.timeText.setText(context.getString(R.string.permanent));
        } else {
            // For non-permanent entries, e.g. start A and end B, the text becomes "A" on one line
            // and "-B" on the next.
            holder.timeText.setText(irises.get(position).getStartTime() + "\n-" + irises.get(position).getEndTime());
        }
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onDelete(position);
                }
            }
        });
    }

    public interface IrisDeleteListener {

        void onDelete(int position);
    }

    /**
     * Looks up the name, time and delete views once per inflated row by the ids tv_top, tv_bottom
     * and btn_delete.
     */
    public class IrisViewHolder extends RecyclerView.ViewHolder {

        private TextView nameText;

        private TextView timeText;

        private Button deleteButton;

        public IrisViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.tv_top);
            timeText = (TextView) itemView.findViewById(R.id.tv_bottom);
            deleteButton = (Button) itemView.findViewById(R.id.btn_delete);
        }
    }
}
