/*
 * Shows a paged list of growth diary entries for the plant in AppConfig.plantId, loaded only by
 * pulling up, since pull-down refresh is disabled. initData calls beginLoadingMore, which calls
 * back onBGARefreshLayoutBeginLoadingMore. That callback uses the last loaded entry's diaryId as
 * the cursor for requestDiaries. A status-100 reply appends the parsed entries and saves diaryList
 * to the DataKeeper cache. A network failure puts the cached list back on screen. refreshList
 * restarts paging from an empty list, and the scroll listener given to setOnScrollChangedListenter
 * only reaches the recycler view if it is set before initListener runs.
 */
package com.dallelin.flowercare.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.bingoogolapple.refreshlayout.BGARefreshLayout;

import com.alibaba.fastjson.JSONObject;
import com.dallelin.flowercare.R;
import com.dallelin.flowercare.adapter.GrowthDiaryAdapter;
import com.dallelin.flowercare.activitys.device.GrowthDairyPostActivity;
import com.dallelin.flowercare.application.MyApplication;
import com.dallelin.flowercare.config.AppConfig;
import com.dallelin.flowercare.api.ApiClient;
import com.dallelin.flowercare.entity.GrowthDiaryEntity;
import com.dallelin.flowercare.entity.shop.BaseDataEntity;
import com.dallelin.flowercare.utils.DeviceCacheUtils;
import com.dallelin.flowercare.utils.language.LanguageUtils;
import com.dallelin.flowercare.view.refresh.RefreshViewHolder;
import com.dallelin.flowercare.view.home.HomeRecyclerView;
import com.dallelin.hhcc_common.base.BaseFragment;
import com.dallelin.hhcc_common.base.utils.DisplayUtils;
import com.dallelin.hhcc_common.base.utils.JsonUtils;
import com.dallelin.hhcc_common.base.utils.StatusBarUtils;
import com.litesuits.common.data.DataKeeper;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

/**
 * 成长日记Fragment
 *
 */

public class GrowthDiaryFragment extends BaseFragment implements BGARefreshLayout.BGARefreshLayoutDelegate {

    RelativeLayout rootLayout;//根视图.
    private BGARefreshLayout refreshLayout;//下拉上拉
    private HomeRecyclerView diaryRecyclerView;//日记列表
    private ArrayList<GrowthDiaryEntity> diaryList;//日记列表数据.
    private GrowthDiaryAdapter diaryAdapter;//日记列表适配器.

    private ImageView createButton;//创建日记

    /**
     * Sent as "limit", so each request asks for at most this many diaries.
     */
    private static final int PAGE_SIZE = 10;//每页数量
    /**
     * Opened in initData; it keeps the last good list under "growthDiaryList" for onFailure to
     * read back.
     */
    private DataKeeper dataKeeper;//缓存存储
    /**
     * initListener passes this field to the recycler view, so a listener set after that call has
     * no effect.
     */
    private HomeRecyclerView.OnScrollChangedListener scrollListener;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_growthdiary, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void initTitleBar() {
        new StatusBarUtils(activity).setStatusBarDarkMode(true, activity);
    }

    @Override
    protected void initView() {

        rootLayout = (RelativeLayout) rootView.findViewById(R.id.growthdiary_root);

        diaryRecyclerView = (HomeRecyclerView) rootView.findViewById(R.id.growthdiary_rlv_diary);
        diaryRecyclerView.setLayoutManager(new LinearLayoutManager(activity));

        //创建日记
        createButton = (ImageView) rootView.findViewById(R.id.growthdiary_iv_create);

        refreshLayout = (BGARefreshLayout) rootView.findViewById(R.id.growthdiary_rel_lv);

        // Pins the root layout's height to the display height.
        int height = DisplayUtils.getDisplaySize(activity).y;
        ViewGroup.LayoutParams layoutParams = rootLayout.getLayoutParams();
        layoutParams.height = height;
        rootLayout.setLayoutParams(layoutParams);

        initRefresh();


    }

    @Override
    protected void initListener() {
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, GrowthDairyPostActivity.class);
                // The activity is started from the host activity, so the result with request code
                // 2023 goes to that activity's onActivityResult, not to this fragment.
                activity.startActivityForResult(intent, 2023);
            }
        });

        diaryRecyclerView.setOnScrollChangedListenter(scrollListener);

    }

    @Override
    protected void initData() {
        dataKeeper = DeviceCacheUtils.getDataKeeperDevice(MyApplication.getAppContext(), "cache");
        diaryList = new ArrayList<>();
        diaryAdapter = new GrowthDiaryAdapter(activity, diaryList);
        diaryRecyclerView.setAdapter(diaryAdapter);

        // First page: diaryList is still empty here, so the load-more callback sends an empty
        // cursor.
        refreshLayout.beginLoadingMore();
    }

    /**
     * 初始化上拉加载
     */
    private void initRefresh() {
        refreshLayout.setDelegate(this);
        // Only pull-up loading is used, which is why onBGARefreshLayoutBeginRefreshing is empty.
        refreshLayout.setPullDownRefreshEnable(false);
        refreshLayout.setRefreshViewHolder(new RefreshViewHolder(activity, true));
    }

    /**
     * Empties the list and asks for the first page with an empty diaryId cursor.
     */
    public void refreshList() {
        diaryList.clear();
        diaryAdapter.notifyDataSetChanged();
        requestDiaries("");
    }

    /**
     * 请求日记
     */
    private void requestDiaries(String diaryId) {
        // diaryId is the paging cursor: the id of the last loaded diary, or "" for the first page.
        JSONObject requestParams = new JSONObject();
        requestParams.put("limit", PAGE_SIZE);
        requestParams.put("lang", LanguageUtils.getLanguage());
        String reqestUrl;
        requestParams.put("diaryId", diaryId);
        reqestUrl = "plant/" + AppConfig.plantId + "/diary";
        ApiClient.postDevice(activity, "ble", "GET", reqestUrl, requestParams, new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {

                // A null parse result is treated as a failed fetch, and nothing is added.
                BaseDataEntity baseData = ApiClient.parseData(activity, response);
                if (baseData == null) {
                    showMessage(R.string.network_get_data_failed);
                    return;
                }

                int status = baseData.getStatus();
                if (status == 100) {//请求成功
                    String data = baseData.getData();
                    List<GrowthDiaryEntity> growthDiaryList = JsonUtils.parseArray(data, GrowthDiaryEntity.class);
                    // An empty or unparseable page adds nothing; otherwise the entries go through
                    // the adapter and the list is cached.
                    if (growthDiaryList != null && !growthDiaryList.isEmpty()) {
                        diaryAdapter.addAll(growthDiaryList);
                        dataKeeper.put("growthDiaryList", diaryList);
                    }

                } else if (status == 301) {//没有更多日记
                    showToast(R.string.common_no_more_than);
                } else {
                    showToast(R.string.network_request_failed);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // The cache is used only when it holds entries, and it replaces what is shown;
                // with no cache, the view stays as it is.
                ArrayList<GrowthDiaryEntity> lastDiaryList = (ArrayList<GrowthDiaryEntity>) dataKeeper.get("growthDiaryList");
                if (lastDiaryList != null && !lastDiaryList.isEmpty()) {
                    diaryList.clear();
                    diaryList.addAll(lastDiaryList);
                    diaryAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFinish() {
                // Runs after both success and failure, so the loading footer is closed either way.
                refreshLayout.endLoadingMore();
                super.onFinish();
            }
        });
    }

    @Override
    public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
    }

    @Override
    public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {
        // Example: with 10 diaries loaded, the diaryId at index 9 is sent; with none loaded, ""
        // requests the first page.
        String diaryId = "";
        int listSize = diaryList.size();
        if (listSize != 0) {
            diaryId = diaryList.get(listSize - 1).getDiaryId();
        }

        requestDiaries(diaryId);

        // Returning true keeps the layout in its loading-more state until onFinish calls
        // endLoadingMore.
        return true;
    }

    public void setOnScrollChangedListenter(HomeRecyclerView.OnScrollChangedListener scrollListener) {
        this.scrollListener = scrollListener;
    }
}
