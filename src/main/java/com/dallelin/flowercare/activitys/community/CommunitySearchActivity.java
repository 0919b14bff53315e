/*
 * Runs the community search screen. With no keyword it lists recommended posts; as the user types
 * it queries the search API and fills a user list and a post list, each with a title and an
 * optional "more" link. Tapping an item opens a user page or a post or topic detail screen. A
 * PostDetailEvent later updates or removes the tapped post. The listeners, both network callbacks
 * and the event handler share the keyword, the users and posts lists and selectedPostIndex.
 * initData and initListener read view fields, so they need initView to have run first.
 */
package com.dallelin.flowercare.activitys.community;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.dallelin.flowercare.R;
import com.dallelin.flowercare.entity.shop.BaseDataEntity;
import com.dallelin.flowercare.eventbus.PostDetailEvent;
import com.dallelin.flowercare.utils.FullyLinearLayoutManager;
import com.dallelin.hhcc_common.base.BaseActivity;

import com.dallelin.flowercare.adapter.community.SearchResultAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.dallelin.flowercare.listener.OnItemClickListener;

import com.dallelin.flowercare.api.ApiCallback;

import com.dallelin.flowercare.entity.community.SearchPageData;
import com.dallelin.flowercare.entity.community.SearchResultData;
import com.dallelin.flowercare.entity.community.PostInfo;
import com.dallelin.hhcc_common.base.utils.JsonUtils;

import okhttp3.Call;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import com.dallelin.flowercare.api.ApiClient;

import com.dallelin.flowercare.utils.HtmlUtil;

/**
 * Implements View.OnClickListener so the title bar's right text and the two "more" links all go
 * through the single onClick below.
 */
public class CommunitySearchActivity extends BaseActivity implements View.OnClickListener {

    public EditText searchEditText;
    public RecyclerView userRecyclerView;
    public RecyclerView postRecyclerView;
    public View line1;
    public View line2;
    public View line3;
    public View line4;
    public TextView userTitleText;
    public TextView postTitleText;
    public TextView userMoreText;
    public TextView postMoreText;

    public LinearLayout emptyLayout; //空页面提示
    public TextView emptyMsgText;//错误提示信息
    public ImageView emptyImage;//图标ic
    public Button emptyRetryButton;//重试加载

    /**
     * Last trimmed search text. It is written by both input listeners and read by the search
     * request, the adapters, the "more" intents and the late-response check in loadSearchResult.
     */
    public String keyword;

    /**
     * These lists back the two adapters created in initData. They are cleared and refilled in
     * place and then notifyDataSetChanged is called, so they must not be reassigned after
     * initData.
     */
    public List<PostInfo> users;
    public List<PostInfo> posts;
    public SearchResultAdapter userAdapter;
    public SearchResultAdapter postAdapter;

    public NestedScrollView scrollView;

    public TextView titleRightText;

    public LinearLayout searchTitleBar;

    /**
     * Index in posts of the last opened post, or -1 if none has been opened. onEventMainThread
     * uses it to find which post a detail event refers to.
     */
    public int selectedPostIndex = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call in the init methods.
        setContentView(R.layout.activity_community_search);
    }


    public final void dismissKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // With no focused view there is no window token to hide the keyboard from, so nothing is
        // done.
        if (getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }


    @Override
    public void initTitleBar() {
        View titleBarView = findViewById(R.id.title_bar);
        setupTitleBar(titleBarView);
        ((TextView) findViewById(R.id.title_bar_title)).setText("搜索");
        findViewById(R.id.title_bar_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommunitySearchActivity.this.finish();
                // Passing 0 for both animations closes the screen with no exit transition.
                overridePendingTransition(0,0);
            }
        });
        titleRightText = (TextView) findViewById(R.id.title_tv_right);
        titleRightText.setOnClickListener(this);
    }

    @Override
    public void initListener() {
        userMoreText.setOnClickListener(this);
        postMoreText.setOnClickListener(this);
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Accepts the IME search action or an Enter key event. The event is null for pure
                // IME actions, hence the null check. An empty keyword returns false, so the
                // editor's default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    keyword = searchEditText.getText().toString().trim();
                    if (!TextUtils.isEmpty(keyword)) {
                        dismissKeyboard();
                        loadSearchResult();
                        return true;
                    }
                }

                return false;
            }
        });
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit sends a new request. For example, typing "rose" one letter at a time
                // searches "r", "ro", "ros" and "rose".
                keyword = s.toString().trim();
                if (!TextUtils.isEmpty(keyword)) {
                    loadSearchResult();
                } else {
                    // Cleared text hides and empties the user section, then reloadsthe
                    // recommendations, which repopulate and retitle the post section.
                    line1.setVisibility(View.GONE);
                    line2.setVisibility(View.GONE);
                    userMoreText.setVisibility(View.GONE);
                    userTitleText.setVisibility(View.GONE);
                    users.clear();
                    userAdapter.notifyDataSetChanged();
                    loadRecommend();
                }
            }
        });
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A finger moving anywhere outside the search title bar hides the keyboard, and the event
        // is then dispatched normally.
        if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            if (isShouldHideInput(ev)) {
                dismissKeyboard();
            }
            return super.dispatchTouchEvent(ev);
        } else if (getWindow().superDispatchTouchEvent(ev)) {
            return true;
        }
        return onTouchEvent(ev);
    }

    @Override
    public void initView() {
        searchTitleBar = (LinearLayout) findViewById(R.id.search_title_bar);
        searchEditText = (EditText) findViewById(R.id.title_edit_search);
        scrollView = (NestedScrollView) findViewById(R.id.community_search_scrollview);
        userRecyclerView = (RecyclerView) findViewById(R.id.community_search_user_list);
        postRecyclerView = (RecyclerView) findViewById(R.id.community_search_post_list);
        userRecyclerView.setLayoutManager(new FullyLinearLayoutManager(activity));
        postRecyclerView.setLayoutManager(new FullyLinearLayoutManager(activity));
        // Nested scrolling is turned off on both lists so that the enclosing NestedScrollView
        // scrolls them as one page.
        userRecyclerView.setNestedScrollingEnabled(false);
        postRecyclerView.setNestedScrollingEnabled(false);
        line1 = findViewById(R.id.community_search_line1);
        line2 = findViewById(R.id.community_search_line2);
        line3 = findViewById(R.id.community_search_line3);
        line4 = findViewById(R.id.community_search_line4);
        userTitleText = (TextView) findViewById(R.id.community_search_tv_user);
        postTitleText = (TextView) findViewById(R.id.community_search_tv_post);
        userMoreText = (TextView) findViewById(R.id.community_search_tv_user_more);
        postMoreText = (TextView) findViewById(R.id.community_search_tv_post_more);
        initEmptyLayout();
    }


    public final void initEmptyLayout() {
        emptyLayout = (LinearLayout) findViewById(R.id.view_list_empty_ll_tip);
        emptyMsgText = (TextView) findViewById(R.id.view_list_empty_tv_msg);

        emptyImage = (ImageView) findViewById(R.id.view_list_empty_iv);
        emptyImage.setImageResource(R.mipmap.img_load_search_empty);//没内容

        emptyRetryButton = (Button) findViewById(R.id.view_list_empty_bt_event);
        emptyRetryButton.setText("重新加载");

        // Only the icon and the message are used on this screen, so the retry button stays hidden.
        emptyRetryButton.setVisibility(View.GONE);
    }

    @Override
    public void initData() {
        users = new ArrayList<>();
        posts = new ArrayList<>();
        userAdapter = new SearchResultAdapter(activity, users, 0);
        userAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                //前往用户主页
                final PostInfo postInfo = users.get(position);
                if (postInfo != null) {
                    Intent intent = new Intent(activity, UserPageActivity.class);
                    intent.putExtra("userId", postInfo.getId());
                    // The name is passed through HtmlUtil.fatchHtmlContent and then turned into
                    // plain text before being sent as the "userName" extra.
                    intent.putExtra("userName", HtmlUtil.fatchHtmlContent(postInfo.getName()).toString());
                    startActivity(intent);
                }
            }

            @Override
            public boolean onItemLongClick(View view, int position) {
                return false;
            }
        });

        postAdapter = new SearchResultAdapter(activity, posts, 0);
        postAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                //前往帖子详情
                final PostInfo postInfo = posts.get(position);
                if (postInfo != null) {
                    // Saved so a PostDetailEvent from the opened screen can be matched back to
                    // this row.
                    selectedPostIndex = position;
                    Intent intent;
                    // Only type "column" opens TopicDetailsActivity2. Any other type, including
                    // null, opens PostDetailActivity, because equals is called on the literal.
                    if ("column".equals(postInfo.getType())) {
                        intent = new Intent(activity, TopicDetailsActivity2.class);
                    } else {
                        intent = new Intent(activity, PostDetailActivity.class);
                    }
                    intent.putExtra("postId", postInfo.getId());
                    startActivity(intent);
                }
            }

            @Override
            public boolean onItemLongClick(View view, int position) {
                return false;
            }
        });

        userRecyclerView.setAdapter(userAdapter);
        postRecyclerView.setAdapter(postAdapter);
        // The screen starts with recommended posts before any keyword is typed.
        loadRecommend();
    }

    /**
     * Returns true when the touch is outside the search title bar's window rectangle, and false
     * when it is inside or the bar is null. The bounds are exclusive. Example: a bar at left 0,
     * top 72, width 1080, height 120 covers 0<x<1080 and 72<y<192, so y=300 returns true and x=0
     * also counts as outside.
     */
    public boolean isShouldHideInput(MotionEvent ev) {
        boolean flag = false;
        if (searchTitleBar != null) {
            int[] l = {0, 0};
            searchTitleBar.getLocationInWindow(l);
            int left = l[0], top = l[1], bottom = top + searchTitleBar.getHeight(), right = left + searchTitleBar.getWidth();
            if (ev.getX() > left && ev.getX() < right
                    && ev.getY() > top && ev.getY() < bottom) {
                // 如果当前是处于该根据文本输入框上际，那么就不应该隐藏输入法
                flag = false;
            } else {
                flag = true;
            }
        }
        return flag;
    }

    @Override
    public void onDestroy() {
        searchEditText = null;
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.title_tv_right) {
            // Clearing the text fires afterTextChanged with an empty keyword. That hides the user
            // section and reloads the recommendations.
            searchEditText.setText("");
            dismissKeyboard();

        } else if (i == R.id.community_search_tv_post_more) {
            // The full result screen gets the section type and the current keyword, so it repeats
            // this search without a result limit on this screen.
            Intent intent = new Intent(activity, CommunitySearchResultActivity.class);
            intent.putExtra("type", "post");
            intent.putExtra("input", keyword);
            startActivity(intent);

        } else if (i == R.id.community_search_tv_user_more) {
            Intent intent = new Intent(activity, CommunitySearchResultActivity.class);
            intent.putExtra("type", "user");
            intent.putExtra("input", keyword);
            startActivity(intent);

        }

    }

    /**
     * 加载推荐帖
     */
    public final void loadRecommend() {
        // A loading dialog is shown only for recommendations and is cancelled in both callbacks.
        // loadSearchResult shows none.
        ApiClient.showDialog(activity);
        JSONObject param = new JSONObject();
        param.put("pid", "");
        param.put("limit", 10);

        ApiClient.postBBS("social", "GET", "sns/post/search/recommend",
                param, new ApiCallback() {
                    @Override
                    public void onFail(Call call, IOException e) {
                        ApiClient.cancelDialog();
                        showToast("网络错误");
                        setEmptyLayoutGone(false);
                    }

                    @Override
                    public void onSuccess(Call call, String response) {
                        ApiClient.cancelDialog();
                        // A null parse result only shows a toast. The previous list and the
                        // empty-layout state are left as they were.
                        BaseDataEntity entity = ApiClient.parseData(activity, response);
                        if (entity == null) {
                            showToast("加载失败");
                            return;
                        }

                        // Only status 100 is handled as success. Any other status shows the empty
                        // layout.
                        if (entity.getStatus() == 100) {
                            List<PostInfo> data = JsonUtils.parseArray(entity.getData(), PostInfo.class);
                            // The list is cleared before the size check, so an empty result leaves
                            // no stale posts behind.
                            posts.clear();
                            if (data != null && data.size() > 0) {
                                line3.setVisibility(View.VISIBLE);
                                // Recommendations have no "more" link, so the separator and the
                                // link left by an earlier search are hidden.
                                line4.setVisibility(View.GONE);
                                postTitleText.setText("首页帖子");
                                postTitleText.setVisibility(View.VISIBLE);
                                postMoreText.setVisibility(View.GONE);

                                posts.addAll(data);
                                setEmptyLayoutGone(true);
                            } else {
                                postTitleText.setVisibility(View.GONE);
                                setEmptyLayoutGone(false);
                            }
                            // Clears the keyword an earlier search gave the adapter, so
                            // recommended rows are not shown with a stale term.
                            postAdapter.setKeyword("");
                            postAdapter.notifyDataSetChanged();

                        } else {
                            showToast("加载失败");
                            setEmptyLayoutGone(false);
                        }
                    }
                });

    }


    /**
     * 根据关键词搜索
     */
    public final void loadSearchResult() {
        JSONObject param = new JSONObject();
        param.put("query", keyword);
        param.put("html_tag", 1);
        param.put("strlimit", 15);

        ApiClient.postBBS("social", "GET", "sns/search",
                param, new ApiCallback() {
                    @Override
                    public void onFail(Call call, IOException e) {
                        showToast("网络错误");
                        setEmptyLayoutGone(false);
                    }

                    @Override
                    public void onSuccess(Call call, String response) {
                        // Restores the search title, since loadRecommend may have set it to
                        // "首页帖子".
                        postTitleText.setText("帖子");

                        BaseDataEntity entity = ApiClient.parseData(activity, response);
                        if (entity == null) {
                            showToast("加载失败");
                            return;
                        }

                        if (entity.getStatus() == 100) {
                            // The text may have been cleared while this request was in flight. In
                            // that case the result is dropped so it does not overwrite the
                            // recommendations that the clear triggered.
                            if (TextUtils.isEmpty(keyword)) {
                                return;
                            }
                            SearchResultData searchResultData = JsonUtils.parseObject(entity.getData(), SearchResultData.class);
                            if (searchResultData != null) {
                                SearchPageData user = searchResultData.getUser();
                                SearchPageData post = searchResultData.getPost();
                                if (user != null) {
                                    // The "more" link shows only when the server's total exceeds
                                    // the returned page size. For example, count 23 with limit 5
                                    // shows it, while count 5 with limit 5 hides it.
                                    if (user.getCount() > user.getLimit()) {
                                        userMoreText.setVisibility(View.VISIBLE);
                                        line2.setVisibility(View.VISIBLE);
                                    } else {
                                        line2.setVisibility(View.GONE);
                                        userMoreText.setVisibility(View.GONE);
                                    }
                                    List<PostInfo> userList = user.getData();
                                    users.clear();
                                    if (userList != null && userList.size() > 0) {
                                        userTitleText.setVisibility(View.VISIBLE);
                                        line1.setVisibility(View.VISIBLE);

                                        users.addAll(userList);
                                        // Any non-empty section brings the scroll view back. The
                                        // check below covers the case where both sections are
                                        // empty.
                                        setEmptyLayoutGone(true);

                                    } else {
                                        userTitleText.setVisibility(View.GONE);
                                        line1.setVisibility(View.GONE);
                                    }
                                    userAdapter.setKeyword(keyword);
                                    userAdapter.notifyDataSetChanged();

                                } else {
                                    users.clear();
                                    userAdapter.notifyDataSetChanged();
                                }

                                if (post != null) {
                                    // Same count-against-limit rule as the user section, applied
                                    // to the post separator and its "more" link.
                                    if (post.getCount() > post.getLimit()) {
                                        line4.setVisibility(View.VISIBLE);
                                        postMoreText.setVisibility(View.VISIBLE);
                                    } else {
                                        line4.setVisibility(View.GONE);
                                        postMoreText.setVisibility(View.GONE);
                                    }
                                    List<PostInfo> postList = post.getData();
                                    posts.clear();
                                    if (postList != null && postList.size() > 0) {
                                        line3.setVisibility(View.VISIBLE);
                                        postTitleText.setVisibility(View.VISIBLE);

                                        posts.addAll(postList);
                                        setEmptyLayoutGone(true);

                                    } else {
                                        line3.setVisibility(View.GONE);
                                        postTitleText.setVisibility(View.GONE);
                                    }
                                    // The adapter gets the keyword that produced these rows, set
                                    // before the refresh.
                                    postAdapter.setKeyword(keyword);
                                    postAdapter.notifyDataSetChanged();

                                } else {
                                    posts.clear();
                                    postAdapter.notifyDataSetChanged();
                                }

                                // Shows the empty layout only when neither section has rows. A
                                // null section counts as empty, because its list was cleared
                                // above.
                                if (users.size() == 0 && posts.size() == 0) {
                                    setEmptyLayoutGone(false);
                                }


                            } else {
                                setEmptyLayoutGone(false);
                            }

                        } else {
                            showToast("加载失败");
                            setEmptyLayoutGone(false);
                        }
                    }
                });

    }

    /**
     * Despite its name, true shows the results scroll view and hides the empty layout, and false
     * does the reverse.
     */
    public void setEmptyLayoutGone(boolean flag) {
        if (flag) {
            scrollView.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
        } else {
            scrollView.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Delivered on the main thread because the handler changes the list and its views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(PostDetailEvent event) {
        // The range check guards against posts having been reloaded or shortened since the tap.
        // For example, index 7 after a reload to 3 posts is ignored.
        if (selectedPostIndex > -1 && selectedPostIndex < posts.size()) {
            final PostInfo postInfo = posts.get(selectedPostIndex);
            // The id must also match, so a reused index that now points to a different post is
            // ignored.
            if (event.postId != null && event.postId.equals(postInfo.getId())) {
                if (event.deleted) {//删除帖子
                    // Removal is by index, and the post title is hidden once the last post is
                    // gone. Otherwise only the like and comment counts are copied from the event.
                    posts.remove(selectedPostIndex);
                    if (posts.size() == 0) {
                        postTitleText.setVisibility(View.GONE);
                    }
                } else {//更新点赞、评论数
                    postInfo.setLike_count(event.likeCount);
                    postInfo.setCmt_count(event.commentCount);
                }
                postAdapter.notifyDataSetChanged();
            }
        }
    }

}
