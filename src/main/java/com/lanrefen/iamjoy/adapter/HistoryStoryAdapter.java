/*
 * Binds play-history rows to name and artist, and draws the name in a highlight colour for the one
 * row at selectedIndex. The list field is public and shared by reference, so edits made through it
 * show after notifyDataSetChanged; setSelectedIndex redraws by itself.
 */
package com.lanrefen.iamjoy.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanrefen.iamjoy.R;
import com.lanrefen.iamjoy.dao.HistoryStory;

import java.util.List;

/**
 * The play history; the selected row is highlighted. HistoryFragment reorders list in place.
 */
public class HistoryStoryAdapter extends BaseAdapter {

    private Context context;
    public List<HistoryStory> list;
    /**
     * -1 matches no position, so no row is highlighted until setSelectedIndex is called.
     */
    private int selectedIndex = -1;

    public HistoryStoryAdapter(Context context, List<HistoryStory> list) {
        this.context = context;
        this.list = list;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
        // Redraws every visible row so the old highlight is cleared and the new one drawn.
        notifyDataSetChanged();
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
            convertView = LayoutInflater.from(context).inflate(R.layout.item_history_story, parent, false);
            holder = new ViewHolder();
            holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
            holder.tv_artist = (TextView) convertView.findViewById(R.id.tv_artist);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        HistoryStory item = list.get(position);
        holder.tv_name.setText(item.getN());
        holder.tv_artist.setText(item.getArtist());
        // Both branches set a colour because rows are recycled: a row that was highlighted would
        // otherwise keep the highlight when reused for another position.
        holder.tv_name.setTextColor(position == selectedIndex ? Color.parseColor("#ff505f") : Color.parseColor("#202020"));
        return convertView;
    }

    static class ViewHolder {
        TextView tv_name;
        TextView tv_artist;
    }
}
