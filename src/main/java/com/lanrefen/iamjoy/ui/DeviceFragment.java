/*
 * Renders one page of a device pager, either as an add-device tile or as the device at index pos
 * of the parent MyDeviceFragment's devInfoList. The "pos" and "max" arguments choose the case. The
 * last page (pos == max - 1), or any page when max is 1 or less, is the add tile; every other page
 * shows avatar, name, an offline overlay and a selection marker. ViewClick launches
 * AddNewDeviceActivity or DeviceInfoActivity through the parent with request code 1000. Tapping
 * rl_set makes the shown device current, both in shared preferences and in the parent's
 * current_udid, and then refreshes the parent's adapter.
 */
package com.lanrefen.iamjoy.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanrefen.iamjoy.R;
import com.lanrefen.iamjoy.model.DeviceInfoBean;
import com.lanrefen.iamjoy.model.DeviceBasicInfo;
import com.lanrefen.iamjoy.util.ImageLoaderUtils;
import com.lanrefen.iamjoy.util.Toaster;
import com.lanrefen.iamjoy.view.CircleImageView;
import com.unisound.unikar.karlibrary.util.SharedPreferencesHelper;

public class DeviceFragment extends Fragment {

    /**
     * Set in onAttach and used as the Context for intents, preferences, toasts-free transitions
     * and rightToLeft; the cast means the host activity must be a BaseActivity, or onAttach throws
     * ClassCastException.
     */
    private BaseActivity activity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (BaseActivity) activity;
    }
    private CircleImageView ivDevice;
    private CircleImageView view_offline;
    private RelativeLayout rl_set;
    private ImageView iv_select;
    private ImageView iv_set;
    private TextView tvDeviceName;
    private ImageView ivDeviceAdd;

    /**
     * Both activity launches call startActivityForResult on this parent rather than on the page,
     * so request code 1000 results are delivered to the parent fragment.
     */
    private MyDeviceFragment myDeviceFragment;

    public DeviceFragment() {
    }

    /**
     * The parent's devInfoList, deviceBasicInfoList, current_udid and adapter are read through this
     * reference. Pages built with the no-arg constructor leave it null and skip all device data.
     */
    public DeviceFragment(MyDeviceFragment myDeviceFragment) {
        this.myDeviceFragment = myDeviceFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_device, container, false);

        initView(view);

        // With max 3, positions 0 and 1 show devices and position 2 shows the add tile.
        int pos = getArguments().getInt("pos");
        int max = getArguments().getInt("max");
        // With max of 0 or 1 only the add tile is drawn, and the early return skips every read of
        // the parent's device data.
        if(max <= 1){
            ivDevice.setVisibility(View.GONE);
            iv_set.setVisibility(View.GONE);
            // INVISIBLE rather than GONE keeps rl_set's space in the layout, so the name and tile
            // stay where they sit on device pages.
            rl_set.setVisibility(View.INVISIBLE);
            ivDeviceAdd.setVisibility(View.VISIBLE);
            ivDeviceAdd.setImageResource(R.drawable.selector_device_add);
            // ViewClick dispatches on the clicked view's id, so one class serves the add tile and
            // the three device views alike.
            ivDeviceAdd.setOnClickListener(new ViewClick(pos));
            tvDeviceName.setText("添加新设备");
            return view;
        }
        if (pos == max - 1) {

            ivDevice.setVisibility(View.GONE);
            iv_set.setVisibility(View.GONE);
            rl_set.setVisibility(View.INVISIBLE);
            ivDeviceAdd.setVisibility(View.VISIBLE);
            ivDeviceAdd.setImageResource(R.drawable.selector_device_add);
            ivDeviceAdd.setOnClickListener(new ViewClick(pos));
            tvDeviceName.setText("添加新设备");

        }else {
            // The stock image stays when no avatar URL is set; the URL load below also passes it
            // as the fallback image.
            ivDevice.setImageResource(R.drawable.im_device);
            ivDevice.setVisibility(View.VISIBLE);
            ivDevice.setOnClickListener(new ViewClick(pos));
            view_offline.setOnClickListener(new ViewClick(pos));
            iv_set.setOnClickListener(new ViewClick(pos));
            iv_set.setVisibility(View.VISIBLE);
            rl_set.setVisibility(View.VISIBLE);
            ivDeviceAdd.setVisibility(View.GONE);
            // If the parent's list holds fewer entries than pos needs, the page keeps the stock
            // image with no name, offline state, marker or rl_set handler.
            if (myDeviceFragment != null && myDeviceFragment.devInfoList != null && pos < myDeviceFragment.devInfoList.size()) {
                final DeviceInfoBean.DeviceInfo deviceInfo = myDeviceFragment.devInfoList.get(pos);
                if (myDeviceFragment != null && myDeviceFragment.deviceBasicInfoList != null) {
                    // Status is matched by udid and the break stops at the first match; with no
                    // match, view_offline keeps the visibility its layout gives it.
                    for (DeviceBasicInfo deviceStatus : myDeviceFragment.deviceBasicInfoList) {
                        if(deviceInfo.getUdid().equals(deviceStatus.getUdid())){
                            // online == 2 means the device is offline
                            if(deviceStatus.getOnline() == 2){
                                view_offline.setVisibility(View.VISIBLE);
                            }else{
                                view_offline.setVisibility(View.GONE);
                            }
                            break;
                        }
                    }
                }

                if(deviceInfo.getNickName() != null && !deviceInfo.getNickName().equals("")){
                    tvDeviceName.setText(deviceInfo.getNickName());
                }else{
                    // Fallback name is the prefix plus the udid's last four characters, e.g. udid
                    // "AB12CD34EF56" gives "设备EF56"; the udid must hold at least four characters
                    // or substring throws.
                    tvDeviceName.setText("设备"+deviceInfo.getUdid().substring(deviceInfo.getUdid().length()-4));
                }
                if(deviceInfo.getAvatarURL() != null && !deviceInfo.getAvatarURL().equals("")){
                    ImageLoaderUtils.getInstance().getImgFromNetByUrl(deviceInfo.getAvatarURL(),ivDevice,R.drawable.im_device);
                }
                // Marks this page as the selected device when its udid equals the parent's
                // current_udid.
                if(myDeviceFragment.current_udid.equals(deviceInfo.getUdid())){
                    iv_select.setImageResource(R.drawable.device_icon_select2);
                }else{
                    iv_select.setImageResource(R.drawable.device_icon_select1);
                }
                rl_set.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Persists the choice before updating the parent, so it can be read back
                        // later through SharedPreferencesHelper.getUdId, as HistoryFragment does.
                        SharedPreferencesHelper.setUdId(activity, deviceInfo.getUdid());
                        myDeviceFragment.current_udid = deviceInfo.getUdid();
                        // current_udid was just set to this udid, so this test takes the select2
                        // branch.
                        if(myDeviceFragment.current_udid.equals(deviceInfo.getUdid())){
                            iv_select.setImageResource(R.drawable.device_icon_select2);
                        }else{
                            iv_select.setImageResource(R.drawable.device_icon_select1);
                        }
                        // Other pages set their marker only in onCreateView, so the refresh of the
                        // parent's adapter is what can bring their markers up to date.
                        if(myDeviceFragment != null && myDeviceFragment.adapter != null){
                            myDeviceFragment.adapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        }

        return view;
    }

    /**
     * Must run before anything else in onCreateView, since every branch there touches these
     * fields; the avatar gets a 10-pixel ring and the offline overlay none.
     */
    private void initView(View view) {
        ivDevice = (CircleImageView) view.findViewById(R.id.ivDevice);
        ivDevice.setBorderWidth(10);
        view_offline = (CircleImageView) view.findViewById(R.id.view_offline);
        view_offline.setBorderWidth(0);
        rl_set = (RelativeLayout) view.findViewById(R.id.rl_set);
        iv_select = (ImageView) view.findViewById(R.id.iv_select);
        iv_set = (ImageView) view.findViewById(R.id.iv_set);
        tvDeviceName = (TextView) view.findViewById(R.id.tvDeviceName);
        ivDeviceAdd = (ImageView) view.findViewById(R.id.ivDeviceAdd);
    }

    /**
     * pos is fixed when the listener is made, but the parent's list is read only at click time, so
     * the udid sent is whatever sits at pos then.
     */
    class ViewClick implements View.OnClickListener {

        private int pos;

        public ViewClick(int pos) {
            this.pos = pos;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // Without a parent fragment the add tile ignores clicks.
                case R.id.ivDeviceAdd:
                    if (myDeviceFragment != null) {
                        Intent intent = new Intent(activity, AddNewDeviceActivity.class);
                        myDeviceFragment.startActivityForResult(intent,1000);
                        activity.rightToLeft();
                    }
                    break;
                case R.id.ivDevice:
                case R.id.iv_set:
                case R.id.view_offline:
                        // The break sits inside the if, so the toast shows only when there is no
                        // parent, no list, or pos is past its end.
                        if(myDeviceFragment != null && myDeviceFragment.devInfoList != null && pos < myDeviceFragment.devInfoList.size()){
                            Intent intent = new Intent(activity, DeviceInfoActivity.class);
                            intent.putExtra("udid",myDeviceFragment.devInfoList.get(pos).getUdid());
                            myDeviceFragment.startActivityForResult(intent,1000);
                            activity.rightToLeft();
                            break;
                        }
                        Toaster.showShortToast(getActivity(), "请重新选择设备");
                    break;
            }

        }

    }
}
