/*
 * Shows the user's community notifications in a paged list with pull-to-refresh and load-more, and
 * opens the matching screen when a notification is tapped. onCreateView inflates the layout and
 * sets up refreshLayout. initView sets up the list and the empty view, and initData then attaches
 * the adapter and starts a refresh, so both must run after onCreateView and initView must run
 * before initData. Every load goes through loadReminders, which pages with lastUnid. A status-100
 * response also asks the server to mark the reminders read.
 */
package com.dallelin.flowercare.fragments.community;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.bingoogolapple.refreshlayout.BGARefreshLayout;

import com.alibaba.fastjson.JSONObject;
import com.dallelin.flowercare.R;
import com.dallelin.flowercare.activitys.common.PhotoPagerActivity;
import com.dallelin.flowercare.activitys.community.CommentComplainActivity;
import com.dallelin.flowercare.activitys.community.PostDetailActivity;
import com.dallelin.flowercare.activitys.community.TopicDetailsActivity2;
import com.dallelin.flowercare.activitys.community.UserPageActivity;
import com.dallelin.flowercare.entity.shop.BaseDataEntity;
import com.dallelin.flowercare.eventbus.NotifyRefreshEvent;
import com.dallelin.hhcc_common.base.BaseFragment;

import com.dallelin.flowercare.adapter.community.NotifyAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.dallelin.flowercare.listener.OnItemClickListener;

import com.dallelin.flowercare.entity.community.NotifyMessage;

import com.dallelin.hhcc_common.base.utils.JsonUtils;

import okhttp3.Call;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import com.dallelin.flowercare.api.ApiClient;

import com.dallelin.flowercare.listener.OnCommentPhotoClickListener;
import com.dallelin.flowercare.listener.OnUserPhotoClickListener;

import com.dallelin.flowercare.view.refresh.RefreshViewHolder;

import com.dallelin.flowercare.api.ApiCallback;

/**
 * Acts as its own refresh delegate, so pull-down, load-more and the empty view's button all end up
 * in loadReminders.
 */
public class CommunityNotifyFragment extends BaseFragment implements BGARefreshLayout.BGARefreshLayoutDelegate {

    public BGARefreshLayout refreshLayout;
    public RecyclerView recyclerView;
    public LinearLayout emptyLayout;
    public ImageView emptyImageView;
    public TextView emptyMessageView;
    public Button emptyActionButton;

    //Adapter
    public NotifyAdapter adapter;

    //数据源
    public List<NotifyMessage> notifyList;
    /**
     * Paging cursor: empty means the next load fetches the first page and replaces the list. For
     * example, after a page whose last message has id X, a load-more sends unid X. The callbacks
     * also use it to choose between showing the empty view and a "no more" toast.
     */
    public String lastUnid = "";

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(NotifyRefreshEvent event) {
        // The reload is skipped when the fragment has no view. It starts from the first page,
        // the same as a pull-down refresh.
        if (isAlive) {
            lastUnid = "";
            loadReminders();
        }
    }

    @Override
    public void onFirstVisible() {

    }

    @Override
    public void onVisibleChanged() {

    }

    @Override
    public void initView() {
        recyclerView = (RecyclerView) contentView.findViewById(R.id.lv_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);
        initEmptyView();
    }

    /**
     * Called from onCreateView with the freshly inflated root. refreshLayout must be set here
     * before initData calls beginRefreshing.
     */
    public final void initRefreshView(View view) {
        refreshLayout = (BGARefreshLayout) view.findViewById(R.id.bga_refersh);
        refreshLayout.setDelegate(this);
        RefreshViewHolder refreshViewHolder = new RefreshViewHolder(getActivity(), true);
        refreshLayout.setRefreshViewHolder(refreshViewHolder);
    }

    public final void initEmptyView() {
        emptyLayout = (LinearLayout) contentView.findViewById(R.id.view_list_empty_ll_tip);
        emptyMessageView = (TextView) contentView.findViewById(R.id.view_list_empty_tv_msg);
        emptyImageView = (ImageView) contentView.findViewById(R.id.view_list_empty_iv);
        emptyImageView.setImageResource(R.mipmap.img_load_message_empty);
        emptyMessageView.setText("暂无数据");
        emptyActionButton = (Button) contentView.findViewById(R.id.view_list_empty_bt_event);
        emptyActionButton.setText("点击刷新");
        emptyActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // beginRefreshing makes BGARefreshLayout call onBGARefreshLayoutBeginRefreshing,
                // which reloads the first page.
                refreshLayout.beginRefreshing();
            }
        });
    }

    @Override
    public void initData() {

        // The same list object is handed to the adapter and read by the click listeners by
        // position; the load callbacks add to it and then call notifyDataSetChanged.
        notifyList = new ArrayList<NotifyMessage>();

        adapter = new NotifyAdapter(activity, notifyList, 0);

        adapter.setOnUserPhotoClickedListener(new OnUserPhotoClickListener() {
            @Override
            public void onUserPhotoClicked(int position) {
                // Indexes notifyList directly, so adapter rows must match the list one to one.
                NotifyMessage notifyMessage = notifyList.get(position);
                if(notifyMessage !=null) {
                    if(notifyMessage.getSender() != null) {
                        String oid = notifyMessage.getSender().fetchOid();
                        // Navigates only when fetchOid returns null or empty; a sender with an oid
                        // opens nothing.
                        if(oid == null|| oid.length() <= 0){
                            Intent pageIntent = new Intent(activity, UserPageActivity.class);
                            pageIntent.putExtra("userId", notifyMessage.getSender().getId());
                            pageIntent.putExtra("userName", notifyMessage.getSender().getName());
                            startActivity(pageIntent);
                        }
                    }
                }
            }
        });
        adapter.setOnCommentPhotoClickedListener(new OnCommentPhotoClickListener() {
            @Override
            public void onCommentPhotoClicked(int position) {
                NotifyMessage notifyMessage = notifyList.get(position);
                if(notifyMessage!=null) {

                    if(notifyMessage.getContent() != null) {
                        // Only the content's single image is passed, so the pager opens at index
                        // 0.
                        ArrayList<String> displayList = new ArrayList<String>();
                        displayList.add(notifyMessage.getContent().getImg_url());

                        Intent intent = new Intent(activity, PhotoPagerActivity.class);
                        intent.putStringArrayListExtra("photoUrlList", displayList);
                        intent.putExtra("photoIndex", 0);
                        activity.startActivity(intent);

                    }
                }
            }
        });

        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                NotifyMessage notifyMessage = notifyList.get(position);
                // Items without a target are ignored entirely and are not even marked read.
                if (notifyMessage!=null && notifyMessage.getTarget()!=null ) {

                    // Marks the item read only in the local list; the server-side mark is sent by
                    // markRemindersRead after a load.
                    notifyMessage.setHas_read(true);
                    adapter.notifyDataSetChanged();

                    NotifyMessage.NotifyContent content = notifyMessage.getContent();
                    // Action "warning" whose content has crime scene type "comment" opens the
                    // complaint screen with the content id. Every other tapped item opens the
                    // target's detail screen.
                    boolean needReport = "warning".equals(notifyMessage.getAction())
                            && content != null
                            && "comment".equals(content.getCrime_scene_type());
                    Intent intent;
                    if (needReport) {
                        intent = new Intent(activity, CommentComplainActivity.class);
                        intent.putExtra("opId", content.getId());
                    } else {
                        NotifyMessage.NotifyTarget target = notifyMessage.getTarget();
                        // Target type "column" opens topic details; any other type, including
                        // null, opens post details.
                        if ("column".equals(target.getTarget_type())) {
                            intent = new Intent(activity, TopicDetailsActivity2.class);
                        } else {
                            intent = new Intent(activity, PostDetailActivity.class);
                        }
                        intent.putExtra("postId", target.getId());
                        if(content!=null) {
                            // The sender's name and oid and the content id are added only when the
                            // action is "comment", content is present and there is a sender.
                            boolean new_cmt = "comment".equals(notifyMessage.getAction());
                            if (new_cmt && notifyMessage.getSender() != null) {
                                intent.putExtra("cmtUname", notifyMessage.getSender().getName());
                                intent.putExtra("cmtUid", notifyMessage.getSender().getOid());
                                intent.putExtra("cmtId", content.getId());
                            }
                        }
                    }
                    startActivity(intent);
                }

            }

            @Override
            public boolean onItemLongClick(View view, int position) {
                // Long presses are not handled here.
                return false;
            }
        });
        recyclerView.setAdapter(adapter);
        // Starts the first load through the refresh callback, which needs refreshLayout from
        // initRefreshView.
        refreshLayout.beginRefreshing();

    }

    //下拉刷新
    @Override
    public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
        // Clearing the cursor makes the next successful non-empty response replace the list
        // instead of appending to it.
        lastUnid = "";
        loadReminders();
    }

    @Override
    public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {
        // The cursor is kept, so this page follows the last loaded message. Returning true tells
        // BGARefreshLayout a load is in progress; the callbacks end it with endLoadingMore.
        loadReminders();
        return true;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_communty_notify, container, false);
        initRefreshView(rootView);
        return rootView;
    }


    /*
     **标记提醒为已读
     */
    public final void markRemindersRead() {
        // Sends a PUT with no body. A failure is silent, and a response only gets parsed, with no
        // change to the UI either way.
        ApiClient.postBBS("social", "PUT", "sns/common/user/remind", null, new ApiCallback() {
            @Override
            public void onFail(Call call, IOException e) {

            }

            @Override
            public void onSuccess(Call call, String result) {
                BaseDataEntity dataEntity = ApiClient.parseData(activity, result);
                if(dataEntity==null) {
                    return;
                }
                dataEntity.getStatus();
            }
        });
    }

    /*
     **获取提醒数据
     */
    public final void loadReminders() {
        // Requests 10 items per page, starting after the cursor.
        JSONObject postData = new JSONObject();
        postData.put("limit", 10);
        postData.put("unid", lastUnid);
        postData.put("useunid", 1);

        ApiClient.postBBS("social", "GET", "sns/common/user/reminds", postData, new ApiCallback() {
            @Override
            public void onFail(Call call, IOException e) {
                // Both are ended because the callback does not know which gesture started the
                // load.
                refreshLayout.endRefreshing();
                refreshLayout.endLoadingMore();

                // Only a failed first-page load switches to the empty view; a failed load-more
                // keeps the current list.
                if(TextUtils.isEmpty(lastUnid)) {
                    setEmptyLayoutGone(false);
                }

                showToast("网络请求出错");
            }

            @Override
            public void onSuccess(Call call, String result) {
                refreshLayout.endRefreshing();
                refreshLayout.endLoadingMore();

                BaseDataEntity dataEntity = ApiClient.parseData(activity, result);
                if(dataEntity==null) {
                    showToast("网络请求出错");
                    return;
                }
                if (dataEntity.getStatus() == 100) {

                    // The response's data is parsed as an array of messages.
                    List<NotifyMessage> msgArray = JsonUtils.parseArray(dataEntity.getData(), NotifyMessage.class);

                    if (msgArray != null && msgArray.size() > 0) {

                        // On a first page with data, the list is shown and old items are dropped.
                        // For example, a refresh after 20 loaded items leaves only the new 10.
                        if(TextUtils.isEmpty(lastUnid)) {//下拉刷新
                            setEmptyLayoutGone(true);
                            notifyList.clear();
                        }
                        // The cursor moves to the id of the page's last message. If that entry is
                        // null the cursor stays, and the next load-more repeats the same request.
                        NotifyMessage lastMsg = msgArray.get(msgArray.size() - 1);
                        if (lastMsg != null) {
                            lastUnid = lastMsg.getId();
                        }
                        notifyList.addAll(msgArray);
                        adapter.notifyDataSetChanged();
                    } else {
                        if(TextUtils.isEmpty(lastUnid)) {
                            setEmptyLayoutGone(false);
                        }else {
                            showToast("没有更多了");
                        }
                    }
                    // Runs after every status-100 response, including empty pages.
                    markRemindersRead();
                } else if (dataEntity.getStatus() == 301) {// 最后数据之后查询无数据,没有了

                    if(TextUtils.isEmpty(lastUnid)) {
                        setEmptyLayoutGone(false);
                    }else {
                        showToast("没有更多了");
                    }
                } else {
                    // Any other status behaves like a network failure.
                    if(TextUtils.isEmpty(lastUnid)) {
                        setEmptyLayoutGone(false);
                    }
                    showToast("网络请求出错");
                }
            }
        });
    }

    /**
     * Switches between the list and the empty view. While the empty view shows, refreshLayout is
     * gone, so a reload can only come from the empty view's button or a NotifyRefreshEvent.
     */
    public void setEmptyLayoutGone(boolean hasData) {

        if(hasData) {
            refreshLayout.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
        } else {
            refreshLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        }
    }


}
