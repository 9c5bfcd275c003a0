/*
 * Shows the story recommendation screen: a banner carousel with indicator dots, a row of category
 * tiles and a grid of albums, each of which opens another activity when tapped. initLayout sets up
 * the views, then initLocalData first fills all three sections from rows cached in the local
 * database. It then requests the same three lists from the server. One shared callback tells the
 * replies apart by request tag, redraws the matching section and replaces that type's cached rows.
 * onDestroy cancels any request still pending under those tags.
 */
package com.lanrefen.iamjoy.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.trinea.android.view.autoscrollviewpager.AutoScrollViewPager;

import com.lanrefen.iamjoy.R;
import com.lanrefen.iamjoy.adapter.PagerViewAdapter;
import com.lanrefen.iamjoy.adapter.StoryRecommendAdapter;
import com.lanrefen.iamjoy.dao.KARDBHelper;
import com.lanrefen.iamjoy.dao.TagContentDB;
import com.lanrefen.iamjoy.model.TagBean;
import com.lanrefen.iamjoy.util.ImageLoaderUtils;
import com.lanrefen.iamjoy.util.JsonParseUtil;
import com.lanrefen.iamjoy.util.MobileUtils;
import com.lanrefen.iamjoy.util.Toaster;
import com.lanrefen.iamjoy.view.CircleImageView;
import com.lanrefen.iamjoy.view.ExpandGridView;
import com.unisound.unikar.karlibrary.model.AlbumTagEnum;
import com.unisound.unikar.karlibrary.okhttp.HttpUtils;
import com.unisound.unikar.karlibrary.okhttp.OkHttpUtils;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class StoryRecommendFragment extends BaseV4Fragment {
	String TAG = "StoryHomeFragment";
	private View view;
	private ExpandGridView gv_recommend;
	private ScrollView sv_story;

	/**
	 * These three strings are the request tags: they label each getTagList call, route the reply
	 * in onResponse and cancel pending calls in onDestroy.
	 */
	private final String GET_BANNER = "get_banner";
	private final String GET_ALBUM = "get_album";
	private final String GET_CATEGORY = "get_category";
	private StoryRecommendAdapter adapter;
	private TextView tv_type;

	AutoScrollViewPager home_viewpager;
	private LinearLayout lv_selectPoint;
	private final int HANDLER_LOAD_AFTER = 101, HANDLER_LOCAL_UPDATE = 102;
	private int currentPosition = 0;
	/**
	 * Holds the number of indicator dots. updateBanner replaces it with the banner count, and
	 * updateRoundView uses it to map page positions onto dots.
	 */
	private int point_size = 3;
	private final int AD_SCROLL_TIME = 3000;

	protected Activity mActivity;

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// The inflated view is kept in a field, so a second onCreateView call returns the same
		// layout and does not run initLayout again or send its requests twice.
		if (null == view) {
			view = inflater.inflate(R.layout.fragment_recommend_story,
					container, false);
			initLayout(view);
		}
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		// Cancelling by tag stops pending tag-list requests from reaching okCallBack after the
		// fragment is destroyed.
		OkHttpUtils.getInstance().cancelTag(GET_BANNER);
		OkHttpUtils.getInstance().cancelTag(GET_ALBUM);
		OkHttpUtils.getInstance().cancelTag(GET_CATEGORY);
		super.onDestroy();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// mActivity is set here, before onCreateView runs, because initLayout and every click
		// handler use it as their context.
		mActivity = activity;
	}

	private void initData() {

	}

	private void initLayout(View view) {
		// The banner is sized to a 9:4 ratio of the screen width; for example, a width of 1080 px
		// gives a pager 480 px tall.
		int width = MobileUtils.getDeviceWidth(mActivity);
		gv_recommend = (ExpandGridView) view.findViewById(R.id.gv_recommend);
		sv_story = (ScrollView) view.findViewById(R.id.sv_story);
		home_viewpager = (AutoScrollViewPager) view
				.findViewById(R.id.home_viewpager);
		lv_selectPoint = (LinearLayout) view.findViewById(R.id.lv_selectPoint);
		tv_type = (TextView) view.findViewById(R.id.tv_type);
		// The fragment is the click listener here, and onClick picks the action by view id.
		view.findViewById(R.id.rl_help).setOnClickListener(this);
		// viewpager的宽高
		home_viewpager
				.setLayoutParams(new RelativeLayout.LayoutParams(width, width
						* 4 / 9));
		home_viewpager.removeAllViews();
		home_viewpager.setOnPageChangeListener(new PageChangeListener());
		// The pager advances every 3000 ms, stops auto-scrolling while touched and wraps from the
		// last page to the first.
		home_viewpager.startAutoScroll(AD_SCROLL_TIME);
		home_viewpager.setInterval(AD_SCROLL_TIME);
		home_viewpager.setStopScrollWhenTouch(true);
		home_viewpager.setSlideBorderMode(AutoScrollViewPager.SLIDE_BORDER_MODE_CYCLE);
		home_viewpager.setCycle(true);
		currentPosition = 0;
		// Clicks read adapter.tagContents by position, so this handler relies on the adapter that
		// updateAlbum sets; the grid has no items to click until that happens.
		gv_recommend.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(mActivity, StoryContentListActivity.class);
				intent.putExtra("album", adapter.tagContents.get(position).getName());
				intent.putExtra("url", adapter.tagContents.get(position).getUri());
				startActivity(intent);
				mActivity.overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
			}
		});

		// This runs last because it fills the views found above.
		initLocalData();
	}

	/**
	 * Opens the category list screen, passing the tapped category's name as the "album" extra.
	 */
	private class ModuleClick implements View.OnClickListener {

		private TagContentDB audiobooksType;

		public ModuleClick(TagContentDB audiobooksType) {
			this.audiobooksType = audiobooksType;
		}

		@Override
		public void onClick(View view) {
			Intent intent = new Intent(mActivity,(StorySortListActivity.class));
			intent.putExtra("album", audiobooksType.getName());
			startActivity(intent);
			mActivity.overridePendingTransition(R.anim.push_left_in,
					R.anim.push_left_out);
		}
	}

	/**
	 * Rebuilds the category row from scratch, giving each item a tile a quarter of the screen wide
	 * (270 px on a 1080 px screen). A null list leaves the row empty.
	 */
	private void showClassicalType(List<TagContentDB> storyBeans) {
		LinearLayout ll_module = (LinearLayout) view.findViewById(R.id.ll_module);
		ll_module.removeAllViews();
		int width = MobileUtils.getDeviceWidth(mActivity);
		if (null != storyBeans) {
			for (int i = 0; i < storyBeans.size(); i++) {
				TagContentDB item = storyBeans.get(i);
				View home_module = LayoutInflater.from(mActivity).inflate(
						R.layout.story_recommend_type_item, null);
				RelativeLayout rl_info = (RelativeLayout) home_module
						.findViewById(R.id.rl_info);
				rl_info.setLayoutParams(new RelativeLayout.LayoutParams(
						width / 4, RelativeLayout.LayoutParams.WRAP_CONTENT));
				rl_info.setOnClickListener(new ModuleClick(item));
				CircleImageView avatar = (CircleImageView) home_module
						.findViewById(R.id.avatar);
				TextView name = (TextView) home_module.findViewById(R.id.name);
				// 通过加载器
				ImageLoaderUtils.getInstance().getImgFromNetByUrl(
						item.getUri(), avatar, R.drawable.btn_home_im);
				if (item != null) {
					name.setText(item.getName());
				}
				ll_module.addView(home_module);
			}
		}
	}

	/**
	 * Sorts the list in place by ascending position, swapping adjacent pairs, and returns the same
	 * list; a null list comes back as null. Equal positions keep their order because only a strict
	 * greater-than swaps. Example: positions [3,1,2] become [1,3,2] and then [1,2,3] in the first
	 * pass.
	 */
	private List<TagContentDB> sortContentList(List<TagContentDB> storyBeans) {
		if (null != storyBeans) {
			TagContentDB temp;
			for (int i = 0; i < storyBeans.size(); i++) {
				for (int j = 0; j < storyBeans.size() - i - 1; j++) {
					if (storyBeans.get(j).getPosition() > storyBeans.get(j + 1)
							.getPosition()) {
						temp = storyBeans.get(j);
						storyBeans.set(j, storyBeans.get(j + 1));
						storyBeans.set(j + 1, temp);
					}
				}
			}
		}
		return storyBeans;

	}

	public class PageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			updateRoundView(position);
		}
	}

	/**
	 * Highlights the dot for page pos modulo the dot count and dims the others. With 3 dots, pos 4
	 * lights dot 1. Dots are found through the Integer tags that addRoundView sets.
	 */
	private void updateRoundView(int pos) {
		for (int i = 0; i < point_size; i++) {
			if (i == (pos % point_size)) {
				ImageView selectedView = (ImageView) lv_selectPoint
						.findViewWithTag(i % point_size);
				if (null != selectedView) {
					selectedView.setImageResource(R.drawable.scroll_point);
				}
			} else {
				ImageView unselectedView = (ImageView) lv_selectPoint
						.findViewWithTag(i % point_size);
				if (null != unselectedView) {
					unselectedView.setImageResource(R.drawable.scroll_line);
				}
			}
		}
		currentPosition = pos;
	}

	private void addRoundView(int size) {
		lv_selectPoint.removeAllViews();
		// The size > 1 condition means a single banner, or none, gets no dots.
		for (int i = 0; (i < size) && (size > 1); i++) {
			ImageView view = new ImageView(mActivity);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					MobileUtils.dip2px(mActivity, 15),
					MobileUtils.dip2px(mActivity, 9));
			// These margins are raw pixels, while the dot size above is converted from dip.
			params.setMargins(5, 5, 5, 5);
			view.setLayoutParams(params);
			view.setScaleType(ImageView.ScaleType.CENTER);
			// The tag is a boxed Integer, and findViewWithTag matches it by equals against the
			// index passed in updateRoundView.
			view.setTag(i);
			if (i == 0) {
				currentPosition = i;
				view.setImageResource(R.drawable.scroll_point);// 轮播点
			} else {
				view.setImageResource(R.drawable.scroll_line);
			}
			lv_selectPoint.addView(view);
		}
	}

	/**
	 * Cached rows are shown first so the screen is not blank while the three requests run. Their
	 * replies then overwrite both the views and the cache.
	 */
	private void initLocalData() {
		List<TagContentDB> tagBanners = KARDBHelper.newInstance(mActivity)
				.queryTagContentByType(AlbumTagEnum.BANNER.getName());
		if (null != tagBanners) {
			updateBanner(tagBanners);
		}
		List<TagContentDB> tagCategorys = KARDBHelper.newInstance(mActivity)
				.queryTagContentByType(AlbumTagEnum.CATEGORY.getName());
		if (null != tagCategorys) {
			updateCategory(tagCategorys);
		}
		List<TagContentDB> tagAlbums = KARDBHelper.newInstance(mActivity)
				.queryTagContentByType(AlbumTagEnum.ALBUM.getName());
		if (null != tagAlbums) {
			updateAlbum(tagAlbums);
		}
		getBanner();
		getCategory();
		getAlbum();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_help:
			Intent help_intent = new Intent(mActivity, WebActivity.class);
			startActivity(help_intent);
			mActivity.overridePendingTransition(R.anim.push_left_in,
					R.anim.push_left_out);
			break;
		default:
			break;
		}
	}

	/**
	 * The three fetch methods share okCallBack and differ only in album tag type and request tag.
	 */
	public void getBanner() {
		HttpUtils.getTagList(mActivity, AlbumTagEnum.BANNER.getName(), null,
				GET_BANNER, okCallBack);
	}

	public void getCategory() {
		HttpUtils.getTagList(mActivity, AlbumTagEnum.CATEGORY.getName(), null,
				GET_CATEGORY, okCallBack);
	}

	public void getAlbum() {
		HttpUtils.getTagList(mActivity, AlbumTagEnum.ALBUM.getName(), null,
				GET_ALBUM, okCallBack);
	}

	/**
	 * Builds one page per banner, in position order, and swaps in a new pager adapter. A click on
	 * a page opens the content list with that banner's name and uri.
	 */
	public void updateBanner(List<TagContentDB> storyBeans) {
		final List<View> view_list = new ArrayList<View>();
		for (final TagContentDB tagContent : sortContentList(storyBeans)) {
			// 设一个布局
			View slide_head_view = LayoutInflater.from(mActivity).inflate(
					R.layout.include_home_advert_head, null);
			ImageView iv_advert = (ImageView) slide_head_view
					.findViewById(R.id.iv_advert);
			// 通过加载器
			ImageLoaderUtils.getInstance().getImgFromNetByUrl(
					tagContent.getUri(), iv_advert, R.drawable.banner_im);

			TextView tv_name = (TextView) slide_head_view
					.findViewById(R.id.tv_name);
			tv_name.setText(tagContent.getName());
			view_list.add(slide_head_view);
			slide_head_view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					Intent intent = new Intent(mActivity, StoryContentListActivity.class);
					intent.putExtra("album", tagContent.getName());
					intent.putExtra("url", tagContent.getUri());
					startActivity(intent);
					mActivity.overridePendingTransition(R.anim.push_left_in,
							R.anim.push_left_out);
				}
			});
		}
		home_viewpager.setAdapter(new PagerViewAdapter(view_list));
		// The dot count must match the page count, or updateRoundView's modulo mapping will point
		// at the wrong dot.
		point_size = view_list.size();
		addRoundView(point_size);
	}

	public void updateCategory(List<TagContentDB> storyBeans) {
		showClassicalType(sortContentList(storyBeans));
		tv_type.setText(Html.fromHtml("<font color=#000000>经典分类</font>"));
	}

	public void updateAlbum(List<TagContentDB> storyBeans) {
		// Each call makes a new adapter; the grid click handler reads items from this field.
		adapter = new StoryRecommendAdapter(mActivity, sortContentList(storyBeans));
		gv_recommend.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	OkHttpUtils.OkCallBack okCallBack = new OkHttpUtils.OkCallBack() {

		@Override
		public void onBefore(Request request, Object tag) {
		}

		@Override
		public void onAfter(Object tag) {

		}

		@Override
		public void onError(Call call, Response response, Exception e,
				Object tag) {
		}

		@Override
		public void onResponse(Object response, Object tag) {
			// err 0 means success. For a non-null list, the matching section is redrawn and then
			// that type's cached rows are deleted and reinserted. An empty list still redraws the
			// section empty but leaves the old cache in place, because the delete only runs when
			// the list has items.
			if (null != response) {
				Log.i(TAG, "response:" + response.toString() + "----tag:" + tag);
				if (tag.toString().equals(GET_BANNER)) {
					TagBean tagBean = JsonParseUtil.json2Object(
							response.toString(), TagBean.class);
					if (null != tagBean && tagBean.getErr() == 0) {
						if (tagBean.getList() != null) {
							updateBanner(tagBean.getList());
							// 数据库存储
							List<TagContentDB> local_tagBanners = new ArrayList<TagContentDB>();
							for (TagContentDB local : tagBean.getList()) {
								// The type is set so that initLocalData's queryTagContentByType
								// finds these rows on the next launch.
								local.setType(AlbumTagEnum.BANNER.getName());
								local.setParentName("");
								local_tagBanners.add(local);
							}
							if (local_tagBanners.size() > 0) {
								KARDBHelper
										.newInstance(mActivity)
										.deleteTagContentByType(
												AlbumTagEnum.BANNER.getName());
								KARDBHelper.newInstance(mActivity)
										.insertTagContentList(local_tagBanners);
							}
						}
					} else {
						// Shown when the body cannot be parsed into a TagBean or err is nonzero.
						Toaster.showShortToast(mActivity,
								getString(R.string.request_error));
					}
				} else if (tag.toString().equals(GET_ALBUM)) {
					TagBean tagBean = JsonParseUtil.json2Object(
							response.toString(), TagBean.class);
					if (null != tagBean && tagBean.getErr() == 0) {
						if (tagBean.getList() != null) {
							updateAlbum(tagBean.getList());
							// 数据库存储
							List<TagContentDB> local_tagAlbums = new ArrayList<TagContentDB>();
							for (TagContentDB local : tagBean.getList()) {
								local.setType(AlbumTagEnum.ALBUM.getName());
								local.setParentName("");
								local_tagAlbums.add(local);
							}
							if (local_tagAlbums.size() > 0) {
								KARDBHelper
										.newInstance(mActivity)
										.deleteTagContentByType(
												AlbumTagEnum.ALBUM.getName());
								KARDBHelper.newInstance(mActivity)
										.insertTagContentList(local_tagAlbums);
							}
						}
					} else {
						Toaster.showShortToast(mActivity,
								getString(R.string.request_error));
					}
				} else if (tag.toString().equals(GET_CATEGORY)) {
					TagBean tagBean = JsonParseUtil.json2Object(
							response.toString(), TagBean.class);
					if (null != tagBean && tagBean.getErr() == 0) {
						if (tagBean.getList() != null) {
							updateCategory(tagBean.getList());
							// 数据库存储
							List<TagContentDB> local_tagCategorys = new ArrayList<TagContentDB>();
							for (TagContentDB local : tagBean.getList()) {
								local.setType(AlbumTagEnum.CATEGORY.getName());
								local.setParentName("");
								local_tagCategorys.add(local);
							}
							if (local_tagCategorys.size() > 0) {
								KARDBHelper
										.newInstance(mActivity)
										.deleteTagContentByType(
												AlbumTagEnum.CATEGORY.getName());
								KARDBHelper.newInstance(mActivity)
										.insertTagContentList(local_tagCategorys);
							}
						}
					} else {
						Toaster.showShortToast(mActivity,
								getString(R.string.request_error));
					}
				}
			} else {
				// A null response gets the same error toast as a failed request.
				Toaster.showShortToast(mActivity,
						getString(R.string.request_error));
			}
		}
	};
}
