/*
 * Shows the player's playing list as name and artist rows inside MusicActivity's popup, highlights
 * the row at selectedIndex and hands a tapped row back to the activity. A tap calls
 * MusicActivity.play with the item and its position, and the activity can mark the current row
 * with setSelectedIndex.
 */
package com.lanrefen.iamjoy.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanrefen.iamjoy.R;
import com.lanrefen.iamjoy.model.PlayerList;
import com.lanrefen.iamjoy.ui.MusicActivity;

import java.util.List;

/**
 * The playing list in the player's list popup; the current item is highlighted and a tap plays
 * the row.
 */
public class MusicAdapter extends BaseAdapter {

    private MusicActivity activity;
    private List<PlayerList.PlayingItemVO> list;
    /**
     * -1 is no position, so nothing is highlighted until a selection is set.
     */
    private int selectedIndex = -1;

    public MusicAdapter(MusicActivity activity, List<PlayerList.PlayingItemVO> list) {
        this.activity = activity;
        this.list = list;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
        // Redraws the visible rows so the old highlight is cleared.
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_music, parent, false);
            holder = new ViewHolder();
            holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
            holder.tv_artist = (TextView) convertView.findViewById(R.id.tv_artist);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final PlayerList.PlayingItemVO item = list.get(position);
        holder.tv_name.setText(item.getName());
        holder.tv_artist.setText(item.getArtist());
        // Both colours are set so that a recycled row drops a stale highlight.
        holder.tv_name.setTextColor(position == selectedIndex ? Color.parseColor("#00b7ee") : Color.parseColor("#202020"));
        // A new listener is set on every bind and captures this position's item, so a recycled row
        // never plays the item it showed before.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.play(item, position);
            }
        });
        return convertView;
    }

    static class ViewHolder {
        TextView tv_name;
        TextView tv_artist;
    }
}
