/*
 * Runs the home screen for one Bluetooth flower pot, addressed by AppConfig.mac. It shows soil
 * moisture and conductivity against the bound plant's limits, keeps the connection to the pot
 * alive, and uploads the pot's stored history to the server. Plant detail, limits and warning
 * texts come from the server when reachable and from the DataKeeper cache otherwise, so cached
 * readings can appear before any request returns. A successful connect starts a fixed chain:
 * battery check, live readings, threshold and light-disturb writes, then history sync, whose
 * completion triggers the firmware version and update checks. The fields count, connected,
 * setSensorValued, setlightValued and isSyncing are shared by the Bluetooth callbacks and the UI,
 * and they decide whether to retry, rewrite or show the connection overlay.
 */
package com.dallelin.flowercare.activitys.home;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dallelin.blesdk.BleProduct;
import com.dallelin.blesdk.HhccBleClient;
import com.dallelin.blesdk.callback.battery.BatteryCallback;
import com.dallelin.blesdk.callback.firmware.FirmwareVersionCallback;
import com.dallelin.blesdk.callback.history.HistoryDataCallback;
import com.dallelin.blesdk.callback.light.LightDisturbCallback;
import com.dallelin.blesdk.callback.realtime.RealtimeDataCallback;
import com.dallelin.blesdk.callback.realtime.RealtimeResponseCallback;
import com.dallelin.blesdk.callback.threshold.ThresholdCallback;
import com.dallelin.blesdk.response.ConnectResponse;
import com.dallelin.blesdk.utils.ByteUtils;
import com.dallelin.flowercare.R;
import com.dallelin.flowercare.activitys.common.WebViewActivity;
import com.dallelin.flowercare.activitys.device.CheckUpdateActivity;
import com.dallelin.flowercare.activitys.device.EditPlantInfoActivity;
import com.dallelin.flowercare.activitys.devicesetting.FlowerPotBleSettingsActivity;
import com.dallelin.flowercare.application.MyApplication;
import com.dallelin.flowercare.config.AppConfig;
import com.dallelin.flowercare.entity.BindDevicesEntity;
import com.dallelin.flowercare.entity.PlantEntity;
import com.dallelin.flowercare.entity.SinglePlantEntity;
import com.dallelin.flowercare.entity.WarningEntity;
import com.dallelin.flowercare.entity.shop.BaseDataEntity;
import com.dallelin.flowercare.fragments.GrowthDiaryFragment;
import com.dallelin.flowercare.api.ApiClient;
import com.dallelin.flowercare.utils.DeviceCacheUtils;
import com.dallelin.flowercare.utils.ImageLoader;
import com.dallelin.flowercare.utils.ResourceUtils;
import com.dallelin.flowercare.utils.language.LanguageUtils;
import com.dallelin.flowercare.utils.update.UpdateAppEntity;
import com.dallelin.flowercare.utils.update.UpdateCallback;
import com.dallelin.flowercare.utils.update.UpdateManager;
import com.dallelin.flowercare.view.FlowerStateView;
import com.dallelin.flowercare.view.HomeAnimBackground;
import com.dallelin.flowercare.view.HomePotView;
import com.dallelin.flowercare.view.MovingDots;
import com.dallelin.flowercare.view.dialog.LowPowerDialog;
import com.dallelin.flowercare.view.home.HomeRecyclerView;
import com.dallelin.hhcc_common.base.BaseActivity;
import com.dallelin.hhcc_common.base.utils.AppLog;
import com.dallelin.hhcc_common.base.utils.DateUtils;
import com.dallelin.hhcc_common.base.utils.DisplayUtils;
import com.dallelin.hhcc_common.base.utils.JsonUtils;
import com.dallelin.hhcc_common.base.view.CircleImageView;
import com.dallelin.hhcc_common.base.view.ScrollViewCommon;
import com.dallelin.hhcc_common.base.view.dialog.ConfirmDialog;
import com.dallelin.hhcc_common.base.view.dialog.ListDialog;
import com.inuker.bluetooth.library.connect.listener.BluetoothStateListener;
import com.inuker.bluetooth.library.connect.listener.BleConnectStatusListener;
import com.litesuits.common.data.DataKeeper;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * 花盆主页, 连接低功耗的花盆
 */

public class FlowerPotActivity extends BaseActivity{

    //水分图标
    private HomePotView potWaterView;
    //电导率的图标
    private HomePotView potEcView;
    //水分电导率弹出框
    private ConfirmDialog dialog;
    /**
     * Animated background. updateAnimState feeds it a four-slot state array, and
     * adjustLayoutHeight sizes it to the space left inside the first page.
     */
    private HomeAnimBackground hab;

    /**
     * Views of the connection overlay. setConnectionMask switches between the moving dots
     * (connecting) and the fail icon plus retry button (failed), using the same views.
     */
    private TextView connectionTip;
    private Button retryButton;
    private MovingDots connectionDots;
    private ImageView failIcon;
    private RelativeLayout connectionMask;

    /**
     * Made visible only in view-only mode (90000); initData hides it in normal mode.
     */
    private Button btnWatch;

    //显示同步中,同步完成等信息的控件,如果同步，则点击无效
    private TextView historyUploadTip;
    /**
     * Banner around historyUploadTip. After a failed sync it becomes a click target that restarts
     * startHistorySync, and handler hides it 3 seconds after a successful one.
     */
    private RelativeLayout historyUploadLayout;
    private ImageView historyUploadClose;
    //plant == null 表示设备没有添加植物
    private PlantEntity plant;
    //状态栏的高度
    private int statusBarHeight;
    private int screenHeight, screenWidth;

    /**
     * Latest readings. -1 marks a value missing from the cache. onStop writes both back under "ec"
     * and "water" so loadLocalData can show them on the next launch.
     */
    private int ecValue, waterValue;
    /**
     * Long descriptions for each reading, copied out of stateMessage right after each
     * updateStateView call and passed to the state dialog.
     */
    private String ecMessage, waterMessage;
    /**
     * 从网络或缓存获取
     */
    private WarningEntity warningEntity;
    /**
     * 从网络或缓存获取
     */
    private SinglePlantEntity singlePlant;
    /**
     * Cache opened under the name "cache". It holds readings, plant detail, warning texts and the
     * last sync time, each under a string key that the reader and writer must spell the same way.
     */
    private DataKeeper dataKeeper;
    /**
     * 进入主页的模式
     * 90001 是正常的,
     * 90000 表示只查看模式.
     */
    private int mode;
    /**
     * 连接遮罩的淡入淡出动画
     */
    private AlphaAnimation fadeInAnim, fadeOutAnim;
    /**
     * Plant limits, filled by sendSensorThreshold and updateRealtime from singlePlant, and read by
     * showStateDialog and updateAnimState. They stay 0 until plant detail is available.
     */
    private int maxSoilMoist, minSoilMoist, maxSoilEc, minSoilEc;
    /**
     * Handles only message 1, which hides the history banner; it is posted with a 3 second delay
     * after a successful sync.
     */
    private Handler handler;
    /**
     * Binding passed in or fetched from the server. Its plant and disturbance window drive
     * bindPlantInfo, and it is forwarded to EditPlantInfoActivity.
     */
    private BindDevicesEntity bindDevice;

    //当前状态的详细描述
    private String stateMessage = "";

    //成长日记
    private GrowthDiaryFragment growthDiaryFragment;

    //标题栏的布局
    private View v_home_titlebar;
    //植物的创建时间,用于计算成长天数
    private String ctime;

    /**
     * Both listeners are created in registerBleListeners. The same instances must reach
     * unregisterBleListeners in onDestroy, or the client keeps calling into a finished screen.
     */
    private BluetoothStateListener mBluetoothStateListener;
    private BleConnectStatusListener mConnectStatusListener;
    //是否已经连接上设备
    private boolean connected;
    //连接失败的情况下,额外反复拉取连接次数,超出3次,界面提示用户连接失败,需手动点击连接
    private int count = 4;
    /**
     * Set by loadCachedPlant when a cached plant detail exists. initData then lowers count to 2,
     * which allows one silent reconnect before the failed overlay.
     */
    private boolean isCachedPlant = false;
    /**
     * Last visibility applied by setMaskVisible, so the fade only plays on a real change.
     */
    private boolean currMaskVisible = false;
    //标记设备正在同步
    private boolean isSyncing = false;
    //标记是否设置过阈值
    private boolean setSensorValued = false;
    //标记是否设置过光照
    private boolean setlightValued = false;
    /**
     * Firmware update info from checkFirmwareUpdate. It is null until an update is found and is
     * passed to the settings screen as "UpdateAppEntity".
     */
    private UpdateAppEntity entity;
    private FrameLayout fl_page1;
    private LinearLayout ll_page1;
    private ImageView ivBack;
    private TextView tvTitle;
    private ScrollViewCommon svc_show;

    private CircleImageView civPlantIcon;
    private LinearLayout ll_plant_msg;
    private TextView tv_plant_alias;
    private TextView tvPlantName;
    private TextView tvGrowthTime;

    private ImageView titlebar_iv_more;
    private FlowerStateView fsv_water;
    private FlowerStateView fsv_ec;

    /**
     * 当前弹窗对应的状态视图
     */
    private FlowerStateView stateViewOnClick = fsv_water;

    /**
     * Red-dot markers for the plant menu. checkFirmwareUpdate appends 1 on each update it finds,
     * and showPlantMenu hands the list to the ListDialog.
     */
    private ArrayList<Integer> redPointTypes = new ArrayList<>();
    private ImageView titlebar_iv_redpoint;


    /**
     * Localized labels, resolved once when the object is built. showStateDialog matches the name
     * it receives against these two strings to pick its water or EC branch.
     */
    private String waterStr = ResourceUtils.getString(R.string.dialog_state_water);
    private String ecStr = ResourceUtils.getString(R.string.dialog_state_ec);

    /**
     * Short state labels that updateStateView puts on a FlowerStateView.
     */
    private String overStr = ResourceUtils.getString(R.string.dialog_state_tip_over);
    private String belowStr = ResourceUtils.getString(R.string.dialog_state_tip_below);
    private String normalStr = ResourceUtils.getString(R.string.dialog_state_tip_normal);


    /**
     * Version code from the last successful firmware read, sent to the update query.
     */
    private int firmware_version = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view lookups in initView and initListener assume this layout is set first.
        setContentView(R.layout.activity_home_flower_pot);
    }

    @Override
    protected void initTitle() {

        v_home_titlebar = findViewById(R.id.title_bar);
        fitStatusBar(v_home_titlebar, true);
        tvTitle = findViewById(R.id.title_bar_title);
        tvTitle.setVisibility(View.VISIBLE);
        tvTitle.setTextColor(getResources().getColor(R.color.textcolor_normal));
        ivBack = findViewById(R.id.title_bar_return);
        ivBack.setImageResource(R.drawable.common_titlebar_button_back_white);
        // 返回
        ivBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The back arrow and the system back button both go through finishWithResult, so
                // closing by either path returns 102 to the caller.
                finishWithResult();

            }
        });
        titlebar_iv_more = findViewById(R.id.title_bar_more);
        titlebar_iv_more.setImageResource(R.drawable.common_titlebar_button_more_white);
        titlebar_iv_redpoint = findViewById(R.id.title_bar_redpoint);
        titlebar_iv_redpoint.setVisibility(View.GONE);

    }

    /**
     * Menu behind the title bar's more button; bindPlantInfo wires that button only when a plant
     * is bound. Item 0 opens plant editing (request 2014). Item 1 opens device settings (request
     * 2011), and an OK result from there makes onActivityResult finish this screen.
     */
    private void showPlantMenu() {
        ListDialog dialog = new ListDialog(mContext);
        dialog.setBackGroundColor(Color.argb(128, 51, 197, 178));
        String alias = plant.getAlias();
        // Falls back to the plant id when no alias is set.
        String plantAlias = TextUtils.isEmpty(alias) ? plant.getPid() : alias;
        dialog.setItems(new String[]{
                ResourceUtils.getString(R.string.dialog_menu_my) + plantAlias,
                getString(R.string.dialog_menu_my) + getString(R.string.device_flowerpot_name)}, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    // 编辑或绑定植物信息
                    Intent intent = new Intent(FlowerPotActivity.this, EditPlantInfoActivity.class);
                    intent.putExtra("bindDevicesEntity", bindDevice);
                    startActivityForResult(intent, 2014);
                } else if (which == 1) {
                    //设备设置
                    Intent intent = new Intent(mContext, FlowerPotBleSettingsActivity.class);
                    // entity is still null here unless checkFirmwareUpdate has found an update.
                    intent.putExtra("UpdateAppEntity", entity);
                    startActivityForResult(intent, 2011);
                }
            }
        });
        dialog.enableRedPoints(redPointTypes);
        dialog.show();
    }

    @Override
    protected void initView() {
        //获取状态栏高度
        Point p = DisplayUtils.getDisplaySize(mContext);
        screenHeight = p.y;
        screenWidth = p.x;
        statusBarHeight = getStatusBarHeight();

        //获取控件的高度,并且动态进行设置
        FrameLayout fl_page = findViewById(R.id.home_fl_page);

        svc_show = findViewById(R.id.home_svc_show);
        fl_page1 = findViewById(R.id.home_fl_page1);
        ll_page1 = findViewById(R.id.home_ll_page1);
        LinearLayout ll_sv_show = findViewById(R.id.home_ll_sv_show);
        // ll_sv_show, and svc_show below, receive the full display height. adjustLayoutHeight
        // reduces screenHeight by the status bar only afterwards, so these calls use the height
        // before that change.
        ll_sv_show.setMinimumHeight(screenHeight);
        historyUploadTip = findViewById(R.id.home_tv_history_upload_tip_msg);
        historyUploadLayout = findViewById(R.id.home_fl_history_upload_tip);
        historyUploadClose = findViewById(R.id.home_iv_history_upload_close);
        ll_plant_msg = findViewById(R.id.home_ll_plant_info);
        tv_plant_alias = findViewById(R.id.home_tv_plant_alias);
        tvPlantName = findViewById(R.id.home_tv_plant_name);
        tvGrowthTime = findViewById(R.id.home_tv_plant_growth_time);
        civPlantIcon = findViewById(R.id.home_civ_plant_icon);
        fsv_water = findViewById(R.id.home_fsv_water);
        fsv_ec = findViewById(R.id.home_fsv_ec);
        potWaterView = findViewById(R.id.home_hov_water);
        potEcView = findViewById(R.id.home_hov_ec);
        hab = findViewById(R.id.home_hab);


        btnWatch = findViewById(R.id.home_btn_watch);


        // The scroll container is told that its first page spans one screen and its content spans
        // two.
        svc_show.setWebViewHeight(screenHeight);
        svc_show.setChildTotalHeight(screenHeight * 2);


        // Must run after fl_page1, ll_page1 and hab are found and statusBarHeight is read, because
        // it uses all of them.
        adjustLayoutHeight();//根据屏幕尺寸，调整代码

        connectionMask = findViewById(R.id.home_rl_connection_mask);
        connectionTip = findViewById(R.id.home_tv_connection_mask_tip);
        retryButton = findViewById(R.id.home_btn_retry);

        connectionDots = findViewById(R.id.home_md_conn_state_dots);
        failIcon = findViewById(R.id.home_iv_connection_mask_fail);
    }


    @Override
    protected void initListener() {
        svc_show.setOnScrollPageChangedListener(new ScrollViewCommon.OnScrollPageChangedListener() {
            @Override
            public void onScrollPageTop() {
            }

            @Override
            public void onScrollPageOne() {
                v_home_titlebar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onScrollPageTwo() {
                v_home_titlebar.setVisibility(View.GONE);
            }

        });
        // Tapping either pot icon forwards to the matching state view, so both paths open the same
        // dialog.
        potWaterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fsv_water.callOnClick();
            }
        });

        fsv_water.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // waterValue is passed as text and parsed back in showStateDialog. A reading of -1
                // (nothing cached yet) is shown as is.
                showStateDialog(fsv_water, waterStr, "" + waterValue, "(%)", waterMessage, ResourceUtils.getString(R.string.dialog_state_qa_water));
            }
        });

        fsv_ec.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showStateDialog(fsv_ec, ecStr, "" + ecValue, "(us/cm)", ecMessage, ResourceUtils.getString(R.string.dialog_state_qa_ec));
            }
        });

        potEcView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                fsv_ec.callOnClick();
            }
        });
        // The plant info block opens the same editor as menu item 0, also with request 2014.
        // initData makes it unclickable in view-only mode.
        ll_plant_msg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //编辑或绑定植物信息
                Intent intent = new Intent(FlowerPotActivity.this, EditPlantInfoActivity.class);
                intent.putExtra("bindDevicesEntity", bindDevice);
                startActivityForResult(intent, 2014);
            }
        });

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With Bluetooth off, the overlay changes to a waiting text and the Bluetooth
                // state listener connects once Bluetooth reports on. With it on, count is reset to
                // 4, so the first failure shows the failed overlay again with no silent retry.
                boolean openBluetooth = HhccBleClient.getInstance().isBluetoothOpened();
                if (!openBluetooth) {
                    setConnectionMask(true, getString(R.string.in_bluetooth_on), getString(R.string.turn_on_bluetooth));
                    HhccBleClient.getInstance().openBluetooth();// 强制打开蓝牙
                } else {
                    count = 4;
                    connectDevice(AppConfig.mac);// 连接设备
                }
            }
        });

        historyUploadClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                historyUploadLayout.setVisibility(View.GONE);
            }
        });
    }


    /**
     * Opens the reading dialog for one state view unless a dialog is already showing. It records
     * the view in stateViewOnClick so that updateStateView can refresh the open dialog when new
     * readings arrive. A reading outside the limits gets a second button with the link label,
     * whose listener opens WebViewActivity on the water or EC page when which is 1. An in-range
     * reading gets a single acknowledge button.
     */
    private void showStateDialog(FlowerStateView stateView, String name, String value, String valueUnit, String tip, String link) {
        if (dialog == null || !dialog.isShowing()) {

            this.stateViewOnClick = stateView;
            // value must be an integer string; both callers build it from an int field.
            int stateValue = Integer.parseInt(value);

            dialog = new ConfirmDialog(mContext);
            dialog.show();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Clearing the field lets the next tap build a fresh dialog and keeps
                    // updateDialogValue from writing into a dismissed one.
                    FlowerPotActivity.this.dialog = null;
                }
            });
            dialog
                    .setStateName(name)
                    .setStateValue(stateValue + "")
                    .setStateUnit(valueUnit)
                    .setButton(ResourceUtils.getString(R.string.button_i_see), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
            dialog.setStateMessage(tip);
            dialog.setQaTitleVisibility(View.GONE);
            // The branch is chosen by comparing label text, so name must equal waterStr or ecStr,
            // ignoring case. Any other name gets neither button setup.
            if (waterStr.equalsIgnoreCase(name)) {//水分
                // The limits are inclusive. With min 15 and max 60, readings of 15 and 60 count as
                // normal, while 14 and 61 get the link button.
                if (stateValue < minSoilMoist || stateValue > maxSoilMoist) {
                    showQaDialog(link, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == 1) {
                                Intent intent = new Intent(mContext, WebViewActivity.class);
                                intent.putExtra("webViewParam", "faqWater");
                                FlowerPotActivity.this.startActivity(intent);
                            }


                        }
                    });
                } else {
                    showOkButton();
                }
            } else if (ecStr.equalsIgnoreCase(name)) {//导电率
                if (stateValue < minSoilEc || stateValue > maxSoilEc) {
                    showQaDialog(link, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == 1) {
                                Intent intent = new Intent(mContext, WebViewActivity.class);
                                intent.putExtra("webViewParam", "faqEc");
                                FlowerPotActivity.this.startActivity(intent);
                            }


                        }
                    });
                } else {
                    showOkButton();
                }
            }
        }
    }

    /**
     * Replaces the single button with two, acknowledge and the link label; the listener receives
     * which to tell them apart.
     */
    private void showQaDialog(String link, DialogInterface.OnClickListener listener) {
        dialog.setLeftRightButton(getString(R.string.button_i_see), link, listener);
    }

    private void showOkButton() {
        dialog.setButton(getString(R.string.button_i_see), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
    }

    /**
     * Only touches a dialog that is still showing. It is called from updateStateView, and only for
     * the view that opened the dialog.
     */
    private void updateDialogValue(int stateRealValue, String message) {
        if (dialog != null && dialog.isShowing()) {
            dialog.setStateValue(stateRealValue + "").setStateMessage(message);
        }
    }


    @Override
    protected void initData() {
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {

                if (msg.what == 1) {
                    historyUploadLayout.setVisibility(View.GONE);
                }
                return true;
            }
        });

        // 200 ms fades used by setMaskVisible when the overlay changes visibility.
        fadeInAnim = new AlphaAnimation(0, 1);
        fadeInAnim.setDuration(200);
        fadeOutAnim = new AlphaAnimation(1, 0);
        fadeOutAnim.setDuration(200);


        dataKeeper = DeviceCacheUtils.getDataKeeperDevice(MyApplication.getAppContext(), "cache");
        //用于判断查看模式
        Intent intent = getIntent();
        // When the extra is missing, the mode defaults to 90001 (normal).
        mode = intent.getIntExtra("mode", 90001);

        if (mode == 90000) {//可以看花盆数据，不能编辑花盆信息
            ll_plant_msg.setClickable(false);
            setTouchEnabled(false);
            btnWatch.setVisibility(View.VISIBLE);
            titlebar_iv_more.setVisibility(View.GONE);
            // View-only mode never reads a passed binding; it always requests the binding from the
            // server by mac.
            fetchDeviceInfo();
        } else {
            ll_plant_msg.setClickable(true);
            setTouchEnabled(true);
            btnWatch.setVisibility(View.GONE);
            titlebar_iv_more.setVisibility(View.VISIBLE);
            // Read with the key "BindDevicesEntity". Without it, the binding is fetched from the
            // server instead.
            bindDevice = (BindDevicesEntity) getIntent().getSerializableExtra("BindDevicesEntity");

            if (bindDevice != null) {
                bindPlantInfo();
            } else {
                fetchDeviceInfo();
            }
            if (!"google".equals("north")) {
                // The growth diary fragment reports whether its list is at the top, and that state
                // is forwarded to svc_show.
                growthDiaryFragment = new GrowthDiaryFragment();
                growthDiaryFragment.setOnScrollChangedListenter(new HomeRecyclerView.OnScrollChangedListener() {
                    @Override
                    public void onScrollTop(boolean top) {
                        AppLog.d("setWebViewIsTop:" + top);
                        svc_show.setWebViewIsTop(top);
                    }
                });
                //创建一个fragment事务
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.home_ll_fragment, growthDiaryFragment).commit();
            }
            ll_plant_msg.setClickable(true);
            setTouchEnabled(true);
            btnWatch.setVisibility(View.GONE);
            titlebar_iv_more.setVisibility(View.VISIBLE);
        }
        // Runs before any network reply can arrive, so cached plant limits, texts and readings
        // show first. It also sets isCachedPlant before the connect code below reads it.
        loadLocalData();//无论花盆是否有花盆信息提前读取（有缓存的）本地数据
        fetchWarningConfig();


        //注册蓝牙状态监听
        registerBleListeners();
        //连接设备
        boolean openBluetooth = HhccBleClient.getInstance().isBluetoothOpened();
        // Worked retry counts. From count 4, one failure makes it 5 and shows the failed overlay.
        // From count 2, the first failure makes it 3 and retries once, and the second failure
        // makes it 4 and stops.
        if (openBluetooth) {
            if (isCachedPlant) {
                // 如果isCachedPlant==true，说明没有和服务器同步过，也就是提前加载数据了，那么需要在连接失败的时候快速连接一次
                count = 2;
            }
            connectDevice(AppConfig.mac);
        } else {
            // count is still above 3 here, so the overlay is visible in its failed form with the
            // Bluetooth button.
            setConnectionMask(false, getString(R.string.open_ble_retry), getString(R.string.turn_on_bluetooth));
        }
    }

    /**
     * Only installs a listener that consumes every touch on svc_show. Passing true changes nothing
     * and leaves any installed listener in place.
     */
    private void setTouchEnabled(boolean enable) {

        if (!enable) {
            svc_show.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;//禁用touch事件
                }
            });
        }

    }

    //提前加载本地缓存的植物、警告信息和状态值（水分，电导率）
    private void loadLocalData() {
        // Plant detail and warning texts must be loaded before updateRealtime, which skips the
        // state views when either one is missing.
        loadCachedPlant();
        loadCachedWarning();

        try {
            //读取缓存的 实时 数据
            ecValue = dataKeeper.getInt("ec", -1);
            waterValue = dataKeeper.getInt("water", -1);
            updateRealtime(ecValue, waterValue);
        } catch (Exception e) {
            AppLog.e("FlowerCareActivity--> initsavedInstanceState 获取本地实时数据失败");
        }
    }

    /**
     * Applies bindDevice to the header: it copies the disturbance window into AppConfig and sets
     * the plant id, name, alias, growth days and icon. Without a plant it shows placeholders,
     * clears AppConfig.plantId and leaves the more button without a menu listener. With a plant it
     * also starts fetchPlantDetail, whose reply later pushes the thresholds to the pot.
     */
    private void bindPlantInfo() {
        if (bindDevice != null) {
            List<Integer> disturb = bindDevice.getDisturbance();
            // Only a list of exactly two elements is taken as [from, to]. Otherwise the previous
            // AppConfig values stay, and sendLightDisturb sends whatever they hold.
            if (disturb != null && disturb.size() == 2) {
                AppConfig.disturbFrom = disturb.get(0).intValue();
                AppConfig.disturbTo = disturb.get(1).intValue();
            }
            plant = bindDevice.getPlant();

            if (plant == null) {//判断设备是否有绑定植物
                AppLog.d("对方新绑定的设备, 没有添加植物: plantEntity == null");
                AppConfig.plantId = "";
                tv_plant_alias.setText(ResourceUtils.getString(R.string.activity_home_no_plant));
                tvTitle.setText(ResourceUtils.getString(R.string.activity_home_no_plant));
                tvPlantName.setText("");
                tvGrowthTime.setText("");
            } else {

                titlebar_iv_more.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FlowerPotActivity.this.showPlantMenu();
                    }
                });

                tvPlantName.setText(plant.getDisplay_pid());
                fetchPlantDetail();
                AppConfig.plantId = plant.getTid();
                try {
                    ctime = plant.getCtime();
                    AppLog.d("ctime:" + ctime);
                    // An empty ctime leaves AppConfig.growthDays unchanged, and the growth label
                    // below then shows that earlier value.
                    if (!TextUtils.isEmpty(ctime)) {
                        AppConfig.growthDays = DateUtils.getDay(ctime);
                    }
                } catch (NumberFormatException e) {
                    AppLog.e("成长天数计算失败。message:" + e.getMessage());
                }
                String GrowthTime = String.format(getString(R.string.activity_home_growth_time_a), AppConfig.growthDays);
                tvGrowthTime.setText(GrowthTime);
                // The title and alias fall back to the display pid when no alias is set.
                if (TextUtils.isEmpty(plant.getAlias())) {
                    tv_plant_alias.setText(plant.getDisplay_pid());
                    tvTitle.setText(plant.getDisplay_pid());
                } else {
                    tv_plant_alias.setText(plant.getAlias());
                    tvTitle.setText(plant.getAlias());
                }
                ImageLoader.displayImageDP(plant.getUrlv2(), civPlantIcon, 66);
            }
        }
    }


    //获取当前花盆绑定的植物数据信息
    private void fetchDeviceInfo() {
        // Asks the server for the binding of AppConfig.mac. Status 100 with a parseable body
        // replaces bindDevice and re-runs bindPlantInfo. Statuses 212 and 301, and any other
        // status, each show their own error toast and leave bindDevice as it was.
        ApiClient.postDevice(mContext, "ble", "GET", "device/" + AppConfig.mac, null,
                new TextHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String response) {
                        BaseDataEntity entity = ApiClient.parseData(mContext, response);
                        if (entity == null) {
                            showToast(R.string.network_get_data_failed);
                            return;
                        }
                        int status = entity.getStatus();
                        if (status == 100) {
                            // 解析花盆绑定的植物
                            BindDevicesEntity bindDevicesEntity;
                            bindDevicesEntity = JsonUtils.parseObject(entity.getData(), BindDevicesEntity.class);
                            if (bindDevicesEntity != null) {
                                bindDevice = bindDevicesEntity;

                                bindPlantInfo();
                            } else {
                                showErrorToast(R.string.network_get_data_failed);
                            }
                        } else if (status == 212) {// 服务器提示参数错误
                            showErrorToast(R.string.network_parameter_error);
                        } else if (status == 301) {
                            showErrorToast(R.string.device_not_found);
                        } else {
                            showErrorToast(R.string.network_request_failed);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

                        showErrorToast(R.string.network_get_data_failed);
                    }
                });
    }

    /**
     * Loads the plant's limits in the plant language. A status-100 reply is cached and sent to the
     * pot. Any other status, or a network failure, falls back to the cached copy through
     * loadCachedPlant, which also calls sendSensorThreshold. Nothing happens when no plant is
     * bound.
     */
    private void fetchPlantDetail() {

        if (plant != null) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("lang", LanguageUtils.getPlantLanguage());
            jsonObject.put("pid", plant.getPid());

            ApiClient.postDevice(mContext, "pkb", "GET", "plant/detail", jsonObject,
                    new TextHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, String response) {

                            BaseDataEntity entity = ApiClient.parseData(mContext, response);
                            if (entity == null) {
                                showToast(R.string.network_get_data_failed);
                                return;
                            }
                            int status = entity.getStatus();
                            if (status == 100) {

                                // 获取数据
                                singlePlant = JsonUtils.parseObject(entity.getData(), SinglePlantEntity.class);

                                // The key must match the one loadCachedPlant reads, so the limits
                                // are still available offline on a later launch.
                                dataKeeper.put("plantInfoBaseDataEntity", singlePlant);
                                //设置传感器阈值
                                sendSensorThreshold();
                            } else {
                                if (status == 301) {
                                    AppLog.e("植物基本信息获取失败");
                                } else {
                                    AppLog.e("获得植物的基本信息失败 status:" + status);
                                }

                                loadCachedPlant();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            //请求失败，尝试加载缓存
                            AppLog.w("植物信息请求失败");
                            loadCachedPlant();
                        }
                    });
        }
    }

    /***
     * 获取本地缓存的 plantInfoBaseDataEntity,并尝试设置设备阈值
     */
    private void loadCachedPlant() {
        // Any failure while reading or casting the cache entry is logged and leaves singlePlant
        // unchanged.
        try {
            singlePlant = (SinglePlantEntity) dataKeeper.get("plantInfoBaseDataEntity");

            if (singlePlant != null) {
                isCachedPlant = true;
            }
            // Called even when nothing is cached; sendSensorThreshold then returns early on its
            // null check.
            sendSensorThreshold();
        } catch (Exception e) {
            AppLog.d("singlePlant get fail errorMsg:" + e.getMessage());
        }
    }


    //服务器拉取警告话术
    private void fetchWarningConfig() {
        // Warning texts depend on the app language. Status 100 replaces warningEntity and caches
        // it under "WarningEntity"; a null parse result clears the field and is not cached. Any
        // other status, or a failure, reloads the cached copy.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("lang", LanguageUtils.getLanguage());
        // 获取警告字符串
        ApiClient.postDevice(mContext, "pkb", "GET", "script", jsonObject,
                // 设置警告信息
                new TextHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String response) {

                        BaseDataEntity entity = ApiClient.parseData(mContext, response);
                        if (entity == null) {
                            showToast(R.string.network_get_data_failed);
                            return;
                        }
                        int status = entity.getStatus();
                        if (status == 100) {
                            // 获取数据
                            warningEntity = JSON.parseObject(entity.getData(), WarningEntity.class);
                            if (warningEntity != null) {
                                dataKeeper.put("WarningEntity", warningEntity);
                            }

                        } else {

                            if (status == 301) {
                                AppLog.e("警告话术获取失败");
                            } else {
                                AppLog.e("获取警告话术失败 status:" + status);
                            }

                            loadCachedWarning();
                        }

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

                        // 获取警告信息失败,加载缓存
                        loadCachedWarning();
                    }
                });

    }

    private void loadCachedWarning() {
        try {
            // A missing or mistyped entry is only logged, so warningEntity keeps its earlier
            // value.
            warningEntity = (WarningEntity) dataKeeper.get("WarningEntity");
        } catch (Exception e) {
            AppLog.e("get warning fail errorMsg:" + e.getMessage());
        }
    }

    @Override
    protected void onStart() {
        // Live readings are requested on every start, even before the pot is connected.
        // connectDevice requests them again after a successful connect.
        hab.start();
        setRealtimeData(true);
        super.onStart();
    }

    @Override
    protected void onStop() {
        hab.stop();
        setRealtimeData(false);
        // Saving here is what lets loadLocalData show the last readings on the next launch.
        dataKeeper.putInt("ec", ecValue);
        dataKeeper.putInt("water", waterValue);
        super.onStop();
    }


    @Override
    protected void onDestroy() {
        AppLog.d("[home]onDestroy");

        // The listeners are removed before disconnecting. The status listener, which can start a
        // reconnect on a disconnected status, is therefore no longer registered when the
        // disconnect happens.
        hab.releaseMemory();
        connectionDots.stop();
        //关闭蓝牙监听状态
        unregisterBleListeners();

        //断开设备
        disconnectDevice(AppConfig.mac, 0);
        AppConfig.currentDevice = "";

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        finishWithResult();
    }

    private void finishWithResult() {
        // Stops the dots animation before finishing, since the overlay is not hidden on this path.
        connectionDots.stop();
        FlowerPotActivity.this.setResult(102);
        finish();
    }

    /**
     * Sizes the first page to one screen and gives hab the part of ll_page1's height that its
     * layout did not already claim. Example: a 1920 px display with a 72 px status bar outside
     * immersive mode gives screenHeight 1848. If ll_page1 was laid out at 1200 px, hab gets 648
     * px, and ll_page1 is stretched to 1848.
     */
    private void adjustLayoutHeight() {
        //适配大小屏幕
        //fl_page1 设置高度
        ViewGroup.LayoutParams l = fl_page1.getLayoutParams();
        if (!mImmersive) {
            // This changes the screenHeight field itself, so any later reader sees the reduced
            // value.
            screenHeight -= statusBarHeight; //非沉浸状态下减去状态栏高度
        }
        l.height = screenHeight;

        fl_page1.setLayoutParams(l);
        //计算hab的高度
        l = ll_page1.getLayoutParams();
        // Must be computed before l.height is overwritten on the next line.
        int initHeight = screenHeight - l.height;
        l.height = screenHeight;
        ll_page1.setLayoutParams(l);

        //设置hab背景的尺寸
        ViewGroup.LayoutParams vl = hab.getLayoutParams();
        vl.height = initHeight;
        hab.setLayoutParams(vl);

        hab.initHab(screenWidth, initHeight);
        AppLog.d(" 设置尺寸为:" + screenWidth + "宽*高" + initHeight);
    }


    //更新土壤水分和电导率
    private void updateRealtime(int tempEcValue, int tempWaterValues) {

        // Skips only when both values are -1; a single -1 is still displayed.
        if (tempEcValue != -1 || tempWaterValues != -1) {

            ecValue = tempEcValue;
            waterValue = tempWaterValues;
            potWaterView.setValue("" + tempWaterValues);
            potEcView.setValue("" + tempEcValue);

            if (warningEntity == null) {
                AppLog.w("warningEntity == null");
            }

            if (singlePlant == null) {
                AppLog.w("singlePlant == null");
            }
            if (warningEntity != null && singlePlant != null) {
                // 填充设备状态
                maxSoilMoist = singlePlant.getParameter().getMax_soil_moist();
                minSoilMoist = singlePlant.getParameter().getMin_soil_moist();
                updateStateView(fsv_water, tempWaterValues + "", maxSoilMoist, minSoilMoist, 10, warningEntity.getOver_soil_moist(), warningEntity.getBelow_soil_moist(), warningEntity.getSuit_soil_moist());
                waterMessage = stateMessage;

                maxSoilEc = singlePlant.getParameter().getMax_soil_ec();
                minSoilEc = singlePlant.getParameter().getMin_soil_ec();
                updateStateView(fsv_ec, tempEcValue + "", maxSoilEc, minSoilEc, 10, warningEntity.getOver_soil_ec(), warningEntity.getBelow_soil_ec(), warningEntity.getSuit_soil_ec());
                ecMessage = stateMessage;

                updateAnimState(tempEcValue, tempWaterValues);

            }
        }
    }

    /**
     * The currMaskVisible guard keeps repeated calls with the same value from restarting the fade.
     */
    private void setMaskVisible(boolean visible) {
        if (currMaskVisible != visible) {
            currMaskVisible = visible;

            if (visible) {
                connectionMask.startAnimation(fadeInAnim);
                connectionMask.setVisibility(View.VISIBLE);
            } else {
                connectionMask.startAnimation(fadeOutAnim);
                connectionMask.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the four-slot state array for hab. Slots 0 and 2 are always 0, slot 1 holds EC and
     * slot 3 holds moisture, each set to -1 below min, 1 above max and 0 within the limits.
     * Example: EC 100 with limits 350 to 2000, and moisture 40 with limits 15 to 60, gives {0, -1,
     * 0, 0}.
     */
    private void updateAnimState(int ecValue, int waterValue) {
        int[] states = new int[4];
        states[0] = 0;

        if (ecValue < minSoilEc) {
            states[1] = -1;
        } else if (ecValue > maxSoilEc) {
            states[1] = 1;
        } else {
            states[1] = 0;
        }
        states[2] = 0;
        if (waterValue < minSoilMoist) {
            states[3] = -1;
        } else if (waterValue > maxSoilMoist) {
            states[3] = 1;
        } else {
            states[3] = 0;
        }

        hab.changeState(states);
    }

    // 更新状态视图(过高/过低/正常)及弹窗中的数值和描述
    private void updateStateView(FlowerStateView stateView, String realValue, int max, int min, int detail, String overDetail, String belowDetail, String suitDetail) {
        AppLog.d("setFlowerState overMessage:" + overDetail + " belowMessage" + belowDetail + " suitMessage:" + suitDetail);
        int state = Integer.parseInt(realValue);
        String message;
        if (state > max) {//过高
            message = overStr;
            stateMessage = String.format(overDetail, max);//过高描述
            // The icon is toggled only when the view moves between normal and abnormal;
            // setAbnormalState runs every time.
            if (stateView.isNormal()) {
                stateView.enableAbnormalIcon();
            }
            stateView.setAbnormalState(3);
        } else if (state < min) {//过低
            message = belowStr;
            stateMessage = String.format(belowDetail, min);
            if (stateView.isNormal()) {
                stateView.enableAbnormalIcon();
            }
            stateView.setAbnormalState(1);
        } else {
            message = normalStr;
            stateMessage = suitDetail;
            if (!stateView.isNormal()) {
                stateView.disableAbnormalIcon();
            }
            stateView.setAbnormalState(2);
        }
        stateView.setStateMessage(message);
        // Refreshes the open dialog only when that dialog was opened from this view.
        if (stateViewOnClick == stateView) {
            updateDialogValue(state, this.stateMessage);
        }
    }

    private void onBleConnected() {
        // Hides the overlay directly, without going through setConnectionMask and its count check.
        connected = true;
        connectionTip.setText(R.string.ble_connect_success);
        connectionMask.setVisibility(View.GONE);
    }

    /**
     * @param enable 是否点亮 (true 连接中.  false 连接失败)
     * @param str    连接文字
     * @param strBtn 重连按钮文字
     */
    private void setConnectionMask(boolean enable, String str, String strBtn) {
        // Visibility depends on count, not on enable: above 3 the overlay is shown, otherwise it
        // is hidden. This keeps silent retries (count 1 to 3) from showing it. enable only picks
        // the connecting or failed form, and false also clears connected.
        connectionTip.setText(str);
        retryButton.setText(strBtn);
        if (count > 3) {
            connectionMask.setVisibility(View.VISIBLE);
        } else {
            connectionMask.setVisibility(View.GONE);
        }


        if (enable) {
            connectionDots.setVisibility(View.VISIBLE);
            failIcon.setVisibility(View.INVISIBLE);
            retryButton.setVisibility(View.GONE);
        } else {
            connected = false;
            connectionDots.setVisibility(View.INVISIBLE);
            failIcon.setVisibility(View.VISIBLE);
            retryButton.setVisibility(View.VISIBLE);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLog.d("requestCode=" + requestCode + " | resultCode=" + resultCode);
        // Result 104 starts a threshold reset on the pot and passes 104 up to this screen's caller
        // before finishing. The reset is started but not awaited.
        if (resultCode == 104) {
            resetThreshold();
            // 解绑设备
            setResult(104);
            finish();
        } else if (resultCode == RESULT_OK) {
            // An OK from device settings or the firmware update page, both opened with request
            // 2011, finishes this screen with OK as well.
            if (requestCode == 2011) {
                setResult(RESULT_OK);
                finish();
            } else if (requestCode == 2005 || requestCode == 2014) {//更新了某些操作
                // Edit results carry the updated binding under "newBindDevicesEntity". The header
                // is rebuilt and the diary refreshed only when that extra is present.
                BindDevicesEntity devicesEntity = (BindDevicesEntity) data.getSerializableExtra("newBindDevicesEntity");
                if (devicesEntity != null) {
                    bindDevice = devicesEntity;
                    bindPlantInfo();//绑定植物
                    if (growthDiaryFragment != null) {
                        growthDiaryFragment.refreshList();
                    }
                }
            } else if (requestCode == 2023) {
                if (growthDiaryFragment != null) {
                    growthDiaryFragment.refreshList();
                }

            }
        }
    }

    /**
     * 连接设备
     */
    private void connectDevice(String mac) {
        // Starts a connection attempt with the overlay in its connecting form. Code 0 marks the
        // link up and then starts the battery check, live readings, the threshold write and
        // history sync, in that order. Any other code adds one to count. At 4 or more it shows the
        // failed overlay with the reconnect button; otherwise it calls itself again, so the number
        // of silent retries depends on where count started.
        AppLog.d("mac:" + mac);
        setConnectionMask(true, getString(R.string.activity_home_ble_connecting), "");
        HhccBleClient.getInstance().connect(BleProduct.ProductType.FLOWERPOT_V2, mac, new ConnectResponse() {
            @Override
            public void onResponse(int code, Bundle data) {
                if (code == 0) {
                    AppLog.d("secureConnect success");
                    onBleConnected();
                    checkBattery();
                    setRealtimeData(true);
                    // Thresholds loaded from the cache or server before the link was up are
                    // written now. setSensorValued blocks a second write once one has succeeded.
                    sendSensorThreshold();
                    startHistorySync();
                } else {
                    AppLog.d("secureConnect failed");
                    //绑定失败次数记录
                    count++;
                    //绑定失败>3次提示用户绑定失败，点击“连接按钮”重连
                    if (count > 3) {
                        setConnectionMask(false, getString(R.string.connect_failed_retry), getString(R.string.device_bt_reconnect));
                    } else {
                        //<=3反复重连
                        AppLog.d("connect 重连中 connectRetryCount：" + count);
                        connectDevice(AppConfig.mac);
                    }
                }
            }
        });
    }

    /**
     * 断开设备
     */
    private void disconnectDevice(String mac, long delay) {
        HhccBleClient.getInstance().disConnect(mac);
    }

    private void registerBleListeners() {

        mBluetoothStateListener = new BluetoothStateListener() {

            @Override
            public void onBluetoothStateChanged(boolean openOrClosed) {

                // Bluetooth turning on connects with count unchanged. Turning off sets count to 4,
                // which keeps the failed overlay visible.
                if (openOrClosed) {
                    AppLog.d("ACTION_STATE_CHANGED STATE_ON");
                    connectDevice(AppConfig.mac);
                } else {
                    AppLog.d("ACTION_STATE_CHANGED STATE_OFF");
                    count = 4;
                    setConnectionMask(false, getString(R.string.turn_on_bluetooth_first), getString(R.string.turn_on_bluetooth));
                }
            }
        };

        mConnectStatusListener = new BleConnectStatusListener() {
            @Override
            public void onConnectStatusChanged(String mac, int connectStatus) {
                //连接成功 STATUS_CONNECTED  16
                //连接失败 STATUS_DISCONNECTED 32
                if (connectStatus == 16) {
                    AppLog.w("status:连接成功" + connectStatus);
                } else if (connectStatus == 32) {
                    AppLog.w("status:连接失败" + connectStatus);
                    // A drop after a successful connection sets count to 1, which starts three
                    // attempts in a row (count 1, 2, 3) before the failed overlay appears at 4. A
                    // disconnect while not connected starts no attempt here unless count already
                    // holds 1.
                    if (connected) {
                        connected = false;
                        count = 1;
                    }
                    if (count > 3) {
                        setConnectionMask(false, getString(R.string.device_reconnect), getString(R.string.button_ble_connect));
                    } else if (count == 1) {
                        connectDevice(AppConfig.mac);
                    }

                    // A drop during sync ends the sync as failed, so the banner offers a retry.
                    if (isSyncing) {
                        onHistorySyncDone(false);
                    }
                }
            }
        };

        // The connect status listener is registered for the mac in AppConfig at this moment;
        // unregisterBleListeners must use the same mac.
        HhccBleClient.getInstance().registerBluetoothStateListener(mBluetoothStateListener);
        HhccBleClient.getInstance().registerConnectStatusListener(AppConfig.mac, mConnectStatusListener);

    }

    private void unregisterBleListeners() {
        HhccBleClient.getInstance().unregisterBluetoothStateListener(mBluetoothStateListener);
        HhccBleClient.getInstance().unregisterConnectStatusListener(AppConfig.mac, mConnectStatusListener);
    }

    //打开或者关闭实时数据
    private void setRealtimeData(boolean openOrClose) {
        if (openOrClose) {
            //开启实时数据
            HhccBleClient.getInstance().openRealtimeData(AppConfig.mac, new RealtimeDataCallback() {
                // updateRealtime takes EC before moisture, the reverse of this callback's order.
                @Override
                public void onRealtimeData(int light, int moisture, int temp, int ec, int other) {
                    // 第二个参数作为水分，第四个参数作为电导率
                    updateRealtime(ec, moisture);
                }

                @Override
                public void onResponse(int code) {
                    AppLog.d("openRealtimeData code:" + code);
                }
            });
        } else {
            //关闭实时数据
            HhccBleClient.getInstance().closeRealtimeData(AppConfig.mac, new RealtimeResponseCallback() {
                @Override
                public void onResponse(int code) {
                    AppLog.d("closeRealtimeData code:" + code);
                }
            });
        }
    }

    //同步设备历史数据并上传
    private void startHistorySync() {
        // The sync is skipped without network or in view-only mode. In those cases the firmware
        // check, which only follows a finished sync, does not run either.
        if (!ApiClient.isNetworkAvailable(getApplicationContext())) {
            return;
        }

        if (mode == 90000) {
            return;
        }

        // isSyncing lets the disconnect listener end a running sync as failed.
        isSyncing = true;

        historyUploadTip.setText(ResourceUtils.getString(R.string.activity_home_history_data_sync));
        historyUploadLayout.setVisibility(View.VISIBLE);
        // The close button stays hidden until onHistorySyncDone shows it.
        historyUploadClose.setVisibility(View.GONE);

        HhccBleClient.getInstance().startSyncHistoryData(AppConfig.mac, new HistoryDataCallback() {
            @Override
            public void onProgress(int now, int size) {
                // The values are converted to double so the division is not integer division: 30
                // of 120 gives 0.25, shown as 25%.
                double tempNow = now;
                double tempSize = size;
                double percent = tempNow / tempSize;
                historyUploadTip.setText(ResourceUtils.getString(R.string.activity_home_history_data_sync_dot) + ((int) (percent * 100)) + "%");
            }

            @Override
            public void onSuccess(long rtc, String header, String history) {
                // An empty header or history means there is nothing to upload, and that counts as
                // a successful sync.
                if (!TextUtils.isEmpty(header) && !TextUtils.isEmpty(history)) {
                    //上传本地缓存数据
                    uploadHistory(rtc, header, history);
                } else {
                    onHistorySyncDone(true);
                }

            }

            @Override
            public void onFaild(String errorMsg) {
                onHistorySyncDone(false);
            }
        });
    }

    private void onHistorySyncDone(boolean result) {
        AppLog.w("是否同步成功:" + result);
        // The result is reported back to the Bluetooth client before the banner is updated.
        if (result) {
            HhccBleClient.getInstance().syncHistoryDataSuccess(AppConfig.mac);
            historyUploadTip.setText(ResourceUtils.getString(R.string.activity_home_history_data_sync_finish));
            historyUploadLayout.setOnClickListener(null);
            // Message 1 hides the banner after 3 seconds.
            handler.sendEmptyMessageDelayed(1, 3000);
            //记录本地历史数据最近一次同步时间
            dataKeeper.put(AppConfig.plantId + "localSyncTime", new Date());
        } else {
            HhccBleClient.getInstance().syncHistoryDataFaild(AppConfig.mac);
            historyUploadTip.setText(ResourceUtils.getString(R.string.activity_home_history_data_sync_fail));
            // After a failure the whole banner acts as a retry button; the success branch removes
            // this listener again.
            historyUploadLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startHistorySync();
                }
            });
        }
        historyUploadClose.setVisibility(View.VISIBLE);
        isSyncing = false;
        // Firmware is checked after every sync outcome, success or failure, once isSyncing has
        // been cleared.
        fetchFirmwareVersion();
    }

    // 上传历史数据
    private void uploadHistory(long rtc, String header, String history) {
        // Posts the raw header and history strings together with the device clock value. Status
        // 100 or 110 counts as uploaded. A missing body, any other status or a network failure
        // ends the sync as failed, and the client is told the data was not synced.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("history", history);
        jsonObject.put("rtc", rtc);
        jsonObject.put("header", header);

        ApiClient.postDevice(mContext, "ble", "POST", "device/" + AppConfig.mac + "/history_v2", jsonObject,
                new TextHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String response) {
                        BaseDataEntity entity = ApiClient.parseData(mContext, response);
                        if (entity == null) {
                            showToast(R.string.network_get_data_failed);
                            onHistorySyncDone(false);
                            return;
                        }
                        int status = entity.getStatus();


                        if (status == 100 || status == 110) {
                            onHistorySyncDone(true);
                        } else {
                            AppLog.e("历史数据上传失败 status:" + status);
                            onHistorySyncDone(false);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        onHistorySyncDone(false);
                    }
                });
    }

    //检查设备固件版本
    private void fetchFirmwareVersion() {
        HhccBleClient.getInstance().getDeviceFirmwareVersion(AppConfig.mac, new FirmwareVersionCallback() {
            @Override
            public void onSuccess(int versionCode, String version) {
                // The version code is kept both here, for the update query, and in AppConfig. A
                // failed read skips the update check entirely.
                firmware_version = versionCode;
                AppConfig.firmwareVersion = version;
                AppConfig.firmwareVersionCode = versionCode;
                checkFirmwareUpdate();
            }

            @Override
            public void onFaild(String errorMsg) {
            }
        });

    }

    //获取电量,电量过低时弹出提示
    private void checkBattery() {
        HhccBleClient.getInstance().getBattery(AppConfig.mac, new BatteryCallback() {
            @Override
            public void onSuccess(int battery) {
                AppConfig.battery = battery;
                // A battery level of 10 or below opens the low-battery dialog; a failure to show
                // it is only logged.
                if (battery <= 10) {
                    LowPowerDialog lowPowerDialog = new LowPowerDialog(mContext);
                    try {
                        lowPowerDialog.show();
                    } catch (Exception e) {
                        AppLog.d("lowPowerDialog.show() error");
                    }
                }
            }

            @Override
            public void onFaild(String errorMsg) {
                AppLog.d("getBattery errorMsg");
                // A failed read sets AppConfig.battery to 0.
                AppConfig.battery = 0;
            }
        });
    }

    /**
     * 获取 设置-- >检查固件更新 界面的数据
     * 显示及开启更新逻辑
     * 更新提示红点
     */
    private void checkFirmwareUpdate() {
        //检查固件更新
        UpdateManager.getInstance().checkHardwareNewVersion(3021, firmware_version, "hhcc.bleflowerpot.v2", new UpdateCallback() {
            @Override
            public void onSuccess(UpdateAppEntity updateEntity) {
                // Stored so device settings can show the update. Each success appends another 1 to
                // redPointTypes.
                entity = updateEntity;
                redPointTypes.add(1);
                UpdateManager.getInstance().showUpdateDialog(mContext, entity, "hardware", new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Because this uses request 2011, an OK result here also finishes this
                        // screen through onActivityResult.
                        Intent intent = new Intent(mContext, CheckUpdateActivity.class);
                        intent.putExtra("UpdateAppEntity", entity);
                        startActivityForResult(intent, 2011);
                    }
                });
            }

            @Override
            public void onFaild(int errorCode) {
                AppLog.w("checkSoftwareUpdate errorCode:" + errorCode);
            }

        });
    }

    private void sendSensorThreshold() {
        // Returns early once a write has succeeded, or when the plant limits are missing. It is
        // called from the plant detail reply, from the cache load and after a successful connect.
        // A failed write leaves the flag false, so the next of these callers tries again.
        if (setSensorValued) {
            AppLog.d("setSensorValue==> setSensorValued=true");
            return;
        }
        if (singlePlant == null) {
            AppLog.w("setSensorValue==> parameterEntity == null");
            return;
        }
        SinglePlantEntity.ParameterEntity parameterEntity = singlePlant.getParameter();
        if (parameterEntity == null) {
            AppLog.w("setSensorValue==> parameterEntity == null");
            return;
        }

        // Also refreshes the limit fields that the state dialog and the background read.
        maxSoilMoist = parameterEntity.getMax_soil_moist();
        minSoilMoist = parameterEntity.getMin_soil_moist();
        maxSoilEc = parameterEntity.getMax_soil_ec();
        minSoilEc = parameterEntity.getMin_soil_ec();

        // 20-byte payload. Bytes 0 to 13 are zero. Bytes 14 and 15 hold min and max moisture, one
        // byte each. Bytes 16 to 17 and 18 to 19 hold min and max EC, each written as the loUint16
        // result followed by the hiUint16 result.
        byte[] sensorValue = new byte[20];
        for (int i = 0; i < 14; i++) {
            sensorValue[i] = 0x00;
        }
        AppLog.d("setSensorValue==> maxSoilMoist:" + maxSoilMoist + " minSoilMoist:" + minSoilMoist + "maxSoilEc:" + maxSoilEc + "minSoilEc:" + minSoilEc);
        sensorValue[14] = ByteUtils.loUint16((short) minSoilMoist);
        sensorValue[15] = ByteUtils.loUint16((short) maxSoilMoist);
        sensorValue[16] = ByteUtils.loUint16((short) minSoilEc);
        sensorValue[17] = ByteUtils.hiUint16((short) minSoilEc);
        sensorValue[18] = ByteUtils.loUint16((short) maxSoilEc);
        sensorValue[19] = ByteUtils.hiUint16((short) maxSoilEc);
        AppLog.d("setSensorValue==> sensorValue:" + Arrays.toString(sensorValue));
        // The light-disturb write below starts right after this write is issued, without waiting
        // for its result.
        HhccBleClient.getInstance().setThreshold(AppConfig.mac, sensorValue, new ThresholdCallback() {
            @Override
            public void onSuccess() {
                AppLog.d("setSensorValue write success");
                setSensorValued = true;
            }

            @Override
            public void onFaild(String errorMsg) {
                AppLog.d("setSensorValue write faild");
            }
        });
        //设置光照免扰
        sendLightDisturb();
    }

    //重置传感器阈值
    private void resetThreshold() {
        // Success sets setSensorValued, so no later sendSensorThreshold call overwrites the reset.
        HhccBleClient.getInstance().resetThreshold(AppConfig.mac, new ThresholdCallback() {
            @Override
            public void onSuccess() {
                AppLog.d("setSensorValueReset write success");
                setSensorValued = true;
            }

            @Override
            public void onFaild(String errorMsg) {
                AppLog.d("setSensorValueReset write faild");
            }
        });
    }

    //发送免扰信息
    private void sendLightDisturb() {
        // Called only from sendSensorThreshold, so a failed disturb write is retried only while
        // the threshold write has not yet succeeded.
        if (setlightValued) {
            AppLog.d("setlightValued==> setlightValued=true");
            return;
        }
        // Local wall-clock time is built from UTC plus the zone's offset at this moment, daylight
        // saving included.
        long now = System.currentTimeMillis();
        long tp = now + TimeZone.getDefault().getOffset(now);
        // Seconds since local midnight. At 16:30:00 UTC in a UTC+8 zone, tp lands on 00:30:00
        // local time, which gives 1800.
        int current_time = (int) (tp / 1000 % (60 * 60 * 24));
        // The window bounds come from the binding's disturbance list, copied into AppConfig by
        // bindPlantInfo.
        int disturb_from = AppConfig.disturbFrom;
        int disturb_to = AppConfig.disturbTo;
        HhccBleClient.getInstance().setLightDisturb(AppConfig.mac, current_time, disturb_from, disturb_to, new LightDisturbCallback() {
            @Override
            public void onSuccess() {
                AppLog.d("setLightValue write success");
                setlightValued = true;
            }

            @Override
            public void onFaild(String errorMsg) {
                AppLog.d("setLightValue write faild");
            }
        });

    }
}
