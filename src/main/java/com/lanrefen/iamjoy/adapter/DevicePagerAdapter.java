package com.lanrefen.iamjoy.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.View;

import com.lanrefen.iamjoy.model.DeviceInfoBean;
import com.lanrefen.iamjoy.ui.BaseActivity;
import com.lanrefen.iamjoy.ui.DeviceFragment;
import com.lanrefen.iamjoy.ui.MyDeviceFragment;

import java.util.List;

/**
 * Pages of the device pager: one DeviceFragment per page, which binds the page itself (device
 * pages first, the add tile last). MyDeviceFragment keeps one placeholder view per page in
 * pages, so the page count is the size of that list; the views themselves are not shown.
 */
public class DevicePagerAdapter extends FragmentStatePagerAdapter {

    private List<View> pages;
    private MyDeviceFragment fragment;

    public DevicePagerAdapter(List<View> pages, MyDeviceFragment fragment, BaseActivity activity) {
        super(activity.getSupportFragmentManager());
        this.pages = pages;
        this.fragment = fragment;
    }

    @Override
    public Fragment getItem(int i) {
        DeviceFragment deviceFragment = new DeviceFragment(fragment);
        Bundle bundle = new Bundle();
        bundle.putInt("pos", i);
        bundle.putInt("max", fragment.deviceTotal);
        deviceFragment.setArguments(bundle);
        return deviceFragment;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    /**
     * Every page is built again on notifyDataSetChanged, with the current data.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    /**
     * Puts the device at index first and keeps this order as the fragment's sorted copy, which
     * flushViewDatas() restores.
     */
    public void sortData(int index) {
        List<DeviceInfoBean.DeviceInfo> list = fragment.devInfoList;
        if (list == null || index < 0 || index >= list.size()) {
            return;
        }
        list.add(0, list.remove(index));
        fragment.sortListData(list);
    }
}
