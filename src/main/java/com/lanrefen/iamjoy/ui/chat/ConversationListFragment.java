/*
 * Lists the user's joined chat groups with each group's last message. Each onResume, and any
 * outside call, starts refresh: a worker thread fetches the groups from the server, reads each
 * local conversation's last message, and builds a new row list and a matching id list. Both are
 * swapped in together on the UI thread, so a tapped row's position always indexes the id of the
 * group shown in that row. The scan button opens the QR code screen.
 */
package com.lanrefen.iamjoy.ui.chat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.exceptions.HyphenateException;
import com.lanrefen.iamjoy.R;
import com.lanrefen.iamjoy.ui.BaseFragment;
import com.lanrefen.iamjoy.ui.ScanQRCodeActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The group tab: the joined groups with their last message. A tap opens the group's detail, the
 * scan button joins a group by its QR code.
 */
public class ConversationListFragment extends BaseFragment {

    private Activity mActivity;
    private View view;
    private ListView lv_conversation;
    private TextView tv_nothing;
    /**
     * Parallel to the adapter's rows: index i is the group of row i. Replaced only together with
     * the adapter in refresh.
     */
    private List<String> groupIds = new ArrayList<>();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_conversation_list, container, false);
        ((TextView) view.findViewById(R.id.text_title)).setText(getString(R.string.sb_group));
        view.findViewById(R.id.tv_scan).setOnClickListener(this);
        tv_nothing = (TextView) view.findViewById(R.id.tv_nothing);
        lv_conversation = (ListView) view.findViewById(R.id.lv_conversation);
        lv_conversation.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Intent intent = new Intent(mActivity, GroupDetailActivity.class);
                // Position indexes groupIds; for rows [A, B], tapping the second row opens B's
                // detail.
                intent.putExtra("groupId", groupIds.get(position));
                startActivity(intent);
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads each time the tab comes to the front, e.g. after returning from a group's detail
        // or from scanning.
        refresh();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_scan) {
            startActivity(new Intent(mActivity, ScanQRCodeActivity.class));
            mActivity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        }
    }

    /**
     * Reloads the joined groups and their last messages from the chat server on a worker thread.
     * HomeActivity calls it when a message arrives.
     */
    public void refresh() {
        // Before onAttach or onCreateView the needed fields are null, so an early call from
        // outside does nothing.
        if (view == null || mActivity == null) {
            return;
        }
        // Captured so the worker thread uses the activity seen at the start.
        final Activity activity = mActivity;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Built into fresh lists so that the lists on screen stay untouched until the
                // fetch has finished.
                final List<String> ids = new ArrayList<>();
                final List<Map<String, String>> rows = new ArrayList<>();
                try {
                    // A blocking server call, which is why refresh runs on its own thread.
                    List<EMGroup> groups = EMClient.getInstance().groupManager().getJoinedGroupsFromServer();
                    for (EMGroup group : groups) {
                        // A group whose conversation has no last message shows an empty second
                        // line.
                        String text = "";
                        EMMessage last = EMClient.getInstance().chatManager()
                                .getConversation(group.getGroupId()).getLastMessage();
                        if (last != null) {
                            text = last.getBody().getMessage();
                        }
                        Map<String, String> row = new HashMap<>();
                        row.put("name", group.getGroupName());
                        row.put("message", text);
                        rows.add(row);
                        ids.add(group.getGroupId());
                    }
                } catch (HyphenateException e) {
                    // The list shown before stays as it is.
                    e.printStackTrace();
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The fragment may have been detached while the request ran; its views are
                        // then left alone.
                        if (!isAdded()) {
                            return;
                        }
                        groupIds = ids;
                        lv_conversation.setAdapter(new SimpleAdapter(activity, rows, R.layout.screens_b_item_two_lines,
                                new String[]{"name", "message"}, new int[]{R.id.tv_name, R.id.tv_detail}));
                        // The empty hint shows only when the server returned zero groups.
                        tv_nothing.setVisibility(ids.isEmpty() ? View.VISIBLE : View.GONE);
                    }
                });
            }
        }).start();
    }
}
