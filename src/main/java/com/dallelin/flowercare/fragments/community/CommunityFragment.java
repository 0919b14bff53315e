/*
 * Hosts the community tab: a ViewPager of two child pages linked to a TabLayout, a title bar with
 * notification, search and sign-in controls, and a floating button that opens the post editor. The
 * notification red point is set by checkUserNotify, which runs on every onResume and whenever a
 * RedPointEvent of type 12 arrives. Its result is shown here and also re-broadcast as a type-1
 * RedPointEvent. The base-class hooks share the view fields, so initTitle must have set tabLayout
 * before initView builds the pager, and initView must have run before initListener attaches its
 * listeners.
 */
package com.dallelin.flowercare.fragments.community;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallelin.flowercare.R;
import com.dallelin.flowercare.activitys.community.CommunityNotificationActivity2;
import com.dallelin.flowercare.activitys.community.CommunitySearchActivity;
import com.dallelin.flowercare.activitys.community.SendPostActivity;
import com.dallelin.flowercare.adapter.community.CommunityFragmentPagerAdapter;
import com.dallelin.flowercare.entity.shop.BaseDataEntity;
import com.dallelin.flowercare.eventbus.RedPointEvent;
import com.dallelin.flowercare.eventbus.SignInEvent;
import com.dallelin.hhcc_common.base.BaseFragment;

import com.dallelin.flowercare.view.dialog.SignInDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.dallelin.hhcc_common.base.utils.DisplayUtils;

import okhttp3.Call;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import com.dallelin.flowercare.api.ApiClient;

import org.greenrobot.eventbus.EventBus;

import com.dallelin.flowercare.api.ApiCallback;

import com.dallelin.hhcc_common.base.utils.AppLog;

public class CommunityFragment extends BaseFragment {
    /**
     * Dot beside the notification button; checkUserNotify shows or hides it, and opening the
     * notification screen hides it at once.
     */
    public ImageView redPoint;
    public ViewGroup.LayoutParams layoutParams;
    public FloatingActionButton publishButton;
    public CommunityFragmentPagerAdapter pagerAdapter;
    public List<Fragment> fragments;
    public TabLayout tabLayout;
    public ViewPager viewPager;
    /**
     * Static, so every instance shares it; it gives the publish button's slide-in an ease-out
     * curve.
     */
    public static final Interpolator interpolator = new FastOutSlowInInterpolator();
    public ImageView notifyButton,searchButton,signRedPoint;

    public TextView signInText;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_community, container, false);
    }

    @Override
    public void initData() {

    }

    @Override
    public void initView() {
        viewPager = rootView.findViewById(R.id.community_vp);
        publishButton = rootView.findViewById(R.id.community_pb);
        redPoint = rootView.findViewById(R.id.community_title_red_point);
        notifyButton = rootView.findViewById(R.id.community_title_notify);
        signInText = rootView.findViewById(R.id.community_title_sign_in);
        signRedPoint = rootView.findViewById(R.id.community_title_sign_red_point);
        initViewPager();
    }

    @Override
    public void initTitle() {
        tabLayout = rootView.findViewById(R.id.community_tl);
        // Looked up again here so the click listener below does not depend on initView having run
        // first.
        notifyButton = rootView.findViewById(R.id.community_title_notify);
        searchButton = rootView.findViewById(R.id.community_title_search);
        // 10 dp converted for the screen density, e.g. 30 px at density 3, and applied as bottom
        // padding only.
        int paddingPx = DisplayUtils.dpToPx(activity,10f);
        tabLayout.setPadding(0,0,0,paddingPx);
        notifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openActivity(CommunityNotificationActivity2.class);
                // Broadcasts a cleared count (type 1, value 0) and hides the local dot without
                // waiting for the server.
                EventBus.getDefault().post(new RedPointEvent(1, 0));
                redPoint.setVisibility(View.GONE);
            }
        });
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, CommunitySearchActivity.class);
                activity.startActivity(intent);
            }
        });
    }

    @Override
    public void initListener() {
        publishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(activity, SendPostActivity.class);
                // Started from the host activity, so the result for request 2035 goes to the
                // activity's onActivityResult, and this fragment's onActivityResult sees it only
                // if the activity passes it on.
                getActivity().startActivityForResult(intent, 2035);
            }
        });

        signInText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dialog dialog = new SignInDialog(activity);
                // Any exception thrown while showing the dialog is logged and swallowed, so the
                // screen stays as it was.
                try {
                    dialog.show();
                }catch (Exception e){
                    AppLog.d("SignInDialog.show:Exception" + e.toString());
                }
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                // Every page change brings the publish button back into view at its resting
                // position.
                animateIn(publishButton);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Makes the button visible first so the slide can be seen, then animates translationY to 0;
     * setListener(null) drops any listener an earlier animation left on this view's animator.
     */
    public final void animateIn(final FloatingActionButton button) {
        button.setVisibility(View.VISIBLE);
        ViewCompat.animate(button).translationY(0).setInterpolator(interpolator).withLayer().setListener(null).start();
    }

    public final void initViewPager() {
        // Only the recommend and channel pages go into the list, so the pager has two tabs in that
        // order.
        TopicFragment topicFragment = new TopicFragment();
        RecommendFragment recommendFragment = new RecommendFragment();
        ChannelFragment2 channelFragment = new ChannelFragment2();
        fragments = new ArrayList<>();
        fragments.add(recommendFragment);
        fragments.add(channelFragment);
        // Uses the activity's fragment manager rather than this fragment's child manager, so the
        // pages are managed at activity level.
        pagerAdapter = new CommunityFragmentPagerAdapter(getActivity().getSupportFragmentManager(),fragments);
        // With two pages, a limit of 2 keeps both alive, so switching tabs does not recreate
        // either page.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(pagerAdapter);
        // tabLayout must already be set by initTitle when this runs.
        tabLayout.setupWithViewPager(viewPager);

        viewPager.setCurrentItem(0);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the red point each time the fragment resumes, e.g. after returning from the
        // notification screen.
        checkUserNotify();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RedPointEvent event) {
        // Only pointType 12 triggers a re-check. This class itself posts type 1, so its own
        // posts never loop back into another request.
        if (event.pointType == 12) {
            checkUserNotify();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SignInEvent event) {
        // The sign-in dot follows the event's flag directly: true shows it, false hides it.
        if (event.signedIn) {
            signRedPoint.setVisibility(View.VISIBLE);
        } else {
            signRedPoint.setVisibility(View.GONE);
        }
    }

    public final void checkUserNotify() {
        // A failed request is ignored, so the red point keeps its previous state.
        ApiClient.postBBS("social", "GET", "sns/user/haveusernotify", null, new ApiCallback() {
            @Override
            public void onFail(Call call, IOException e) {
            }

            @Override
            public void onSuccess(Call call, String result) {

                BaseDataEntity dataEntity = ApiClient.parseData(activity,result);
                if (dataEntity == null) return;
                // Status 100 shows the dot and broadcasts value 1. Any other status hides it and
                // broadcasts 0. A null parse result changes nothing.
                if (dataEntity.getStatus() == 100) {
                    //有消息
                    EventBus.getDefault().post(new RedPointEvent(1, 1));
                    redPoint.setVisibility(View.VISIBLE);
                }else {
                    //无
                    EventBus.getDefault().post(new RedPointEvent(1, 0));
                    redPoint.setVisibility(View.GONE);
                }
            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

}
