/*
 * Lists password entries in a RecyclerView, each row giving the entry's name, either a permanent
 * label or a start-to-end range, and a delete button. The adapter works on the same list object
 * its owner passed in, so the owner edits that list and notifies the adapter for changes to show.
 * Tapping delete only forwards the row position to the PsdDeleteListener.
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
import rollup.em1906app.bean.PsdBean;

public class PsdAdapter extends RecyclerView.Adapter<PsdAdapter.PsdViewHolder> {

    private final String TAG = PsdAdapter.class.getSimpleName();

    private Context context = null;

    private ArrayList<PsdBean> passwords = null;

    private PsdDeleteListener listener = null;

    public PsdAdapter(Context context, ArrayList<PsdBean> passwords, PsdDeleteListener listener) {
        this.context = context;
        this.passwords = passwords;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        if (passwords != null) {
            return passwords.size();
        }
        return 0;
    }

    @Override
    public PsdViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View item = LayoutInflater.from(context).inflate(R.layout.item_psd_config, null);
        PsdViewHolder holder = new PsdViewHolder(item);
        return holder;
    }

    @Override
    public void onBindViewHolder(PsdViewHolder holder, final int position) {
        holder.nameText.setText(passwords.get(position).getName());
        // Only a flag of exactly 1 counts as permanent; other values print the start time, a
        // newline, and "-" with the end time.
        if (passwords.get(position).getIsPermanent() == 1) {
            holder.timeText.setText(context.getString(R.string.permanent));
        } else {
            holder.timeText.setText(passwords.get(position).getStartTime() + "\n-" + passwords.get(position).getEndTime());
        }
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null listener makes the delete button a no-op.
                if (listener != null) {
                    listener.onDelete(position);
                }
            }
        });
    }

    public interface PsdDeleteListener {

        void onDelete(int position);
    }

    /**
     * Caches the row's name text, time text and delete button, found once by the ids tv_top,
     * tv_bottom and btn_delete.
     */
    public class PsdViewHolder extends RecyclerView.ViewHolder {

        private TextView nameText;

        private TextView timeText;

        private Button deleteButton;

        public PsdViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.tv_top);
            timeText = (TextView) itemView.findViewById(R.id.tv_bottom);
            deleteButton = (Button) itemView.findViewById(R.id.btn_delete);
        }
    }
}
