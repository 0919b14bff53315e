/*
 * Pages through a list of pre-built views. The view for a position is added to the pager container
 * when its page is created and removed when the page is destroyed, and the view itself serves as
 * the page key.
 */
package com.dallelin.flowercare.adapter.community;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class DetailImagePagerAdapter extends PagerAdapter{


    /**
     * Stays null until setmImages is called, and getCount reads it, so the list must be set before
     * the pager queries the adapter.
     */
    public List<View> images;
    public Context context;

    public DetailImagePagerAdapter(Context context){
        this.context = context;
    }


    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        container.addView(images.get(position));

        return images.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(images.get(position));
    }





    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Matches because instantiateItem returns the added view itself as the key object.
        return view == object;
    }

    /**
     * 设置显示的图片
     */
    public void setmImages(List<View> images){
        this.images = images;
    }
}
