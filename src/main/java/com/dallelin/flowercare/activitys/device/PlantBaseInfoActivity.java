/*
 * Shows a plant's details from a SinglePlantEntity passed in the launching Intent under
 * "plantInfoBaseDataEntity". initView looks up the two lists and the two layouts. initData
 * connects each list to a BaseInfoAdapter and then hands the entity to bindPlantInfo.
 * bindPlantInfo picks one of two displays: a text introduction when the basic brief is non-empty,
 * or label/value rows for basic info and care. initData needs initView to have run first, because
 * it sets adapters on the list views found there.
 */
package com.dallelin.flowercare.activitys.device;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dallelin.flowercare.R;
import com.dallelin.flowercare.adapter.BaseInfoAdapter;
import com.dallelin.flowercare.entity.InfoItem;
import com.dallelin.flowercare.entity.SinglePlantEntity;
import com.dallelin.flowercare.utils.ResourceUtils;
import com.dallelin.hhcc_common.base.BaseActivity;
import com.dallelin.hhcc_common.base.utils.AppLog;
import com.dallelin.hhcc_common.base.view.MyListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 植物详情
 */
public class PlantBaseInfoActivity extends BaseActivity {

    /**
     * One list holds basic info rows and the other holds care rows; the two layouts are switched
     * between the row display and the introduction text.
     */
    private MyListView baseInfoList, maintenanceList;
    private LinearLayout baseInfoLayout, introductionLayout;
    private TextView introductionText;

    /**
     * 基本信息
     */
    private List<InfoItem> baseInfoItems;
    private BaseInfoAdapter baseInfoAdapter;

    /**
     * 养护方法
     */
    private List<InfoItem> maintenanceItems;
    private BaseInfoAdapter maintenanceAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plantbaseinfo);
    }

    @Override
    protected void initTitleBar() {
        setupTitleBar(findViewById(R.id.title_bar));
        TextView titleText = (TextView) findViewById(R.id.title_bar_title);
        titleText.setText(ResourceUtils.getString(R.string.activity_plantbaseinfo_page_title));
        ImageView backImage = (ImageView) findViewById(R.id.title_bar_return);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void initView() {
        baseInfoList = (MyListView) findViewById(R.id.plantbaseinfo_mylv_baseinfo);
        maintenanceList = (MyListView) findViewById(R.id.plantbaseinfo_mylv_maintenance);
        introductionLayout = (LinearLayout) findViewById(R.id.plantbaseinfo_ll_introduction);
        baseInfoLayout = (LinearLayout) findViewById(R.id.plantbaseinfo_ll_baseinfo);
        introductionText = (TextView) findViewById(R.id.plantbaseinfo_tv_introduction);
    }

    @Override
    protected void initListener() {

    }

    @Override
    protected void initData() {
        baseInfoItems = new ArrayList<>();
        // Both adapters start with empty lists; bindPlantInfo adds rows to these same lists and
        // then calls notifyDataSetChanged.
        baseInfoAdapter = new BaseInfoAdapter(context, baseInfoItems, 0);
        baseInfoList.setAdapter(baseInfoAdapter);

        maintenanceItems = new ArrayList<>();
        maintenanceAdapter = new BaseInfoAdapter(context, maintenanceItems, 0);
        maintenanceList.setAdapter(maintenanceAdapter);

        // A missing extra gives null here, which bindPlantInfo reports with a toast.
        SinglePlantEntity plantInfoBaseDataEntity = (SinglePlantEntity) getIntent().getSerializableExtra("plantInfoBaseDataEntity");
        bindPlantInfo(plantInfoBaseDataEntity);
    }

    /**
     * A null entity or a null basic section shows a data-failed toast and leaves both lists empty.
     */
    private void bindPlantInfo(SinglePlantEntity plantDto) {
        if (plantDto == null) {
            showToast(R.string.network_get_data_failed);
            return;
        }

        SinglePlantEntity.BasicEntity basicEntity = plantDto.getBasic();
        if (basicEntity == null) {
            showToast(R.string.network_get_data_failed);
            return;
        }

        // A non-empty brief takes precedence: only the introduction text is shown, the base info
        // layout is hidden, and the maintenance list is not filled.
        if (!TextUtils.isEmpty(basicEntity.getBrief())) {
            AppLog.d("类型植物");
            introductionText.setText(basicEntity.getBrief());
            introductionLayout.setVisibility(View.VISIBLE);
            baseInfoLayout.setVisibility(View.GONE);
            return;
        }

        // Clearing first keeps a repeated call from appending a second set of rows.
        baseInfoItems.clear();
        baseInfoItems.add(new InfoItem(ResourceUtils.getString(R.string.activity_plantbaseinfo_list_plant_name),plantDto.getDisplay_pid()));
        baseInfoItems.add(new InfoItem(ResourceUtils.getString(R.string.activity_plantbaseinfo_list_type), basicEntity.getCategory()));
        // flavor is fixed to "google" here, so the test below passes and the origin row is added.
        String flavor="google";
        if (!flavor .equals("gardengeek")){
            baseInfoItems.add(new InfoItem(ResourceUtils.getString(R.string.activity_plantbaseinfo_list_origin), basicEntity.getOrigin()));
        }
        baseInfoItems.add(new InfoItem(ResourceUtils.getString(R.string.activity_plantbaseinfo_list_color), basicEntity.getColor()));
        // The floriography row is optional: name, type, origin and color give four rows, and a
        // non-empty floral language makes five.
        String floral_language = basicEntity.getFloral_language();
        if (!TextUtils.isEmpty(floral_language)) {
            baseInfoItems.add(new InfoItem(ResourceUtils.getString(R.string.activity_plantbaseinfo_list_floriography), floral_language));
        }
        baseInfoAdapter.notifyDataSetChanged();

        maintenanceItems.clear();
        SinglePlantEntity.MaintenanceEntity maintenance = plantDto.getMaintenance();
        // Without a maintenance section, the care list is left cleared and no care rows are added.
        if (maintenance != null) {
            maintenanceItems.add(new InfoItem(ResourceUtils.getString(R.string.activity_plantbaseinfo_list_soil), maintenance.getSoil()));
            maintenanceItems.add(new InfoItem(ResourceUtils.getString(R.string.activity_plantbaseinfo_list_light), maintenance.getSunlight()));
            maintenanceItems.add(new InfoItem(ResourceUtils.getString(R.string.activity_plantbaseinfo_list_water), maintenance.getWatering()));
            maintenanceItems.add(new InfoItem(ResourceUtils.getString(R.string.activity_plantbaseinfo_list_ec), maintenance.getFertilization()));
            maintenanceItems.add(new InfoItem(ResourceUtils.getString(R.string.activity_plantbaseinfo_list_cut), maintenance.getPruning()));
            maintenanceAdapter.notifyDataSetChanged();
        }

        // Row display mode, the reverse of the visibility set in the brief branch.
        introductionLayout.setVisibility(View.GONE);
        baseInfoLayout.setVisibility(View.VISIBLE);
    }
}
