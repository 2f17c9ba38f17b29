/*
 * Shows IC card entries in a RecyclerView, each row holding the card's name, its validity text and
 * a delete button. The adapter reads from the list it was constructed with, so additions or
 * removals made by the owner appear only after the owner notifies the adapter. Pressing delete
 * passes the row position to the IcDeleteListener and does not touch the list.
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
import rollup.em1906app.bean.IcBean;

public class IcAdapter extends RecyclerView.Adapter<IcAdapter.IcViewHolder> {

    private final String TAG = IcAdapter.class.getSimpleName();

    private Context context = null;

    private ArrayList<IcBean> cards = null;

    private IcDeleteListener listener = null;

    public IcAdapter(Context context, ArrayList<IcBean> cards, IcDeleteListener listener) {
        this.context = context;
        this.cards = cards;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // Null list is reported as zero items.
        if (cards != null) {
            return cards.size();
        }
        return 0;
    }

    @Override
    public IcViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View item = LayoutInflater.from(context).inflate(R.layout.item_ic_config, null);
        IcViewHolder holder = new IcViewHolder(item);
        return holder;
    }

    @Override
    public void onBindViewHolder(IcViewHolder holder, final int position) {
        holder.nameText.setText(cards.get(position).getName());
        // Any value other than 1 is treated as time-limited and printed as "start\n-end", so the
        // row shows two lines.
        if (cards.get(position).getIsPermanent() == 1) {
            holder.timeText.setText(context.getString(R.string.permanent));
        } else {
            holder.timeText.setText(cards.get(position).getStartTime() + "\n-" + cards.get(position).getEndTime());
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

    /**
     * Callback for delete presses; the int is the adapter position captured when the row was last
     * bound.
     */
    public interface IcDeleteListener {

        void onDelete(int position);
    }

    public class IcViewHolder extends RecyclerView.ViewHolder {

        private TextView nameText;

        private TextView timeText;

        private Button deleteButton;

        public IcViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.tv_top);
            timeText = (TextView) itemView.findViewById(R.id.tv_bottom);
            deleteButton = (Button) itemView.findViewById(R.id.btn_delete);
        }
    }
}
