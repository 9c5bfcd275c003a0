/*
 * Shows interaction records for the devices bound to the user in a pull-to-refresh list. Each
 * resume first asks for the bound devices. That reply stores their IDs and then requests the first
 * history page. Every request shares one callback, and the request tag picks the branch that
 * handles the reply. A pull down puts older rows at the top, while a pull up reloads the first
 * page and appends only rows not yet held. offset and startTime carry the paging state from one
 * request to the next.
 */
package com.lanrefen.iamjoy.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.andview.refreshview.XRefreshView;
import com.lanrefen.iamjoy.R;
import com.lanrefen.iamjoy.adapter.InteractAdapter;
import com.lanrefen.iamjoy.model.MyDeviceBean;
import com.lanrefen.iamjoy.model.UdidMoment;
import com.lanrefen.iamjoy.model.UdidMomentBean;
import com.lanrefen.iamjoy.util.JsonParseUtil;
import com.lanrefen.iamjoy.util.SharedPreferencesUtils;
import com.lanrefen.iamjoy.util.Toaster;
import com.lanrefen.iamjoy.util.Utils;
import com.unisound.unikar.karlibrary.okhttp.HttpUtils;
import com.unisound.unikar.karlibrary.okhttp.OkHttpUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 互动页面，展示已绑定设备的互动记录
 */
public class InteractFragment extends BaseFragment {

    /**
     * Set in onAttach and passed to every HttpUtils call, so no request may start before the
     * fragment is attached.
     */
    protected Activity mActivity;
    private View view;
    private ListView listView;
    private RelativeLayout rl_nothing;
    private XRefreshView refreshView;           //可刷新界面

    /**
     * The same list object is given to the adapter, so changes show once notifyDataSetChanged
     * runs; rows are added but never removed here.
     */
    private List<UdidMoment> historyList = new ArrayList<UdidMoment>();
    /**
     * Count of rows held after the last reply, sent as the paging offset; zeroed before each
     * first-page request.
     */
    private int offset = 0;
    /**
     * Time bound sent with each history request; empty means no bound.
     */
    private String startTime = "";
    /**
     * JSON form of the bound device IDs, built in the MYDEVICE branch; history requests sent
     * before that carry an empty value.
     */
    private String udidList = "";

    private InteractAdapter adapter;

    /**
     * Each tag names a request and also selects the callback branch that handles its reply. They
     * are this fragment's own, as onDestroy cancels them while other screens' requests go on.
     */
    private final String GET_HISTORY = "get_history";
    private final String GET_HISTORY_MORE = "get_history_more";
    private final String MYDEVICE = "interact_my_device";


    public InteractFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        // The inflated view is kept in a field, so a second onCreateView returns it and initLayout
        // runs only once.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_interact, container, false);
            initLayout(view);
        }
        return view;
    }

    /**
     * Init the layout
     *
     * @param view
     */
    private void initLayout(View view) {
        view.findViewById(R.id.btn_back).setVisibility(View.GONE);
        view.findViewById(R.id.rl_right).setVisibility(View.GONE);
        view.findViewById(R.id.btn_add).setOnClickListener(this);
        ((TextView) view.findViewById(R.id.text_title)).setText(getString(R.string.home_interact));

        listView = (ListView) view.findViewById(R.id.listView);
        rl_nothing = (RelativeLayout) view.findViewById(R.id.rl_nothing);
        refreshView = (XRefreshView) view.findViewById(R.id.custom_view);

        refreshView.setPullRefreshEnable(true);
        refreshView.setPullLoadEnable(true);
        refreshView.setMoveHeadWhenDisablePullRefresh(false);
        refreshView.setAutoRefresh(false);

        refreshView.setXRefreshViewListener(new XRefreshView.SimpleXRefreshListener() {
            @Override
            public void onRefresh(boolean isPullDown) {
                // The top row is the newest in position 0, so its time becomes the bound for
                // fetching entries before it; with no rows, startTime keeps its last value.
                if (historyList != null && historyList.size() > 0) {
                    startTime = Utils.getTimeByLongStr(historyList.get(0).getTime());
                }
                // Pull down fetches older entries under the MORE tag, and onAfter then stops the
                // refresh header.
                getHistory(GET_HISTORY_MORE);
            }

            @Override
            public void onLoadMore(boolean isSilence) {
                // Pull up restarts paging from the first page; rows already in historyList stay,
                // and the reply adds only rows not yet held.
                startTime = "";
                offset = 0;
                getHistory(GET_HISTORY);
            }

            @Override
            public void onRelease(float direction) {
                super.onRelease(direction);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (adapter != null) {
                }
            }
        });

        rl_nothing.setVisibility(View.GONE);
        refreshView.setVisibility(View.VISIBLE);
    }

    /**
     * Its reply, handled under MYDEVICE, is what starts the history request chain.
     */
    private void getMyBindDevice() {
        HttpUtils.getMyBindDevice(mActivity, MYDEVICE, okCallBack);
    }

    public void getHistory(String tag) {
        HttpUtils.getInteract(mActivity, offset, startTime, udidList, tag, okCallBack);
    }

    /**
     * OkHttpRequest回调函数
     */
    private OkHttpUtils.OkCallBack okCallBack = new OkHttpUtils.OkCallBack() {
        @Override
        public void onBefore(Request request, Object tag) {

        }

        @Override
        public void onAfter(Object tag) {
            // Each tag stops the gesture that sent it: GET_HISTORY comes from pull up,
            // GET_HISTORY_MORE from pull down.
            if (tag.equals(GET_HISTORY)) {
                refreshView.stopLoadMore();
            } else if (tag.equals(GET_HISTORY_MORE)) {
                refreshView.stopRefresh();
            }
        }

        @Override
        public void onError(Call call, Response response, Exception e, Object tag) {
            Toaster.showShortToast(mActivity, getString(R.string.request_error));
        }

        @Override
        public void onResponse(Object response, Object tag) {

            if (tag.equals(GET_HISTORY)) {

                UdidMomentBean udidMomentBean = JsonParseUtil.json2Object(response.toString(), UdidMomentBean.class);
                if (udidMomentBean == null || udidMomentBean.getErr() != 0) {
                    Toaster.showShortToast(mActivity, getString(R.string.request_error));
                    return;
                }
                // Keeps the lexicographically smaller of the two strings. For example, with
                // startTime "B" and a reply of "A", "B".compareTo("A") > 0, so startTime becomes
                // "A".
                if (startTime.equals("") || (startTime.compareTo(udidMomentBean.getStartTime())) > 0) {
                    startTime = udidMomentBean.getStartTime();
                }
                if (udidMomentBean.getList() != null) {
                    if (historyList == null || historyList.size() == 0) {
                        historyList.addAll(udidMomentBean.getList());
                        // The reply's rows go into historyList, which the adapter shares, and are
                        // reversed there, so rows run opposite to the response order.
                        Collections.reverse(historyList);
                    } else {
                        List<UdidMoment> newUdidMoment = udidMomentBean.getList();
                        // The reply list is reversed in place, then each item not already held (by
                        // equals) goes at the end. A reply [a, b, c] with b held adds c, then a.
                        Collections.reverse(newUdidMoment);
                        for (UdidMoment item : newUdidMoment) {
                            if (!historyList.contains(item)) {
                                historyList.add(item);
                            }
                        }
                    }
                    // Duplicates are skipped, so offset counts distinct rows held, not rows
                    // received.
                    offset = historyList.size();

                    // Pull down is the gesture that loads older rows, so the last page turns it
                    // off until onResume turns it on again.
                    if (udidMomentBean.isLastPage()) {
                        refreshView.setPullRefreshEnable(false);
                    }

                    if (adapter == null) {
                        adapter = new InteractAdapter(mActivity, historyList);
                        listView.setAdapter(adapter);
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                    // Scrolls to the bottom row; with one row there is nothing to scroll.
                    if (historyList.size() > 1) {
                        listView.setSelection(historyList.size() - 1);
                    }
                    if (historyList.size() == 0) {
                        rl_nothing.setVisibility(View.VISIBLE);
                        refreshView.setVisibility(View.GONE);
                    }
                } else {
                    rl_nothing.setVisibility(View.VISIBLE);
                    refreshView.setVisibility(View.GONE);
                    refreshView.setPullRefreshEnable(false);
                }
            } else if (tag.equals(GET_HISTORY_MORE)) {
                UdidMomentBean udidMomentBean = JsonParseUtil.json2Object(response.toString(), UdidMomentBean.class);
                if (udidMomentBean == null || udidMomentBean.getErr() != 0) {
                    Toaster.showShortToast(mActivity, getString(R.string.request_error));
                    return;
                }
                // Unlike the first-page branch, the reply's start time always replaces the current
                // one here.
                startTime = udidMomentBean.getStartTime();
                if (udidMomentBean.getList() != null) {

                        List<UdidMoment> moreUdidMoment = udidMomentBean.getList();
                        for (UdidMoment item : moreUdidMoment) {
                            if (!historyList.contains(item)) {
                                // Inserting each item at index 0 reverses the reply's order above
                                // the old rows. A reply [a, b] over [x] gives [b, a, x].
                                historyList.add(0,item);
                            }
                        }
                    // Rows added at the top also advance offset, so it stays equal to the number
                    // of rows held.
                    offset = historyList.size();

                    if (adapter == null) {
                        adapter = new InteractAdapter(mActivity, historyList);
                        listView.setAdapter(adapter);
                        if (historyList.size() == 0) {
                            rl_nothing.setVisibility(View.VISIBLE);
                            refreshView.setVisibility(View.GONE);
                        }
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                    if (udidMomentBean.isLastPage()) {
                        refreshView.setPullRefreshEnable(false);
                    }

                } else {
                    // No older entries: rows already shown stay.
                    if (historyList.size() == 0) {
                        rl_nothing.setVisibility(View.VISIBLE);
                        refreshView.setVisibility(View.GONE);
                    }
                    refreshView.setPullRefreshEnable(false);
                }
            } else if (tag.toString().equals(MYDEVICE)) {
                MyDeviceBean myDeviceBean = null;
                if (response != null) {
                    myDeviceBean = JsonParseUtil.json2Object(response.toString(), MyDeviceBean.class);
                }
                // A reply that is missing or has no device set is treated the same as having no
                // devices: the empty view shows and pull down is turned off.
                if (myDeviceBean == null || myDeviceBean.getSet() == null) {
                    rl_nothing.setVisibility(View.VISIBLE);
                    refreshView.setVisibility(View.GONE);
                    refreshView.setPullRefreshEnable(false);
                    return;
                }
                Log.e("size = ", "" + myDeviceBean.getSet().size());
                int size = myDeviceBean.getSet().size();

                if (size == 0) {
                    rl_nothing.setVisibility(View.VISIBLE);
                    refreshView.setVisibility(View.GONE);
                    refreshView.setPullRefreshEnable(false);
                } else {
                    String udid = "";
                    for (MyDeviceBean.Udid item : myDeviceBean.getSet()) {
                        udid += item.getUdid() + ",";
                    }
                    // Drops the trailing comma. Two devices "u1" and "u2" build "u1,u2," and give
                    // "u1,u2"; size > 0 means at least one comma is present.
                    udid = udid.substring(0, udid.length() - 1);
                    SharedPreferencesUtils.setUserUdid(mActivity, udid);
                    List<String> udid_list = new ArrayList<>();
                    for (MyDeviceBean.Udid item : myDeviceBean.getSet()) {
                        udid_list.add(item.getUdid());
                    }
                    udidList = JsonParseUtil.object2Json(udid_list);
                    // Paging is reset so the request asks for the first page for this device set.
                    startTime = "";
                    offset = 0;
                    getHistory(GET_HISTORY);
                }
            }

        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // An earlier empty reply may have hidden the list and turned off pull down, so both are
        // restored before the device list is fetched again.
        refreshView.setPullRefreshEnable(true);
        rl_nothing.setVisibility(View.GONE);
        refreshView.setVisibility(View.VISIBLE);
        // Runs on every resume, so a device bound in AddNewDeviceActivity shows up once the host
        // activity resumes.
        getMyBindDevice();

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending requests with these tags are cancelled so their callbacks do not reach views of
        // a destroyed fragment.
        OkHttpUtils.getInstance().cancelTag(MYDEVICE);
        OkHttpUtils.getInstance().cancelTag(GET_HISTORY);
        OkHttpUtils.getInstance().cancelTag(GET_HISTORY_MORE);
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_add:
                Intent add_intent = new Intent(mActivity, AddNewDeviceActivity.class);
                // Started through the activity, so request code 1000 goes to the activity's
                // onActivityResult, not this fragment's.
                mActivity.startActivityForResult(add_intent, 1000);
                mActivity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }
}
