/*
 * Runs a community search for the type and keyword passed in the starting intent and lists the
 * results in a RecyclerView inside a pull-to-refresh layout. loadSearchResults builds each request
 * from the shared page and sid fields. Its callback appends rows, advances page and switches
 * between the list and the empty view. Pulling down resets page and sid before loading, and
 * pulling up loads the next page. Tapping a row opens a user page or a post, and a post row's
 * index is remembered so a later PostDetailEvent can update or remove that row.
 */
package com.dallelin.flowercare.activitys.community;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.bingoogolapple.refreshlayout.BGARefreshLayout;

import com.alibaba.fastjson.JSONObject;
import com.dallelin.flowercare.R;
import com.dallelin.flowercare.entity.shop.BaseDataEntity;
import com.dallelin.flowercare.eventbus.PostDetailEvent;
import com.dallelin.hhcc_common.base.BaseActivity;

import com.dallelin.flowercare.view.refresh.RefreshViewHolder;

import com.dallelin.flowercare.adapter.community.SearchResultAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.dallelin.flowercare.listener.OnItemClickListener;

import com.dallelin.flowercare.api.ApiCallback;

import com.dallelin.flowercare.entity.community.PostInfo;
import com.dallelin.flowercare.entity.community.SearchPageData;

import com.dallelin.hhcc_common.base.utils.JsonUtils;

import okhttp3.Call;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import com.dallelin.flowercare.api.ApiClient;

import com.dallelin.flowercare.utils.HtmlUtil;

/**
 * 社区搜索结果
 *
 */
public class CommunitySearchResultActivity extends BaseActivity implements BGARefreshLayout.BGARefreshLayoutDelegate {

    public LinearLayout  emptyLayout;
    public TextView      emptyTextView;
    public ImageView     emptyImage;
    public Button        emptyButton;
    public SearchResultAdapter adapter;
    /**
     * Backs the adapter directly: rows are added, cleared and removed in place, and then
     * notifyDataSetChanged is called.
     */
    public List<PostInfo> resultList;
    /**
     * Next page to request. It starts at 1 and rises by one after each non-empty page, e.g. 1
     * becomes 2 after the first load.
     */
    public int           page       = 1;
    /**
     * Value returned by the server with each page and sent back with the next request. A pull-down
     * refresh empties it so a fresh search starts.
     */
    public String        sid        = "";
    /**
     * Index of the post row last opened, or -1 if none. Only post rows set it, so opening a user
     * row never leads to event updates.
     */
    public int           position   = -1;
    public String        searchType;
    public String        keyword;

    public RecyclerView recyclerView;
    public BGARefreshLayout refreshLayout;

    /**
     * Intent extra keys under which the caller passes the search type and the keyword.
     */
    public static final String TYPE_KEY = "type";
    public static final String INPUT_KEY = "input";
    @Override
    public void initData() {
        searchType = getIntent().getStringExtra(TYPE_KEY);
        keyword = getIntent().getStringExtra(INPUT_KEY);
        resultList = new ArrayList<>();
        adapter = new SearchResultAdapter(mActivity, resultList,0);
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int i) {
                PostInfo info = resultList.get(i);
                if (info != null) {
                    Intent intent;
                    if ("user".equals(searchType)) {
                        intent = new Intent(mActivity, UserPageActivity.class);
                        intent.putExtra("userId", info.getId());
                        // The name is run through HtmlUtil.fatchHtmlContent and sent as a plain
                        // string; requests are made with html_tag 1.
                        intent.putExtra("userName", HtmlUtil.fatchHtmlContent(info.getName()).toString());
                    } else {
                        position = i;
                        // A post of type column opens the topic screen and any other type opens
                        // the post detail screen, both keyed by postId.
                        if ("column".equals(info.getType())) {
                            intent = new Intent(mActivity, TopicDetailsActivity2.class);
                        } else {
                            intent = new Intent(mActivity, PostDetailActivity.class);
                        }
                        intent.putExtra("postId", info.getId());
                    }
                    startActivity(intent);
                }
            }

            @Override
            public boolean onItemLongClick(View view, int i) {
                return false;
            }
        });
        // recyclerView is assigned in initView, which has to run before this point.
        recyclerView.setAdapter(adapter);
        adapter.setKeyword(keyword);
        // The first load uses page 1 and an empty sid; the empty view stays up unless rows come
        // back.
        loadSearchResults();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_communty_search_result);
    }

    @Override
    public void initListener() {

    }

    @Override
    public void initTitle() {
        setupTitleBar(findViewById(R.id.title_bar));
        ((TextView) findViewById(R.id.title_bar_title)).setText("搜索结果");
        ((ImageView) findViewById(R.id.title_bar_return)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }


    @Override
    public void initView() {
        recyclerView = (RecyclerView) findViewById(R.id.lv_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));

        refreshLayout = (BGARefreshLayout) findViewById(R.id.bga_refersh);
        refreshLayout.setDelegate(this);
        refreshLayout.setRefreshViewHolder(new RefreshViewHolder(mActivity, true));
        initEmptyView();
    }

    public final void initEmptyView(){
         emptyLayout = (LinearLayout)findViewById(R.id.view_list_empty_ll_tip);
         emptyTextView = (TextView)findViewById(R.id.view_list_empty_tv_msg);
         emptyImage = (ImageView) findViewById(R.id.view_list_empty_iv);
        emptyImage.setImageResource(R.mipmap.img_load_search_empty);
        emptyTextView.setText("暂无数据");
        emptyButton = (Button)findViewById(R.id.view_list_empty_bt_event);
        emptyButton.setText("点击刷新");
        emptyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retries with page and sid as they stand, so after a first load that returned
                // nothing it asks for page 1 again.
                loadSearchResults();
            }
        });
        // The empty view is shown first and is hidden only by a load that returns rows.
        setEmptyLayoutGone(false);
    }


    public final void loadSearchResults() {
        JSONObject jsonObjectValue = new JSONObject();
        jsonObjectValue.put("query", keyword);
        String path;
        // User searches use the path segment usr. Every other type is used as the path itself and
        // also sends strlimit 15, so the URL becomes sns/<type>/search.
        if ("user".equals(searchType)) {
            path = "usr";
        } else {
            path = searchType;
            jsonObjectValue.put("strlimit", 15);
        }
        jsonObjectValue.put("sid", sid);
        jsonObjectValue.put("html_tag", 1);
        jsonObjectValue.put("page", page);
        jsonObjectValue.put("limit", 10);

        ApiClient.postBBS("social", "GET", "sns/" + path + "/search", jsonObjectValue, new ApiCallback() {
            @Override
            public void onSuccess(Call call, String response) {
                BaseDataEntity entity = ApiClient.parseData(mActivity, response);
                // A null parse result, a status other than 100 and an unparsable data block all
                // show the same failure message and leave page and sid unchanged.
                if (entity == null) {
                    showMessage("加载失败");
                } else {
                    if (entity.getStatus() == 100) {
                        SearchPageData searchPageData = JsonUtils.parseObject(entity.getData(), SearchPageData.class);
                        if (searchPageData != null) {
                            // The new sid is kept even when the page turns out to be empty.
                            sid = searchPageData.getSid();
                            List<PostInfo> list = searchPageData.getData();
                            // An empty or missing list shows the empty view only on page 1 and the
                            // no-more message on any page; page is not advanced.
                            if (list == null || list.size() == 0) {
                                if (page == 1) {
                                    setEmptyLayoutGone(false);
                                }
                                showMessage("没有更多了");
                            } else {
                                // Page 1 replaces the rows and later pages append them; page then
                                // points at the next page.
                                if (page == 1) {
                                    resultList.clear();
                                }
                                resultList.addAll(list);
                                page++;
                                setEmptyLayoutGone(true);
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            showMessage("加载失败");
                        }
                    } else {
                        showMessage("加载失败");
                    }
                }
            }

            @Override
            public void onFail(Call call, IOException e) {
                showMessage("网络错误");
            }

            @Override
            public void onFinish() {
                // Runs after both success and failure. It closes any loading dialog and stops both
                // the refresh and the load-more indicators, whichever started the load.
                super.onFinish();
                ApiClient.cancelDialog();
                refreshLayout.endRefreshing();
                refreshLayout.endLoadingMore();
            }
        });
    }

    @Override
    public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout bgaRefreshLayout) {
        // Resetting page and sid makes the reload replace the list instead of appending to it.
        page = 1;
        sid = "";
        loadSearchResults();
    }

    @Override
    public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout bgaRefreshLayout) {
        loadSearchResults();
        // Returning true tells BGARefreshLayout that a load is under way; onFinish ends it with
        // endLoadingMore.
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(PostDetailEvent event) {
        // Acts only when a row has been opened and event.postId equals that row's id. If event.deleted is
        // true the row is removed; otherwise its like and comment counts are taken from event.likeCount
        // and event.commentCount.
        if (position > -1 && position < resultList.size()) {
            // The bounds check keeps a refresh that shortened the list from leading to an
            // out-of-range get.
            PostInfo info = resultList.get(position);
            if (event.postId != null && event.postId.equals(info.getId())) {
                if (event.deleted) {
                    resultList.remove(position);
                } else {
                    info.setLike_count(event.likeCount);
                    info.setCmt_count(event.commentCount);
                }
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * true shows the list and hides the empty view, and false does the reverse, so exactly one of
     * the two is visible after each call.
     */
    public void setEmptyLayoutGone(boolean visible) {
        if (visible) {
            refreshLayout.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
        } else {
            refreshLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        }
    }
}
