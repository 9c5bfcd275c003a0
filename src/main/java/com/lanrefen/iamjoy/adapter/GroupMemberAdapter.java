package com.lanrefen.iamjoy.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanrefen.iamjoy.R;
import com.lanrefen.iamjoy.model.GroupMemberInfo;
import com.lanrefen.iamjoy.ui.chat.GroupDetailActivity;
import com.lanrefen.iamjoy.util.ImageLoaderUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Two rows of tiles, four a line: row 0 the members (owner first) and row 1 the group's devices.
 * The trailing blank entries GroupDetailActivity appends are action tiles: the last member entry
 * invites a member; the device row ends in "add" and, when it holds devices, "remove". Row 0 also
 * carries the group's QR-code button.
 */
public class GroupMemberAdapter extends BaseAdapter {

    private static final int COLUMNS = 4;

    private GroupDetailActivity activity;
    private List<List<GroupMemberInfo>> lists = new ArrayList<>();

    public GroupMemberAdapter(GroupDetailActivity activity, List<List<GroupMemberInfo>> lists) {
        this.activity = activity;
        // Copied, because the activity clears its lists on a worker thread when it reloads.
        for (List<GroupMemberInfo> list : lists) {
            this.lists.add(new ArrayList<>(list));
        }
    }

    @Override
    public int getCount() {
        return lists.size();
    }

    @Override
    public Object getItem(int position) {
        return lists.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_group_member, parent, false);
        }
        TextView tv_title = (TextView) convertView.findViewById(R.id.tv_title);
        TextView tv_qr = (TextView) convertView.findViewById(R.id.tv_qr);
        LinearLayout ll_tiles = (LinearLayout) convertView.findViewById(R.id.ll_tiles);
        tv_title.setText(position == 0 ? R.string.adapter_group_members : R.string.adapter_group_devices);
        tv_qr.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
        tv_qr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.showQRDialog();
            }
        });

        List<GroupMemberInfo> items = lists.get(position);
        // Members end in one blank entry; devices in one (no devices) or two.
        int blanks = position == 0 || items.size() == 1 ? 1 : 2;
        ll_tiles.removeAllViews();
        LinearLayout line = null;
        for (int i = 0; i < items.size(); i++) {
            if (i % COLUMNS == 0) {
                line = new LinearLayout(activity);
                line.setWeightSum(COLUMNS);
                ll_tiles.addView(line);
            }
            int blank = i - (items.size() - blanks);
            line.addView(tile(line, items.get(i), position, blank));
        }
        return convertView;
    }

    /**
     * A member or device tile, or for blank >= 0 the action tile of that blank entry.
     */
    private View tile(LinearLayout line, GroupMemberInfo item, final int row, int blank) {
        View tile = LayoutInflater.from(activity).inflate(R.layout.item_group_member_tile, line, false);
        ImageView iv_avatar = (ImageView) tile.findViewById(R.id.iv_avatar);
        TextView tv_sign = (TextView) tile.findViewById(R.id.tv_sign);
        TextView tv_name = (TextView) tile.findViewById(R.id.tv_name);
        if (blank < 0) {
            tv_sign.setVisibility(View.GONE);
            int defaultRes = row == 0 ? R.drawable.adapter_avatar_default : R.drawable.im_device;
            ImageLoaderUtils.getInstance().getImgFromNetByUrl(item.getAvatarURL(), iv_avatar, defaultRes);
            tv_name.setText(item.getNickName());
            return tile;
        }
        iv_avatar.setVisibility(View.GONE);
        final boolean remove = row == 1 && blank == 1;
        tv_sign.setText(remove ? "−" : "+");
        tv_name.setText(row == 0 ? R.string.sb_invite
                : remove ? R.string.sb_remove_device : R.string.sb_add_device);
        tile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (row == 0) {
                    activity.inviteMember();
                } else if (remove) {
                    activity.removeDevice();
                } else {
                    activity.addDevice();
                }
            }
        });
        return tile;
    }
}
