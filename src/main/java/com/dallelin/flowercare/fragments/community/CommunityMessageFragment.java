/*
 * Shows the user's private-message conversations as a paged list inside a BGARefreshLayout, with
 * an empty-state view when there is nothing to show. Pull-to-refresh resets pageNumber to 1 and
 * load-more keeps it. Both go through loadMessages, which replaces the list only for page 1 and
 * advances pageNumber after each non-empty page. Row callbacks open the other user's page, open
 * the chat, or confirm and delete a conversation; each takes the target as the other party when
 * the sender is the current user, otherwise the sender. Opening a chat records selectedPosition so
 * the 2045 result can update that row, and a NotifyRefreshEvent or a successful delete reloads
 * from page 1.
 */
package com.dallelin.flowercare.fragments.community;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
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

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.fastjson.JSONObject;
import com.dallelin.flowercare.R;
import com.dallelin.flowercare.activitys.community.ChatMessageActivity;
import com.dallelin.flowercare.activitys.community.UserPageActivity;
import com.dallelin.flowercare.entity.shop.BaseDataEntity;
import com.dallelin.flowercare.eventbus.CommNotifyRedPointEvent;
import com.dallelin.flowercare.eventbus.NotifyRefreshEvent;
import com.dallelin.hhcc_common.base.BaseFragment;

import com.dallelin.flowercare.adapter.community.NotifyAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.dallelin.flowercare.listener.OnItemClickListener;

import com.dallelin.flowercare.entity.community.NotifyMessage;

import okhttp3.Call;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import com.dallelin.flowercare.api.ApiClient;

import com.dallelin.flowercare.listener.OnUserPhotoClickListener;

import com.dallelin.flowercare.api.ApiCallback;

import com.dallelin.hhcc_common.base.utils.AppLog;

import com.dallelin.hhcc_common.base.utils.JsonUtils;

import com.dallelin.flowercare.utils.UserSession;

import org.greenrobot.eventbus.EventBus;

import com.dallelin.flowercare.view.refresh.RefreshViewHolder;

/**
 * 新的消息
 */
public class CommunityMessageFragment extends BaseFragment implements BGARefreshLayout.BGARefreshLayoutDelegate {
    public RecyclerView recyclerView;
    public BGARefreshLayout refreshLayout;
    /**
     * Rows behind the adapter. Cleared only when page 1 loads with rows; later pages are appended.
     */
    public List<NotifyMessage> messages;
    /**
     * Next page to request, sent as "count". It starts at 1 and rises by one after each non-empty
     * page. The value 1 also decides whether results replace the list and whether the empty view
     * may appear.
     */
    public int pageNumber  = 1;
    public NotifyAdapter chatAdapter;
    public LinearLayout emptyLayout;
    public ImageView emptyImage;
    public TextView emptyText;
    public Button emptyButton;
    /**
     * -1 means no row has been opened yet, and onActivityResult then skips its update.
     */
    public int selectedPosition = -1; //点击的某条消息

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_communty_notify, container, false);
        // Looked up on the freshly inflated view instead of rootView, so refreshLayout exists
        // before initData starts a refresh.
        initRefreshLayout(view);
        return view;
    }

    @Override
    public void initView() {
        recyclerView = rootView.findViewById(R.id.lv_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        initEmptyView();
    }

    @Override
    public void initData() {
        messages = new ArrayList<>();
        // Needs recyclerView from initView. The adapter is given the messages list and is notified
        // after each change to it.
        chatAdapter = new NotifyAdapter(activity, messages,0);
        chatAdapter.setOnUserPhotoClickedListener(new OnUserPhotoClickListener() {
            @Override
            public void onUserPhotoClicked(int position) {
                NotifyMessage item = messages.get(position);
                NotifyMessage.NotifySender sender = item.getSender();
                if (sender != null) {
                    String id = sender.getId();
                    if (!TextUtils.isEmpty(id)) {

                        Intent intent = new Intent(activity, UserPageActivity.class);
                        // When the sender is the current user, the row is one the user sent, so
                        // the other party's id and name come from the target.
                        if (id.equals(UserSession.getHhccUid())) {
                            //一是自己
                            NotifyMessage.NotifyTarget target = item.getTarget();
                            intent.putExtra("userId", target.getId());
                            intent.putExtra("userName", target.getName());
                        } else {
                            intent.putExtra("userId", sender.getId());
                            intent.putExtra("userName", sender.getName());
                        }
                        CommunityMessageFragment.this.startActivity(intent);
                    }
                }
            }
        });
        chatAdapter.setOnChatItemDeleteLintener(new NotifyAdapter.OnChatItemDeleteListener() {
            @Override
            public void onDeleteClicked(int position) {
                NotifyMessage item = messages.get(position);
                NotifyMessage.NotifySender sender = item.getSender();
                if (sender != null) {
                    String id = sender.getId();
                    if (!TextUtils.isEmpty(id)) {
                        // Chooses the other party the same way as the photo click. An empty sender
                        // id, or a target without an id, shows no dialog.
                        if (id.equals(UserSession.getHhccUid())) {
                            NotifyMessage.NotifyTarget target = item.getTarget();
                            if (target != null) {
                                if (!TextUtils.isEmpty(target.getId())) {
                                    showDeleteDialog(target.getId());
                                }
                            }
                        } else {
                            showDeleteDialog(id);
                        }
                    }
                }
            }
        });


        chatAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                NotifyMessage item = messages.get(position);
                if (item == null) {
                    return;
                }
                // Marks the row read locally and redraws it before the chat opens; no request is
                // sent from here.
                item.setHas_read(true);
                chatAdapter.notifyDataSetChanged();
                NotifyMessage.NotifySender sender = item.getSender();
                if (sender != null) {
                    String id = sender.getId();
                    if (!TextUtils.isEmpty(id)) {

                        Intent intent = new Intent(activity, ChatMessageActivity.class);
                        if (id.equals(UserSession.getHhccUid())) {
                            //一是自己
                            NotifyMessage.NotifyTarget target = item.getTarget();
                            intent.putExtra("name", target.getName());
                            intent.putExtra("id", target.getId());
                        } else {
                            intent.putExtra("name", sender.getName());
                            intent.putExtra("id", sender.getId());
                        }
                        // Recorded so onActivityResult can find this row when the chat returns
                        // with request code 2045.
                        selectedPosition = position;
                        // Started from the host activity, so the result reaches this fragment's
                        // onActivityResult only if the activity passes it on.
                        activity.startActivityForResult(intent, 2045);
                    }
                }

            }

            @Override
            public boolean onItemLongClick(View v, int position) {
                return false;
            }
        });
        recyclerView.setAdapter(chatAdapter);

        // Must come after the adapter setup: starting the refresh calls
        // onBGARefreshLayoutBeginRefreshing, which loads page 1 into that adapter.
        refreshLayout.beginRefreshing();
    }

    public final void deleteConversation(final String id){
        // The partner's id goes into the path. On success, red-point listeners get a
        // CommNotifyRedPointEvent and the list reloads from page 1. A non-100 status shows a
        // failure toast, and a null parse result does nothing.
        ApiClient.postBBS("social", "DELETE", "sns/common/user/" + id + "/messages", null, new ApiCallback() {
            @Override
            public void onFail(Call call, IOException e) {
                showToast("网络出错");
            }

            @Override
            public void onSuccess(Call call, String result) {

                BaseDataEntity dataEntity = ApiClient.parseData(activity,result);
                if (dataEntity == null) return;

                if (dataEntity.getStatus() == 100) {
                    EventBus.getDefault().post(new CommNotifyRedPointEvent(1));
                    pageNumber = 1;
                    loadMessages();

                } else {
                    showToast("删除失败");
                }
            }
        });
    }

    //消息删除对话框
    public final void showDeleteDialog(final String id){
        // Nothing is deleted until the positive button is pressed; the negative button just closes
        // the dialog.
        MaterialDialog dialog = new MaterialDialog.Builder(activity)
                .content("是否删除该私信会话")
                .negativeText("取消")
                .positiveText("确定")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        deleteConversation(id);
                    }
                })
                .build();
        // An exception from show is printed and ignored, and no delete starts.
        try {
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 消息列表
     */
    public final void loadMessages(){

        // Asks for 10 rows per page, with the page number in "count". After a refresh, the third
        // load-more sends count 4 if every earlier page returned rows (1 → 2 → 3 → 4).
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("limit", 10);
        jsonObject.put("count", pageNumber);

        ApiClient.postBBS("social", "GET", "sns/common/user/message",jsonObject, new ApiCallback() {
            @Override
            public void onFail(Call call, IOException e) {
                // Both indicators are stopped, since either a refresh or a load-more may have led
                // here.
                refreshLayout.endRefreshing();
                refreshLayout.endLoadingMore();
                // On page 1 the empty view replaces the list. On later pages the rows already
                // loaded stay visible.
                if (pageNumber == 1) {
                    setEmptyLayoutGone(false);
                }

                showToast("网络请求出错");
            }

            @Override
            public void onSuccess(Call call, String result) {
                refreshLayout.endRefreshing();
                refreshLayout.endLoadingMore();
                BaseDataEntity dataEntity = ApiClient.parseData(activity,result);
                if (dataEntity == null) {
                    showToast("网络请求出错");
                    return;
                }
                if (dataEntity.getStatus() == 100) {
                    //成功返回列表
                    List<NotifyMessage> lst = JsonUtils.parseArray(dataEntity.getData(), NotifyMessage.class);
                    if (lst != null && lst.size() > 0) {
                        if (pageNumber == 1) {
                            setEmptyLayoutGone(true);
                            messages.clear();
                        }
                        pageNumber++;
                        messages.addAll(lst);
                        chatAdapter.notifyDataSetChanged();

                    } else {
                        if (pageNumber == 1) {
                            setEmptyLayoutGone(false);
                        }else {
                            showToast("没有更多了");
                        }
                    }
                }else if (dataEntity.getStatus() == 301) {
                    if (pageNumber == 1) {
                        setEmptyLayoutGone(false);
                    }else {
                        showToast("没有更多了");
                    }
                }else {
                    // Any other status shows the empty view on page 1, and the network-error toast
                    // appears on every page.
                    if (pageNumber == 1) {
                        setEmptyLayoutGone(false);
                    }
                    showToast("网络请求出错");
                }
            }
        });
    }

    /**
     * true shows the refresh layout and hides the empty view; false does the reverse. While the
     * list is hidden, the empty view's button is the way to reload.
     */
    public void setEmptyLayoutGone(boolean isHave){
        if (isHave) {
            refreshLayout.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
        }else {
            refreshLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        }
    }

    public final void initEmptyView(){
        emptyLayout = rootView.findViewById(R.id.view_list_empty_ll_tip);
        emptyText = rootView.findViewById(R.id.view_list_empty_tv_msg);
        emptyImage = rootView.findViewById(R.id.view_list_empty_iv);
        emptyImage.setImageResource(R.mipmap.img_load_message_empty);
        emptyText.setText("暂无数据");
        emptyButton = rootView.findViewById(R.id.view_list_empty_bt_event);
        emptyButton.setText("点击刷新");
        emptyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the same delegate path as a pull-down, so page 1 is requested again.
                refreshLayout.beginRefreshing();
            }
        });
    }

    public final void initRefreshLayout(View rootView){
        refreshLayout = rootView.findViewById(R.id.bga_refersh);
        // With this fragment as delegate, pull-down and load-more gestures reach the two
        // BGARefreshLayout callbacks below.
        refreshLayout.setDelegate(this);
        refreshLayout.setRefreshViewHolder(new RefreshViewHolder(getActivity(), true));
    }

    // 标记全部消息已读
    public final void markAllMessagesRead(){
        // Sends a PUT to mark every message read. The reply is parsed but its status changes
        // nothing here, and failures are ignored.
        ApiClient.postBBS("social", "PUT", "sns/common/user/message", null, new ApiCallback() {
            @Override
            public void onFail(Call call, IOException e) {
            }

            @Override
            public void onSuccess(Call call, String result) {
                BaseDataEntity dataEntity = ApiClient.parseData(activity,result);
                if (dataEntity == null) return;
                dataEntity.getStatus();
            }
        });
    }

    // 标记与该用户的消息已读
    public final void markMessagesRead(String id){
        // A null or empty id returns early, so no request is built with an empty path segment.
        if (TextUtils.isEmpty(id)) {
            return;
        }
        ApiClient.postBBS("social", "PUT", "sns/common/user/" + id + "/message", null, new ApiCallback() {
            @Override
            public void onFail(Call call, IOException e) {
            }

            @Override
            public void onSuccess(Call call, String result) {
                BaseDataEntity dataEntity = ApiClient.parseData(activity,result);
                if (dataEntity == null) return;
                dataEntity.getStatus();
            }
        });
    }

    @Override
    public void initTitle() {

    }

    @Override
    public void initListener() {

    }

    @Override
    public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
        // A pull-down always restarts from page 1.
        pageNumber = 1;
        loadMessages();
    }

    @Override
    public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {

        // Reuses the current pageNumber, which already points past the last non-empty page.
        // Returning true keeps the load-more state until loadMessages calls endLoadingMore.
        loadMessages();
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLog.d("CommunityMessageFragment========onActivityResult+resultCode:" + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are used; any other result code leaves the row unchanged.
        if (resultCode == Activity.RESULT_OK) {

            switch (requestCode) {
                case 2045:
                    // Applied only when isAlive holds and a row has been opened. That row's
                    // content text is replaced with the "last" extra.
                    if (isAlive) {
                        if (selectedPosition >= 0 && messages != null){
                            NotifyMessage selectedMessage = messages.get(selectedPosition);
                            if (selectedMessage != null) {
                                if (selectedMessage.getContent() != null) {
                                    selectedMessage.getContent().setData(data.getStringExtra("last"));
                                    chatAdapter.notifyDataSetChanged();
                                }
                            }
                        }

                    }
                    break;

            }
        }


    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(NotifyRefreshEvent event) {

        // Reloads from page 1, but only once isAlive holds.
        if (isAlive) {
            pageNumber = 1;
            loadMessages();
        }

    }
}
