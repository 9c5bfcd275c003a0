/*
 * Binds device entries to rows of a label and a check mark. A tap writes the row's udid into
 * MusicActivity.select_udid before closing the popup through dismissSelectPop. An entry with an
 * empty or null udid is labelled as playing on the phone; the others get Utils.deviceName from
 * nickname and udid.
 */
package com.lanrefen.iamjoy.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrefen.iamjoy.R;
import com.lanrefen.iamjoy.model.DeviceInfoBean;
import com.lanrefen.iamjoy.ui.MusicActivity;
import com.lanrefen.iamjoy.util.Utils;

import java.util.List;

/**
 * Where the player plays: the phone (udid "") or one of the bound devices. The current choice,
 * MusicActivity.select_udid, is marked; a tap makes the row's udid the choice.
 */
public class SelectDeviceAdapter extends BaseAdapter {

    private MusicActivity activity;
    private List<DeviceInfoBean.DeviceInfo> list;

    public SelectDeviceAdapter(MusicActivity activity, List<DeviceInfoBean.DeviceInfo> list) {
        this.activity = activity;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_select_device, parent, false);
            holder = new ViewHolder();
            holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
            holder.iv_check = (ImageView) convertView.findViewById(R.id.iv_check);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final DeviceInfoBean.DeviceInfo item = list.get(position);
        // Null is read as "", so an entry without a udid is also treated as the phone row, and a
        // tap stores "" rather than null.
        final String udid = item.getUdid() == null ? "" : item.getUdid();
        if (udid.equals("")) {
            holder.tv_name.setText(R.string.adapter_phone_play);
        } else {
            holder.tv_name.setText(Utils.deviceName(item.getNickName(), udid));
        }
        // If select_udid is null, no row is checked, since equals(null) is false. INVISIBLE rather
        // than GONE keeps the mark's space in every row.
        holder.iv_check.setVisibility(udid.equals(activity.select_udid) ? View.VISIBLE : View.INVISIBLE);
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The choice is stored before the popup is dismissed, and the adapter is not
                // refreshed here. The mark moves only when rows are bound again.
                activity.select_udid = udid;
                activity.dismissSelectPop();
            }
        });
        return convertView;
    }

    static class ViewHolder {
        TextView tv_name;
        ImageView iv_check;
    }
}
