/*
 * Fills a ListView with lock devices, each row showing a title, a location line, a status
 * indicator and a battery icon with a percentage. Rows are recycled through convertView, with a
 * holder stored as the view's tag so child views are looked up only once per inflated row. The
 * device's status picks what the title shows and whether the status and battery views are visible.
 * The device list is held by reference, so callers change it and then call refresh.
 */
package rollup.em1906app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import rollup.em1906app.R;
import rollup.em1906app.bean.LockDevice;

public class LockDeviceAdapter extends BaseAdapter {

    private Context context = null;

    private ArrayList<LockDevice> devices = null;

    public LockDeviceAdapter(Context context, ArrayList<LockDevice> devices) {
        this.context = context;
        this.devices = devices;
    }

    /**
     * Redraws the list after the shared device list has been changed in place.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (devices != null) {
            return devices.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns null when no list was given; a position outside the list throws
        // IndexOutOfBoundsException.
        if (devices != null) {
            return devices.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids shift whenever rows are inserted or removed.
        if (devices != null) {
            return position;
        }
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LockDeviceViewHolder holder;
        // First use of this row view: inflate it and cache its children in a holder; later calls
        // reuse the holder from the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_lock_device, null);
            holder = new LockDeviceViewHolder();
            holder.topText = (TextView) convertView.findViewById(R.id.tv_top);
            holder.bottomText = (TextView) convertView.findViewById(R.id.tv_bottom);
            holder.batteryText = (TextView) convertView.findViewById(R.id.tv_battery);
            holder.batteryView = convertView.findViewById(R.id.view_battery);
            holder.statusView = convertView.findViewById(R.id.view_status);
            convertView.setTag(holder);
        } else {
            holder = (LockDeviceViewHolder) convertView.getTag();
        }
        //设置状态：-1、0、1 或其它
        int status = devices.get(position).getStatus();
        // Because views are recycled, every branch sets each visibility explicitly; otherwise a
        // row that was hidden for status -1 would stay hidden when reused for another device.
        if (status == -1) {
            //状态为-1的设备，显示设备地址，隐藏状态和电量
            holder.statusView.setVisibility(View.GONE);
            holder.batteryView.setVisibility(View.GONE);
            holder.batteryText.setVisibility(View.GONE);
            String deviceAddr = devices.get(position).getDeviceAddr();
            holder.topText.setText(deviceAddr);
            holder.bottomText.setText(context.getString(R.string.unkown_pos));
        } else if (status == 0) {
            //未知名称的设备，显示设备ID
            String deviceId = devices.get(position).getDeviceId();
            // Blank or whitespace-only ids fall back to the unknown-device label.
            if (deviceId != null && deviceId.trim().length() > 0) {
                holder.topText.setText(deviceId);
            } else {
                holder.topText.setText(context.getString(R.string.unkown_device));
            }
            holder.bottomText.setText(context.getString(R.string.unkown_pos));
            holder.statusView.setBackgroundResource(R.drawable.status_0);
            holder.statusView.setVisibility(View.VISIBLE);
            holder.batteryView.setVisibility(View.VISIBLE);
            holder.batteryText.setVisibility(View.VISIBLE);
        } else {
            //设置名称
            String name = devices.get(position).getDeviceName();
            if (name != null && name.trim().length() > 0) {
                holder.topText.setText(name);
            } else {
                holder.topText.setText(context.getString(R.string.unkown_device));
            }
            //设置位置
            String pos = devices.get(position).getPosition();
            if (pos == null || pos.trim().length() == 0) {
                holder.bottomText.setText(context.getString(R.string.unkown_pos));
            } else {
                holder.bottomText.setText(pos);
            }
            // Status 1 gets one indicator; any status other than -1, 0 and 1 gets the other.
            if (status == 1) {
                holder.statusView.setBackgroundResource(R.drawable.status_2);
            } else {
                holder.statusView.setBackgroundResource(R.drawable.status_1);
            }
            // Name and location fallbacks mirror the status 0 branch: null or blank text shows the
            // unknown label.
            holder.statusView.setVisibility(View.VISIBLE);
            holder.batteryView.setVisibility(View.VISIBLE);
            holder.batteryText.setVisibility(View.VISIBLE);
        }
        //设置电量
        switch (devices.get(position).getBattery()) {
            // Battery levels 0 to 6 map to icons and percentages in uneven steps: 1 is 10%, then 2
            // to 6 go up by 20% each, e.g. level 3 shows 40%.
            case 0:
                holder.batteryText.setText("0%");
                holder.batteryView.setBackgroundResource(R.drawable.battery_0);
                break;
            case 1:
                holder.batteryText.setText("10%");
                holder.batteryView.setBackgroundResource(R.drawable.battery_10);
                break;
            case 2:
                holder.batteryText.setText("20%");
                holder.batteryView.setBackgroundResource(R.drawable.battery_20);
                break;
            case 3:
                holder.batteryText.setText("40%");
                holder.batteryView.setBackgroundResource(R.drawable.battery_40);
                break;
            case 4:
                holder.batteryText.setText("60%");
                holder.batteryView.setBackgroundResource(R.drawable.battery_60);
                break;
            case 5:
                holder.batteryText.setText("80%");
                holder.batteryView.setBackgroundResource(R.drawable.battery_80);
                break;
            case 6:
                holder.batteryText.setText("100%");
                holder.batteryView.setBackgroundResource(R.drawable.battery_100);
                break;
            // Any level outside 0 to 6, including negatives, shows as 100%.
            default:
                holder.batteryText.setText("100%");
                holder.batteryView.setBackgroundResource(R.drawable.battery_100);
                break;
        }
        return convertView;
    }

    private class LockDeviceViewHolder{

        TextView topText;

        TextView bottomText;

        TextView batteryText;

        View batteryView;

        View statusView;
    }
}
