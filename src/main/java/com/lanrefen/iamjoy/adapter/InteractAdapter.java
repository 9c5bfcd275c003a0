/*
 * Binds UdidMoment records to rows of formatted time, robot label and spoken text, and caches the
 * three views in a ViewHolder tag so recycled rows skip findViewById. The list is held by
 * reference. The adapter never changes it and reads its size and items at draw time.
 */
package com.lanrefen.iamjoy.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanrefen.iamjoy.R;
import com.lanrefen.iamjoy.model.UdidMoment;
import com.lanrefen.iamjoy.util.Utils;

import java.util.List;

/**
 * What the child said to the robots: time, robot and text. The list is shared with
 * InteractFragment.
 */
public class InteractAdapter extends BaseAdapter {

    private Context context;
    private List<UdidMoment> list;

    public InteractAdapter(Context context, List<UdidMoment> list) {
        this.context = context;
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
        // The holder is created only with a freshly inflated row. A recycled row must carry one in
        // its tag, which holds as long as every row comes from this method.
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_interact, parent, false);
            holder = new ViewHolder();
            holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
            holder.tv_robot = (TextView) convertView.findViewById(R.id.tv_robot);
            holder.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        UdidMoment item = list.get(position);
        // The moment's stored time value is formatted by Utils.getTimeByLongStr, so the row shows
        // text rather than the raw number.
        holder.tv_time.setText(Utils.getTimeByLongStr(item.getTime()));
        // The moments carry no nickname, so the robot is always "设备" and the udid's last four.
        holder.tv_robot.setText(Utils.deviceName(null, item.getUdid()));
        holder.tv_content.setText(item.getContent());
        return convertView;
    }

    static class ViewHolder {
        TextView tv_time;
        TextView tv_robot;
        TextView tv_content;
    }
}
