/*
 * Lists the current user's own comments, showing a cached copy first and then reloading from the
 * server through the pull-to-refresh layout. initData fills commentList from DataKeeper under the
 * user id plus myCommentEntityList, then calls beginRefreshing. That reaches
 * onBGARefreshLayoutBeginRefreshing, which resets page to 1 and calls loadComments; pulling up
 * calls loadComments with the current page. Each parsed page is appended, page advances and the
 * whole list is written back to the cache. Tapping a row opens the commented post, and a confirmed
 * long press deletes the comment on the server and then drops the row or reloads.
 */
package com.dallelin.flowercare.activitys.community;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.bingoogolapple.refreshlayout.BGARefreshLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.fastjson.JSONObject;
import com.dallelin.flowercare.R;
import com.dallelin.flowercare.application.MyApplication;
import com.dallelin.flowercare.entity.community.AwardBean;
import com.dallelin.flowercare.entity.community.MyCommentEntity;
import com.dallelin.flowercare.entity.shop.BaseDataEntity;
import com.dallelin.flowercare.view.ExpCoinToast;
import com.dallelin.hhcc_common.base.BaseActivity;
import com.litesuits.common.data.DataKeeper;

import com.dallelin.flowercare.view.refresh.RefreshViewHolder;

import com.dallelin.flowercare.adapter.community.MyCommentAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.dallelin.flowercare.listener.OnItemClickListener;

import com.dallelin.flowercare.api.ApiCallback;

import com.dallelin.hhcc_common.base.utils.JsonUtils;
import com.dallelin.hhcc_common.base.utils.AppLog;

import okhttp3.Call;

import com.dallelin.flowercare.api.ApiClient;

import com.dallelin.flowercare.utils.CacheUtil;
import com.dallelin.flowercare.utils.ResourceUtils;
import com.dallelin.flowercare.utils.UserSession;

/**
 * 我的评论 列表
 *
 */
public class MyCommentActivity extends BaseActivity implements BGARefreshLayout.BGARefreshLayoutDelegate {

    /**
     * Cache opened under the name cache; it holds a comment list for each user id.
     */
    public DataKeeper dataKeeper;
    public List<MyCommentEntity> commentList;
    public MyCommentAdapter commentAdapter;

    /**
     * Sent as limit with every comments request.
     */
    public static final int PAGE_SIZE = 10;
    /**
     * Next page to request, sent as count. It is reset to 1 on refresh and raised by one after
     * each parsed page.
     */
    public int page = 1;

    public LinearLayout  emptyLayout;
    public TextView      emptyTextView;
    public Button        emptyButton;

    public RecyclerView recyclerView;
    public BGARefreshLayout refreshLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_comment);
    }

    @Override
    public void initData() {
        dataKeeper = CacheUtil.getDataKeeper(MyApplication.getAppContext(), "cache");
        commentList = new ArrayList<>();
        // The key is the user id followed by myCommentEntityList, the same key that loadComments
        // writes, so each user id has its own cached list.
        List<MyCommentEntity> list = (List<MyCommentEntity>) dataKeeper.get(UserSession.getHhccUid() + "myCommentEntityList");
        // Cached rows hide the empty view at once, before the network load ends.
        if (list != null && !list.isEmpty()) {
            commentList.addAll(list);
            setEmptyLayoutGone(true);
        }

        // The adapter and its listener are created only once even if initData runs again; the list
        // is refreshed either way.
        if (commentAdapter == null) {
            commentAdapter = new MyCommentAdapter(mActivity, commentList, R.layout.lv_community_detail_comment_item);
            commentAdapter.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(View view, int i) {
                    MyCommentEntity entity = commentList.get(i);
                    if (entity != null) {
                        MyCommentEntity.PostEntity postEntity = entity.getPost();
                        if (postEntity != null) {
                            Intent intent;
                            // The post is opened by its pid, not by the comment id. Column posts
                            // go to the topic screen and all others to the post detail screen.
                            if("column".equals(postEntity.getType())) {
                                intent = new Intent(mActivity, TopicDetailsActivity2.class);
                            }else {
                                intent = new Intent(mActivity, PostDetailActivity.class);
                            }
                            intent.putExtra("postId", postEntity.getPid());
                            startActivity(intent);
                        }
                    }
                }

                @Override
                public boolean onItemLongClick(View view, final int i) {
                    // The comment pressed is kept, so a list reloaded before the confirm cannot
                    // put another comment, or none, under the row index.
                    final MyCommentEntity entity = commentList.get(i);
                    // Deletion runs only from the positive button; the negative button just closes
                    // the dialog.
                    new MaterialDialog.Builder(mActivity)
                            .content(R.string.dialog_remove_comment_tip)
                            .negativeText("取消")
                            .positiveText("确定")
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    if (entity != null) {
                                        deleteComment(i, entity.getId());
                                    }
                                }
                            }).show();
                    // Returning true marks the long press as handled.
                    return true;
                }
            });
            // recyclerView comes from initView, which has to run before initData.
            recyclerView.setAdapter(commentAdapter);
        }
        commentAdapter.notifyDataSetChanged();

        // Starts the header animation and, through the delegate, a load of page 1.
        refreshLayout.beginRefreshing();
    }

    @Override
    public void initListener() {

    }

    @Override
    public void initTitle() {
        setupTitleBar(findViewById(R.id.title_bar));
        ((TextView) findViewById(R.id.title_bar_title)).setText(ResourceUtils.getString(R.string.activity_mycomment_page_title));
        ((ImageView) findViewById(R.id.title_bar_return)).setOnClickListener(new ImageView.OnClickListener() {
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
        emptyTextView.setText("暂无数据");
        emptyButton = (Button)findViewById(R.id.view_list_empty_bt_event);
        emptyButton.setText("点击刷新");
        emptyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Goes through beginRefreshing rather than calling loadComments, so the delegate
                // resets page to 1 first.
                refreshLayout.beginRefreshing();
            }
        });
        // The empty view is shown until a load succeeds or initData finds cached comments.
        setEmptyLayoutGone(false);
    }

    public final void deleteComment(final int position, String cmtId) {
        // The dialog is closed in both onSuccess and onFail, since this callback does not override
        // onFinish.
        ApiClient.showDialog(mActivity);
        JSONObject jsonObjectValue = new JSONObject();
        // The comment id goes in the URL path and the JSON body is empty.
        ApiClient.postBBS("social", "DELETE", "sns/comment/" + cmtId, jsonObjectValue, new ApiCallback() {
            @Override
            public void onSuccess(Call call, String response) {
                ApiClient.cancelDialog();
                BaseDataEntity entity = ApiClient.parseData(mActivity, response);
                if (entity == null) {
                    showMessage("删除失败");
                } else {
                    int status = entity.getStatus();
                    // Delete success is status 100, while loadComments treats 110 as success; 301
                    // means the original post is gone.
                    if (status == 100) {
                        AwardBean awardBean = JsonUtils.parseObject(entity.getData(), AwardBean.class);
                        if (awardBean != null) {
                            // The award toast appears only when coin plus exp is below zero. For
                            // example, exp -2 and coin -1 sum to -3 and show -2经验 and -1花币; a sum
                            // of 0 or more shows nothing.
                            if (awardBean.getCoin() + awardBean.getExp() < 0) {
                                ExpCoinToast.showExpCoinToast(mActivity, awardBean.getExp() + "经验", awardBean.getCoin() + "花币");
                            }
                        }
                        // The row goes while it still holds this comment; when a reload has changed
                        // the list since the long press, the list is loaded again instead.
                        if (position < commentList.size() && cmtId.equals(commentList.get(position).getId())) {
                            commentList.remove(position);
                        } else {
                            refreshLayout.beginRefreshing();
                        }
                        // Removing the last row reloads from page 1, which shows the empty view if
                        // the server has no comments left.
                        if (commentList.size() == 0) {
                            refreshLayout.beginRefreshing();
                        } else {
                            commentAdapter.notifyDataSetChanged();
                        }
                    } else if (status == 301) {
                        showMessage("原帖子已被删除");
                    } else {
                        showMessage("删除失败");
                    }
                }
            }

            @Override
            public void onFail(Call call, IOException e) {
                ApiClient.cancelDialog();
                AppLog.e("statusCode:" + e.toString());
                showMessage("删除失败");
            }
        });
    }

    public final void loadComments() {
        JSONObject jsonObjectValue = new JSONObject();
        // page is sent under the key count and PAGE_SIZE under limit.
        jsonObjectValue.put("limit", PAGE_SIZE);
        jsonObjectValue.put("count", page);
        ApiClient.postBBS("social", "GET", "sns/user/comments", jsonObjectValue, new ApiCallback() {
            @Override
            public void onSuccess(Call call, String response) {
                BaseDataEntity entity = ApiClient.parseData(mActivity, response);
                if (entity == null) {
                    showMessage("加载数据失败");
                } else {
                    int status = entity.getStatus();
                    // Only a null parse result counts as no data: on page 1 it shows the empty
                    // view, and on later pages the no-more toast.
                    if (status == 110) {
                        List<MyCommentEntity> list = JsonUtils.parseArray(entity.getData(), MyCommentEntity.class);
                        if (list == null) {
                            if(page == 1) {
                                setEmptyLayoutGone(false);
                            }else {
                                showMessage(ResourceUtils.getString(R.string.toast_no_more));
                            }
                        } else {
                            // Page 1 replaces the list and later pages append to it; page then
                            // points at the next one.
                            if(page == 1) {
                                commentList.clear();
                            }
                            page++;
                            commentList.addAll(list);
                            // The whole list so far is cached, so after a refresh the cache holds
                            // only page 1 until more pages load.
                            dataKeeper.put(UserSession.getHhccUid() + "myCommentEntityList", commentList);
                            commentAdapter.notifyDataSetChanged();
                            setEmptyLayoutGone(true);
                        }
                    } else if (status == 301) {
                        if(page == 1) {
                            setEmptyLayoutGone(false);
                        }else {
                            showMessage(ResourceUtils.getString(R.string.toast_no_more));
                        }
                    } else {
                        // Any other status also shows the empty view on page 1. Page is left
                        // unchanged, so the same page is requested next time.
                        if(page == 1) {
                            setEmptyLayoutGone(false);
                        }else {
                            showMessage("加载数据失败");
                        }
                    }
                }
            }

            @Override
            public void onFail(Call call, IOException e) {
                // A network failure leaves the list and page as they were.
                showMessage("网络错误,请检查网络");
            }

            @Override
            public void onFinish() {
                // Runs after both success and failure and stops both indicators, whichever one
                // started the load.
                super.onFinish();
                refreshLayout.endLoadingMore();
                refreshLayout.endRefreshing();
            }
        });
    }

    @Override
    public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout bgaRefreshLayout) {
        // Resetting page makes the load replace the list instead of appending to it.
        page = 1;
        loadComments();
    }

    @Override
    public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout bgaRefreshLayout) {
        // Returning true keeps the load-more state until onFinish calls endLoadingMore.
        loadComments();
        return true;
    }

    /**
     * true shows the list and hides the empty view, and false does the reverse.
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
