/*
 * Builds banner pages from a list of entities. Each entity names its own layout resource and a
 * type that decides how the inflated view is filled. Type 4 fills a status header plus up to three
 * coloured parameter labels, type 3 feeds a curve chart, and any other type is shown exactly as
 * inflated. Created pages are tracked in views and dropped again on destroy. Because
 * getItemPosition always answers POSITION_NONE, notifyDataSetChanged makes the pager destroy and
 * re-create every page from the current entities.
 */
package com.dallelin.flowercare.adapter.device;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallelin.flowercare.R;
import com.dallelin.flowercare.entity.device.VPBParamEntity;
import com.dallelin.flowercare.entity.device.VPBStatusEntity;
import com.dallelin.flowercare.entity.device.ViewPagerBannerAdapterEntity;
import com.dallelin.flowercare.view.growth.ChartCurveView;

import java.util.ArrayList;
import java.util.List;

import com.dallelin.hhcc_common.base.utils.AppLog;

public class ViewPagerBannerAdapter extends PagerAdapter {

    /**
     * Read by index in instantiateItem and by size in getCount; a null list yields zero pages.
     */
    public List<ViewPagerBannerAdapterEntity> entities;
    public LayoutInflater inflater;
    /**
     * Holds the pages currently instantiated: instantiateItem adds each new view and destroyItem
     * removes it.
     */
    public List<View> views = new ArrayList<>();

    public ViewPagerBannerAdapter(Context context, List<ViewPagerBannerAdapterEntity> entities) {
        this.entities = entities;
        inflater = LayoutInflater.from(context);

    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ViewPagerBannerAdapterEntity entity = entities.get(position);
        int layoutId = entity.getLayout_id();
        // Inflated without a parent; the view is attached through container.addView at the end of
        // this method.
        View view = inflater.inflate(layoutId, null, false);
        views.add(view);

        // The label doubles as the key that bindStatus and the light check compare against
        // ChartCurveView's key constants.
        String key = entity.getLabel();
        int entityType = entity.getType();
        switch (entityType){
            case 4:
                // For type 4 the entity's data is cast to VPBStatusEntity; a null value is allowed
                // and handled in bindStatus.
                VPBStatusEntity statusEntity = (VPBStatusEntity) entity.getData();
                ImageView mIvIcon = view.findViewById(R.id.view_growth_curve_chart_details_iv_icon);
                TextView mTvParam = view.findViewById(R.id.view_growth_curve_chart_details_tv_param);
                TextView mTvStatus = view.findViewById(R.id.view_growth_curve_chart_details_tv_param_state);
                bindStatus(key, mIvIcon, mTvParam, mTvStatus, statusEntity);

                TextView mTvHigh = view.findViewById(R.id.view_growth_curve_chart_details_tv_high);
                TextView mTvLine = view.findViewById(R.id.view_growth_curve_chart_details_tv_line);
                TextView mTvLow = view.findViewById(R.id.view_growth_curve_chart_details_tv_low);
                TextView mTvGood = view.findViewById(R.id.view_growth_curve_chart_details_tv_good);

                if (statusEntity != null) {
                    ArrayList<VPBParamEntity> paramDetailList = statusEntity.getParamDetailList();
                    // Light parameters hide the high label and its separator line, leaving only
                    // the low and good labels.
                    boolean lightStatus = ChartCurveView.KEY_LIGHT.equals(key);
                    if (lightStatus) {
                        mTvHigh.setVisibility(View.GONE);
                        mTvLine.setVisibility(View.GONE);
                    }

                    // Runs only when status data exists; with null data only bindStatus fills the
                    // view.
                    bindParamList(mTvHigh, mTvLow, mTvGood, paramDetailList);
                }
                break;
            case 3:
                ChartCurveView mCCVChart = view.findViewById(R.id.growth_record_ccv_chart);
                mCCVChart.updateData(key, (VPBStatusEntity) entity.getData());
                mCCVChart.setOnChartValueSelectedListener(1, null, null);
                break;
            default:
                break;
        }

        // Adding the view and returning it as the key is what lets isViewFromObject and
        // destroyItem match the page later.
        container.addView(view);
        return view;
    }

    /**
     * 封装展示文本状态
     */
    public final void bindStatus(String key, ImageView mIvIcon, TextView mTvParam, TextView mTvStatus, VPBStatusEntity growthChart) {
        // With data, the status text is cleared and the entity's icon and parameter name are
        // shown; an icon id of zero or less keeps the layout's default image. Without data, the
        // icon is chosen by key, and a key matching none of the four constants keeps the default
        // image.
        if (growthChart != null) {
            int iconId = growthChart.getGoodIconId();
            mTvStatus.setText("");
            if (iconId > 0) {
                mIvIcon.setImageResource(iconId);
            }
            mTvParam.setText(growthChart.getParam());
        } else {
            //异常处理
            if (ChartCurveView.KEY_LIGHT.equals(key)) {
                mIvIcon.setImageResource(R.mipmap.img_home_state_light);
            } else if (ChartCurveView.KEY_WATER.equals(key)) {
                mIvIcon.setImageResource(R.mipmap.img_home_state_water);
            } else if (ChartCurveView.KEY_TEMPERATURE.equals(key)) {
                mIvIcon.setImageResource(R.mipmap.img_home_state_temp);
            } else if (ChartCurveView.KEY_EC.equals(key)) {
                mIvIcon.setImageResource(R.mipmap.img_home_state_ec);
            }

            // An empty key leaves both texts as inflated; otherwise the key is shown as the name,
            // with the no-data string as the status.
            if(!TextUtils.isEmpty(key)) {
                mTvParam.setText(key);
                mTvStatus.setText(R.string.no_data);
            }
        }
    }

    /**
     * 封装设置属性名和属性值
     *
     * @param mTvHigh       优
     * @param mTvLow        缺
     * @param mTvGood       良
     * @param paramDetailList 参数
     */
    public final void bindParamList(TextView mTvHigh,
                               TextView mTvLow,
                               TextView mTvGood,
                               ArrayList<VPBParamEntity> paramDetailList) {
        // A null list logs an error and leaves all three labels as inflated.
        if (paramDetailList == null) {
            AppLog.e("paramList is null label");
            return;
        }

        int size = paramDetailList.size();

        // Labels are assigned by list size. With three entries they go to high, low and good in
        // order; with two entries they go to low and good; a list of any other size binds nothing.
        // For example, size 2 at position 1 fails the first two tests and fills mTvGood.
        for (int position = 0; position < size; position++) {
            VPBParamEntity paramEntity = paramDetailList.get(position);
            if (size == 3 && position == 0) {
                bindParamText(mTvHigh, paramEntity);
            } else if (((size == 2) && (position == 0)) || ((size == 3) && (position == 1))) {
                bindParamText(mTvLow, paramEntity);
            } else if (((size == 2 && position == 1)) || ((size == 3) && (position == 2))) {
                bindParamText(mTvGood, paramEntity);
            }
        }
    }

    /**
     * 封装属性名和属性值
     */
    public final void bindParamText(TextView textView, VPBParamEntity paramEntity) {
        if (paramEntity == null) {
            AppLog.e("showTextByParamEntity paramEntity is null");
            return;
        }

        String param = paramEntity.getParam();
        int paramColor = paramEntity.getParamColor();

        String paramValue = paramEntity.getParamValue();
        int paramValueColor = paramEntity.getParamValueColor();

        // Builds the text as name, newline, value. For param "Good" (length 4) and value "12", the
        // text is "Good\n12" of length 7, so paramSpan covers 0–4 and valueSpan covers 5–7,
        // skipping the newline at index 4.
        String paramShowValue = param + "\n" + paramValue;

        int paramLength = param.length();
        int paramShowValueLength = paramShowValue.length();

        SpannableStringBuilder builder = new SpannableStringBuilder(paramShowValue);
        //param，换行,value
        //ForegroundColorSpan 为字体颜色
        ForegroundColorSpan paramSpan = new ForegroundColorSpan(paramColor);
        ForegroundColorSpan valueSpan = new ForegroundColorSpan(paramValueColor);
        //setSpan()方法,这个时候我们得到一个有多种颜色的span
        builder.setSpan(paramSpan, 0, paramLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(valueSpan, paramLength + 1, paramShowValueLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(builder);

    }


    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE marks every existing page as stale, so notifyDataSetChanged rebuilds all
        // pages instead of reusing them.
        return POSITION_NONE;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

        container.removeView((View) object);
        // Keeps views in step with the pages still attached to the container.
        views.remove(object);

    }


    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }


    @Override
    public int getCount() {
        return entities == null ? 0 : entities.size();
    }
}
