/*
 * Shows the user's liked posts and liked topics as two swipeable tabs. initView looks up the
 * TabLayout and ViewPager and builds the pages through initTabs. initTabs hands both fragments to
 * the nested LikeFragmentPagerAdapter, and the tab strip takes its labels from that adapter. The
 * fragment list and the titles array are kept in the same order, so index 0 is the posts page and
 * index 1 is the topics page.
 */
package com.dallelin.flowercare.activitys.community;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.dallelin.flowercare.R;
import com.dallelin.flowercare.fragments.community.MyLikePostFragment;
import com.dallelin.flowercare.fragments.community.MyLikeTopicFragment;
import com.dallelin.hhcc_common.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import com.dallelin.flowercare.utils.ResourceUtils;

public class MyLikePostsActivity extends BaseActivity
{


    public TabLayout tabLayout;
    public ViewPager viewPager;
    public LikeFragmentPagerAdapter pagerAdapter;
    public ArrayList<Fragment> fragments;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_like);


    }

    @Override
    public void initTitle()
    {
        // The shared title bar is configured first; its back arrow below simply closes the screen.
        View titleBar = findViewById(R.id.community_nitify_title_layout);
        setupTitleBar(titleBar);

        ImageView backBtn = (ImageView) findViewById(R.id.title_bar_return);
        backBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
    }

    @Override
    public void initListener() {

    }

    @Override
    public void initView()
    {
        // These lookups need the layout that onCreate set with setContentView; before that,
        // findViewById returns null and initTabs would fail.
        tabLayout = (TabLayout) findViewById(R.id.community_my_like_tl);
        viewPager = (ViewPager) findViewById(R.id.community_vp);
        initTabs();

    }

    @Override
    public void initData() {

    }




    public final void initTabs() {
        MyLikePostFragment myLikePostFragment = new MyLikePostFragment();
        MyLikeTopicFragment myLikeTopicFragment = new MyLikeTopicFragment();

        fragments = new ArrayList<>();
        fragments.add(myLikePostFragment);
        fragments.add(myLikeTopicFragment);


        // The pager adapter is built on the support fragment manager, which is the one that owns
        // the two fragments created above.
        pagerAdapter = new LikeFragmentPagerAdapter(getSupportFragmentManager(), fragments);

        //给ViewPager设置适配器
        viewPager.setOffscreenPageLimit(2);
        // The adapter must be set before setupWithViewPager, because the tab strip builds its tabs
        // from the adapter's getCount and getPageTitle.
        viewPager.setAdapter(pagerAdapter);
        //将TabLayout和ViewPager关联起来。
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public class LikeFragmentPagerAdapter extends FragmentPagerAdapter
    {
        public List<Fragment> fragments;
        /**
         * Titles are read from string resources when the adapter is created, in the same order as
         * the fragments list: posts first, then topics.
         */
        public String[] titles = {ResourceUtils.getString(R.string.my_like_post),ResourceUtils.getString(R.string.my_like_topic)};

        public LikeFragmentPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public int getCount() {
            // The page count comes from titles, not from fragments. Both hold two entries here, so
            // a fragment added without a title is never shown, and a title added without a
            // fragment makes getItem throw IndexOutOfBoundsException.
            return titles.length;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

    }
}
