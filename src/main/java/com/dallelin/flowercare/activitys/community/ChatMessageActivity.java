/*
 * Shows one private conversation as a paged list with pull-to-refresh and load-more, and lets the
 * user send a new message into it. Opening the screen either starts a refresh or, when the intent
 * carries "oneMsg", sends that text first. A refresh resets the page counter and loads the first
 * page. A successful send triggers another refresh, so the list always reloads from the server
 * instead of inserting rows locally. The messages list is shared with the adapter: each load
 * changes it in place and then notifies the adapter. On back, the content of the first row is
 * returned to the caller as "last".
 */
package com.dallelin.flowercare.activitys.community;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.bingoogolapple.refreshlayout.BGARefreshLayout;

import com.alibaba.fastjson.JSONObject;
import com.dallelin.flowercare.R;
import com.dallelin.flowercare.application.MyApplication;
import com.dallelin.flowercare.entity.shop.BaseDataEntity;
import com.dallelin.hhcc_common.base.BaseActivity;

import com.dallelin.flowercare.adapter.community.ChatMessageAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.dallelin.flowercare.entity.community.ChatMessage;

import com.dallelin.hhcc_common.base.utils.JsonUtils;

import com.dallelin.hhcc_common.base.utils.ClipboardUtils;

import okhttp3.Call;

import com.dallelin.flowercare.api.ApiClient;

import com.dallelin.flowercare.listener.OnUserPhotoClickListener;

import com.dallelin.flowercare.view.refresh.RefreshViewHolder;

import com.dallelin.flowercare.api.ApiCallback;

/**
 * 聊天内容界面
 */
public class ChatMessageActivity extends BaseActivity implements BGARefreshLayout.BGARefreshLayoutDelegate {

    /** 对话ID */
    private String chatId;
    /** 对方名称 */
    private String userName;
    private ListView listView;
    private Button sendButton;
    private BGARefreshLayout refreshLayout;
    private ChatMessageAdapter adapter;
    private EditText commentInput;
    private TextView titleText;

    /**
     * Backing list handed to ChatMessageAdapter; it is changed only in place (clear/addAll) so the
     * adapter keeps seeing the same list.
     */
    private List<ChatMessage> messages;

    /** 默认 */
    private int index = 0;
    /** 默认1 */
    private int page = 1;

    /**
     * Text from the "oneMsg" extra; when present it is sent on open instead of running the first
     * refresh.
     */
    private String oneMsg;

    /**
     * Set in onCreateContextMenu from the long-pressed row and read later in
     * onContextItemSelected, so the menu acts on that row.
     */
    private ChatMessage selectedMessage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_message);
    }

    @Override
    public void initTitleBar() {
        super.setupTitleBar(findViewById(R.id.title_bar));
        titleText = (TextView) findViewById(R.id.title_bar_title);
        findViewById(R.id.title_bar_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void initViews() {
        listView = (ListView) findViewById(R.id.lv_list);
        refreshLayout = (BGARefreshLayout) findViewById(R.id.bga_refersh);
        // This activity receives both the refresh and the load-more callbacks, which both end in
        // loadMessages.
        refreshLayout.setDelegate(this);
        // 支持刷新
        RefreshViewHolder refreshViewHolder = new RefreshViewHolder(activity, true);
        refreshLayout.setRefreshViewHolder(refreshViewHolder);

        commentInput = (EditText) findViewById(R.id.postdetail_et_input_comment);
        sendButton = (Button) findViewById(R.id.postdetail_btn_send);
    }

    /**
     * Looks up the platform's status_bar_height dimension by name; returns 0 when the resource id
     * is not found.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    @Override
    public void initData() {
        // Needs titleText and listView from initTitleBar and initViews, which must already have
        // run.
        Intent intent = getIntent();
        chatId = intent.getStringExtra("id");
        userName = intent.getStringExtra("name");
        titleText.setText(userName);

        messages = new ArrayList<>();
        // The adapter holds the same list object as messages, so later clear/addAll calls show up
        // after notifyDataSetChanged.
        adapter = new ChatMessageAdapter(activity, messages, 0);
        adapter.setOnUserPhotoClickedListener(new OnUserPhotoClickListener() {
            @Override
            public void onUserPhotoClicked(int position) {
                // Opening a user page is blocked once the application-wide counter reaches 5, e.g.
                // a value of 5 shows the limit toast and returns.
                if (MyApplication.getUserPageTime() >= 5) {
                    showToast(getResources().getString(R.string.activity_user_page_five_time_limit));
                    return;
                }
                ChatMessage message = messages.get(position);
                if (null != message) {
                    Intent userPage = new Intent(activity, UserPageActivity.class);
                    // The sender's id and name are what UserPageActivity receives.
                    userPage.putExtra("userId", message.getSender().getId());
                    userPage.putExtra("userName", message.getSender().getName());
                    startActivity(userPage);
                }
            }
        });
        listView.setAdapter(adapter);
        // Lets a long press on a row open the copy menu built in onCreateContextMenu.
        registerForContextMenu(listView);

        if (intent.hasExtra("oneMsg")) {
            oneMsg = intent.getStringExtra("oneMsg");
            // The initial load is skipped here; a successful send starts the refresh itself.
            sendMessage(oneMsg);
        } else {
            refreshLayout.beginRefreshing();
        }

    }

    @Override
    public void initListeners() {
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Text is trimmed first, so input made only of spaces counts as empty and is not
                // sent.
                String postContent = commentInput.getText().toString().trim();
                if (!TextUtils.isEmpty(postContent)) {
                    hideKeyboard();
                    sendMessage(postContent);
                } else {
                    showToast("没有内容");
                }
            }
        });
    }

    /**
     *
     * 加载消息
     *
     */
    private void loadMessages() {
        JSONObject params = new JSONObject();
        // The current page number goes out as "count", with 10 rows asked for per page.
        params.put("count", page);
        params.put("limit", 10);

        ApiClient.postBBS("social", "GET", "sns/common/messages/" + chatId + "/v2", params, new ApiCallback() {
            @Override
            public void onFail(Call call, IOException e) {
                // Both the refresh and the load-more indicators are stopped, since either one may
                // have started this request.
                refreshLayout.endRefreshing();
                refreshLayout.endLoadingMore();
                showToast("网络出错");
            }

            @Override
            public void onSuccess(Call call, String response) {
                refreshLayout.endRefreshing();
                refreshLayout.endLoadingMore();
                BaseDataEntity baseData = ApiClient.parseData(activity, response);
                if (baseData == null) {
                    showToast("加载失败");
                    return;
                }

                // Status 100 carries a JSON array of messages in the data field.
                if (baseData.getStatus() == 100) {
                    List<ChatMessage> items = JsonUtils.parseArray(baseData.getData(), ChatMessage.class);
                    if (items != null && items.size() > 0) {
                        // A first page replaces the list; later pages are appended after the
                        // existing rows.
                        if (page == 1) {
                            messages.clear();
                        }
                        messages.addAll(items);
                        adapter.notifyDataSetChanged();
                        if (page == 1) {
                            // Posted so the selection runs after the ListView has laid out the new
                            // rows.
                            listView.post(new Runnable() {
                                @Override
                                public void run() {
                                    listView.setSelectionAfterHeaderView();
                                }
                            });
                        }
                        // The page advances only when rows arrived: page 1 with 10 rows moves page
                        // to 2, so the next load-more asks for count 2; an empty answer leaves it
                        // unchanged.
                        page++;
                    } else {
                        if (page == 1) {
                            messages.clear();
                        } else {
                            showToast("没有更多了");
                        }
                    }
                } else if (baseData.getStatus() == 301) {
                    // Status 301 is handled like an empty result: page 1 clears the list, a later
                    // page shows the "no more" toast.
                    if (page == 1) {
                        messages.clear();
                    } else {
                        showToast("没有更多了");
                    }
                } else {
                    // Any other status clears only a first page and shows the network error toast.
                    if (page == 1) {
                        messages.clear();
                    }
                    showToast("网络出错");
                }
                // The adapter is told of every outcome, a cleared page 1 as well as added rows.
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {
        // Uses the current page without resetting it, so it fetches the page after the last one
        // loaded.
        loadMessages();
        return true;
    }

    @Override
    public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
        // Reset so loadMessages clears the list and loads from the first page.
        page = 1;
        loadMessages();
    }

    /**
     *
     * 发送消息
     * @param message 信息内容
     */
    private void sendMessage(String message) {
        // A blocking dialog stays up until either callback cancels it.
        ApiClient.showDialog(activity);

        JSONObject params = new JSONObject();
        params.put("content", message);
        params.put("uname", userName);
        // The other user's name is sent with the text as "uname".
        ApiClient.postBBS("social", "POST", "sns/common/message/" + chatId + "/send", params, new ApiCallback() {
            @Override
            public void onFail(Call call, IOException e) {
                showToast("网络出错");
                ApiClient.cancelDialog();
            }

            @Override
            public void onSuccess(Call call, String response) {
                ApiClient.cancelDialog();
                BaseDataEntity baseData = ApiClient.parseData(activity, response);
                if (baseData == null) {
                    showToast("发送失败");
                    return;
                }

                if (baseData.getStatus() == 100) {
                    // The input is cleared only after the server accepts the message, so a failed
                    // send keeps the text for another try.
                    commentInput.setText("");
                    // Starting the refresh calls onBGARefreshLayoutBeginRefreshing, which resets
                    // page to 1 and reloads the whole conversation.
                    refreshLayout.beginRefreshing();
                } else if (baseData.getStatus() == 303) {
                    // Status 303 means the account is banned from private messages.
                    showToast("您的账号已被封禁,暂时无法发私信");
                } else {
                    showToast("网络出错");
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The result is set only when at least one message is loaded and the first row has content
        // data; otherwise the activity finishes with no result data.
        if (messages != null && messages.size() > 0) {
            ChatMessage.MessageContent content = messages.get(0).getContent();
            if (content != null && content.getData() != null) {
                Intent returnData = new Intent();
                returnData.putExtra("last", content.getData());
                setResult(RESULT_OK, returnData);
            }
        }
        finish();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The menu was registered on the ListView only, so menuInfo is the AdapterView kind
        // carrying the row position.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int listPosition = info.position;
        selectedMessage = (ChatMessage) listView.getItemAtPosition(listPosition);
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.message_item_context_menu, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item1:     //复制
                // Rows without content are ignored; otherwise their data text is copied and a
                // toast confirms it.
                if (selectedMessage.getContent() != null) {
                    ClipboardUtils.copyToClipboardToast(getApplicationContext(), selectedMessage.getContent().getData(), "已复制");
                }
                break;
        }
        return super.onContextItemSelected(item);
    }

    /**
     *
     * 隐藏键盘
     */
    private void hideKeyboard() {
        // Uses the input field's window token, so the keyboard is hidden for the window holding
        // that field.
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(commentInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
}
