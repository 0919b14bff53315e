/*
 * Lists the user's community sections from R.menu.my_community_menu and opens the matching screen
 * for each tapped row. On startup, and again whenever a result comes back, checkAdminNotification
 * asks the BBS service whether admin notifications are unread. It then toggles the red dot on the
 * admin row at index 2 and posts a RedPointEvent on EventBus for other subscribers. The row
 * positions in the click switch and the index passed to updateChecked both depend on the menu
 * order.
 */
package com.dallelin.flowercare.activitys.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dallelin.flowercare.R;
import com.dallelin.flowercare.activitys.community.AdminNotificationActivity;
import com.dallelin.flowercare.activitys.community.MyCommentActivity;
import com.dallelin.flowercare.activitys.community.MyLikePostsActivity;
import com.dallelin.flowercare.activitys.community.MyPostActivity;
import com.dallelin.flowercare.entity.shop.BaseDataEntity;
import com.dallelin.flowercare.eventbus.RedPointEvent;
import com.dallelin.flowercare.view.settting.ListSettingView;
import com.dallelin.hhcc_common.base.BaseActivity;

import java.io.IOException;

import com.dallelin.flowercare.listener.OnItemClickListener;

import com.dallelin.flowercare.api.ApiCallback;

import okhttp3.Call;

import com.dallelin.flowercare.api.ApiClient;

import com.dallelin.flowercare.utils.UserSession;

import org.greenrobot.eventbus.EventBus;

public class MyCommunityActivity extends BaseActivity {
    public ListSettingView communityListView;

    @Override
    public void initTitleBar() {
        setupTitleBar(findViewById(R.id.title_bar));

        ((TextView) findViewById(R.id.title_bar_title)).setText(R.string.my_community);
        findViewById(R.id.title_bar_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void initView() {
        communityListView = findViewById(R.id.usercenter_lsv_my_community);
        communityListView.inflate(R.menu.my_community_menu);
    }

    @Override
    public void initListener() {
        communityListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                // Positions follow the menu order: 0 my posts, 1 my comments, 2 admin
                // notifications, 3 liked posts. Any other position does nothing. Only the posts
                // screen receives an extra, the current user's id under "userId".
                switch (position) {
                    case 0:
                        Intent intent = new Intent(activity, MyPostActivity.class);
                        intent.putExtra("userId", UserSession.getHhccUid());
                        activity.startActivity(intent);
                        break;
                    case 1:
                        openActivity(MyCommentActivity.class);
                        break;
                    case 2://管理员通知
                        openActivity(AdminNotificationActivity.class);
                        break;
                    case 3://我赞过的帖子
                        openActivity(MyLikePostsActivity.class);
                        break;
                }
            }

            @Override
            public boolean onItemLongClick(View v, int position) {
                return false;
            }
        });
    }

    @Override
    public void initData() {
        checkAdminNotification();
    }

    public final void checkAdminNotification() {
        // Sends a GET to the notification endpoint with no parameters through ApiClient.postBBS;
        // the callbacks update the row and the event bus.
        ApiClient.postBBS("social", "GET", "sns/user/haveadminnotify", null, new ApiCallback() {
            @Override
            public void onSuccess(Call call, String responseResult) {
                BaseDataEntity result = ApiClient.parseData(activity, responseResult);
                // When parsing yields null, the method returns and leaves both the dot and the
                // event state as they were.
                if (result == null) return;
                // Any status other than 100 is treated as read. The event's second argument is 1
                // for unread and 0 for read, so subscribers can mirror the same dot.
                if (result.getStatus() == 100) {//未查看
                    EventBus.getDefault().post(new RedPointEvent(3, 1));
                    communityListView.updateChecked(2, true);//显示管理员通知的红点
                } else {//已查看
                    EventBus.getDefault().post(new RedPointEvent(3, 0));
                    communityListView.updateChecked(2, false);//不显示管理员通知的红点
                }
            }

            @Override
            public void onFail(Call call, IOException e) {
                // On a network failure only the local dot is hidden; no event is posted, so other
                // subscribers keep their last state.
                communityListView.updateChecked(2, false);//不显示管理员通知的红点
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_community);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs for every returning result regardless of request or result code, so the dot
        // reflects notifications read in a child screen.
        checkAdminNotification();
    }
}
