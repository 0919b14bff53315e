/*
 * Exports the signed-in user's plant sensor history to a CSV file and hands it to a share target,
 * and also offers deleting the account with a forced logout. A download click creates a file named
 * for the current hour, pages through the plant list 30 at a time, splits plants into bound and
 * unbound, and for each plant fetches readings month by month from its creation time up to now.
 * The readings are laid into a per-day map of 24 hourly slots and appended to the CSV as one block
 * per plant. Each step ends by posting a numbered message to a Handler, and codes 1 to 6 chain the
 * steps: next page, list complete, next month, build and write, next plant, share. The steps pass
 * their progress through fields (index, historyMode, currentPlant, the calendars and the buffers),
 * so each step relies on the one before it having set them.
 */
package com.dallelin.flowercare.activitys.user;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.fastjson.JSONObject;
import com.dallelin.flowercare.R;
import com.dallelin.flowercare.entity.plant.HistoryPlantEntity;
import com.dallelin.flowercare.entity.shop.BaseDataEntity;
import com.dallelin.flowercare.utils.LoginUtils;
import com.dallelin.hhcc_common.base.BaseActivity;

import com.dallelin.flowercare.api.ApiCallback;
import com.dallelin.hhcc_common.base.utils.DateUtils;
import com.dallelin.hhcc_common.base.utils.JsonUtils;
import com.dallelin.flowercare.utils.ToastUtils;
import com.dallelin.flowercare.config.AppConfig;
import com.dallelin.flowercare.entity.monitor.SensorDataEntity;
import com.dallelin.flowercare.api.ApiClient;
import com.dallelin.flowercare.utils.IntentUtils;
import com.dallelin.flowercare.utils.ResourceUtils;
import com.dallelin.flowercare.utils.language.LanguageUtils;

import okhttp3.Call;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * 中国区删除或下载数据界面
 */

public class DeleteOrDownloadDataActivity extends BaseActivity {
    /** 按日期保存的每小时数据<yyyy-MM-dd, 24小时的数据>*/
    private Map<String, SensorDataEntity[]> dataByDay;
    /**
     * Charset for the OutputStreamWriter used by both CSV writers, so the degree and micro signs
     * in the title line are written as UTF-8.
     */
    private static final String UTF8_CHARSET = "utf-8" ;
    /**
     * Export target, replaced on each download click; both writers open it in append mode and
     * shareCsvFile builds the content URI from it.
     */
    private File csvFile;
    private LinearLayout loadingView;
    private ImageView loadingIcon;
    private AnimationDrawable loadingAnimation;
    /**
     * Set once every plant has been written; a later click that finds the same hour's file still
     * present shares it at once instead of fetching again.
     */
    private boolean downloadDone = false;
    /**
     * Bound and unbound subsets of historyPlants, rebuilt by message 2; index walks the bound list
     * first and then the unbound list.
     */
    private List<HistoryPlantEntity> boundPlants;
    private List<HistoryPlantEntity> unboundPlants;
    /**
     * Every plant collected so far across pages; the tid of its last element is the paging cursor
     * for the next request.
     */
    private List<HistoryPlantEntity> historyPlants;
    private Handler handler;
    private Button deleteButton, downloadButton;
    /**
     * Page size sent as the limit; a page with fewer entries than this ends the paging.
     */
    private static final int PAGE_SIZE = 30;
    /**
     * startCalendar steps one month at a time from the plant's creation time, endCalendar is fixed
     * to the moment initData ran, and tempCalendar holds the creation day at midnight as the first
     * column of the day map.
     */
    private Calendar startCalendar;
    private Calendar endCalendar;
    private Calendar tempCalendar;
    /**
     * Readings gathered across all month requests for the current plant; clearCache empties it
     * before the next plant starts.
     */
    private List<SensorDataEntity> sensorDataList;
    private HistoryPlantEntity currentPlant;
    private TextView loadingMessage;
    /**
     * Position in boundPlants while historyMode is false, and in unboundPlants once it is true.
     */
    private int index = 0;
    private static final int HISTORY_MODE_FLAG = 1;
    private boolean historyMode = false;
    /**
     * Set only when writing a plant block throws, so the next click deletes and recreates the file
     * instead of appending to a partial one.
     */
    private boolean csvWritten = false;
    /**
     * Row labels from a resource array; row i reads slot i of each day's 24-entry array, so the
     * array must not have more than 24 entries.
     */
    private String[] hourNames;
    /**
     * Set when a plant's month fetch starts; if the file exists and this is set, a click posts
     * message 3 to continue the month requests for currentPlant instead of starting over.
     */
    private boolean monthPending = false;
    private String emailAddress;

    /**
     * Wires the two buttons; each one is disabled on click so a double tap can't start two dialogs
     * or two exports.
     */
    @Override
    public void initListener() {
        deleteButton = (Button) findViewById(R.id.delete_data_and_logout);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Re-enabled by the cancel button or by dismissing the dialog, but not by confirm,
                // so the button stays off while the delete request runs.
                deleteButton.setEnabled(false);
                new MaterialDialog.Builder(activity)
                        .title(ResourceUtils.getString(R.string.gdpr_please_makesure))
                        .content(ResourceUtils.getString(R.string.gdpr_delete_logout_makesure))
                        .negativeText(R.string.button_cancel)
                        .positiveText(R.string.button_confirm)
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction dialogAction) {
                                dialog.dismiss();
                                deleteButton.setEnabled(true);
                            }
                        })
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction dialogAction) {
                                // Only the confirm button sends the delete request; cancelling
                                // leaves the account untouched.
                                deleteAccount();
                            }
                        })
                        .cancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                deleteButton.setEnabled(true);
                            }
                        }).show();
            }
        });

        downloadButton = (Button) findViewById(R.id.btn_download_data);
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                downloadButton.setEnabled(false);
                startLoadingAnimation();
                // The name is stamped only to the hour, so clicks within the same clock hour find
                // the same file, and onDestroy rebuilds this name to delete it.
                String fileName = DateUtils.formatCustomTypeDate(
                        new Date(System.currentTimeMillis()),
                        "yyyy-MM-dd-HH" ) + "-mainland.csv" ;
                csvFile = new File(getFilesDir(), fileName);
                try {
                    // A new file starts a fresh export. For an existing file, a finished export is
                    // shared as it is, a failed write is discarded, and a pending month fetch is
                    // resumed; otherwise the file is recreated.
                    if (!csvFile.exists()) {
                        csvFile.createNewFile();
                    } else {
                        if (downloadDone) {
                            resetLoadingUi();
                            // The file already holds the full export, so control jumps straight to
                            // message 6 with no network requests.
                            handler.sendEmptyMessage(6);
                            return;
                        }
                        if (csvWritten) {
                            csvFile.delete();
                            csvFile.createNewFile();
                            csvWritten = false;
                        } else {
                            if (monthPending) {
                                // Returning here skips the reset below, so index, historyMode and
                                // historyPlants keep their values and the month chain continues
                                // for currentPlant.
                                handler.sendEmptyMessage(3);
                                return;
                            } else {
                                csvFile.delete();
                                csvFile.createNewFile();
                            }
                        }
                    }
                } catch (IOException e) {
                    // If the file can't be created, the overlay is hidden and the click ends
                    // without any request.
                    resetLoadingUi();
                    downloadButton.setEnabled(true);
                    e.printStackTrace();
                    return;
                }
                // A new file starts a new export: the plant list and the position in it start over.
                index = 0;
                historyMode = false;
                downloadDone = false;
                historyPlants.clear();
                requestPlantPage();
            }
        });

    }

    /**
     * Requests one page of plants after the cursor tid, which is empty on the first page, appends
     * the results to historyPlants and posts 1 for another page or 2 when the list is complete.
     * For example, 65 plants arrive as pages of 30, 30 and 5; the two full pages each post 1 and
     * the short page posts 2.
     */
    private void requestPlantPage() {
        JSONObject obj = new JSONObject();
        String tid = "";
        int size = historyPlants.size();
        if (size > 0) {
            tid = historyPlants.get(size - 1).getTid();
        }
        obj.put("", tid);
        obj.put("limit", PAGE_SIZE);
        ApiClient.postDevice(
                "device",
                "GET",
                "plant",
                obj,
                new ApiCallback() {
                    @Override
                    public void onFail(Call call, IOException e) {
                        showErrorToast(R.string.network_request_failed);
                        resetLoadingUi();
                        downloadButton.setEnabled(true);
                    }

                    @Override
                    public void onSuccess(Call call, String msg) {
                        BaseDataEntity entity = ApiClient.parseData(activity, msg);
                        if (entity == null) {
                            showErrorMessage(R.string.network_get_data_failed);
                            resetLoadingUi();
                            downloadButton.setEnabled(true);
                            return;
                        }
                        int status = entity.getStatus();
                        // Status 100 carries the page, 301 or 302 ends paging and goes on with the
                        // plants already collected, and any other status, like a failed parse,
                        // stops the export with the buttons restored.
                        if (status == 100) {
                            List<HistoryPlantEntity> historyPlantDatas =
                                    JsonUtils.parseArray(
                                            entity.getData(),
                                            HistoryPlantEntity.class);
                            if (null != historyPlantDatas) {
                                historyPlants.addAll(historyPlantDatas);
                                // A short page, including an empty one, means there is nothing
                                // after it, which saves one extra request.
                                if (historyPlantDatas.size() < PAGE_SIZE) {
                                    handler.sendEmptyMessage(2);
                                } else {
                                    handler.sendEmptyMessage(1);
                                }
                            } else {
                                showErrorMessage(R.string.network_get_data_failed);
                                resetLoadingUi();
                                downloadButton.setEnabled(true);
                            }
                        } else if (status == 212) {
                            showErrorToast(R.string.network_parameter_error);
                            downloadButton.setEnabled(true);
                            resetLoadingUi();
                        } else if (status == 301 || status == 302) {
                            handler.sendEmptyMessage(2);
                        } else {
                            showErrorToast(R.string.network_request_failed);
                            resetLoadingUi();
                            downloadButton.setEnabled(true);
                        }
                    }
                }
        );
    }

    /**
     * Takes the plant at index from the unbound list in historyMode or from the bound list
     * otherwise, stores it as currentPlant and starts its month requests from its creation time.
     * Running past the end of the list hands control to message 5 instead.
     */
    private void loadNextPlant() {
        String ctime;
        String tid;
        if (historyMode) {
            if (index >= unboundPlants.size()) {
                handler.sendEmptyMessage(5);
                return;
            }
            HistoryPlantEntity entity = unboundPlants.get(index);
            currentPlant = entity;
            ctime = entity.getCtime();
            tid = entity.getTid();
        } else {
            if (boundPlants != null && boundPlants.size() == 0) {
                handler.sendEmptyMessage(5);
                return;
            }
            HistoryPlantEntity entity = boundPlants.get(index);
            currentPlant = entity;
            ctime = entity.getCtime();
            tid = entity.getTid();
        }
        // A fresh Calendar per plant, so the month stepping of the previous plant doesn't carry
        // over.
        startCalendar = Calendar.getInstance();
        monthPending = true;
        try {
            // The creation time sets both the first month to request and the first day column of
            // the map.
            Date date = DateUtils.toLocalDate(ctime);
            tempCalendar.setTime(date);
            // Truncating to midnight makes buildDayMap's day loop start at the beginning of the
            // creation day, so that day gets a full column.
            tempCalendar.set(Calendar.HOUR_OF_DAY, 0);
            tempCalendar.set(Calendar.MINUTE, 0);
            tempCalendar.set(Calendar.SECOND, 0);
            startCalendar.setTime(date);
            requestMonthData(tid);
        } catch (ParseException e) {
            e.printStackTrace();
            // If the creation time can't be parsed, the export stops here with the UI restored,
            // because no further message is posted.
            resetLoadingUi();
            downloadButton.setEnabled(true);
        }

    }

    /**
     * Fetches one month of readings for the plant identified by tid, the month being the "yyyy-MM"
     * form of startCalendar, so any day within a month selects the same month. After each success
     * it moves startCalendar to the next month and posts 3 while DateUtils.inTimeRange still
     * accepts it against endCalendar, or 4 to build the day map.
     */
    private void requestMonthData(String tid) {
        String timeInMonth = DateUtils.formatCustomTypeDate(
                startCalendar.getTime(), "yyyy-MM" );
        JSONObject object = new JSONObject();
        object.put("date", timeInMonth);

        ApiClient.postDevice(
                "device",
                "GET",
                "plant/" + tid + "/data/month",
                object,
                new ApiCallback() {
                    @Override
                    public void onFail(Call call, IOException e) {
                        showErrorMessage(R.string.network_get_data_failed);
                        resetLoadingUi();
                        downloadButton.setEnabled(true);
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                    }

                    @Override
                    public void onSuccess(Call call, String msg) {
                        BaseDataEntity entity = ApiClient.parseData(activity, msg);
                        if (entity == null) {
                            showErrorMessage(R.string.network_get_data_failed);
                            resetLoadingUi();
                            downloadButton.setEnabled(true);
                            return;
                        } else {
                            int status = entity.getStatus();
                            // Status 100 adds the month's readings; a null parse result adds
                            // nothing and the month is still counted as done.
                            if (status == 100) {
                                List<SensorDataEntity> historyPlantData =
                                        JsonUtils.parseArray(entity.getData(), SensorDataEntity.class);
                                if (historyPlantData != null) {
                                    sensorDataList.addAll(historyPlantData);
                                }
                                DateUtils.setTimeToNextMonth(startCalendar);
                                if (DateUtils.inTimeRange(endCalendar, startCalendar)) {
                                    handler.sendEmptyMessage(3);
                                } else {
                                    handler.sendEmptyMessage(4);
                                }
                            } else if (status == 211) {
                                showErrorToast(R.string.network_parameter_deletion);
                                resetLoadingUi();
                                downloadButton.setEnabled(true);
                            } else if (status == 212) {
                                showErrorToast(R.string.network_parameter_error);
                                resetLoadingUi();
                                downloadButton.setEnabled(true);
                            } else if (status == 301) {
                                DateUtils.setTimeToNextMonth(startCalendar);
                                if (DateUtils.inTimeRange(endCalendar, startCalendar)) {
                                    handler.sendEmptyMessage(3);
                                } else {
                                    handler.sendEmptyMessage(4);
                                }
                            } else {
                                showErrorToast(R.string.network_request_failed);
                                resetLoadingUi();
                                downloadButton.setEnabled(true);
                            }
                        }
                    }
                }
        );
    }

    /**
     * 按照时间将传感器数据变成Map
     */
    private void buildDayMap() {
        // The map is created once and reused, and clearCache empties it between plants;
        // LinkedHashMap keeps insertion order, so the CSV columns run from the oldest day to
        // today.
        SensorDataEntity[] sensorDataOneDays;
        if (dataByDay == null) {
            dataByDay = new LinkedHashMap<>();
        }
        // temp refers to the tempCalendar field itself, not a copy, so this loop moves the shared
        // field forward; loadNextPlant sets it again for each plant. For example, a plant created
        // two days before today gets three keys, one per day up to today.
        Calendar temp = tempCalendar;
        long maxTime = endCalendar.getTimeInMillis();
        while (temp.getTimeInMillis() <= maxTime ) {
            sensorDataOneDays = new SensorDataEntity[24];
            String key = DateUtils.formatCustomTypeDate(temp.getTime(), "yyyy-MM-dd" );
            dataByDay.put(key, sensorDataOneDays);
            temp.add(Calendar.DAY_OF_YEAR, 1);
        }
        try {
            // Each reading goes into its day's array at its hour of day, so a later reading in the
            // same hour overwrites an earlier one, and readings whose day has no key are dropped.
            for (SensorDataEntity data : sensorDataList) {
                Calendar calendar =
                        DateUtils.toLocalCalendar(data.getTs());
                String date = DateUtils.formatCustomTypeDate(
                        calendar.getTime(),
                        "yyyy-MM-dd" );
                int index = calendar.get(Calendar.HOUR_OF_DAY);
                SensorDataEntity[] sensorData = dataByDay.get(date);
                if (sensorData != null) {
                    sensorData[index] = data;
                }
            }

        } catch (ParseException e) {
            resetLoadingUi();
            downloadButton.setEnabled(true);
            e.printStackTrace();
        }
        // Writing the block also clears the buffers and posts 5 to move on to the next plant.
        writeCsvData();
    }

    /**
     * Hides the progress overlay and re-enables delete; callers re-enable the download button
     * themselves where needed.
     */
    private void resetLoadingUi() {
        deleteButton.setEnabled(true);
        if (loadingAnimation != null) {
            loadingAnimation.stop();
        }
        loadingView.setVisibility(View.GONE);
    }

    /**
     * Appends the current plant's block to csvFile, adding the title line first when the file is
     * still empty, and then clears the buffers. Append mode makes each plant's block follow the
     * previous one in the same file.
     */
    private void writeCsvData() {
        FileOutputStream fos = null;
        BufferedWriter writer = null;
        try {
            fos = new FileOutputStream(csvFile, true);
            writer = new BufferedWriter(new OutputStreamWriter(fos, UTF8_CHARSET));
            // The length is read before the buffered writer has flushed anything, so only the
            // first plant of an export adds the title line and the blank lines after it.
            if (csvFile.length() == 0) {
                // 写入csv文件头部
                fos.write(new byte[]{});
                writer.write(
                        AppConfig.csvTitle +
                        ",* L=Light(mmol) * S=Soil humidity(%) * T=Temperature(\u2103) * E=EC(\u03bcs/cm)" );
                writer.newLine();
                writer.newLine();
            }
            if (currentPlant != null) {
                String pt = currentPlant.getModel();
                // For bound plants the model string picks the device label and the layout: two
                // models write four values per hour and the third writes two. A plant of any other
                // model writes nothing, but the chain still moves on.
                if (!historyMode) {
                    if (pt.equals("hhcc.plantmonitor.v1")) {
                        writer.write("FlowerCare(" + currentPlant.getDid() + ")");
                        writer.newLine();
                        writeDeviceRows(writer, 1);
                    } else if (pt.equals("hhcc.plantmonitor.l1")) {
                        writer.write("GrowCareGarden(" + currentPlant.getDid() + ")");
                        writer.newLine();
                        writeDeviceRows(writer, 1);
                    } else if (pt.equals("hhcc.bleflowerpot.v2")) {
                        writer.write("Ropot(" + currentPlant.getDid() + ")");
                        writer.newLine();
                        writeDeviceRows(writer, 2);
                    }
                } else {
                    if (LanguageUtils.getLanguage().contains("")) {
                        writer.write("");
                    } else {
                        writer.write("History Plants");
                    }
                    writer.newLine();
                    writeDeviceRows(writer, 1);
                }
            }
        } catch (IOException e) {
            // Marking the write as failed makes the next click recreate the file rather than reuse
            // a partial one.
            csvWritten = true;
            resetLoadingUi();
            downloadButton.setEnabled(true);
            e.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    // Closing the writer flushes its buffer and closes the underlying
                    // FileOutputStream with it.
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        clearCache();
    }

    /**
     * Used only when the user has no plants at all: it appends just the title line and then posts
     * 6, so the shared file contains only that line.
     */
    private void writeCsvHeader() {
        FileOutputStream fos = null;
        BufferedWriter writer = null;
        try {
            fos = new FileOutputStream(csvFile, true);
            fos.write(new byte[]{});
            writer = new BufferedWriter(new OutputStreamWriter(fos, UTF8_CHARSET));
            writer.write(
                    AppConfig.csvTitle +
                    ",* L=Light(mmol) * S=Soil humidity(%) * T=Temperature(\u2103) * E=EC(\u03bcs/cm)" );
        } catch (Exception e) {
            e.printStackTrace();
            resetLoadingUi();
            downloadButton.setEnabled(true);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        handler.sendEmptyMessage(6);
    }

    /**
     * Writes one plant block as a grid with one row per hour and one group of columns per day. The
     * first row has alias(pid) and then each date followed by blank cells, so the date spans its
     * whole group; a second row follows with a leading comma; then each hour row has the hour name
     * and the values for every day.
     */
    private void writeDeviceRows(BufferedWriter writer, int dataType) throws IOException {
        writer.write(currentPlant.getAlias() + "(" + currentPlant.getPid() + ")" + ",");
        // Columns per day: type 1 gives 4, type 3 gives 1, and any other type gives 2. For
        // example, three days of type 1 data make 12 value cells per hour row, with the dates in
        // cells 1, 5 and 9 of the first row.
        int itemCount = dataType == 3 ? 1 : (dataType == 1 ? 4 : 2);
        for (Map.Entry<String, SensorDataEntity[]> dayData : dataByDay.entrySet()) {
            for (int i = 0; i < itemCount; i++) {
                if (i == 0) {
                    writer.write(dayData.getKey() + ",");
                } else {
                    writer.write(",");
                }
            }
        }
        writer.newLine();
        writer.write(",");
        for (int i = 0; i < dataByDay.size(); i++) {
            if (dataType == 1) {
                writer.write("" );
            } else if (dataType == 2) {
                writer.write("");
            } else {
                writer.write("" );
            }
        }
        writer.newLine();
        for (int index = 0; index < hourNames.length; index++) {
            writer.write(hourNames[index] + ",");
            for (Map.Entry<String, SensorDataEntity[]> dayData : dataByDay.entrySet()) {
                // The map holds one 24-entry array per day, and index selects the same hour in
                // each of them; a missing reading writes "-" once for each column of the group, so
                // the columns stay aligned.
                SensorDataEntity data = dayData.getValue()[index];
                if (dataType == 1) {
                    if (data == null) {
                        writer.write("-,-,-,-,");
                    } else {
                        // Four-value rows hold LM, SH, AT divided by 10 as a float and EC; for
                        // example, a stored AT of 235 is written as 23.5.
                        writer.write(
                                data.getLM() +
                                        "," +
                                        data.getSH() +
                                        "," +
                                        data.getAT().floatValue() / 10f +
                                        "," +
                                        data.getEC() +
                                        "," );
                    }
                } else if (dataType == 2) {
                    if (data == null) {
                        writer.write("-,-,");
                    } else {
                        writer.write(data.getSH() + "," + data.getEC() + "," );
                    }
                } else {
                    if (data == null) {
                        writer.write("-,");
                    } else {
                        // The single-value layout writes AT as stored, without the division by 10.
                        writer.write(data.getAT() + "," );
                    }
                }
            }
            writer.newLine();
        }
    }

    /**
     * 清除缓存的数据
     */
    private void clearCache() {
        // Emptying both buffers makes the next plant start with no readings or day keys carried
        // over; message 5 then advances index.
        sensorDataList.clear();
        dataByDay.clear();
        handler.sendEmptyMessage(5);
    }

    /**
     * Sends a DELETE for the auth token. On status 100 it logs out locally and opens the mainland
     * login screen as a new task with the old task cleared, so Back can't return to this screen.
     * Every failure path re-enables the delete button.
     */
    private void deleteAccount() {
        ApiClient.postDevice(
                "auth",
                "DELETE",
                "token",
                null,
                new ApiCallback() {
                    @Override
                    public void onFail(Call call, IOException e) {
                        showErrorMessage(R.string.network_request_failed);
                        resetLoadingUi();
                        deleteButton.setEnabled(true);
                    }

                    @Override
                    public void onSuccess(Call call, String msg) {
                        BaseDataEntity entity = ApiClient.parseData(activity, msg);
                        if (entity == null) {
                            showErrorMessage(R.string.network_request_failed);
                            resetLoadingUi();
                            deleteButton.setEnabled(true);
                            return;
                        }
                        if (entity.getStatus() == 100) {
                            LoginUtils.getInstance().logout();
                            Intent intent = IntentUtils.loadClass(
                                    new Intent(),
                                    activity, ".activitys.login.MainlandLoginActivity");
                            // CLEAR_TASK only takes effect together with NEW_TASK, which is why
                            // both flags are set.
                            intent.setFlags(
                                    Intent.FLAG_ACTIVITY_CLEAR_TASK
                                            | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        } else {
                            deleteButton.setEnabled(true);
                            resetLoadingUi();
                            showErrorMessage(R.string.network_request_failed);
                        }
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                    }
                }
        );
    }

    @Override
    public void initView() {
        // The loading overlay, its animated icon and the progress text are shown and hidden as a
        // group while an export runs.
        loadingView = (LinearLayout) findViewById(R.id.ll_downloading_view);
        loadingIcon = (ImageView) findViewById(R.id.iv_download_loading);
        loadingMessage = (TextView) findViewById(R.id.tv_download_msg);
    }

    @Override
    public void initTitleBar() {
        // The back arrow simply finishes this screen; an export that is still running gets no
        // separate cancel step.
        setupTitleBar(findViewById(R.id.title_bar));
        findViewById(R.id.title_bar_return)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                });
        ((TextView) findViewById(R.id.title_bar_title))
                .setText(ResourceUtils.getString(R.string.gdpr_download_or_delete_data));
    }

    @Override
    public void initData() {
        // Runs each step of the export chain in turn; every case ends by starting a request or
        // posting the next code, and returning false leaves the message to default handling.
        handler = new Handler(new Handler.Callback(){
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what){
                    // Code 1: fetch the next page of plants.
                    case 1 :
                        requestPlantPage();
                        break;
                    // Code 2: the plant list is complete; split it by isBind and start with bound
                    // plants at index 0.
                    case 2 :
                        // 判断植物的总数
                        if (historyPlants.size() == 0) {
                            // 如果总植物数量为0，写入空数据
                            writeCsvHeader();
                        } else {
                            boundPlants = new ArrayList<>();
                            unboundPlants = new ArrayList<>();
                            for(HistoryPlantEntity plant : historyPlants) {
                                if (plant.isBind()) {
                                    boundPlants.add(plant);
                                } else {
                                    unboundPlants.add(plant);
                                }
                            }
                            if (historyPlants.size() > 0) {
                                loadNextPlant();
                            } else {
                                // 不会执行到该条件
                                handler.sendEmptyMessage(5);
                            }
                        }
                        break;
                    // Code 3: request the next month for the plant currently being exported.
                    case 3 :
                        if (currentPlant != null) {
                            requestMonthData(currentPlant.getTid());
                        }
                        break;
                    // Code 4: all months are in, so build the day map and write the plant block.
                    case 4 :
                        buildDayMap();
                        break;
                    // Code 5: one plant is finished, so advance index. After the last bound plant
                    // it switches to the unbound list at index 0; after the last unbound plant, or
                    // at once if that list is empty, it marks the export done and posts 6.
                    case 5 :
                        index ++;
                        int plantCount = historyPlants.size();
                        int doneCount;
                        if (historyMode) {
                            doneCount = boundPlants.size() + index;
                            if (index < unboundPlants.size()) {
                                loadNextPlant();
                            } else if (index == unboundPlants.size() ) {
                                downloadDone = true;
                                handler.sendEmptyMessage(6);
                            }
                        } else {
                            doneCount = index;
                            if (index > (boundPlants.size() - 1)) {
                                historyMode = true;
                                index = 0;
                                if (unboundPlants.size() > 0) {
                                    loadNextPlant();
                                } else {
                                    resetLoadingUi();
                                    downloadDone = true;
                                    handler.sendEmptyMessage(6);
                                }
                            } else {
                                loadNextPlant();
                            }
                        }
                        // Integer percentage of plants done; with 4 bound and 6 unbound plants and
                        // index 3 in historyMode, doneCount is 7 and the text shows 7*100/10 =
                        // 70%, and any fraction is cut off.
                        loadingMessage.setText("" + (doneCount * 100 / plantCount) + "%" );
                        break;
                    case 6 :
                        shareCsvFile();
                        break;
                }
                return false;
            }
        });
        // Buffers and calendars are created once per activity; endCalendar is taken here, so
        // exports later in the same session still end at the time the screen opened.
        historyPlants = new ArrayList<>();
        endCalendar = Calendar.getInstance();
        endCalendar.setTime(new Date(System.currentTimeMillis()));
        tempCalendar = Calendar.getInstance();
        sensorDataList = new ArrayList<>();
        // Hour labels loaded once and used for every plant block.
        hourNames = getResources().getStringArray(R.array.hourInDay);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delete_data);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Deletes the export file named for the current hour; a file created in an earlier hour
        // has a different name and is not matched here.
        String fileName = DateUtils.formatCustomTypeDate(
                new Date(System.currentTimeMillis()),
                "yyyy-MM-dd-HH" ) + "-mainland.csv" ;
        File file = new File(getFilesDir(), fileName);
        if (file.exists()) {
            file.delete();
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the one shareCsvFile uses for the share activity, so the download
        // button comes back on when the user returns from it.
        if (requestCode == 1) {
            downloadButton.setEnabled(true);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Hands csvFile to another app through ACTION_SEND with a FileProvider content URI and read
     * permission for the receiver. The MIME type comes from the file's extension, and when no
     * activity can receive the intent the user is told to install a mail app.
     */
    private void shareCsvFile() {
        resetLoadingUi();
        downloadButton.setEnabled(true);
        Intent intent = new Intent(Intent.ACTION_SEND);
        Uri uri = FileProvider.getUriForFile(this,
            "", csvFile);
        intent.setType(MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(csvFile.getPath())));
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // Without this grant the receiving app couldn't open the content URI, because the file
        // lives in this app's private files directory.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(intent, 1);
        } else {
            showMailFailedDialog();
        }
    }

    /**
     * 弹框-输入邮箱收到邮件
     */
    private void showEmailDialog() {
        // Returns the screen to its idle state before the dialog is shown.
        resetLoadingUi();
        downloadButton.setEnabled(true);
        new MaterialDialog.Builder(activity)
                .title(R.string.email_reg_enter_email)
                .content(R.string.gdpr_sent_mail_data)
                .input("", "", new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(@NonNull MaterialDialog dialog, CharSequence charSequence) {
                    }
                })
                .positiveText(R.string.button_confirm)
                .negativeText(R.string.button_cancel)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction dialogAction) {
                        String emailAccount = dialog.getInputEditText().getText().toString();
                        if (TextUtils.isEmpty(emailAccount)) {
                            ToastUtils.showShortToast(activity,
                                    getString(R.string.email_reg_enter_email));
                        } else if (Pattern.compile("").matcher(emailAccount).matches()) {
                            emailAddress = emailAccount;
                            shareCsvFile();
                        } else {
                            ToastUtils.showShortToast(activity,
                                    getString(R.string.email_reg_enter_correct_email));
                        }
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Shows the progress overlay and disables delete while an export runs; the icon's drawable is
     * cast to AnimationDrawable, so the layout must give it an animation drawable or the cast
     * fails.
     */
    private void startLoadingAnimation() {
        deleteButton.setEnabled(false);
        loadingView.setVisibility(View.VISIBLE);
        loadingAnimation = (AnimationDrawable) loadingIcon.getDrawable();
        loadingAnimation.start();
    }

    /**
     * 弹框-提示用户安装邮箱
     */
    private void showMailFailedDialog() {
        // Shown only by shareCsvFile when no installed app can take the share intent; confirming
        // just closes it.
        new MaterialDialog.Builder(activity)
                .title(R.string.gdpr_sent_failed)
                .content(ResourceUtils.getString(R.string.gdpr_install_mail_tips))
                .positiveText(R.string.button_confirm)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction dialogAction) {
                        dialog.dismiss();
                    }
                }).show();
    }
}
