/*
 * Reads the planting time from the intent and shows either a "none" text or one formatted string
 * that holds the date and the day count, both from DateUtils.
 */
package com.dallelin.flowercare.activitys.device;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.dallelin.flowercare.R;
import com.dallelin.hhcc_common.base.BaseActivity;
import com.dallelin.hhcc_common.base.utils.DateUtils;

/**
 * 成长记录: the day the plant was planted (extra "cTime") and the days since.
 */
public class GrowthRecordActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_growth_record);
    }

    @Override
    protected void initTitleBar() {
        setTitleWithBack(R.string.growth_record_title);
    }

    @Override
    protected void initData() {
        String cTime = getIntent().getStringExtra("cTime");
        TextView recordView = (TextView) findViewById(R.id.growth_record_tv_record);
        // A null or empty cTime stops here, so DateUtils is never called without a value.
        if (TextUtils.isEmpty(cTime)) {
            recordView.setText(R.string.growth_record_none);
            return;
        }
        // Both values come from the same cTime string; how it is formatted and counted is up to
        // DateUtils.
        recordView.setText(getString(R.string.growth_record_text, DateUtils.formatDateTime(cTime), DateUtils.getDay(cTime)));
    }
}
