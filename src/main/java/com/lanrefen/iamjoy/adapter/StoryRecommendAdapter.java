/*
 * Binds TagContentDB entries to grid cells of cover image and name, loading each cover from the
 * entry's uri through ImageLoaderUtils. tagContents is public and may be replaced or set to null
 * by its owner; a null list reports zero cells.
 */
package com.lanrefen.iamjoy.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrefen.iamjoy.R;
import com.lanrefen.iamjoy.dao.TagContentDB;
import com.lanrefen.iamjoy.util.ImageLoaderUtils;

import java.util.List;

/**
 * The recommended album grid: cover and name.
 */
public class StoryRecommendAdapter extends BaseAdapter {

    private Context context;
    public List<TagContentDB> tagContents;

    public StoryRecommendAdapter(Context context, List<TagContentDB> tagContents) {
        this.context = context;
        this.tagContents = tagContents;
    }

    @Override
    public int getCount() {
        // With a count of zero the grid never asks for a position, so getItem and getView need no
        // null check of their own.
        return tagContents == null ? 0 : tagContents.size();
    }

    @Override
    public Object getItem(int position) {
        return tagContents.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_story_recommend, parent, false);
            holder = new ViewHolder();
            holder.iv_cover = (ImageView) convertView.findViewById(R.id.iv_cover);
            holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        TagContentDB item = tagContents.get(position);
        holder.tv_name.setText(item.getName());
        // A cover request is made on every bind with the recycled ImageView, and
        // R.drawable.im_music_cover is passed to the loader as the default image.
        ImageLoaderUtils.getInstance().getImgFromNetByUrl(item.getUri(), holder.iv_cover, R.drawable.im_music_cover);
        return convertView;
    }

    static class ViewHolder {
        ImageView iv_cover;
        TextView tv_name;
    }
}
