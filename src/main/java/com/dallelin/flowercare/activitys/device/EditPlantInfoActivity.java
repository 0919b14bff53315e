/*
 * Shows and edits one bound plant: its photo, alias, days grown, care index and a few basic facts.
 * initData reads the BindDevicesEntity from the intent, fills the views, requests the care index
 * from the server and reads cached detail from a DataKeeper. Edits are committed when the user
 * leaves: onBackPressed either PATCHes the alias, reports a photo already uploaded, or just
 * finishes. A new photo is picked in onActivityResult, copied to a cache file, Base64-encoded and
 * PUT at once by uploadPortrait. Add, switch and a 104 result from child screens finish this
 * screen and pass their result up.
 */
package com.dallelin.flowercare.activitys.device;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.fastjson.JSONObject;
import com.dallelin.flowercare.R;
import com.dallelin.flowercare.adapter.BaseInfoAdapter;
import com.dallelin.flowercare.application.MyApplication;
import com.dallelin.flowercare.config.AppConfig;
import com.dallelin.flowercare.api.ApiClient;
import com.dallelin.flowercare.entity.BindDevicesEntity;
import com.dallelin.flowercare.entity.InfoItem;
import com.dallelin.flowercare.entity.PlantEntity;
import com.dallelin.flowercare.entity.SinglePlantEntity;
import com.dallelin.flowercare.entity.device.GrowthCareEntity;
import com.dallelin.flowercare.entity.shop.BaseDataEntity;
import com.dallelin.flowercare.eventbus.DeviceEvent;
import com.dallelin.flowercare.utils.DeviceCacheUtils;
import com.dallelin.flowercare.utils.ImageLoader;
import com.dallelin.flowercare.utils.ResourceUtils;
import com.dallelin.hhcc_common.base.BaseActivity;
import com.dallelin.hhcc_common.base.utils.AppLog;
import com.dallelin.hhcc_common.base.utils.DateUtils;
import com.dallelin.hhcc_common.base.utils.DisplayUtils;
import com.dallelin.hhcc_common.base.utils.JsonUtils;
import com.dallelin.hhcc_common.base.utils.PhotoUtils;
import com.dallelin.hhcc_common.base.view.CircleImageView;
import com.dallelin.hhcc_common.base.view.ClearableEdittext;
import com.dallelin.hhcc_common.base.view.MyListView;
import com.litesuits.common.data.DataKeeper;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

/**
 * 修改植物信息
 */
public class EditPlantInfoActivity extends BaseActivity {

    private TextView titleView;
    private CircleImageView plantPhotoView;
    private ClearableEdittext aliasEdit;
    private Button addPlantButton;
    private Button switchPlantButton;
    private TextView dayView;
    private TextView careView;
    private MyListView baseInfoList;
    private TextView allInfoView;

    private BaseInfoAdapter plantAdapter;
    /**
     * Created in initData on the main thread, so its callback updates careView there; onDestroy
     * clears its pending messages.
     */
    private Handler careHandler;
    /**
     * Creation time of the bound plant; used to count growth days and passed to
     * GrowthRecordActivity.
     */
    private String cTime;
    /**
     * Starts from AppConfig.growthDays and is recomputed from cTime only when that value is 0.
     */
    long plantDays = 0;
    /**
     * Display id of the plant; onBackPressed sends it as the alias when the alias field is left
     * blank.
     */
    private String displayPid = "";

    private DataKeeper dataKeeper;
    private SinglePlantEntity plantEntity;
    private ArrayList<InfoItem> baseInfoItems;

    private BindDevicesEntity bindDevicesEntity;
    private PlantEntity plant;
    /**
     * Alias as loaded; onBackPressed compares the edited text against it to decide whether to
     * PATCH.
     */
    private String alias = "";
    private String imageUrl = "";
    private String plantTid = "";
    private String newAlias = "";
    /**
     * Path of the image to upload. It first holds the remote imageUrl, and is replaced by the
     * cache copy when a photo is picked; uploadPortrait runs only after that.
     */
    private String localImagePath = "";
    /**
     * Set only after a successful portrait upload; a non-empty value makes onBackPressed report a
     * change even when the alias is the same.
     */
    private String uploadedImageUrl = "";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST);
        setContentView(R.layout.activity_editplantinfo);
    }

    @Override
    protected void initTitle() {
        setupTitleBar(findViewById(R.id.title_bar));
        findViewById(R.id.title_bar_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        titleView = (TextView) findViewById(R.id.title_bar_title);
        // Left empty until initData knows the alias.
        titleView.setText("");
        TextView moreView = (TextView) findViewById(R.id.title_bar_more);
        moreView.setText(R.string.titlebar_text_record);
        moreView.setVisibility(View.VISIBLE);
        moreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent growthIntent = new Intent(context, GrowthRecordActivity.class);
                // cTime is still null here if the intent held no plant.
                growthIntent.putExtra("cTime", cTime);
                startActivity(growthIntent);
            }

        });
    }

    @Override
    protected void initView() {
        plantPhotoView = (CircleImageView) findViewById(R.id.editplantinfo_iv_plant_photo);
        aliasEdit = (ClearableEdittext) findViewById(R.id.editplantinfo_et_plant_alias);
        addPlantButton = (Button) findViewById(R.id.editplantinfo_bt_add_plant);
        switchPlantButton = (Button) findViewById(R.id.editplantinfo_bt_switch_plant);
        dayView = (TextView) findViewById(R.id.editplantinfo_tv_plant_day);
        careView = (TextView) findViewById(R.id.editplantinfo_tv_plant_care);
        baseInfoList = (MyListView) findViewById(R.id.editplantinfo_mylv_baseinfo);
        allInfoView = (TextView) findViewById(R.id.editplantinfo_tv_all_plant_info);
    }

    @Override
    protected void initListener() {
        // 点击头像
        plantPhotoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new MaterialDialog.Builder(context).items(R.array.camera_album_menu)
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                // The chosen menu index goes to PhotoUtils to build the image
                                // intent, and the picked image comes back as request 1004.
                                startActivityForResult(PhotoUtils.getIntentFromSelectImage(context, which, true), 1004);
                            }
                        }).show();
            }
        });
        // 添加植物
        addPlantButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Request 2005; its result finishes this screen and forwards the child's data, see
                // onActivityResult.
                startForResult(SearchPlantActivity.class, 2005);
            }
        });
        // 切换植物
        switchPlantButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Request 2015; like 2005, its result is forwarded and this screen finishes.
                startForResult(SwitchPlantActivity.class, 2015);
            }
        });
        allInfoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, PlantBaseInfoActivity.class);
                // plantEntity comes from the cache and may be null.
                intent.putExtra("plantInfoBaseDataEntity", plantEntity);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void initData() {
        dataKeeper = DeviceCacheUtils.getDataKeeperDevice(MyApplication.getAppContext(), "cache");

        // Parses the care response delivered as message 1 and shows the v2 care value for the v2
        // flowerpot model or the v4 value for any other model. An unparsable response leaves the
        // text unchanged. Message 1 is always marked handled; any other message returns false.
        careHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                boolean result = false;
                switch (msg.what) {
                    case 1:
                        String responseString = (String) msg.obj;
                        GrowthCareEntity growthCareEntity = JsonUtils.parseObject(responseString, GrowthCareEntity.class);
                        if (growthCareEntity == null) {
                            result = true;
                        } else {
                            if ("hhcc.bleflowerpot.v2".equals(AppConfig.deviceModel)) {
                                careView.setText(growthCareEntity.getCare_v2() + "");
                            } else {
                                careView.setText(growthCareEntity.getCare_v4() + "");
                            }
                            result = true;
                        }
                        break;
                }
                return result;
            }
        });

        Intent intent = getIntent();
        bindDevicesEntity = (BindDevicesEntity) intent.getSerializableExtra("bindDevicesEntity");
        // Without a bound entity the fields keep their empty defaults. A bound entity whose plant
        // is null returns early, so nothing below runs, including the care request and the base
        // info list.
        if (bindDevicesEntity != null) {
            plant = bindDevicesEntity.getPlant();
            if (plant == null) {
                return;
            }
            alias = plant.getAlias();
            imageUrl = plant.getUrlv2();
            displayPid = plant.getDisplay_pid();
            cTime = plant.getCtime();
            plantTid = plant.getTid();
            // The cached growth-day count is used as is; the fallback below runs only when it is
            // 0.
            plantDays = AppConfig.growthDays;
        }

        if (!TextUtils.isEmpty(alias)) {
            aliasEdit.setText(alias);
            // Puts the cursor at the end of the loaded alias.
            aliasEdit.setSelection(aliasEdit.getText().length());
            // Starts equal to alias, so leaving without typing counts as no alias change.
            newAlias = alias;
            titleView.setText(getString(R.string.activity_editplantinfo_my) + alias);
        }


        if (!TextUtils.isEmpty(imageUrl)) {
            // 80 is the size in dp; localImagePath takes the URL so it is not empty before a photo
            // is picked.
            ImageLoader.displayImageDP(imageUrl, plantPhotoView, 80);
            localImagePath = imageUrl;
        }
        // 宿主活的天数
        if (plantDays == 0 && !TextUtils.isEmpty(AppConfig.plantId)) {
            //无数据时 先计算一次
            AppLog.d("cTime:" + cTime);
            // DateUtils.getDay can throw NumberFormatException for a malformed cTime; the day
            // count then falls back to 0.
            try {
                if (!TextUtils.isEmpty(cTime)) {
                    plantDays = DateUtils.getDay(cTime);
                }
            } catch (NumberFormatException e) {
                AppLog.e("getDay errorMessage:" + e.getMessage());
                plantDays = 0;
            }
        }
        dayView.setText(plantDays + "");

        // 从服务器获取养护指数
        loadGrowthCare();

        // 植物基本信息
        baseInfoItems = new ArrayList<InfoItem>();
        // The adapter shares baseInfoItems, so fillBaseInfo changes the list in place and then
        // notifies the adapter.
        plantAdapter = new BaseInfoAdapter(context, baseInfoItems, 0);
        baseInfoList.setAdapter(plantAdapter);

        //从缓存获取植物详细信息
        plantEntity = (SinglePlantEntity) dataKeeper.get("plantInfoBaseDataEntity");
        fillBaseInfo();
    }

    /**
     * PATCHes plant/<plantTid> with the alias and finishes the screen in every outcome. Only
     * status 100 with a parsable BindDevicesEntity counts as success; that entity replaces the
     * local one, so the caller gets the server's copy. A modal dialog covers the request and is
     * cancelled in both callbacks.
     */
    private void updateAlias(String newAliasIn) {

        ApiClient.showDialog(context);
        JSONObject param = new JSONObject();
        param.put("alias", newAliasIn);
        String urlPlant = "plant/" + plantTid;
        ApiClient.postDevice(context, "ble", "PATCH", urlPlant, param, new com.loopj.android.http.TextHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                ApiClient.cancelDialog();
                BaseDataEntity responseEntity = ApiClient.parseData(context, s);
                if (responseEntity == null) {
                    finishWithResult(false);
                } else if (responseEntity.getStatus() == 100) {
                    bindDevicesEntity = JsonUtils.parseObject(responseEntity.getData(), BindDevicesEntity.class);
                    if (bindDevicesEntity != null) {
                        finishWithResult(true);
                    } else {
                        finishWithResult(false);
                    }
                } else {
                    finishWithResult(false);
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                ApiClient.cancelDialog();
                finishWithResult(false);
            }
        });
    }

    /**
     * On success it shows a message, posts a DeviceEvent on the default EventBus, and returns
     * bindDevicesEntity under newBindDevicesEntity with RESULT_OK. On failure it returns
     * RESULT_CANCELED with no data. The screen closes either way.
     */
    private void finishWithResult(boolean isSucess) {
        if (isSucess) {
            showMessage(R.string.changed_success);
            EventBus.getDefault().post(new DeviceEvent());
            Intent data = new Intent();
            data.putExtra("newBindDevicesEntity", bindDevicesEntity);
            context.setResult(RESULT_OK, data);
            finish();
        } else {
            showMessage(R.string.changed_failed);
            context.setResult(RESULT_CANCELED);
            finish();
        }
    }


    @Override
    public void onBackPressed() {
        // The alias field decides what leaving does. An alias that is blank once all whitespace is
        // removed, such as "  ", is replaced by displayPid on the server. An unchanged alias
        // finishes plainly unless a photo was uploaded, in which case the new URL is returned. Any
        // other text is PATCHed. Every path finishes the screen, directly or after the request,
        // without calling super.onBackPressed.
        newAlias = aliasEdit.getText().toString();
        AppLog.d("newAlias:" + newAlias);
        if (TextUtils.isEmpty(newAlias.replaceAll("\\s", ""))) {
            updateAlias(displayPid);
        } else if (newAlias.equals(alias)) {
            //头像可能改过
            if (TextUtils.isEmpty(uploadedImageUrl)) {
                finish();
            } else {
                if (plant != null) {
                    // Only the local copy is updated here; uploadPortrait has already sent the
                    // portrait to the server.
                    plant.setUrlv2(uploadedImageUrl);
                }
                if (bindDevicesEntity != null) {
                    bindDevicesEntity.setPlant(plant);
                }
                finishWithResult(true);
            }
        } else {
            //别名改过
            updateAlias(newAlias);
        }
    }

    /**
     * 请求养护指数并显示
     */
    private void loadGrowthCare() {
        // Sends the device's time-zone offset with a GET to plant/<plantTid>/growth; on status 100
        // the data string goes to careHandler as message 1. A null parse or a network failure
        // shows a toast; any other status shows nothing. No dialog is shown, so the screen stays
        // usable while the request runs.
        JSONObject param = new JSONObject();
        param.put("zone", DateUtils.getTimeZoneOffset());
        ApiClient.postDevice(context, "ble", "GET",
                "plant/" + plantTid + "/growth", param, new com.loopj.android.http.TextHttpResponseHandler() {
                    @Override
                    public void onSuccess(int i, Header[] headers, String s) {
                        BaseDataEntity responseEntity = ApiClient.parseData(context, s);
                        if (responseEntity == null) {
                            showToast(R.string.network_get_data_failed);
                        } else if (responseEntity.getStatus() == 100) {
                            Message msg = careHandler.obtainMessage(1);
                            msg.obj = responseEntity.getData();
                            careHandler.sendMessage(msg);
                        }
                    }

                    @Override
                    public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                        showToast(R.string.network_request_failed);
                    }
                });
    }


    /**
     * Rebuilds the four rows (name, category, origin, color) only when the cached entity has basic
     * info with a non-empty category; otherwise the list stays unchanged, which is empty at first.
     * Clearing first keeps a second call from duplicating rows.
     */
    private void fillBaseInfo() {
        if (plantEntity != null) {
            SinglePlantEntity.BasicEntity basic = plantEntity.getBasic();
            if (basic != null && baseInfoItems != null && !TextUtils.isEmpty(basic.getCategory())) {
                baseInfoItems.clear();
                baseInfoItems.add(new InfoItem(ResourceUtils.getString(R.string.activity_plantbaseinfo_list_plant_name),
                        plantEntity.getDisplay_pid()));
                baseInfoItems.add(new InfoItem(ResourceUtils.getString(R.string.activity_plantbaseinfo_list_type),
                        basic.getCategory()));
                baseInfoItems.add(new InfoItem(ResourceUtils.getString(R.string.activity_plantbaseinfo_list_origin),
                        basic.getOrigin()));
                baseInfoItems.add(new InfoItem(ResourceUtils.getString(R.string.activity_plantbaseinfo_list_color),
                        basic.getColor()));
                plantAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * 上传头像
     */
    private void uploadPortrait() {
        // encodeBase64File returns null on any read error, and that case also ends as a failed
        // change below.
        if (TextUtils.isEmpty(localImagePath)) {
            showMessage(R.string.changed_failed);
            return;
        }
        String bitmapStr = encodeBase64File(localImagePath);
        if (TextUtils.isEmpty(bitmapStr)) {
            showMessage(R.string.changed_failed);
        } else {
            ApiClient.showDialog(context);
            JSONObject json = new JSONObject();
            json.put("portrait", bitmapStr);
            // The portrait endpoint is keyed by AppConfig.plantId.
            String URL_PUT_PORTRAIT = "plant/" + AppConfig.plantId + "/portrait";
            ApiClient.postDevice(context, "ble", "PUT", URL_PUT_PORTRAIT, json, new com.loopj.android.http.TextHttpResponseHandler() {
                @Override
                public void onSuccess(int i, Header[] headers, String s) {
                    ApiClient.cancelDialog();
                    BaseDataEntity responseEntity = ApiClient.parseData(context, s);
                    if (responseEntity == null) {
                        showMessage(R.string.changed_failed);
                    } else if (responseEntity.getStatus() == 100) {
                        showMessage(R.string.changed_success);
                        JSONObject object = JsonUtils.parseObject(responseEntity.getData());
                        if (object != null) {
                            // onBackPressed later hands uploadedImageUrl back to the caller; here
                            // the photo is redrawn from the server URL at 80 dp converted to
                            // pixels.
                            uploadedImageUrl = object.getString("portrait");
                            int size = DisplayUtils.dpToPx(context, 80);
                            ImageLoader.displayImagePX(uploadedImageUrl, plantPhotoView, size);
                        }
                    } else {
                        showMessage(R.string.changed_failed);
                    }
                }

                @Override
                public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                    ApiClient.cancelDialog();
                    showMessage(getString(R.string.edit_plant_info_change_image_error));
                }
            });
        }
    }

    /**
     * BASE64 转换
     *
     * @param fileStr
     * @return The Base64-encoded data converted to a String.
     */
    public static String encodeBase64File(String fileStr) {
        // Reads the file into a buffer sized from file.length() and encodes it with
        // Base64.DEFAULT, which inserts line breaks in the output. Any exception, such as a
        // missing file, is logged and yields null.
        String result = null;
        try {
            //文件的路径
            File file = new File(fileStr);
            FileInputStream inputFile = new FileInputStream(file);
            byte[] buffer = new byte[(int) file.length()];
            inputFile.read(buffer);
            inputFile.close();
            result = Base64.encodeToString(buffer, Base64.DEFAULT);
        } catch (Exception e) {
            AppLog.w("encodeBase64File e:" + e.getLocalizedMessage());
        }
        return result;
    }

    @Override
    public void onDestroy() {
        // Drops a pending care message so the callback does not update views after the activity is
        // destroyed.
        careHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result code 104 from any child is checked before the request code, passed up unchanged,
        // and closes this screen.
        if (resultCode == 104) {
            setResult(104);
            finish();
        } else if (resultCode != RESULT_CANCELED) {
            switch (requestCode) {
                case 2015:
                    context.setResult(RESULT_OK, data);
                    finish();
                    break;
                case 1004:
                    // data may be null; then nothing is shown or uploaded.
                    Uri uri = data == null ? null : data.getData();
                    AppLog.d(uri + "");
                    if (uri != null) {
                        // A gallery's content URI has no file path, so the image is copied through
                        // the content resolver into the cache file that uploadPortrait encodes.
                        File picked = new File(getCacheDir(), "portrait");
                        try (InputStream in = getContentResolver().openInputStream(uri);
                             OutputStream out = new FileOutputStream(picked)) {
                            byte[] buffer = new byte[8192];
                            for (int n; (n = in.read(buffer)) > 0; ) {
                                out.write(buffer, 0, n);
                            }
                        } catch (IOException e) {
                            picked.delete();
                        }
                        localImagePath = picked.getPath();
                        // The preview shows the picked URI at once; uploadPortrait replaces it
                        // with the server URL on success.
                        ImageLoader.displayImage(uri.toString(), plantPhotoView);
                        uploadPortrait();
                    }
                    break;
                case 2005:
                    // The result of adding a plant through SearchPlantActivity is forwarded
                    // unchanged.
                    context.setResult(RESULT_OK, data);
                    finish();
                    break;
            }
        }
    }
}
