/*
 * Shows one plant sensor's home page: it binds plant and device info from the intent or the
 * server, connects to the sensor over Bluetooth through HhccBleClient, and rates light, moisture,
 * temperature and EC against the plant's thresholds. Readings come from the real-time callback or
 * from the dataKeeper cache and go into applyRealtimeData. That method updates the state views,
 * any open detail dialog and the animated background, but only once both the plant detail and the
 * warning texts are loaded from the server or the cache. A successful connection triggers a
 * battery check, real-time streaming and a history sync, and the sync result then triggers the
 * firmware read and the hardware update check. connectRetryCount is shared by the connect
 * callback, the Bluetooth listeners and showConnectionState, and it decides both the number of
 * automatic retries and when the connection mask appears. onStop caches the last readings so the
 * next launch can show them before it connects.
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

import com.alibaba.fastjson.JSONObject;
import com.dallelin.blesdk.BleProduct;
import com.dallelin.blesdk.HhccBleClient;
import com.dallelin.blesdk.module.battery.BatteryResponse;
import com.dallelin.blesdk.module.history.SyncHistoryResponse;
import com.dallelin.blesdk.module.realtime.CloseRealtimeResponse;
import com.dallelin.blesdk.module.realtime.RealtimeDataResponse;
import com.dallelin.blesdk.module.version.FirmwareVersionResponse;
import com.dallelin.blesdk.response.ConnectResponse;
import com.dallelin.flowercare.R;
import com.dallelin.flowercare.activitys.common.WebViewActivity;
import com.dallelin.flowercare.activitys.device.CheckUpdateActivity;
import com.dallelin.flowercare.activitys.device.EditPlantInfoActivity;
import com.dallelin.flowercare.activitys.devicesetting.FlowerCareSettingsActivity;
import com.dallelin.flowercare.application.MyApplication;
import com.dallelin.flowercare.config.AppConfig;
import com.dallelin.flowercare.api.ApiClient;
import com.dallelin.flowercare.entity.BindDevicesEntity;
import com.dallelin.flowercare.entity.PlantEntity;
import com.dallelin.flowercare.entity.SinglePlantEntity;
import com.dallelin.flowercare.entity.WarningEntity;
import com.dallelin.flowercare.entity.shop.BaseDataEntity;
import com.dallelin.flowercare.fragments.GrowthDiaryFragment;
import com.dallelin.flowercare.utils.DeviceCacheUtils;
import com.dallelin.flowercare.utils.ImageLoader;
import com.dallelin.flowercare.utils.ResourceUtils;
import com.dallelin.flowercare.utils.language.LanguageUtils;
import com.dallelin.flowercare.utils.update.UpdateAppEntity;
import com.dallelin.flowercare.utils.update.UpdateCallback;
import com.dallelin.flowercare.utils.update.UpdateManager;
import com.dallelin.flowercare.view.FlowerStateView;
import com.dallelin.flowercare.view.HomeAnimBackground;
import com.dallelin.flowercare.view.MovingDots;
import com.dallelin.flowercare.view.dialog.LowPowerDialog;
import com.dallelin.flowercare.view.home.HomeRecyclerView;
import com.dallelin.hhcc_common.base.BaseActivity;
import com.dallelin.hhcc_common.base.utils.AppLog;
import com.dallelin.hhcc_common.base.utils.DateUtils;
import com.dallelin.hhcc_common.base.utils.DisplayUtils;
import com.dallelin.hhcc_common.base.utils.JsonUtils;
import com.dallelin.hhcc_common.base.utils.TemperatureUtils;
import com.dallelin.hhcc_common.base.view.CircleImageView;
import com.dallelin.hhcc_common.base.view.ScrollViewCommon;
import com.dallelin.hhcc_common.base.view.dialog.ConfirmDialog;
import com.dallelin.hhcc_common.base.view.dialog.ListDialog;
import com.inuker.bluetooth.library.connect.listener.BleConnectStatusListener;
import com.inuker.bluetooth.library.connect.listener.BluetoothStateListener;
import com.litesuits.common.data.DataKeeper;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Date;

/**
 * Reads the "mode" and "BindDevicesEntity" intent extras. It leaves with result 102 on a normal
 * exit, 104 when a child screen returns 104, and RESULT_OK when the settings or update screen
 * returns RESULT_OK.
 */
public class FlowerCareActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_flower_care);
    }

    private View titleBar;//界面上的title bar
    private TextView titleTextView; //界面中间的Tittle
    private ImageView backButton; //界面上的返回按钮
    private ImageView moreButton; //界面上的更多按钮
    private ImageView redPoint; //标题栏的红点

    private FrameLayout pageContainer;//第一页的容器
    private ScrollViewCommon scrollView;//滚动用的scroll view
    private LinearLayout page1Layout;//第一页的view

    private LinearLayout plantInfoLayout;//植物信息
    private TextView plantAliasView; //界面上的植物别名（第一页）
    private TextView plantNameView; //界面上的植物名称（第一页）
    private TextView growthTimeView; //界面上的生长时间（第一页）
    private CircleImageView plantIcon;//界面上的植物图片（第一页）

    private FlowerStateView waterView; //界面上的水分，（第一页）
    private FlowerStateView lightView; //界面上的光强，（第一页）
    private FlowerStateView tempView; //界面上的温度，（第一页）
    private FlowerStateView ecView; //界面上的EC，（第一页）

    private HomeAnimBackground animBackground; //植物生长的背景（动画）
    private Button watchButton;
    private TextView historyUploadTipMsg;//历史数据上传提示信息
    private RelativeLayout historyUploadTip;//历史数据上传提示
    private ImageView historyUploadClose;//历史数据上传关闭按钮

    private RelativeLayout connectionMask;//连接MASK
    private Button retryButton; //蓝牙连接重试
    private MovingDots connectionDots;//循环移动的小圆点
    private TextView connectionMaskTip;
    private ImageView connectionFailIcon;

    /**
     * Built in initData. Only message 1 has an effect: it hides the history upload tip, three
     * seconds after a successful sync.
     */
    private Handler handler;
    private AlphaAnimation fadeInAnimation;
    private AlphaAnimation fadeOutAnimation;

    private GrowthDiaryFragment growthDiaryFragment;

    //同步本地数据和连接是否成功
    private DataKeeper dataKeeper;//用来保存本地数据
    /**
     * Set by loadLocalData when any of the cached light, EC or moisture values is not -1. initData
     * then lowers connectRetryCount to 2, so the first connection attempts run without the mask.
     */
    private boolean hasLocalData = false;//是否加载的本地数据
    /**
     * True from the start of a history sync until onHistorySyncResult runs. While it is true, a
     * disconnect reported by the status listener ends the sync as failed.
     */
    private boolean syncing = false;//数据是否同步中
    /**
     * Set only in onBleConnected and cleared by a failure state in showConnectionState or by a
     * disconnect. The status listener uses it to tell a dropped connection from a failed attempt.
     */
    private boolean bleConnected = false;//蓝牙是否连接成功
    private boolean maskShown = false;
    /**
     * Drives both retries and the mask. showConnectionState shows the mask only when the count is
     * above 3, and a failed connect retries by itself only while the incremented count stays at 3
     * or below. Starting at 4 gives one attempt with the mask visible. Starting at 2 (cached data)
     * gives two attempts without the mask, and starting at 1 (after a drop) gives three, before
     * the failure mask appears.
     */
    private int connectRetryCount = 4;//连接重试的次数

    /**
     * Filled by checkFirmwareVersion and passed to checkHardwareUpdate as the installed version.
     */
    private int firmwareVersion = 0;//固件的版本
    /**
     * Set only when checkHardwareUpdate finds an update. It is handed to the settings screen and
     * to CheckUpdateActivity, and stays null otherwise.
     */
    private UpdateAppEntity updateEntity;//升级信息

    /**
     * Used as dialog titles and also as the key showStateDialog compares (ignoring case) to tell
     * which sensor a dialog shows, so the four strings must differ from each other.
     */
    private String lightLabel = ResourceUtils.getString(R.string.dialog_state_light);
    private String waterLabel = ResourceUtils.getString(R.string.dialog_state_water);
    private String tempLabel = ResourceUtils.getString(R.string.dialog_state_temp);
    private String ecLabel = ResourceUtils.getString(R.string.dialog_state_ec);

    /**
     * The short status texts are shown on each FlowerStateView by updateStateView, one for above
     * the range, one for below and one for inside it.
     */
    private String overTip = ResourceUtils.getString(R.string.dialog_state_tip_over);
    private String belowTip = ResourceUtils.getString(R.string.dialog_state_tip_below);
    private String normalTip = ResourceUtils.getString(R.string.dialog_state_tip_normal);
    /**
     * Written by updateStateView as its output. applyRealtimeData copies it into the matching
     * per-sensor message right after each call, so another updateStateView call must not come
     * between a call and that copy.
     */
    private String stateMessage = "";

    //各状态的提示信息
    private String waterMessage;
    private String lightMessage;
    private String tempMessage;
    private String ecMessage;

    /**
     * adjustLayoutSize subtracts the status bar height from this value when the page is not
     * immersive, so after initView it can be smaller than the display height.
     */
    private int screenHeight = 0;//设备高度
    private int screenWidth = 0;//设备宽度
    private int statusBarHeight;

    // -1 until a reading arrives: onStop caches them, and loadLocalData reads -1 as no data.
    private int waterValue = -1;//水分值
    private int lightValue = -1; //光强值
    /**
     * Kept as a double in the user's reading. onStop caches it as tenths in an int, for example
     * 23.56 becomes 235, which reloads as 23.5.
     */
    private double temperature; //温度值
    private int ecValue = -1; //EC值

    private ConfirmDialog stateDialog;
    /**
     * waterView is still null when fields are initialized, so this starts as null and only
     * showStateDialog sets it. updateStateView refreshes the open dialog only for the view stored
     * here.
     */
    private FlowerStateView currentStateView = waterView;// 记录当前展示dialog的view

    /**
     * Read from the "mode" extra, which defaults to 90001. Mode 90000 blocks scrolling, shows the
     * watch button, hides the more button, always loads the device from the server and skips
     * history sync.
     */
    private int mode;//页面模式
    private BindDevicesEntity bindDevice;
    private SinglePlantEntity singlePlant;
    private WarningEntity warningEntity;//预警基础信息
    private PlantEntity plant;
    private String plantCtime;//植物生长时间

    //土壤水分的阈值
    private int maxWaterThreshold;
    /**
     * All eight bounds stay 0 until applyRealtimeData copies them from singlePlant's parameters.
     * Both updateStateIcons and showStateDialog treat values equal to a bound as inside the range.
     */
    private int minWaterThreshold;
    //光强的阈值
    private int maxLightThreshold;
    private int minLightThreshold;
    //环境温度的阈值
    private int maxTempThreshold;
    private int minTempThreshold;
    //土壤电导率的阈值
    private int maxEcThreshold;
    private int minEcThreshold;

    //加载是否有新版本
    private ArrayList<Integer> redPointTypes = new ArrayList<>();


    /**
     * The more button gets its click listener only in bindPlantInfo, after a plant is bound. The
     * red dot is hidden here and is not shown again anywhere in this class.
     */
    @Override
    protected void initTitle() {

        //设置title bar
        titleBar = findViewById(R.id.title_bar);
        fitStatusBar(titleBar, true);
        titleTextView = (TextView) findViewById(R.id.title_bar_title);
        titleTextView.setVisibility(View.VISIBLE);
        titleTextView.setTextColor(getResources().getColor(R.color.textcolor_normal));
        backButton = (ImageView) findViewById(R.id.title_bar_return);
        backButton.setImageResource(R.drawable.common_titlebar_button_back_white);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the same exit path as the system back key, so both set result 102.
                exitPage();
            }
        });
        moreButton = (ImageView) findViewById(R.id.title_bar_more);
        moreButton.setImageResource(R.drawable.common_titlebar_button_more_white);

        redPoint = (ImageView) findViewById(R.id.title_bar_redpoint);
        redPoint.setVisibility(View.GONE);
    }


    /**
     * Builds a two-item menu. Item 0 edits the plant and item 1 opens the sensor settings. Both
     * results come back through onActivityResult.
     */
    private void showPlantMenu() {
        ListDialog listDialog = new ListDialog(context);
        // An alpha of 128 out of 255 makes the menu background about half transparent.
        listDialog.setBackGroundColor(Color.argb(128, 51, 197, 178));
        String alias = plant.getAlias();
        // When the plant has no alias, the plant's pid is used in the first menu item.
        if (TextUtils.isEmpty(alias)) {
            alias = plant.getPid();
        }
        listDialog.setItems(new String[]{ResourceUtils.getString(R.string.dialog_menu_my) + alias, getString(R.string.dialog_menu_my)
                + getString(R.string.device_flowercare_name)}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Request 2014 leads onActivityResult to rebind the returned entity. Request 2011
                // makes this screen finish when settings returns RESULT_OK.
                if (which == 0) {
                    Intent intent = new Intent(FlowerCareActivity.this, EditPlantInfoActivity.class);
                    intent.putExtra("bindDevicesEntity", bindDevice);
                    startActivityForResult(intent, 2014);
                } else if (which == 1) {
                    Intent intent = new Intent(context, FlowerCareSettingsActivity.class);
                    intent.putExtra("UpdateAppEntity", updateEntity);
                    startActivityForResult(intent, 2011);
                }
            }
        });
        // redPointTypes holds 1 after checkHardwareUpdate finds new firmware, so the menu can mark
        // the settings entry.
        listDialog.enableRedPoints(redPointTypes);
        listDialog.show();

    }

    @Override
    protected void initView() {
        // screenHeight starts as the full display height and may be reduced later by
        // adjustLayoutSize.
        Point screenPoint = DisplayUtils.getDisplaySize(context);
        screenHeight = screenPoint.y;
        screenWidth = screenPoint.x;
        statusBarHeight = getStatusBarHeight();

        //HomeActivity 相关控件获取
        FrameLayout container = (FrameLayout) findViewById(R.id.home_fl_page);
        scrollView = (ScrollViewCommon) findViewById(R.id.home_svc_show);
        pageContainer = (FrameLayout) findViewById(R.id.home_fl_page1);
        page1Layout = (LinearLayout) findViewById(R.id.home_ll_page1);
        LinearLayout pageFragmentLayout = (LinearLayout) findViewById(R.id.home_ll_sv_show);
        // Keeps the second page at least one screen tall, so the scroll view always has a full
        // second page to move to.
        pageFragmentLayout.setMinimumHeight(screenHeight);

        historyUploadTipMsg = (TextView) findViewById(R.id.home_tv_history_upload_tip_msg);
        historyUploadTip = (RelativeLayout) findViewById(R.id.home_fl_history_upload_tip);
        historyUploadClose = (ImageView) findViewById(R.id.home_iv_history_upload_close);

        plantInfoLayout = (LinearLayout) findViewById(R.id.home_ll_plant_info);
        plantAliasView = (TextView) findViewById(R.id.home_tv_plant_alias);
        plantNameView = (TextView) findViewById(R.id.home_tv_plant_name);
        growthTimeView = (TextView) findViewById(R.id.home_tv_plant_growth_time);
        plantIcon = (CircleImageView) findViewById(R.id.home_civ_plant_icon);

        waterView = (FlowerStateView) findViewById(R.id.home_fsv_water);
        lightView = (FlowerStateView) findViewById(R.id.home_fsv_light);
        tempView = (FlowerStateView) findViewById(R.id.home_fsv_temp);
        ecView = (FlowerStateView) findViewById(R.id.home_fsv_ec);

        animBackground = (HomeAnimBackground) findViewById(R.id.home_hab);
        watchButton = (Button) findViewById(R.id.home_btn_watch);

        // These two calls run before adjustLayoutSize, so the scroll view gets the full display
        // height even when the page height is later reduced by the status bar height.
        scrollView.setWebViewHeight(screenHeight);
        scrollView.setChildTotalHeight(2 * screenHeight);
        adjustLayoutSize();

        connectionMask = (RelativeLayout) findViewById(R.id.home_rl_connection_mask);
        connectionMaskTip = (TextView) findViewById(R.id.home_tv_connection_mask_tip);
        retryButton = (Button) findViewById(R.id.home_btn_retry);
        connectionDots = (MovingDots) findViewById(R.id.home_md_conn_state_dots);
        connectionFailIcon = (ImageView) findViewById(R.id.home_iv_connection_mask_fail);
    }

    @Override
    protected void initListener() {
        // 当scrollView变为第1或2页时会回调
        scrollView.setOnScrollPageChangedListener(new ScrollViewCommon.OnScrollPageChangedListener() {
            @Override
            public void onScrollPageTop() {
            }

            @Override
            public void onScrollPageOne() {
                // On the first page the title bar is visible. On the second page (the growth
                // diary) it is hidden.
                titleBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onScrollPageTwo() {
                titleBar.setVisibility(View.GONE);
            }
        }); //ScrollViewCommon回调

        waterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The value goes in as a string. Before any reading it is "-1", which parses and
                // is shown as -1.
                showStateDialog(waterView, waterLabel, waterValue + "", "(%)", waterMessage, ResourceUtils.getString(R.string.dialog_state_qa_water));
            }
        });
        lightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStateDialog(lightView, lightLabel, lightValue + "", "(lux)", lightMessage, ResourceUtils.getString(R.string.dialog_state_qa_light));
            }
        });
        tempView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The unit string is built the same way showStateDialog builds it to detect
                // temperature, so it must stay "(" + AppConfig.tempUnit + ")".
                showStateDialog(tempView, tempLabel, temperature + "", "(" + AppConfig.tempUnit + ")", tempMessage, ResourceUtils.getString(R.string.dialog_state_qa_temp));
            }
        });
        ecView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStateDialog(ecView, ecLabel, ecValue + "", "(us/cm)", ecMessage, ResourceUtils.getString(R.string.dialog_state_qa_ec));
            }
        });

        plantInfoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FlowerCareActivity.this, EditPlantInfoActivity.class);
                intent.putExtra("bindDevicesEntity", bindDevice);
                startActivityForResult(intent, 2014);
            }
        });

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When Bluetooth is off, the button only asks to turn it on and shows a loading
                // state. The Bluetooth state listener then starts the connection once it reports
                // the adapter as on.
                if (!HhccBleClient.getInstance().isBluetoothOpened()) {
                    showConnectionState(true, getString(R.string.in_bluetooth_on), getString(R.string.turn_on_bluetooth));
                    HhccBleClient.getInstance().openBluetooth();
                } else {
                    // Resetting to 4 keeps the mask visible during this attempt and shows the
                    // failure state right after one failed try, with no automatic retry.
                    connectRetryCount = 4;
                    connectDevice(AppConfig.mac);
                }
            }
        });

        historyUploadClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                historyUploadTip.setVisibility(View.GONE);
            }
        });

    }

    /**
     * 展示植物详情弹框
     *
     * @param stateView 弹窗的stateView
     * @param stateName 状态名
     * @param stateData 状态数值
     * @param unit      单位
     * @param message   原因
     * @param qaTitle   问答标题
     */
    private void showStateDialog(final FlowerStateView stateView, String stateName, String stateData, String unit, String message, String qaTitle) {
        // Opens one detail dialog at a time. It converts the value, picks the message, and adds an
        // FAQ button only when the value is outside the sensor's bounds.
        AppLog.d("showAlertDialog " + stateName);
        // A tap while a dialog is showing is ignored. Otherwise the tapped view is stored so that
        // later readings can refresh this dialog.
        if (stateDialog == null || !stateDialog.isShowing()) {
            currentStateView = stateView;
            AppLog.d("showAlertDialog flowerStateDetailDialog == null " + stateName);
            int absData;
            String convertStr;
            // Temperature is the only unit that matches the temperature-unit string. Its value may
            // be fractional and is parsed as a float; every other value must be an integer string
            // or parseInt throws.
            if (("(" + AppConfig.tempUnit + ")").equals(unit)) { //温度转换
                // For example "23.7" gives absData 23 for the range check. The displayed text
                // comes from TemperatureUtils in the configured unit.
                float temp = Float.parseFloat(stateData);
                absData = (int) temp;
                convertStr = TemperatureUtils.getAbsTempString(AppConfig.tempUnit, temp);
            } else {
                absData = Integer.parseInt(stateData);
                convertStr = absData + "";
            }
            // The dialog is shown before its content is set. The dismiss listener clears the
            // field, so the next tap builds a new dialog.
            stateDialog = new ConfirmDialog(context);
            stateDialog.show();
            stateDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    stateDialog = null;
                }
            });
            stateDialog.setStateName(stateName).setStateValue(convertStr)
                    .setStateUnit(unit).setButton(ResourceUtils.getString(R.string.button_i_see), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            // Between nightStartHour and the next dayStartHour, the light dialog shows the night
            // message in place of the computed one.
            if (lightLabel.equalsIgnoreCase(stateName)) {
                Date date = new Date();
                int h = date.getHours();
                if (h < AppConfig.dayStartHour || h >= AppConfig.nightStartHour) {
                    message = ResourceUtils.getString(R.string.activity_home_state_message_night);
                }
            }
            stateDialog.setStateMessage(message);
            stateDialog.setQaTitleVisibility(View.GONE);
            // The bounds used here are the ones the latest applyRealtimeData stored. Before that
            // they are 0, so any positive value counts as above the range.
            if (lightLabel.equalsIgnoreCase(stateName)) {
                if (absData < minLightThreshold || absData > maxLightThreshold) {
                    showLeftRightButton(qaTitle, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only the second button (which == 1) opens the FAQ page, keyed by
                            // sensor. The first button just closes the dialog.
                            if (which == 1) {
                                Intent intent = new Intent(context, WebViewActivity.class);
                                intent.putExtra("webViewParam", "faqLight");
                                startActivity(intent);
                            }
                        }
                    });
                } else {
                    setSingleButton();
                }
            } else if (waterLabel.equalsIgnoreCase(stateName)) {
                if (absData < minWaterThreshold || absData > maxWaterThreshold) {
                    showLeftRightButton(qaTitle, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == 1) {
                                Intent intent = new Intent(context, WebViewActivity.class);
                                intent.putExtra("webViewParam", "faqWater");
                                startActivity(intent);
                            }
                        }
                    });
                } else {
                    setSingleButton();
                }
            } else if (tempLabel.equalsIgnoreCase(stateName)) {
                if (absData < minTempThreshold || absData > maxTempThreshold) {
                    showLeftRightButton(qaTitle, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == 1) {
                                Intent intent = new Intent(context, WebViewActivity.class);
                                intent.putExtra("webViewParam", "faqTemp");
                                startActivity(intent);
                            }
                        }
                    });
                } else {
                    setSingleButton();
                }
            } else if (ecLabel.equalsIgnoreCase(stateName)) {
                if (absData < minEcThreshold || absData > maxEcThreshold) {
                    showLeftRightButton(qaTitle, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == 1) {
                                Intent intent = new Intent(context, WebViewActivity.class);
                                intent.putExtra("webViewParam", "faqEc");
                                startActivity(intent);
                            }
                        }
                    });
                } else {
                    setSingleButton();
                }
            }
        }
    }

    /**
     * Replaces the single button with a pair: the acknowledge button and the FAQ button titled
     * buttonTitle.
     */
    private void showLeftRightButton(String buttonTitle, DialogInterface.OnClickListener listener) {
        stateDialog.setLeftRightButton(getString(R.string.button_i_see), buttonTitle, listener);
    }

    /**
     * Resets the dialog to one acknowledge button with no action, for values inside the range.
     */
    private void setSingleButton() {
        stateDialog.setButton(getString(R.string.button_i_see), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
    }

    /**
     * Does nothing unless a detail dialog is on screen. It is called from updateStateView only for
     * the view stored in currentStateView.
     */
    private void updateStateDialog(String value, String stateMessage) {
        if (stateDialog != null && stateDialog.isShowing()) {
            stateDialog.setStateValue(value).setStateMessage(stateMessage);
        }
    }

    @Override
    protected void initData() {
        // Message 1 is the delayed hide of the history tip that onHistorySyncResult posts. Every
        // message is reported as handled.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == 1) {
                    historyUploadTip.setVisibility(View.GONE);
                }
                return true;
            }
        });

        // Both 200 ms fades are applied when setMaskVisible toggles the connection mask.
        fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        fadeInAnimation.setDuration(200);//设置动画持续时间
        fadeOutAnimation = new AlphaAnimation(1.0f, 0);
        fadeOutAnimation.setDuration(200);

        // Every cached value in this screen (readings, plant detail, warning texts, sync time) is
        // kept in this "cache" store.
        dataKeeper = DeviceCacheUtils.getDataKeeperDevice(MyApplication.getAppContext(), "cache");

        mode = this.getIntent().getIntExtra("mode", 90001);
        // This mode always fetches the device from the server, because the BindDevicesEntity extra
        // is not read here.
        if (mode == 90000) {
            plantInfoLayout.setClickable(false);
            setTouchEnabled(false);
            watchButton.setVisibility(View.VISIBLE);
            moreButton.setVisibility(View.GONE);
            fetchDeviceInfo();
        } else {
            plantInfoLayout.setClickable(true);
            setTouchEnabled(true);
            watchButton.setVisibility(View.GONE);
            moreButton.setVisibility(View.VISIBLE);
            // When the caller passes the entity, its plant is shown at once. Without it, the
            // device is loaded from the server by MAC address.
            bindDevice = (BindDevicesEntity) this.getIntent().getSerializableExtra("BindDevicesEntity");
            if (bindDevice != null) {
                bindPlantInfo();
            } else {
                fetchDeviceInfo();
            }
            // The growth diary fragment gets the scroll callback, so the outer scroll view knows
            // when the inner list is at its top and can scroll back to the first page.
            if (!"google".equals("north")) {
                growthDiaryFragment = new GrowthDiaryFragment();
                growthDiaryFragment.setOnScrollChangedListenter(new HomeRecyclerView.OnScrollChangedListener() {
                    @Override
                    public void onScrollTop(boolean isTop) {
                        AppLog.d("setWebViewIsTop:" + isTop);
                        scrollView.setWebViewIsTop(isTop);
                    }
                });

                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.home_ll_fragment, growthDiaryFragment).commit();
            }

            plantInfoLayout.setClickable(true);
            setTouchEnabled(true);
            watchButton.setVisibility(View.GONE);
            moreButton.setVisibility(View.VISIBLE);
        }
        //开始加载本地数据
        loadLocalData();
        // Runs after loadLocalData, which has already loaded the cached warning texts, so a fresh
        // copy from the server replaces them when it arrives.
        fetchWarningConfig();
        registerBleListeners();

        if (HhccBleClient.getInstance().isBluetoothOpened()) {
            //如果都有缓存直接进行连接不显示loading
            if (hasLocalData) {
                // With cached readings on screen, the count of 2 hides the mask and allows one
                // automatic retry before any failure is shown.
                connectRetryCount = 2;
            }
            connectDevice(AppConfig.mac);
        } else { //蓝牙没开
            // connectRetryCount is still 4 here, so the mask appears with the failure icon and the
            // turn-on-Bluetooth button.
            showConnectionState(false, getString(R.string.open_ble_retry), getString(R.string.turn_on_bluetooth));

        }
    }

    /**
     * Disabling installs a listener that consumes every touch on the scroll view. Passing true
     * installs or removes nothing, so a disabled view stays disabled.
     */
    private void setTouchEnabled(boolean enable) {
        if (!enable) {
            scrollView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        }
    }

    private void loadLocalData() {
        loadCachedPlant();
        loadCachedWarning();

        try {
            // Temperature is stored in tenths. A stored 235 gives 23.5, and a missing value gives
            // -0.1.
            double temp = dataKeeper.getInt("temp", -1) / 10.0;
            int ec = dataKeeper.getInt("ec", -1);
            int light = dataKeeper.getInt("light", -1);
            int water = dataKeeper.getInt("water", -1);
            // Temperature is not checked, so readings count as missing only when light, EC and
            // moisture are all -1. Any failure reading the cache is logged, and hasLocalData keeps
            // its last value.
            if (light == -1 && ec == -1 && water == -1) {
                hasLocalData = false;
            } else {
                hasLocalData = true;
                applyRealtimeData(temp, ec, light, water);
            }
        } catch (Exception e) {
            AppLog.e("HomeActivity--> initsavedInstanceState 获取本地实时数据失败");
        }
    }

    // 植物信息绑定到View中
    private void bindPlantInfo() {
        // Does nothing when bindDevice is null. Otherwise it sets the alias, name, growth days,
        // icon and title, and starts the plant detail request.
        if (bindDevice != null) {
            plantAliasView.setText(bindDevice.getName());
            plant = bindDevice.getPlant();
            // Without a plant, the global plantId becomes "" and the more button gets no listener
            // in this call.
            if (plant == null) {
                //显示没有植物信息的显示样式
                AppLog.d("对方新绑定的设备, 没有添加植物: plantEntity == null");
                AppConfig.plantId = "";
                plantAliasView.setText(ResourceUtils.getString(R.string.activity_home_no_plant));
                titleTextView.setText(ResourceUtils.getString(R.string.activity_home_no_plant));
                plantNameView.setText("");
                growthTimeView.setText("");
            } else {
                // The menu needs a plant, because showPlantMenu reads its alias and pid.
                moreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showPlantMenu();
                    }
                });

                plantNameView.setText(plant.getDisplay_pid());

                //赋值之后再去获取植物详情
                fetchPlantDetail();
                // AppConfig.plantId is also the key prefix for the stored sync time.
                AppConfig.plantId = plant.getTid();
                try {
                    // If ctime is empty, or DateUtils throws NumberFormatException,
                    // AppConfig.growthDays keeps whatever value it held before.
                    plantCtime = plant.getCtime();
                    AppLog.d("ctime:" + plantCtime);
                    if (!TextUtils.isEmpty(plantCtime)) {
                        AppConfig.growthDays = DateUtils.getDay(plantCtime);
                    }
                } catch (NumberFormatException e) {
                    AppLog.e("成长天数计算失败。message:" + e.getMessage());
                }

                // The growth-time string resource takes the day count as its format argument.
                String growthTime = String.format(getString(R.string.activity_home_growth_time_a), AppConfig.growthDays);
                growthTimeView.setText(growthTime);

                // An empty alias falls back to the plant's display pid for both the alias view and
                // the title.
                if (TextUtils.isEmpty(plant.getAlias())) {
                    plantAliasView.setText(plant.getDisplay_pid());
                    titleTextView.setText(plant.getDisplay_pid());
                } else {
                    plantAliasView.setText(plant.getAlias());
                    titleTextView.setText(plant.getAlias());
                }
                // The plant image is loaded into the round icon at size 66.
                ImageLoader.displayImageDP(plant.getUrlv2(), plantIcon, 66);
            }
        }
    }

    private int daysBetween(long bigTime, long smallTime) {
        double time = Math.ceil((bigTime - smallTime) / 86400000.0);
        if (bigTime % 86400000 < smallTime % 86400000) {
            time++;
        }
        return (int) time;
    }

    // 获取设备信息
    private void fetchDeviceInfo() {
        // On status 100 the returned device replaces bindDevice and is bound. Status 301 and 212
        // and any other status only show an error message.
        TextHttpResponseHandler handler = new TextHttpResponseHandler() {
            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                showErrorToast(R.string.network_get_data_failed);
            }

            @Override
            public void onSuccess(int i, Header[] headers, String data) {
                // When the response can't be parsed, a message is shown and nothing else changes.
                BaseDataEntity entity = ApiClient.parseData(context, data);
                if (entity == null) {
                    showToast(R.string.network_get_data_failed);
                    return;
                }
                int status = entity.getStatus();
                switch (status) {
                    case 100:
                        BindDevicesEntity bindDevicesEntity = JsonUtils.parseObject(entity.getData(), BindDevicesEntity.class);
                        if (bindDevicesEntity != null) {
                            bindDevice = bindDevicesEntity;
                            bindPlantInfo();
                        } else {
                            showErrorToast(R.string.network_get_data_failed);
                        }
                        break;
                    case 301:
                        showErrorToast(R.string.device_not_found);
                        break;
                    case 212:
                        showErrorToast(R.string.network_parameter_error);
                        break;
                    default:
                        showErrorToast(R.string.network_request_failed);
                        break;
                }
            }
        };
        // Looks the device up on the "ble" service by AppConfig.mac, so that value must be set
        // before this screen starts.
        ApiClient.postDevice(context, "ble", "GET", "device/" + AppConfig.mac, null, handler);
    }

    // 获取植物详情 依赖于bindDevice实例化，如果绑定设备的时候没有绑定植物就，不会实例化。plantEntity
    private void fetchPlantDetail() {
        // Does nothing without a plant, which is the case when the device was bound with no plant.
        if (plant != null) {
            JSONObject param = new JSONObject();
            param.put("lang", LanguageUtils.getPlantLanguage());
            param.put("pid", plant.getPid());
            TextHttpResponseHandler handler = new TextHttpResponseHandler() {
                @Override
                public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                    AppLog.w("植物信息请求失败");
                    // A network failure falls back to the cached plant detail, so thresholds can
                    // still be applied.
                    loadCachedPlant();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String data) {
                    BaseDataEntity entity = ApiClient.parseData(context, data);
                    if (entity == null) {
                        showToast(R.string.network_get_data_failed);
                        return;
                    }
                    final int status = entity.getStatus();
                    switch (status) {
                        case 100:
                            singlePlant = JsonUtils.parseObject(entity.getData(), SinglePlantEntity.class);
                            // Status 100 stores the parsed plant both in the field and in the
                            // cache under the key that loadCachedPlant reads.
                            dataKeeper.put("plantInfoBaseDataEntity", singlePlant);  //缓存数据
                            break;
                        case 301:
                            AppLog.e("植物基本信息获取失败");
                            loadCachedPlant();
                            break;
                        default:
                            AppLog.e("获得植物的基本信息失败 status:" + status);
                            loadCachedPlant();
                            break;
                    }
                }
            };
            // The request goes to the "pkb" service with the plant's pid and the plant-language
            // code.
            ApiClient.postDevice(context, "pkb", "GET", "plant/detail", param, handler);
        }
    }

    //获得本地缓存的植物信息
    private void loadCachedPlant() {
        //SharedPreference缓存逻辑
        try {
            // Missing or unreadable cached data leaves singlePlant unchanged, and the failure is
            // only logged.
            singlePlant = (SinglePlantEntity) dataKeeper.get("plantInfoBaseDataEntity");
        } catch (Exception e) {
            AppLog.d("singlePlant get fail errorMsg:" + e.getMessage());
        }
    }

    /**
     * Loads the localized over, below and suitable message templates that updateStateView formats
     * with the bounds. A failure or a non-100 status falls back to the cache.
     */
    private void fetchWarningConfig() {
        JSONObject param = new JSONObject();
        param.put("lang", LanguageUtils.getLanguage());
        TextHttpResponseHandler handler = new TextHttpResponseHandler() {
            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                loadCachedWarning();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String data) {
                BaseDataEntity entity = ApiClient.parseData(context, data);
                if (entity == null) {
                    showToast(R.string.network_get_data_failed);
                    return;
                }
                int status = entity.getStatus();
                switch (status) {
                    case 100:
                        warningEntity = JsonUtils.parseObject(entity.getData(), WarningEntity.class);

                        // Only a parsed, non-null entity is cached. A parse that gives null still
                        // replaces the field.
                        if (warningEntity != null) {
                            dataKeeper.put("WarningEntity", warningEntity);
                        }
                        break;
                    case 301:
                        AppLog.e("警告话术获取失败");
                        loadCachedWarning();
                        break;
                    default:
                        AppLog.e("获取警告话术失败 status:" + status);
                        loadCachedWarning();
                        break;
                }
            }
        };

        // Sent with the app language to the "pkb" service's "script" path.
        ApiClient.postDevice(context, "pkb", "GET", "script", param, handler);
    }

    private void loadCachedWarning() {
        //SharedPreference缓存逻辑
        try {
            // Missing or unreadable cached data leaves warningEntity unchanged, and the failure is
            // only logged.
            warningEntity = (WarningEntity) dataKeeper.get("WarningEntity");
        } catch (Exception e) {
            AppLog.e("get warning fail errorMsg:" + e.getMessage());
        }
    }

    //******************************************************生命周期
    @Override
    protected void onStart() {
        // Real-time data is requested on every start, even before the sensor is connected.
        // connectDevice asks again after a successful connection.
        animBackground.start();
        setRealtimeEnabled(true);
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Stopping streaming and caching the last values here lets loadLocalData show them the
        // next time the screen opens.
        animBackground.stop();
        setRealtimeEnabled(false);
        // A reading that never arrived is cached as -1, and loadLocalData treats -1 as missing.
        dataKeeper.putInt("temp", (int) (temperature * 10));
        dataKeeper.putInt("ec", ecValue);
        dataKeeper.putInt("light", lightValue);
        dataKeeper.putInt("water", waterValue);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        AppLog.d("[home]onDestroy");
        // The listeners are unregistered before the disconnect, so this disconnect does not
        // trigger the reconnect path.
        animBackground.releaseMemory();
        connectionDots.stop();
        unregisterBleListeners();
        disconnectDevice(AppConfig.mac, 0);
        // Clears the global device marker as the sensor is released.
        AppConfig.currentDevice = "";
        super.onDestroy();
    }

    /**
     * Back uses the same exit as the title bar back button.
     */
    @Override
    public void onBackPressed() {
        exitPage();
    }

    /**
     * 退出页面。
     */
    private void exitPage() {
        // Stops the dot animation before finishing; the caller receives result 102.
        connectionDots.stop();
        setResult(102);
        finish();
    }

    /**
     * Sizes the first page to one screen and gives the animated background whatever height
     * page1Layout's layout height did not use.
     */
    private void adjustLayoutSize() {
        ViewGroup.LayoutParams pageContainerLp = pageContainer.getLayoutParams();
        int allHeight;
        // When the page is not immersive, the status bar takes part of the screen. For example,
        // 1920 minus 60 leaves 1860.
        if (!mImmersive) {
            screenHeight = screenHeight - statusBarHeight;
        }
        pageContainerLp.height = screenHeight;
        allHeight = screenHeight;
        pageContainer.setLayoutParams(pageContainerLp);

        ViewGroup.LayoutParams pageLp = page1Layout.getLayoutParams();
        // h is the new page height minus page1Layout's height from the layout before the resize.
        // With 1860 and 600 the background gets 1260.
        int h = allHeight - pageLp.height;
        pageLp.height = allHeight;
        page1Layout.setLayoutParams(pageLp);

        int animWidth = screenWidth;
        int animHeight = h; //高，主页面底图进行计算
        ViewGroup.LayoutParams animLp = animBackground.getLayoutParams();
        animLp.height = animHeight;
        animBackground.setLayoutParams(animLp);


        // The background receives the same width and height as its layout, so its drawing matches
        // the area it fills.
        animBackground.initHab(animWidth, animHeight);

        AppLog.d(" 设置尺寸为:" + animWidth + "宽*高" + animHeight);
    }

    //**************************************************Live Data

    private void applyRealtimeData(double temp, int ec, int light, int water) {
        // The update is skipped when light, EC and moisture are all -1. Temperature alone never
        // triggers it.
        if (ec != -1 || light != -1 || water != -1) {
            temperature = temp;
            ecValue = ec;
            lightValue = light;
            waterValue = water;
            // The readings are stored even without the plant detail or the warning texts. The
            // views and bounds then stay unchanged until both are loaded.
            if (warningEntity == null) {
                AppLog.w("warningEntity == null");
            }
            if (singlePlant == null) {
                AppLog.w("singlePlant == null");
            }
            // Each sensor follows the same steps: copy its bounds, rate the value, then copy
            // stateMessage into that sensor's message for the detail dialog.
            if ((warningEntity != null) && (singlePlant != null)) {
                //水分
                maxWaterThreshold = singlePlant.getParameter().getMax_soil_moist();
                minWaterThreshold = singlePlant.getParameter().getMin_soil_moist();
                updateStateView(waterView, water + "", maxWaterThreshold, minWaterThreshold, 10,
                        warningEntity.getOver_soil_moist(), warningEntity.getBelow_soil_moist(), warningEntity.getSuit_soil_moist());
                waterMessage = stateMessage;
                //光强
                maxLightThreshold = singlePlant.getParameter().getMax_light_lux();
                minLightThreshold = singlePlant.getParameter().getMin_light_lux();
                updateStateView(lightView, light + "", maxLightThreshold, minLightThreshold, 10,
                        warningEntity.getOver_light_lux(), warningEntity.getBelow_light_lux(), warningEntity.getSuit_light_lux());
                lightMessage = stateMessage;
                //温度
                maxTempThreshold = singlePlant.getParameter().getMax_temp();
                minTempThreshold = singlePlant.getParameter().getMin_temp();
                updateStateView(tempView, temp + "", maxTempThreshold, minTempThreshold, 10,
                        warningEntity.getOver_temp(), warningEntity.getBelow_temp(), warningEntity.getSuit_temp());
                tempMessage = stateMessage;
                //电导率
                maxEcThreshold = singlePlant.getParameter().getMax_soil_ec();
                minEcThreshold = singlePlant.getParameter().getMin_soil_ec();
                updateStateView(ecView, ec + "", maxEcThreshold, minEcThreshold, 10,
                        warningEntity.getOver_soil_ec(), warningEntity.getBelow_soil_ec(), warningEntity.getSuit_soil_ec());
                // updateStateIcons below receives the temperature cut to an int, so 23.7 is
                // checked as 23.
                ecMessage = stateMessage;
                //根据四个阈值 状态 改变背景动画
                updateStateIcons(light, ec, (int) temp, water);
            }
        }
    }

    private void setMaskVisible(boolean isVisable) {
        if (maskShown != isVisable) {
            maskShown = isVisable;
            if (isVisable) {
                connectionMask.startAnimation(fadeInAnimation);
                connectionMask.setVisibility(View.VISIBLE);
            } else {
                connectionMask.startAnimation(fadeOutAnimation);
                connectionMask.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Rates each reading as -1 below, 0 within (bounds included) or 1 above. The order is light,
     * EC, temperature, moisture, and the background animation reads the values in that order.
     */
    private void updateStateIcons(int light, int ec, int temp, int water) {
        int[] conditions = new int[4];
        if (light < minLightThreshold) { //光强过低
            conditions[0] = -1;
        } else if (light > maxLightThreshold) { //光强过高
            conditions[0] = 1;
        } else { //光强合适
            conditions[0] = 0;
        }

        if (ec < minEcThreshold) { //电导率过低
            conditions[1] = -1;
        } else if (ec > maxEcThreshold) { //电导率过高
            conditions[1] = 1;
        } else { //电导率合适
            conditions[1] = 0;
        }

        if (temp < minTempThreshold) { //温度过低
            conditions[2] = -1;
        } else if (temp > maxTempThreshold) { //温度过高
            conditions[2] = 1;
        } else { //温度合适
            conditions[2] = 0;
        }

        if (water < minWaterThreshold) { //土壤水分过低
            conditions[3] = -1;
        } else if (water > maxWaterThreshold) { //土壤水分过高
            conditions[3] = 1;
        } else { //土壤水分合适
            conditions[3] = 0;
        }
        animBackground.changeState(conditions);
    }

    /**
     * Parses stateData and compares it with the bounds. It sets the icon, the abnormal state code
     * and the short tip on the view, writes the long message to stateMessage, and refreshes the
     * dialog if it shows this view.
     */
    private void updateStateView(FlowerStateView stateView, String stateData, int maxThreshold, int minThreshold, int range,
                                 String overStr, String belowStr, String suitStr) {
        AppLog.d("setFlowerState overMessage:" + overStr + " belowMessage" + belowStr + " suitMessage:" + suitStr);
        int absData; //数值异常时在这里检查 入参
        // Temperature arrives as a decimal string and is cut toward zero, so "-0.5" becomes 0. The
        // other sensors must pass integer strings.
        if (stateView == tempView) {
            //温度为浮点值
            absData = (int) Double.parseDouble(stateData);
        } else {
            absData = Integer.parseInt(stateData);
        }
        String statusTip = normalTip;
        Date date = new Date();
        int h = date.getHours();
        // Above max uses state code 3, below min uses 1, and inside uses 2. For example, moisture
        // 65 with bounds 15 to 60 is above, and its message is formatted with 60.
        if (absData > maxThreshold) { //大于阈值
            statusTip = overTip;
            if (stateView == tempView) {
                // Temperature bounds are converted to the configured unit before formatting, so
                // the message uses the same unit as the display.
                stateMessage = String.format(overStr, (int) TemperatureUtils.getAbsTemp(AppConfig.tempUnit, maxThreshold));
            } else {
                stateMessage = String.format(overStr, maxThreshold);
            }
            // At night the light view switches to the night icon, hides and disables the abnormal
            // icon, and shows the night message, whatever the reading is.
            if (stateView == lightView) {
                if (h < AppConfig.dayStartHour || h >= AppConfig.nightStartHour) {
                    stateView.setNormalIconRes(R.mipmap.img_home_state_light_night);
                    stateView.setAbnormalIconVisibility(View.INVISIBLE);
                    stateView.disableAbnormalIcon();
                    stateMessage = ResourceUtils.getString(R.string.activity_home_state_message_night);
                } else {
                    stateView.setNormalIconRes(R.mipmap.img_home_state_light);
                    stateView.setAbnormalIconVisibility(View.VISIBLE);
                    if (stateView.isNormal()) {
                        stateView.enableAbnormalIcon();
                    }
                }
            } else {
                if (stateView.isNormal()) {
                    stateView.enableAbnormalIcon();
                }
            }
            stateView.setAbnormalState(3);
        } else if (absData < minThreshold) { //小于阈值
            statusTip = belowTip;
            if (stateView == tempView) {
                stateMessage = String.format(belowStr, (int) TemperatureUtils.getAbsTemp(AppConfig.tempUnit, minThreshold));
            } else {
                stateMessage = String.format(belowStr, minThreshold);
            }

            if (stateView == lightView) {
                if (h < AppConfig.dayStartHour || h >= AppConfig.nightStartHour) {
                    stateView.setNormalIconRes(R.mipmap.img_home_state_light_night);
                    stateView.setAbnormalIconVisibility(View.INVISIBLE);
                    stateView.disableAbnormalIcon();
                    stateMessage = ResourceUtils.getString(R.string.activity_home_state_message_night);
                } else {
                    stateView.setNormalIconRes(R.mipmap.img_home_state_light);
                    stateView.setAbnormalIconVisibility(View.VISIBLE);
                    if (stateView.isNormal()) {
                        stateView.enableAbnormalIcon();
                    }
                }
            } else {
                if (stateView.isNormal()) {
                    stateView.enableAbnormalIcon();
                }
            }
            stateView.setAbnormalState(1);
        } else { //大于等于
            // Inside the range the suitable text is used as it is, and an abnormal icon that is on
            // is turned off.
            stateMessage = suitStr;
            if (stateView == lightView) {
                if (h < AppConfig.dayStartHour || h >= AppConfig.nightStartHour) {
                    stateView.setNormalIconRes(R.mipmap.img_home_state_light_night);
                    stateView.setAbnormalIconVisibility(View.INVISIBLE);
                    stateView.disableAbnormalIcon();
                    stateMessage = ResourceUtils.getString(R.string.activity_home_state_message_night);
                } else {
                    stateView.setNormalIconRes(R.mipmap.img_home_state_light);
                    stateView.setAbnormalIconVisibility(View.VISIBLE);
                    if (!stateView.isNormal()) {
                        stateView.disableAbnormalIcon();
                    }
                }
            } else {
                if (!stateView.isNormal()) {
                    stateView.disableAbnormalIcon();
                }
            }
            stateView.setAbnormalState(2);
        }
        // The short tip on the view follows the range check. The light view at night still gets
        // the over or below tip, even though its message is the night text.
        stateView.setStateMessage(statusTip);

        // Only the sensor whose dialog was opened last is refreshed, and updateStateDialog also
        // requires that the dialog is still showing.
        if (currentStateView == stateView) {
            if (stateView == tempView) {
                float temp = Float.parseFloat(stateData);
                updateStateDialog(TemperatureUtils.getAbsTempString(AppConfig.tempUnit, temp), stateMessage);
            } else {
                updateStateDialog(stateData, stateMessage);
            }
        }
    }

    /**
     * Hides the mask directly, without the fade of setMaskVisible.
     */
    private void onBleConnected() {
        bleConnected = true;
        connectionMaskTip.setText(R.string.ble_connect_success);
        connectionMask.setVisibility(View.GONE);
    }

    /**
     * 显示统一的蓝牙连接状态提示
     *
     * @param showLoading    是否显示加载动画
     * @param text           loading时显示的文本
     * @param connFailedText 连接失败时显示的文本
     */
    private void showConnectionState(boolean showLoading, String text, String connFailedText) {
        // Which texts appear depends on showLoading. The mask is visible only when
        // connectRetryCount is above 3, so attempts with lower counts show nothing.
        connectionMaskTip.setText(text);
        retryButton.setText(connFailedText);
        if (connectRetryCount > 3) {
            connectionMask.setVisibility(View.VISIBLE);
        } else { //其它时候都不显示旧版的提示
            connectionMask.setVisibility(View.GONE);
        }
        if (showLoading) {
            connectionDots.setVisibility(View.VISIBLE);
            connectionFailIcon.setVisibility(View.INVISIBLE);
            retryButton.setVisibility(View.GONE);
        } else {
            // Every failure state marks the link as down, so the status listener does not treat a
            // later disconnect as a drop.
            bleConnected = false;
            connectionDots.setVisibility(View.INVISIBLE);
            connectionFailIcon.setVisibility(View.VISIBLE);
            retryButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLog.d("requestCode=" + requestCode + " | resultCode=" + resultCode);
        // 104 from any child screen is passed on and this screen finishes.
        if (resultCode == 104) {
            setResult(104);
            finish();
        } else if (resultCode == RESULT_OK) {
            // RESULT_OK from settings or from the update screen (both use request 2011) also
            // closes this screen.
            if (requestCode == 2011) {
                setResult(RESULT_OK);
                finish();
            } else if (requestCode == 2005 || requestCode == 2014) {
                // The edit screen returns the updated entity under "newBindDevicesEntity". Without
                // it, nothing is rebound.
                BindDevicesEntity bindDevicesEntity = (BindDevicesEntity) data.getSerializableExtra("newBindDevicesEntity");
                if (bindDevicesEntity != null) {
                    bindDevice = bindDevicesEntity;
                    bindPlantInfo();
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

    //**************************************************Connect Device

    private BluetoothStateListener bluetoothStateListener;
    /**
     * Both listeners are created in registerBleListeners and removed in onDestroy. The status
     * listener is registered for AppConfig.mac only.
     */
    private BleConnectStatusListener connectStatusListener;

    /**
     * Shows the loading state and starts one connection attempt. A failed attempt may call this
     * method again from its own callback, depending on connectRetryCount.
     */
    private void connectDevice(String macAddress) {
        AppLog.d("mac:" + macAddress);
        String connText = getString(R.string.activity_home_ble_connecting);
        showConnectionState(true, connText, "");
        HhccBleClient.getInstance().connect(BleProduct.ProductType.FLOWERCARE_V1, macAddress, new ConnectResponse() {
            @Override
            public void onResponse(int code, Bundle data) {
                // Code 0 is success. The battery check, real-time streaming and history sync are
                // requested in that order.
                if (code == 0) {
                    AppLog.d("secureConnect success");
                    onBleConnected();
                    checkBattery();
                    setRealtimeEnabled(true);
                    startHistorySync();
                } else {
                    AppLog.d("secureConnect failed");
                    // For example, after a drop the count starts at 1, so failures raise it to 2,
                    // then 3, each time retrying, and at 4 the failure mask appears.
                    connectRetryCount += 1;
                    if (connectRetryCount > 3) {
                        String btnConn = getString(R.string.device_bt_reconnect);
                        showConnectionState(false, getString(R.string.connect_failed_retry), btnConn);
                    } else {
                        AppLog.d("connect 重连中 connectRetryCount：" + connectRetryCount);
                        connectDevice(AppConfig.mac);
                    }
                }
            }
        });
    }

    private void disconnectDevice(String macAddress, long delay) {
        HhccBleClient.getInstance().disConnect(macAddress);
    }

    /**
     * Reacts to the adapter being turned on or off and to link status changes for this sensor.
     */
    private void registerBleListeners() {
        bluetoothStateListener = new BluetoothStateListener() {
            @Override
            public void onBluetoothStateChanged(boolean openOrClosed) {
                // Turning the adapter on reconnects with the current count. After an off event
                // that count is 4, so the mask shows the attempt.
                if (openOrClosed) {
                    AppLog.d("ACTION_STATE_CHANGED STATE_ON");
                    connectDevice(AppConfig.mac);
                } else {
                    AppLog.d("ACTION_STATE_CHANGED STATE_OFF");
                    // Setting 4 makes the failure state visible, so the user is prompted to turn
                    // Bluetooth on.
                    connectRetryCount = 4;
                    showConnectionState(false, getString(R.string.turn_on_bluetooth_first), getString(R.string.turn_on_bluetooth));
                }
            }
        };
        connectStatusListener = new BleConnectStatusListener() {
            @Override
            public void onConnectStatusChanged(String mac, int connectStatus) {
                // Status 16 is only logged. Success is handled in connectDevice's callback.
                if (connectStatus == 16) {
                    AppLog.w("status:连接成功" + connectStatus);
                } else if (connectStatus == 32) {
                    AppLog.w("status:连接失败" + connectStatus);
                    // A 32 while connected means the link dropped. The count is reset to 1 so that
                    // connectDevice can retry up to three times without the mask.
                    if (bleConnected) { //断开状态
                        bleConnected = false;
                        connectRetryCount = 1;
                    }
                    // With a count of 2 or 3 this listener does nothing, and retries are left to
                    // connectDevice's callback.
                    if (connectRetryCount > 3) {
                        showConnectionState(false, getString(R.string.device_reconnect), getString(R.string.button_ble_connect));
                    } else if (connectRetryCount == 1) {
                        connectDevice(AppConfig.mac);
                    }
                    // A drop during a history sync reports the sync as failed, which clears
                    // syncing and shows the retry tip.
                    if (syncing) {
                        onHistorySyncResult(false);
                    }
                }
            }
        };
        HhccBleClient.getInstance().registerBluetoothStateListener(bluetoothStateListener);
        HhccBleClient.getInstance().registerConnectStatusListener(AppConfig.mac, connectStatusListener);
    }

    private void unregisterBleListeners() {
        HhccBleClient.getInstance().unregisterBluetoothStateListener(bluetoothStateListener);
        HhccBleClient.getInstance().unregisterConnectStatusListener(AppConfig.mac, connectStatusListener);
    }

    /**
     * true opens real-time streaming for AppConfig.mac, and false closes it. The response codes
     * are only logged.
     */
    private void setRealtimeEnabled(boolean should) {
        if (should) {
            HhccBleClient.getInstance().openRealtimeData(AppConfig.mac, new RealtimeDataResponse() {
                @Override
                public void onRealtimeData(int light, int moisture, int tempData, int ec, int other) {
                    // The device reports temperature in tenths, so 235 becomes 23.5. The argument
                    // order here turns the device's light, moisture, temperature order into
                    // applyRealtimeData's temperature, EC, light, moisture order.
                    applyRealtimeData((double) tempData / 10, ec, light, moisture);
                }

                @Override
                public void onResponse(int code) {
                    AppLog.d("openRealtimeData code:" + code);
                }
            });
        } else {
            HhccBleClient.getInstance().closeRealtimeData(AppConfig.mac, new CloseRealtimeResponse() {
                @Override
                public void onResponse(int code) {
                    AppLog.d("closeRealtimeData code:" + code);
                }
            });
        }
    }

    //**************************************************Sync History

    private void startHistorySync() {
        // Needs network access and any mode other than 90000. When it is skipped,
        // onHistorySyncResult never runs, so the firmware and update checks do not run either.
        if (ApiClient.isNetworkAvailable(getApplicationContext()) && (mode != 90000)) {
            syncing = true;
            historyUploadTipMsg.setText(ResourceUtils.getString(R.string.activity_home_history_data_sync));
            historyUploadTip.setVisibility(View.VISIBLE);
            historyUploadClose.setVisibility(View.GONE);
            HhccBleClient.getInstance().startSyncHistoryData(AppConfig.mac, new SyncHistoryResponse() {
                @Override
                public void onProgress(int read, int total) {
                    // For example, 30 of 120 records read gives 25%.
                    int percent = (int) (read / (double) total * 100);
                    historyUploadTipMsg.setText(ResourceUtils.getString(R.string.activity_home_history_data_sync_dot) + percent + "%");
                }

                @Override
                public void onSuccess(long rtc, String header, String history) {
                    // An empty header or empty history counts as success with nothing to upload,
                    // and the device is told the sync succeeded.
                    if (TextUtils.isEmpty(header) || TextUtils.isEmpty(history)) {
                        onHistorySyncResult(true);
                    } else {
                        uploadHistory(rtc, header, history);
                    }
                }

                @Override
                public void onFaild(String errorMsg) {
                    onHistorySyncResult(false);
                }
            });
        }
    }

    private void onHistorySyncResult(boolean result) {
        AppLog.w("是否同步成功:" + result);
        // The device is told the outcome in both branches. On success the tip hides after 3
        // seconds through handler message 1, and the time is stored under AppConfig.plantId +
        // "localSyncTime". On failure, tapping the tip starts the sync again.
        if (result) {
            HhccBleClient.getInstance().syncHistoryDataSuccess(AppConfig.mac);
            historyUploadTipMsg.setText(ResourceUtils.getString(R.string.activity_home_history_data_sync_finish));
            historyUploadTip.setOnClickListener(null);
            handler.sendEmptyMessageDelayed(1, 3000);
            dataKeeper.put(AppConfig.plantId + "localSyncTime", new Date());
        } else {
            HhccBleClient.getInstance().syncHistoryDataFaild(AppConfig.mac);
            historyUploadTipMsg.setText(ResourceUtils.getString(R.string.activity_home_history_data_sync_fail));
            historyUploadTip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startHistorySync();
                }
            });
        }
        historyUploadClose.setVisibility(View.VISIBLE);
        syncing = false;
        // The firmware version is read only after a sync result, whether the sync succeeded or
        // failed.
        checkFirmwareVersion();
    }

    /**
     * Posts the raw header, history and device clock value to the device's history_v2 path. Status
     * 100 or 110 counts as success; any other status, a parse failure or a network failure counts
     * as failure.
     */
    private void uploadHistory(final long rtc, final String header, String history) {
        JSONObject data = new JSONObject();
        data.put("history", history);
        data.put("rtc", rtc);
        data.put("header", header);
        TextHttpResponseHandler handler = new TextHttpResponseHandler() {
            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                onHistorySyncResult(false);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String data) {
                BaseDataEntity entity = ApiClient.parseData(context, data);
                if (entity == null) {
                    showToast(R.string.network_get_data_failed);
                    onHistorySyncResult(false);
                    return;
                }
                int status = entity.getStatus();
                switch (status) {
                    case 100:
                    case 110:
                        onHistorySyncResult(true);
                        break;
                    default:
                        AppLog.e("历史数据上传失败 status:" + status);
                        onHistorySyncResult(false);
                        break;
                }
            }
        };
        // The path includes AppConfig.mac, so the upload is tied to the connected device.
        ApiClient.postDevice(context, "ble", "POST", "device/" + AppConfig.mac + "/history_v2", data, handler);
    }

    /**
     * On success it stores the version both in this screen and in AppConfig, then checks for a
     * firmware update. Failure is ignored.
     */
    private void checkFirmwareVersion() {
        HhccBleClient.getInstance().getDeviceFirmwareVersion(AppConfig.mac, new FirmwareVersionResponse() {
            @Override
            public void onSuccess(int version, String softwareVersion) {
                firmwareVersion = version;
                AppConfig.firmwareVersion = softwareVersion;
                AppConfig.firmwareVersionCode = firmwareVersion;
                checkHardwareUpdate();
            }

            @Override
            public void onFaild(String errorMsg) {

            }
        });
    }

    /**
     * Stores the level in AppConfig.battery, and stores 0 when the read fails.
     */
    private void checkBattery() {
        HhccBleClient.getInstance().getBattery(AppConfig.mac, new BatteryResponse() {

            @Override
            public void onSuccess(int battery) {
                AppConfig.battery = battery;
                // A level of 10 or less shows the low-power dialog. Any exception from showing it
                // is logged and otherwise ignored.
                if (battery <= 10) {
                    LowPowerDialog lowPowerDialog = new LowPowerDialog(context);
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
                AppConfig.battery = 0;
            }
        });
    }

    /**
     * Asks UpdateManager whether firmware newer than firmwareVersion exists for this product. A
     * failure is only logged.
     */
    private void checkHardwareUpdate() {
        UpdateManager.getInstance().checkHardwareNewVersion(3021, firmwareVersion, "hhcc.plantmonitor.v1", new UpdateCallback() {
            @Override
            public void onSuccess(UpdateAppEntity entity) {
                updateEntity = entity;
                // Adds the red-point type that the plant menu uses to mark settings, then offers
                // the update. Its button opens CheckUpdateActivity with request 2011.
                redPointTypes.add(1);
                UpdateManager.getInstance().showUpdateDialog(context, updateEntity, "hardware", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, CheckUpdateActivity.class);
                        intent.putExtra("UpdateAppEntity", updateEntity);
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
}
