/*
 * Shows two fragments in a ViewPager with a TabLayout, whose tab titles come from the adapter's
 * getPageTitle. The pages and titles arrays are matched by index. Every activity result is passed
 * on to both fragments, so a result for a screen that a fragment started reaches that fragment.
 */
package com.dallelin.flowercare.activitys.community;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.dallelin.flowercare.R;
import com.dallelin.flowercare.fragments.community.CommunityMessageFragment;
import com.dallelin.flowercare.fragments.community.CommunityNotifyFragment;
import com.dallelin.hhcc_common.base.BaseActivity;

/**
 * Private messages and reminders in two tabs. The message page starts the chat for a result
 * from this activity, so results are handed on to the pages.
 */
public class CommunityNotificationActivity2 extends BaseActivity {

    /**
     * The fragments are created once, along with the activity, and getItem returns these same
     * instances. pages and titles must keep the same length and order, because both are indexed by
     * the same position.
     */
    private final Fragment[] pages = {new CommunityMessageFragment(), new CommunityNotifyFragment()};
    private final int[] titles = {R.string.community_notification_messages, R.string.community_notification_reminds};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_community_notification2);
    }

    @Override
    protected void initTitle() {
        setupTitleBar(findViewById(R.id.title_bar));
        // The title bar shows the messages title, whichever tab is selected.
        setTitleWithBack(R.string.community_notification_messages);
    }

    @Override
    protected void initView() {
        ViewPager viewPager = (ViewPager) findViewById(R.id.community_notification_vp);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return pages.length;
            }

            @Override
            public Fragment getItem(int position) {
                return pages[position];
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(titles[position]);
            }
        });
        ((TabLayout) findViewById(R.id.community_notification_tl)).setupWithViewPager(viewPager);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each page receives each result, whatever its request code, so each fragment must check
        // the request code itself.
        for (Fragment page : pages) {
            page.onActivityResult(requestCode, resultCode, data);
        }
    }
}
