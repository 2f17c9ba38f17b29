/*
 * Binds a list of face entries to a RecyclerView, one row per entry showing its name, either a
 * permanent label or a start-to-end validity range, and a delete button. The adapter holds the
 * same list reference it was handed, so the owner must change that list and notify the adapter for
 * rows to update. A delete click only reports the row position to the FaceDeleteListener; the
 * adapter itself removes nothing.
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
import rollup.em1906app.bean.FaceBean;

public class FaceAdapter extends RecyclerView.Adapter<FaceAdapter.FaceViewHolder> {

    private final String TAG = FaceAdapter.class.getSimpleName();

    private Context context = null;

    private ArrayList<FaceBean> faces = null;

    private FaceDeleteListener listener = null;

    public FaceAdapter(Context context, ArrayList<FaceBean> faces, FaceDeleteListener listener) {
        this.context = context;
        this.faces = faces;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, giving zero rows.
        if (faces != null) {
            return faces.size();
        }
        return 0;
    }

    @Override
    public FaceViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflated without a parent, so layout_ attributes on the item's root element are not
        // applied.
        View item = LayoutInflater.from(context).inflate(R.layout.item_face_config, null);
        FaceViewHolder holder = new FaceViewHolder(item);
        return holder;
    }

    @Override
    public void onBindViewHolder(FaceViewHolder holder, final int position) {
        holder.nameText.setText(faces.get(position).getName());
        // Only the value 1 means permanent; any other value shows the range on two lines, e.g.
        // start S and end E become "S", a newline, then "-E".
        if (faces.get(position).getIsPermanent() == 1) {
            holder.timeText.setText(context.getString(R.string.permanent));
        } else {
            holder.timeText.setText(faces.get(position).getStartTime() + "\n-" + faces.get(position).getEndTime());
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

    public interface FaceDeleteListener {

        void onDelete(int position);
    }

    public class FaceViewHolder extends RecyclerView.ViewHolder {

        private TextView nameText;

        private TextView timeText;

        private Button deleteButton;

        public FaceViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.tv_top);
            timeText = (TextView) itemView.findViewById(R.id.tv_bottom);
            deleteButton = (Button) itemView.findViewById(R.id.btn_delete);
        }
    }
}
