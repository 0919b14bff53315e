/*
 * Hosts the main tabbed screen: a ViewPager of three fragments driven by a row of tab labels, with
 * red-dot badges updated by EventBus events and push messages passed to PushHelper. onCreate runs
 * initViews, setupListeners, initData and registerPush in that order, because the listeners and
 * the adapter use the views found first. Page swipes and tab clicks all go through selectedTab,
 * which moves the pager and swaps label selection, and currentTab is the shared state that keeps
 * the labels and the page in step. The EventBus registration and the broadcast receiver are set up
 * on create and removed in onDestroy, and every activity launch is filtered through shouldLaunch.
 */
package com.dallelin.flowercare;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.dallelin.flowercare.activitys.login.WelcomeActivity;
import com.dallelin.flowercare.application.MyApplication;
import com.dallelin.flowercare.eventbus.RedPointEvent;
import com.dallelin.flowercare.fragments.DeviceFragment;
import com.dallelin.flowercare.fragments.PlantFragment;
import com.dallelin.flowercare.fragments.UserCenterFragmentMainLand;
import com.dallelin.flowercare.fragments.YouzanShopFragment;
import com.litesuits.common.data.DataKeeper;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.ArrayList;
import java.util.List;

import com.dallelin.hhcc_common.base.utils.AppLog;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import com.dallelin.flowercare.utils.CacheUtil;
import com.dallelin.flowercare.utils.PushHelper;
import com.dallelin.flowercare.utils.UserSession;

import com.dallelin.flowercare.utils.UserInfoCache;

import org.greenrobot.eventbus.EventBus;

import com.dallelin.flowercare.utils.AnalyticsUtil;

public class MainlandMainActivity extends FragmentActivity {

    /**
     * Read only by onBackPressed on page 3. When it is null, back returns to the first tab.
     */
    public YouzanShopFragment youzanShopFragment;

    /**
     * Number of pager pages and the length of tabViews. Both the adapter's getCount and the
     * offscreen limit use it, so the fragment list and tabViews must change with it.
     */
    public static final int TAB_COUNT = 3;

    /**
     * Index of the highlighted tab. selectedTab compares against it to ignore reselection, and
     * uses it to clear the old label.
     */
    public int currentTab = 0;

    public ViewPager viewPager;
    public TextView deviceTabText;
    public TextView plantTabText;
    public TextView userTabText;
    public TextView communityTabText;
    public TextView shopTabText;
    /**
     * Labels indexed by pager position: device, plant, user. The community and shop labels are not
     * in it.
     */
    public TextView[] tabViews;

    /**
     * Key and uptime of the last launch seen by shouldLaunch, used to drop repeats within 500 ms.
     */
    public String lastIntentAction;
    public long lastIntentTime;

    public ImageView communityPointView;
    public ImageView userPointView;
    /**
     * True while the one-time guide badge on the community tab is showing. It is set from the
     * cached guideTips flag and cleared when position 2 is selected. While it is true, a
     * zero-count red-point event does not hide that badge.
     */
    public boolean guideShown = false;

    /**
     * Pages served by the adapter. Replaced by the fragment manager's list when fragments were
     * restored, otherwise filled with three new fragments.
     */
    public List<Fragment> fragments = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        MyApplication.setUserPageTime(0);

        // Must be undone in onDestroy, or the bus keeps a reference to this activity after it is
        // destroyed.
        EventBus.getDefault().register(this);
        UserInfoCache.currentActivity = this;

        initViews();
        setupListeners();
        initData();

        registerPush();
    }

    /**
     * Binds the push account to the user's uid plus a "_zh" suffix and subscribes to two topics.
     * Runs on every create.
     */
    public final void registerPush() {
        String hhccUid = UserSession.getHhccUid();
        AppLog.d("registerPush hhccUid:" + hhccUid);
        MiPushClient.setUserAccount(getApplicationContext(), hhccUid + "_zh", "");
        MiPushClient.subscribe(getApplicationContext(), "zh", "");
        MiPushClient.subscribe(getApplicationContext(), "social", "");
    }

    public final void setupListeners() {
        // Swipes go through selectedTab so the labels and currentTab follow the page.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                selectedTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        deviceTabText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedTab(0);
            }
        });

        plantTabText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedTab(1);
            }
        });

        communityTabText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedTab(2);
            }
        });

        shopTabText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedTab(3);
            }
        });

        userTabText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With three entries in tabViews this resolves to position 2, the user page.
                selectedTab(tabViews.length - 1);
            }
        });
    }

    /**
     * The guideTips flag defaults to true and is written false on the first read, so the community
     * badge is forced on only once per cached user store. After recreation the fragment manager
     * already holds the restored pages, so that list is used instead of creating new instances.
     */
    public final void setupFragments() {
        DataKeeper dataKeeper = CacheUtil.getDataKeeperUser(this, "user");
        guideShown = dataKeeper.get("guideTips", true);
        if (guideShown) {
            dataKeeper.put("guideTips", false);
            communityPointView.setVisibility(View.VISIBLE);
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        List<Fragment> fragmentList = fragmentManager.getFragments();
        if (fragmentList != null && !fragmentList.isEmpty()) {
            fragments = fragmentList;
        } else {
            DeviceFragment deviceFragment = new DeviceFragment();
            fragments.add(deviceFragment);

            PlantFragment plantFragment = new PlantFragment();
            fragments.add(plantFragment);

            UserCenterFragmentMainLand userCenterFragment = new UserCenterFragmentMainLand();
            fragments.add(userCenterFragment);
        }

        // getItem reads the fragments field, so it sees whichever list was chosen above. getCount
        // is fixed at TAB_COUNT, so the list must hold at least that many pages.
        FragmentPagerAdapter adapter = new FragmentPagerAdapter(getSupportFragmentManager()) {

            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }

            @Override
            public int getCount() {
                return TAB_COUNT;
            }
        };
        viewPager.setAdapter(adapter);
    }

    public final void initViews() {
        viewPager = (ViewPager) findViewById(R.id.main_viewpager);
        // A limit equal to the page count keeps every page alive once it has been created.
        viewPager.setOffscreenPageLimit(TAB_COUNT);

        initTabViews();
    }

    public void initTabViews() {
        deviceTabText = (TextView) findViewById(R.id.tab_tv_device);
        plantTabText = (TextView) findViewById(R.id.tab_tv_plant);
        userTabText = (TextView) findViewById(R.id.tab_tv_user);
        communityTabText = (TextView) findViewById(R.id.tab_tv_community);
        shopTabText = (TextView) findViewById(R.id.tab_tv_shop);

        findViewById(R.id.tab_tv_community_layout).setVisibility(View.GONE);
        communityPointView = (ImageView) findViewById(R.id.tab_iv_community_point);
        userPointView = (ImageView) findViewById(R.id.tab_iv_user_point);
        // Position 2 maps to the user label, matching the third fragment added in setupFragments.
        tabViews = new TextView[TAB_COUNT];
        tabViews[0] = deviceTabText;
        tabViews[1] = plantTabText;
        tabViews[2] = userTabText;

        // Page 0 starts highlighted, matching the initial value of currentTab.
        tabViews[0].setSelected(true);
    }

    /**
     * The adapter is built before the launching intent is handled, so a push that started the
     * activity is processed once the pager exists. One analytics event is then logged per create.
     */
    public final void initData() {
        setupFragments();

        registerPushReceiver();

        parsePushIntent(getIntent());

        JSONObject eventMap = new JSONObject();
        eventMap.put("id", "\u542f\u52a8");
        eventMap.put("type", "\u4e3b\u9875");
        AnalyticsUtil.addEvent(eventMap);
    }

    /**
     * Handles push broadcasts that arrive while the activity is alive. Any other action is
     * ignored.
     */
    public BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.dallelin.flowercare.PUSH_MSG_MAINLAND".equals(intent.getAction())) {
                parsePushIntent(intent);
            }
        }
    };

    public final void registerPushReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dallelin.flowercare.PUSH_MSG_MAINLAND");
        registerReceiver(pushReceiver, intentFilter);
    }

    /**
     * @return 每个 intent 是否该启动一个页面
     * 若 0.5s 内有两个同样的 intent，就不启动，否则启动
     */
    public boolean shouldLaunch(Intent intent) {
        // The key is the target class name for explicit intents, otherwise the action. Intents
        // with neither always launch. Example: a repeat of the same class at uptime 1300 ms after
        // one at 1000 ms is dropped, since 1000 is not below 1300 - 500. At 1600 ms it launches.
        String action = null;

        if (intent.getComponent() != null) {
            action = intent.getComponent().getClassName();
        } else if (intent.getAction() != null) {
            action = intent.getAction();
        } else {
            return true;
        }

        boolean launch = !action.equals(lastIntentAction)
                || lastIntentTime < SystemClock.uptimeMillis() - 500;

        // Updated even when the launch is dropped, so a stream of rapid repeats keeps extending
        // the window.
        lastIntentAction = action;
        lastIntentTime = SystemClock.uptimeMillis();

        return launch;
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, @Nullable Bundle options) {
        if (shouldLaunch(intent)) {
            super.startActivityForResult(intent, requestCode, options);
        }
    }

    /**
     * Both extras must be non-empty. A null intent or a missing extra does nothing.
     */
    public final void parsePushIntent(Intent intent) {
        if (intent != null) {
            String pushMsgString = intent.getStringExtra("PushMessage");
            String channelId = intent.getStringExtra("description");
            if (!TextUtils.isEmpty(pushMsgString) && !TextUtils.isEmpty(channelId)) {
                AppLog.d("pushMsgString:" + pushMsgString);
                PushHelper.parsePushMessage(this, pushMsgString, channelId);
            }
        }
    }

    /**
     * Pairs with the single registration in initData and is called from onDestroy.
     */
    public final void unregisterPushReceiver() {
        if (pushReceiver != null) {
            unregisterReceiver(pushReceiver);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A child result of 101 opens WelcomeActivity and closes this screen. Other results go
        // only to the superclass.
        if (resultCode == 101) {
            Intent intent = new Intent(MainlandMainActivity.this, WelcomeActivity.class);
            startActivity(intent);
            finish();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // On the first page, back sends the user to the home screen instead of finishing, so this
        // activity stays alive. On other pages, back returns to page 0.
        if (viewPager.getCurrentItem() == 0) {
            Intent home = new Intent(Intent.ACTION_MAIN);
            home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            home.addCategory(Intent.CATEGORY_HOME);
            startActivity(home);
        } else if (viewPager.getCurrentItem() == 3) {
            // If the shop fragment exists and canBack returns false, back does nothing here.
            if (youzanShopFragment != null) {
                if (youzanShopFragment.canBack()) {
                    selectedTab(0);
                }
            } else {
                selectedTab(0);
            }
        } else {
            selectedTab(0);
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        unregisterPushReceiver();
        UserInfoCache.currentActivity = null;
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RedPointEvent event) {
        // Type 1 drives the community badge, type 3 the user badge, and type 10 switches to
        // position 2. Other types are ignored.
        switch (event.pointType) {
            case 1:
                if (event.pointCount == 0) {
                    // A zero count does not hide the community badge while the guide badge is
                    // still pending.
                    if (!guideShown)
                        communityPointView.setVisibility(View.GONE);
                } else {
                    communityPointView.setVisibility(View.VISIBLE);
                }
                break;
            case 3:
                if (event.pointCount == 0) {
                    userPointView.setVisibility(View.GONE);
                } else {
                    userPointView.setVisibility(View.VISIBLE);
                }
                break;
            case 10:
                selectedTab(2);
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only results for request code 9 are forwarded, and only to the first page.
        if (requestCode == 9) {
            if (fragments != null && fragments.get(0) != null) {
                fragments.get(0).onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * Selecting the current tab does nothing. Moving to position 2 posts RedPointEvent(12, 1) and
     * clears the guide badge once. The old label is found through currentTab, so currentTab must
     * be overwritten only after it is deselected.
     */
    public void selectedTab(int position) {
        if (position != currentTab) {
            if (position == 2) {
                EventBus.getDefault().post(new RedPointEvent(12, 1));
                if (guideShown) {
                    guideShown = false;
                    communityPointView.setVisibility(View.GONE);
                }
            }
            viewPager.setCurrentItem(position, true);
            tabViews[currentTab].setSelected(false);
            tabViews[position].setSelected(true);
            currentTab = position;
        }
    }
}
