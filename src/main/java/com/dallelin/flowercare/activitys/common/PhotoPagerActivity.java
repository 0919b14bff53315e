/*
 * Reads the photo URLs and start index from the intent and builds a ViewPager whose pages are
 * image views created on demand. It keeps the n/N text and the activity result in step with the
 * selected page. showIndex is the one place where both are updated. It runs once for the starting
 * index and then from the page-change listener on each selection, so the result always names the
 * last page shown. Tapping any photo closes the screen.
 */
package com.dallelin.flowercare.activitys.common;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dallelin.flowercare.R;
import com.dallelin.flowercare.utils.ImageLoader;
import com.dallelin.flowercare.view.fresco.AppDraweeView;
import com.dallelin.hhcc_common.base.BaseActivity;

import java.util.ArrayList;

/**
 * Full-screen photos ("photoUrlList"), opened at "photoIndex", with an n/N indicator ("showIndicator");
 * returns the photo last shown as "position".
 */
public class PhotoPagerActivity extends BaseActivity {

    public ArrayList<String> urls;
    public TextView indicator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_pager);
    }

    @Override
    protected void initView() {
        // A missing list becomes an empty one, so getCount and the indicator never read null. With
        // no photos and index 0, the indicator reads "1/0".
        urls = getIntent().getStringArrayListExtra("photoUrlList");
        if (urls == null) {
            urls = new ArrayList<>();
        }
        indicator = findViewById(R.id.photo_pager_indicator);
        // The indicator is visible unless the caller passes false; GONE also frees its space in
        // the layout.
        indicator.setVisibility(getIntent().getBooleanExtra("showIndicator", true) ? View.VISIBLE : View.GONE);
        ViewPager pager = findViewById(R.id.photo_pager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return urls.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page's key object is the view itself, as instantiateItem returns it.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                AppDraweeView photo = new AppDraweeView(PhotoPagerActivity.this);
                ImageLoader.displayImage(urls.get(position), photo);
                photo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
                // The view fills the page; destroyItem later removes this same view when the pager
                // drops the page.
                container.addView(photo, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                return photo;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showIndex(position);
            }
        });
        // A missing extra opens the first photo.
        int index = getIntent().getIntExtra("photoIndex", 0);
        pager.setCurrentItem(index);
        // Called directly because the page-change listener may not fire for the page that is
        // already current, such as page 0 before the first layout.
        showIndex(index);
    }

    private void showIndex(int index) {
        // The text is one-based: index 2 of 5 photos reads "3/5".
        indicator.setText((index + 1) + "/" + urls.size());
        // The result is replaced on every page change, so leaving the screen in any way reports
        // the last index shown.
        setResult(RESULT_OK, new Intent().putExtra("position", index));
    }
}
