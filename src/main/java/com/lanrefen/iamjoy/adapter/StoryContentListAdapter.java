/*
 * Binds AudioContent items to numbered rows of index, name and artist, and colours index and name
 * together for the row at selectedIndex. The list is held by reference, so changes to it show
 * after notifyDataSetChanged, which setSelectedIndex calls itself.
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
import com.lanrefen.iamjoy.model.AudioContent;

import java.util.List;

/**
 * A numbered list of audio (an album, the favourites, search results); the selected row is
 * highlighted.
 */
public class StoryContentListAdapter extends BaseAdapter {

    private Context context;
    private List<AudioContent> list;
    /**
     * -1 leaves every row in the normal colour.
     */
    private int selectedIndex = -1;

    public StoryContentListAdapter(Context context, List<AudioContent> list) {
        this.context = context;
        this.list = list;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
        // Redraws so the previous highlight is removed.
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
            convertView = LayoutInflater.from(context).inflate(R.layout.item_story_content_list, parent, false);
            holder = new ViewHolder();
            holder.tv_index = (TextView) convertView.findViewById(R.id.tv_index);
            holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
            holder.tv_artist = (TextView) convertView.findViewById(R.id.tv_artist);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        AudioContent item = list.get(position);
        // Numbers start at one: position 0 shows "1" and position 9 shows "10".
        holder.tv_index.setText(String.valueOf(position + 1));
        holder.tv_name.setText(item.getN());
        holder.tv_artist.setText(item.getArtist());
        // Computed once and applied to both index and name; the artist keeps its layout colour.
        // Setting it on every bind clears a stale highlight left on a recycled row.
        int color = position == selectedIndex ? Color.parseColor("#ff505f") : Color.parseColor("#202020");
        holder.tv_index.setTextColor(color);
        holder.tv_name.setTextColor(color);
        return convertView;
    }

    static class ViewHolder {
        TextView tv_index;
        TextView tv_name;
        TextView tv_artist;
    }
}
