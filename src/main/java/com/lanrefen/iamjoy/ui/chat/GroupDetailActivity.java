/*
 * Shows one chat group's people and devices. The group and its members come from the Hyphenate
 * group manager, and names and devices come from two backend HTTP queries. onCreate checks the
 * "groupId" extra, and initView starts updateGroupInfo. That reloads the group on a worker thread
 * and requests user info, and the shared okCallBack fills the people row and then requests
 * devices, whose reply fills the device row and binds the list. The exit button dissolves or
 * leaves the group, and device add or remove screens started with request 1000 trigger a reload
 * when they return 1001.
 */
package com.lanrefen.iamjoy.ui.chat;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanrefen.iamjoy.R;
import com.lanrefen.iamjoy.adapter.GroupMemberAdapter;
import com.lanrefen.iamjoy.model.BaseResponseBean;
import com.lanrefen.iamjoy.model.GroupDeviceInfoBean;
import com.lanrefen.iamjoy.model.GroupMemberInfo;
import com.lanrefen.iamjoy.model.QRCodeInfo;
import com.lanrefen.iamjoy.model.UserInfo;
import com.lanrefen.iamjoy.model.UserInfoBean;
import com.lanrefen.iamjoy.ui.BaseActivity;
import com.lanrefen.iamjoy.util.JsonParseUtil;
import com.lanrefen.iamjoy.util.QRCodeUtil;
import com.lanrefen.iamjoy.util.Toaster;
import com.lanrefen.iamjoy.util.UserInfoUtils;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMMessage.ChatType;
import com.hyphenate.exceptions.HyphenateException;
import com.unisound.unikar.karlibrary.okhttp.HttpUtils;
import com.unisound.unikar.karlibrary.okhttp.OkHttpUtils;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Implements OnClickListener so the back arrow, edit icon and exit button all route into one
 * onClick switch on view id.
 */
public class GroupDetailActivity extends BaseActivity implements OnClickListener{


	private String groupId;
	/**
	 * Starts as the locally cached group and is replaced by the server copy on every reload; owner
	 * checks across the class read this field.
	 */
	private EMGroup group;
	private ListView lv_member;
	AlertDialog mManage;

	/**
	 * Request tags passed to HttpUtils and handed back to okCallBack.onResponse, which compares
	 * them to tell the three replies apart.
	 */
	private final String QUERY_DEVICE = "query_device";
	private final String GETUSERINFO = "get_user_info";
	private final String DELETEGROUP = "delete_group";

	/**
	 * Always two rows after a reload: index 0 holds people and index 1 holds devices, each ending
	 * in blank GroupMemberInfo entries for the adapter.
	 */
	private List<List<GroupMemberInfo>> groupMemberInfo = new ArrayList<>();
	/**
	 * Udids from the last device reply, passed to ManagerDeviceActivity so it knows which devices
	 * are already in the group.
	 */
	private List<String> device_list = new ArrayList<>();



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The inflated view has no parent and is added into the rl_body container already on
		// screen, so later findViewById calls reach its views.
		View contentView = getLayoutInflater().inflate( R.layout.em_activity_group_detail,null);

		RelativeLayout layoutBody = (RelativeLayout) findViewById(R.id.rl_body);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		layoutBody.addView(contentView,params);

		findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
		findViewById(R.id.rl_right).setVisibility(View.VISIBLE);

		groupId = getIntent().getStringExtra("groupId");

		// A missing or empty id, or an id the local group cache does not know, closes the screen
		// before any view is wired.
		if(null==groupId || groupId.equals("")) {
			finish();
		} else {
			group = EMClient.getInstance().groupManager().getGroup(groupId);
			if(null==group) {
				finish();

			} else {
				initView();
			}
		}
	}

	private void initView() {

		TextView text_title = (TextView) findViewById(R.id.text_title);
		text_title.setText(getText(R.string.group_member));

		lv_member = (ListView) findViewById(R.id.lv_member);

		ImageView img_right = (ImageView) findViewById(R.id.img_right);
		img_right.setVisibility(View.VISIBLE);
		img_right.setImageResource(R.drawable.icon_edit);

		findViewById(R.id.btn_back).setOnClickListener(this);
		img_right.setOnClickListener(this);
		Button btn_exit = (Button) findViewById(R.id.btn_exit);
		btn_exit.setOnClickListener(this);

		// The owner sees a delete label and others see an exit label; onClick and exitGroup repeat
		// the same owner test to pick their behaviour.
		if(EMClient.getInstance().getCurrentUser().equals(group.getOwner())) {
			btn_exit.setText(getString(R.string.group_delete));
		} else {
			btn_exit.setText(getString(R.string.group_exit));
		}

		updateGroupInfo();

	}



	private void updateGroupInfo() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Rows are reset on every reload, so a repeat call from onActivityResult does not
				// append members twice.
				groupMemberInfo.clear();
				groupMemberInfo.add(new ArrayList<GroupMemberInfo>());
				groupMemberInfo.add(new ArrayList<GroupMemberInfo>());

				try {
					group = EMClient.getInstance().groupManager().getGroupFromServer(groupId);
				} catch (HyphenateException e) {
					e.printStackTrace();
				}

				// Builds a comma-separated account list starting with the owner, e.g. owner "a"
				// with members "b" and "c" gives "a,b,c".
				String karAccount = group.getOwner();

				if(group.getMemberCount() > 0) {
					for(String item : group.getMembers()) {
						karAccount = karAccount + "," + item;
					}
				}

				// The request is issued from the worker thread; its reply arrives in okCallBack
				// under the GETUSERINFO tag.
				getUserInfo(karAccount);



			}
		}).start();


	}

	private void getUserInfo(String karAccount) {

		HttpUtils.searchUserInfo(GroupDetailActivity.this,GETUSERINFO,karAccount,okCallBack);
	}

	public void back(View view) {
		finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pending lookups are cancelled by the same tags they were sent with.
		OkHttpUtils.getInstance().cancelTag(QUERY_DEVICE);
		OkHttpUtils.getInstance().cancelTag(GETUSERINFO);

	}


	@Override
	protected void receivedMsg(String message) {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.btn_back:
				finish();
				break;
			case R.id.img_right:
				Intent intent = new Intent(GroupDetailActivity.this, GroupInfoActivity.class);
				intent.putExtra("groupId", groupId);
				startActivity(intent);
				break;

			case R.id.btn_exit:
				// Only a non-owner posts a departure notice built from the current user's
				// nickname, and it is sent before the leave call runs.
				if (!EMClient.getInstance().getCurrentUser().equals(group.getOwner())) {
					sendTextMessage(UserInfoUtils.getUserInfo(GroupDetailActivity.this).getNickName() + "退出了群组",
							group);
				}
				exitGroup();
				break;

		}
	}

	private void exitGroup() {



		new Thread(new Runnable() {
			@Override
			public void run() {
				// Both branches report 1001 to the caller once the group call succeeds; when it
				// throws, the screen stays and says so. Only the owner's dissolve deletes the group
				// on the backend.
				if (EMClient.getInstance().getCurrentUser().equals(group.getOwner())) {
					try {
						EMClient.getInstance().groupManager().destroyGroup(groupId);//解散群组
					} catch (HyphenateException e) {
						e.printStackTrace();
						exitFailed();
						return;
					}
					// The result is set before finish so the caller receives 1001; the backend
					// delete is then sent, and its reply is only parsed in okCallBack.
					setResult(1001);
					finish();
					HttpUtils.deleteGroup(GroupDetailActivity.this,DELETEGROUP,groupId,okCallBack);
				} else {
					try {
						EMClient.getInstance().groupManager().leaveGroup(groupId);
					} catch (HyphenateException e) {
						e.printStackTrace();
						exitFailed();
						return;
					}
					setResult(1001);
					finish();
				}

			}
		}).start();

	}

	/**
	 * Called from the exit worker thread, so the toast is posted to the UI thread.
	 */
	private void exitFailed() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toaster.showShortToast(GroupDetailActivity.this, getString(R.string.request_error));
			}
		});
	}

	/**
	 * Sends a group text message with a nickName attribute and the type attribute "cmd_cg", which
	 * mark it as a system notice rather than a user chat line.
	 */
	protected void sendTextMessage(String content, EMGroup mEMGroup) {
		EMMessage message = EMMessage.createTxtSendMessage(content,
				mEMGroup.getGroupId());
		message.setAttribute("nickName", "系统");
		message.setAttribute("type", "cmd_cg");
		//send message
		if (message != null) {
			// Without GroupChat the message would be addressed as a one-to-one chat to the group
			// id.
			message.setChatType(ChatType.GroupChat);
			EMClient.getInstance().chatManager().sendMessage(message);
		}
	}


	/**
	 * Builds a fresh top-aligned dialog on each call; the complete button and the ll_view
	 * background both just dismiss it.
	 */
	private void managePopup() {

		mManage = new AlertDialog.Builder(GroupDetailActivity.this).create();
		mManage.show();

		Window window = mManage.getWindow();
		window.setGravity(Gravity.TOP);
		window.setContentView(R.layout.em_group_manage);

		Button btn_complete = (Button) window.findViewById(R.id.btn_complete);
		btn_complete.setText(R.string.complete);
		btn_complete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mManage.dismiss();
			}
		});

		window.findViewById(R.id.ll_view).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mManage.dismiss();

			}
		});

		// The three options match inviteMember, addDevice and removeDevice, each also dismissing
		// the dialog after launching.
		RelativeLayout rl_invite = (RelativeLayout) window.findViewById(R.id.rl_invite);
		rl_invite.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(GroupDetailActivity.this,InviteActivity.class);
				intent.putExtra("groupId", groupId);
				startActivity(intent);
				mManage.dismiss();
			}
		});

		RelativeLayout rl_add = (RelativeLayout) window.findViewById(R.id.rl_add);
		rl_add.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(GroupDetailActivity.this,ManagerDeviceActivity.class);
				intent.putExtra("groupId", groupId);
				// Type 0 opens the device screen for adding and type 1 for removing; both use
				// request code 1000, which onActivityResult checks.
				intent.putExtra("type", 0);
				// The cast holds because device_list is created as an ArrayList.
				intent.putStringArrayListExtra("device_list",(ArrayList<String>)device_list);
				startActivityForResult(intent,1000);
				mManage.dismiss();
			}
		});

		RelativeLayout rl_remove = (RelativeLayout) window.findViewById(R.id.rl_remove);
		rl_remove.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(GroupDetailActivity.this,ManagerDeviceActivity.class);
				intent.putExtra("groupId", groupId);
				intent.putExtra("type", 1);
				intent.putStringArrayListExtra("device_list",(ArrayList<String>)device_list);
				startActivityForResult(intent,1000);
				mManage.dismiss();
			}
		});

	}

	public void inviteMember() {
		Intent intent = new Intent(GroupDetailActivity.this,InviteActivity.class);
		intent.putExtra("groupId", groupId);
		startActivity(intent);
	}

	public void addDevice() {
		Intent intent = new Intent(GroupDetailActivity.this,ManagerDeviceActivity.class);
		intent.putExtra("groupId", groupId);
		intent.putExtra("type", 0);
		intent.putStringArrayListExtra("device_list",(ArrayList<String>)device_list);
		startActivityForResult(intent,1000);
	}

	public void removeDevice() {
		Intent intent = new Intent(GroupDetailActivity.this,ManagerDeviceActivity.class);
		intent.putExtra("groupId", groupId);
		intent.putExtra("type", 1);
		intent.putStringArrayListExtra("device_list",(ArrayList<String>)device_list);
		startActivityForResult(intent,1000);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only a device screen that reports 1001 causes a full reload of both rows.
		if (requestCode == 1000 && resultCode == 1001) {
			updateGroupInfo();
		}

	}

	private OkHttpUtils.OkCallBack okCallBack = new OkHttpUtils.OkCallBack() {
		@Override
		public void onBefore(Request request, Object tag) {

		}

		@Override
		public void onAfter(Object tag) {

		}

		@Override
		public void onError(Call call, Response response, Exception e, Object tag) {
			Toaster.showShortToast(GroupDetailActivity.this, getString(R.string.request_error));
		}

		@Override
		public void onResponse(Object response, Object tag) {

			// The device reply is only requested after the user-info branch has filled row 0, so
			// this branch binds the adapter with both rows ready.
			if(tag.toString().equals(QUERY_DEVICE)) {
				GroupDeviceInfoBean groupDeviceInfoBean = JsonParseUtil.json2Object(response.toString(), GroupDeviceInfoBean.class);
				if (groupDeviceInfoBean != null && groupDeviceInfoBean.getResult() != null) {
					GroupDeviceInfoBean.Group deviceGroup = null;
					// The reply can list several groups; only the entry whose id equals groupId is
					// used, and any others are ignored.
					device_list.clear();
					for (GroupDeviceInfoBean.Group item : groupDeviceInfoBean.getResult()) {
						if (item.getGroupId().equals(groupId)) {
							deviceGroup = item;
							break;
						}
					}

					if (deviceGroup != null) {
						for (GroupDeviceInfoBean.Group.GroupInfo item : deviceGroup.getDevices()) {
							GroupMemberInfo memberInfo = new GroupMemberInfo();
							memberInfo.setAvatarURL(item.getIcon());
							String device_nick_name = item.getNickname();
							if(device_nick_name == null || device_nick_name.equals("")) {
								// A blank nickname falls back to the fixed prefix plus the udid's
								// last four characters, e.g. udid "9F3A77C2" gives the prefix
								// followed by "77C2".
								device_nick_name = "设备" + item.getUdid().substring(item.getUdid().length()-4);
							}
							memberInfo.setNickName(device_nick_name);

							device_list.add(item.getUdid());

							groupMemberInfo.get(1).add(memberInfo);
						}
					}


					// An empty device row gets one blank entry; a non-empty one gets two, and the
					// adapter decides how blank entries are drawn.
					if(groupMemberInfo.get(1).size() == 0) {
						groupMemberInfo.get(1).add(new GroupMemberInfo());
					} else {
						groupMemberInfo.get(1).add(new GroupMemberInfo());
						groupMemberInfo.get(1).add(new GroupMemberInfo());
					}

					GroupMemberAdapter adapter = new GroupMemberAdapter(GroupDetailActivity.this, groupMemberInfo);
					lv_member.setAdapter(adapter);

				} else {
					// An unparsable device reply still binds the list, with people in row 0 and a
					// single blank device entry.
					groupMemberInfo.get(1).add(new GroupMemberInfo());

					GroupMemberAdapter adapter = new GroupMemberAdapter(GroupDetailActivity.this, groupMemberInfo);
					lv_member.setAdapter(adapter);
				}
			} else if(tag.toString().equals(GETUSERINFO)) {
				UserInfoBean userInfoBean = JsonParseUtil.json2Object(response.toString(), UserInfoBean.class);
				if(userInfoBean != null && userInfoBean.getUserInfo() != null && userInfoBean.getUserInfo().size() > 0) {
					for(UserInfo item : userInfoBean.getUserInfo()) {
						GroupMemberInfo memberInfo = new GroupMemberInfo();
						memberInfo.setAvatarURL(item.getAvatarURL());
						memberInfo.setNickName(item.getNickName());

						// The owner is inserted at index 0, so it heads the list whatever order
						// the server returns.
						if(group.getOwner().equals(item.getKarAccount())) {
							groupMemberInfo.get(0).add(0,memberInfo);
						} else {
							groupMemberInfo.get(0).add(memberInfo);
						}

					}

					// One trailing blank entry closes the people row before devices are requested.
					groupMemberInfo.get(0).add(new GroupMemberInfo());

					HttpUtils.queryDevice(GroupDetailActivity.this,QUERY_DEVICE,groupId,okCallBack);

				} else {
					// On this failure no device query is sent and the list is not bound.
					Toaster.showShortToast(GroupDetailActivity.this,"获取成员信息失败");
				}
			} else if(tag.toString().equals(DELETEGROUP)) {
				BaseResponseBean bean = JsonParseUtil.json2Object(response.toString(), BaseResponseBean.class);
			}
		}
	};

	/**
	 * Shows a full-screen popup whose QR code is built on a worker thread and set on the UI thread
	 * once the bitmap exists.
	 */
	public void showQRDialog() {


		View view = LayoutInflater.from(this)
				.inflate(R.layout.dialog_qr_code, null);

		final PopupWindow qr_dialog = new PopupWindow(view);

		TextView tv_group_name = (TextView) view.findViewById(R.id.tv_group_name);
		tv_group_name.setText(group.getGroupName());
		ImageView iv_qr = (ImageView) view.findViewById(R.id.iv_qr);

		new Thread(new Runnable() {
			@Override
			public void run() {
				QRCodeInfo qrCodeInfo = new QRCodeInfo();
				qrCodeInfo.setVersion("1.0.0");
				qrCodeInfo.setDataType("groupInfo");

				QRCodeInfo.QRCodeData qrCodeData = new QRCodeInfo.QRCodeData();
				qrCodeData.setContent(group.getGroupName());
				qrCodeData.setGroupId(groupId);
				qrCodeInfo.setData(qrCodeData);


				// The encoded text is the JSON of a QRCodeInfo with version, dataType "groupInfo",
				// the group name and groupId, drawn at 200 by 200 pixels.
				Bitmap bitmap = QRCodeUtil.createQRImage(JsonParseUtil.object2Json(qrCodeInfo),200,200,null);

				if (bitmap != null) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							iv_qr.setImageBitmap(bitmap);
						}
					});

				}
			}
		}).start();




		// Any touch on the popup's content dismisses it, and returning true consumes the touch.
		view.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				qr_dialog.dismiss();
				return true;
			}
		});

		qr_dialog.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		qr_dialog.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		qr_dialog.setTouchable(true);
		qr_dialog.setFocusable(true);
		qr_dialog.setOutsideTouchable(true);
		// A background drawable is set so outside touches and focus take effect on older platform
		// versions; being transparent, it leaves the layout's own look unchanged.
		ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
		qr_dialog.setBackgroundDrawable(dw);



		// Anchored to the decor view and centred; with MATCH_PARENT sizes it covers the whole
		// window.
		qr_dialog.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
	}
}
