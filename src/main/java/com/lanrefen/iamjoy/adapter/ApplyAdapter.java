/*
 * Lists QRCodeInfo entries for a scanned code, one row each, showing the group's content text. The
 * list is held by reference, so a caller that changes it must call notifyDataSetChanged.
 */
package com.lanrefen.iamjoy.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanrefen.iamjoy.R;
import com.lanrefen.iamjoy.model.QRCodeInfo;

import java.util.List;

/**
 * The group read from a scanned QR code, shown before the user applies to join.
 */
public class ApplyAdapter extends BaseAdapter {

    private Context context;
    private List<QRCodeInfo> list;

    public ApplyAdapter(Context context, List<QRCodeInfo> list) {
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
        // A recycled row is reused as it is. Only the text below changes, so the name view is
        // looked up again on every bind.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_apply, parent, false);
        }
        TextView tv_group_name = (TextView) convertView.findViewById(R.id.tv_group_name);
        QRCodeInfo.QRCodeData data = list.get(position).getData();
        // A code with no data part still yields a row, with empty text, instead of failing on
        // getContent.
        tv_group_name.setText(data == null ? "" : data.getContent());
        return convertView;
    }
}
