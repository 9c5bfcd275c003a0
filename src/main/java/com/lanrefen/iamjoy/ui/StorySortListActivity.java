/*
 * Lists the albums of one category in a grid, sorted by position, and opens
 * StoryContentListActivity for a tapped album. The "album" extra is both the title and the
 * category sent, with the ALBUM tag type, in the single GET_SORT_ALBUM request. That request's
 * callback builds the adapter the click handler reads from.
 */
package com.lanrefen.iamjoy.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanrefen.iamjoy.R;
import com.lanrefen.iamjoy.adapter.StoryRecommendAdapter;
import com.lanrefen.iamjoy.dao.TagContentDB;
import com.lanrefen.iamjoy.model.TagBean;
import com.lanrefen.iamjoy.util.JsonParseUtil;
import com.lanrefen.iamjoy.util.Toaster;
import com.unisound.unikar.karlibrary.model.AlbumTagEnum;
import com.unisound.unikar.karlibrary.okhttp.HttpUtils;
import com.unisound.unikar.karlibrary.okhttp.OkHttpUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The albums of one category (extra "album" = the category name). An album opens
 * StoryContentListActivity.
 */
public class StorySortListActivity extends BaseActivity {

    private final String GET_SORT_ALBUM = "get_sort_album";

    private GridView gv_album;
    /**
     * Null until the first good response. Clicks cannot reach it before then, because the grid has
     * no adapter and so no items.
     */
    private StoryRecommendAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View contentView = getLayoutInflater().inflate(R.layout.activity_story_sort_list, null);
        RelativeLayout layoutBody = (RelativeLayout) findViewById(R.id.rl_body);
        layoutBody.addView(contentView, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        findViewById(R.id.rl_right).setVisibility(View.GONE);
        findViewById(R.id.btn_back).setOnClickListener(this);

        String category = getIntent().getStringExtra("album");
        ((TextView) findViewById(R.id.text_title)).setText(category);

        gv_album = (GridView) findViewById(R.id.gv_album);
        gv_album.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(StorySortListActivity.this, StoryContentListActivity.class);
                // The tapped album's name and uri are read from the adapter's tagContents at the
                // clicked position and passed on as "album" and "url".
                intent.putExtra("album", adapter.tagContents.get(position).getName());
                intent.putExtra("url", adapter.tagContents.get(position).getUri());
                startActivity(intent);
                rightToLeft();
            }
        });
        // Sent once per creation; the grid is not refreshed while the screen stays open.
        HttpUtils.getTagList(this, AlbumTagEnum.ALBUM.getName(), category, GET_SORT_ALBUM, okCallBack);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        OkHttpUtils.getInstance().cancelTag(GET_SORT_ALBUM);
    }

    @Override
    protected void receivedMsg(String message) {

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_back) {
            finish();
            leftToRight();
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
            Toaster.showShortToast(StorySortListActivity.this, getString(R.string.request_error));
        }

        @Override
        public void onResponse(Object response, Object tag) {
            TagBean tagBean = response == null ? null : JsonParseUtil.json2Object(response.toString(), TagBean.class);
            // An err != 0, an unparsed body or a missing list leaves the grid without items and
            // shows the request error.
            if (tagBean != null && tagBean.getErr() == 0 && tagBean.getList() != null) {
                List<TagContentDB> list = tagBean.getList();
                // Same order as the recommend grid: ascending position.
                Collections.sort(list, new Comparator<TagContentDB>() {
                    @Override
                    public int compare(TagContentDB a, TagContentDB b) {
                        // Long.compare avoids the overflow a subtraction could give.
                        // Collections.sort is stable, so entries with equal positions keep the
                        // server's order; positions 3, 1, 2 come out as 1, 2, 3.
                        return Long.compare(a.getPosition(), b.getPosition());
                    }
                });
                // The sorted list itself goes to the adapter, so grid order and click positions
                // agree.
                adapter = new StoryRecommendAdapter(StorySortListActivity.this, list);
                gv_album.setAdapter(adapter);
            } else {
                Toaster.showShortToast(StorySortListActivity.this, getString(R.string.request_error));
            }
        }
    };

    @Override
    public void onBackPressed() {
        // Plays the same slide-out as the back button.
        super.onBackPressed();
        leftToRight();
    }
}
