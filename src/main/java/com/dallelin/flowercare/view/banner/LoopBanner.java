/*
 * A ViewPager whose own adapter builds one centre-cropped ImageView per URL, loads it through
 * ImageLoader, and passes taps to the listener with the page index. setViewUrls replaces the URLs,
 * refreshes the adapter and restarts a timer that moves one page forward every four seconds,
 * wrapping from the last page to the first. The timer is removed when the view is detached from
 * its window.
 */
package com.dallelin.flowercare.view.banner;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dallelin.flowercare.utils.ImageLoader;

import java.util.ArrayList;

/** A banner of images that turns to the next one every few seconds, round and round. */
public class LoopBanner extends ViewPager {

    public interface OnBannerItemClickListener {
        void onItemClick(int index);
    }

    private static final long TURN_MS = 4000;
    private final ArrayList<String> urls = new ArrayList<>();
    private OnBannerItemClickListener listener;
    /**
     * Reposts itself at the end of each run, so once started it keeps running even with one URL or
     * none, just without turning pages; only removeCallbacks ends it.
     */
    private final Runnable turn = new Runnable() {
        @Override
        public void run() {
            if (urls.size() > 1) {
                // With three URLs the pages go 0, 1, 2 and then (2 + 1) % 3 = 0.
                setCurrentItem((getCurrentItem() + 1) % urls.size());
            }
            postDelayed(this, TURN_MS);
        }
    };

    public LoopBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return urls.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, final int position) {
                ImageView image = new ImageView(getContext());
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                ImageLoader.displayImage(urls.get(position), image);
                image.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onItemClick(position);
                        }
                    }
                });
                container.addView(image);
                return image;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
    }

    public void setViewUrls(ArrayList<String> viewUrls) {
        urls.clear();
        urls.addAll(viewUrls);
        getAdapter().notifyDataSetChanged();
        // Removing before posting keeps repeated calls from stacking several timers that would
        // turn pages faster.
        removeCallbacks(turn);
        postDelayed(turn, TURN_MS);
    }

    public void setOnBannerItemClickListener(OnBannerItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the self-reposting runnable so it does not keep running after detach.
        removeCallbacks(turn);
        super.onDetachedFromWindow();
    }
}
