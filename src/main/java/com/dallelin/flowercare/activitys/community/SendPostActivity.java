/*
 * Lets the user compose a community post from text, up to nine photos and a channel chosen from
 * tabs that are filled from the server, and can prefill text and images from share intents once
 * storage permission is granted. Submitting creates the post first; the reply carries the post id,
 * an award and one upload token per photo. The photos are then copied into pendingPhotos and
 * uploaded strictly one after another. Each upload's result comes back as a broadcast with
 * uploadAction, and the receiver passes it to handleUploadResult, which advances uploadedCount
 * until it reaches photoCount and then opens the post detail. The submitting, published, postId,
 * uploadedCount and pendingPhotos fields are shared by these steps, and the receiver registered in
 * initData is unregistered in onDestroy.
 */
package com.dallelin.flowercare.activitys.community;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.fastjson.JSONObject;
import com.dallelin.flowercare.R;
import com.dallelin.flowercare.activitys.common.PhotoPagerActivity;
import com.dallelin.flowercare.entity.community.AwardBean;
import com.dallelin.flowercare.entity.community.ChannelNameEntity;
import com.dallelin.flowercare.entity.community.SendPostRespEntity;
import com.dallelin.flowercare.entity.shop.BaseDataEntity;
import com.dallelin.flowercare.eventbus.SendPostEvent;
import com.dallelin.flowercare.view.ExpCoinToast;
import com.dallelin.flowercare.view.MyTabLayout;
import com.dallelin.flowercare.view.photopicker.Photo;
import com.dallelin.flowercare.view.photopicker.PhotoPickerActivity;
import com.dallelin.hhcc_common.base.BaseActivity;

import com.dallelin.flowercare.adapter.community.PhotoGridAdapter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.dallelin.flowercare.entity.community.UploadToken;

import com.dallelin.flowercare.api.ApiCallback;

import com.dallelin.flowercare.utils.permission.PermissionUtils;

import com.dallelin.flowercare.view.photopicker.PhotoPickerIntents;

import com.dallelin.hhcc_common.base.utils.DisplayUtils;
import com.dallelin.flowercare.utils.ImageCompressor;
import com.dallelin.hhcc_common.base.utils.JsonUtils;
import com.dallelin.hhcc_common.base.utils.AppLog;

import okhttp3.Call;

import com.dallelin.flowercare.api.ApiClient;
import org.greenrobot.eventbus.EventBus;

import com.dallelin.flowercare.utils.ResourceUtils;
import com.dallelin.flowercare.utils.QiniuUploader;

/**
 * Listens to touches only so the message box can scroll its own text inside a scrolling parent.
 */
public class SendPostActivity extends BaseActivity implements View.OnTouchListener {

    /**
     * Server-issued upload tokens, read by uploadedCount in step with pendingPhotos, so the token
     * at index i goes with the photo at index i.
     */
    public List<UploadToken> uploadTokens;
    /**
     * Set once the post exists on the server; a non-empty value makes onBackPressed announce the
     * new post.
     */
    public String postId;
    public AwardBean award;

    public ArrayList<Photo> gridPhotos = new ArrayList<>();
    public ArrayList<Photo> selectedPhotos = new ArrayList<>();//选择的图片组
    public ArrayList<Photo> pendingPhotos;//待上传的图片
    /**
     * True from the start of a submit until it fails; it blocks a second submit and blocks photo
     * deletion meanwhile.
     */
    public boolean submitting = false;
    /**
     * Once true, back exits without asking, whether or not every photo was uploaded.
     */
    public boolean published = false;
    public EditText messageEdit;
    public TextView wordCountView;
    public GridView photoGrid;
    public ImageView addPhotoView;

    public MyTabLayout tabLayout;
    public String tag;
    /**
     * Index of the tab to preselect, or -1 for none; it is set when the "tag" extra matches a
     * channel name.
     */
    public int initialTabIndex = -1;

    public PhotoGridAdapter photoAdapter;

    public ChannelNameEntity selectedChannel;
    /**
     * Number of uploads the current submit waits for; handleUploadResult compares uploadedCount
     * against it.
     */
    public int photoCount;//图片数量
    public int uploadedCount;//已上传图片数量

    public List<ChannelNameEntity> channels;
    public List<String> tabNames;

    /**
     * Kept so a share intent can be handled later, after the permission dialog returns.
     */
    public Intent currentIntent;

    /**
     * Selects what runs after storage permission is granted: 0 handles currentIntent, 1 reopens
     * the photo picker.
     */
    public int permissionAction = 0;

    public static final int PERMISSION_REQUEST_CODE = 12;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST);
        setContentView(R.layout.activity_send_post);
    }

    /**
     * Caps the photos allowed by the picker request, by addPhoto and by the add tile in
     * refreshPhotoGrid.
     */
    public int maxPhotoCount = 9;

    /**
     * The same action string is registered for uploadReceiver and handed to QiniuUploader, so
     * upload results come back to this screen.
     */
    public String uploadAction = "com.dallelin.flowercare.communityPostActivity.uploadPhoto";

    @Override
    public void initTitleBar() {
        setupTitleBar(findViewById(R.id.title_bar));
        ((TextView) findViewById(R.id.title_bar_title)).setText(ResourceUtils.getString(R.string.activity_communitypost_page_title));
        findViewById(R.id.title_bar_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ImageView titlebarSubmit = (ImageView) findViewById(R.id.title_bar_more);
        setTitleBarButton(titlebarSubmit, R.drawable.hhcc_common_titlebar_button_submit);
        titlebarSubmit.setVisibility(View.VISIBLE);
        titlebarSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String message = messageEdit.getText().toString().trim();
                if (TextUtils.isEmpty(message) && selectedPhotos.isEmpty()) {
                    showToast("没有内容或图片");
                } else if (tabLayout.getSelectedTabPosition() == -1) {
                    showToast("请选择发帖版块");
                } else {
                    // photoCount is taken before submitPost, which may override it on a retry with
                    // the size of pendingPhotos.
                    photoCount = selectedPhotos.size();
                    int tabPostion = tabLayout.getSelectedTabPosition();
                    // Tab positions match indexes in channels because loadChannels adds one tab
                    // per channel in list order.
                    selectedChannel = channels.get(tabPostion);
                    submitPost(DEFAULT_TITLE, message, photoCount, selectedChannel);
                }
            }
        });
    }

    /**
     * Every post is sent with this fixed title; what the user typed goes only into the content
     * field.
     */
    public static final String DEFAULT_TITLE = "Default Title";//默认标题

    @Override
    public void initViews() {
        messageEdit = (EditText) findViewById(R.id.communitypost_et_message);
        wordCountView = (TextView) findViewById(R.id.communitypost_tv_num);
        photoGrid = (GridView) findViewById(R.id.communitypost_gv_photo);
        addPhotoView = (ImageView) findViewById(R.id.communitypost_iv_photo);
        tabLayout = (MyTabLayout) findViewById(R.id.communitypost_tab_tags);
    }

    // 判断文本框是否可以滚动
    public final boolean canScrollText(EditText editText) {
        //可以滚动的判断条件 滚动高度 > 0 或者 滚动高度 < (总高度 - 1)
        int scrollY = editText.getScrollY();
        // Scroll range is the text layout height minus the visible content height. Example: layout
        // 600 px, view 400 px, 20 px padding at top and bottom gives 600 - 360 = 240.
        int scrollRange = editText.getLayout().getHeight() - (editText.getHeight() - editText.getCompoundPaddingTop() - editText.getCompoundPaddingBottom());
        // With a range of 240, scrollY 0 gives true (0 < 239). A range of zero, meaning the text
        // fits, always gives false.
        return scrollRange != 0 && (scrollY > 0 || scrollY < scrollRange - 1);
    }

    public final void loadChannels() {
        // The progress dialog is closed on both the failure and the success path below.
        ApiClient.showDialog(activity);
        JSONObject params = new JSONObject();
        ApiClient.postBBS("social", "GET", "sns/channel/blist", params, new ApiCallback() {
            @Override
            public void onFail(Call call, IOException e) {
                ApiClient.cancelDialog();
            }

            @Override
            public void onSuccess(Call call, String json) {
                ApiClient.cancelDialog();
                BaseDataEntity entity = ApiClient.parseData(activity, json);
                if (null == entity) {
                    showToast("板块信息获取失败");
                    return;
                }
                // Only status 100 fills the tabs; any other status leaves them empty, with no
                // message.
                if (entity.getStatus() == 100) {
                    channels = JsonUtils.parseArray(entity.getData(), ChannelNameEntity.class);
                    if (null != channels) {
                        for (ChannelNameEntity channel : channels) {
                            if (null != tag && tag.equals(channel.getName())) {
                                // tabNames.size() before the add is the index this channel's tab
                                // is about to get; for example, a match on the third channel gives
                                // 2. If several names match, the last one wins.
                                initialTabIndex = tabNames.size();
                            }
                            // Tabs are added unselected, so the user must pick one, or have it
                            // preselected, before submit passes its check.
                            tabLayout.addTab(tabLayout.newTab().setText(channel.getName()), false);
                            tabNames.add(channel.getName());
                        }
                        int marginRight = DisplayUtils.dpToPx(activity, 14);
                        for (int i = 0; i < tabLayout.getTabCount(); i++) {
                            // Reaches each tab view through the layout's first child, its tab
                            // strip, to set a 14 dp gap to the right of every tab.
                            View tab = ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(i);
                            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) tab.getLayoutParams();
                            p.setMargins(0, 0, marginRight, 0);//子控件之间间隔
                            tab.requestLayout();
                        }
                        if (initialTabIndex >= 0) {
                            // Selection is posted to the main thread 100 ms later instead of at
                            // once, after the margin changes above have been requested.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    tabLayout.getTabAt(initialTabIndex).select();
                                }
                            }, 100);
                        }
                    }
                }
            }
        });
    }

    // 将 content:// URI 解析为文件路径
    public String getRealPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            // Only the MediaStore DATA column is asked for; a null or empty cursor, or one without
            // that column, yields a null path, and then addPhoto skips the photo.
            cursor = context.getContentResolver().query(contentUri,  proj, null, null, null);
            if (cursor == null) {
                return null;
            }
            int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            if (columnIndex < 0 || !cursor.moveToFirst()) {
                return null;
            }
            return cursor.getString(columnIndex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Text shares fill the message box, single image shares also add that image, and multiple
     * shares accept only images; ACTION_SEND with any other type is ignored.
     */
    public final void handleShareIntent(Intent intent) {
        if(intent == null) {
            return;
        }

        String action = intent.getAction();
        String type = intent.getType();

        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
                String msg = intent.getStringExtra(Intent.EXTRA_TEXT);
                if (msg != null) {
                    messageEdit.setText(msg);
                }
            } else if (type.startsWith("image/")) {
                String msg = intent.getStringExtra(Intent.EXTRA_TEXT);
                if (msg != null) {
                    messageEdit.setText(msg);
                }
                Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                addPhoto(imageUri);
                refreshPhotoGrid();
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            if (type.startsWith("image/")) {
                ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if (imageUris != null) {
                    for (Uri uri : imageUris) {
                         addPhoto(uri);
                    }
                    // Compares the total selected count with the number of shared URIs. Example: 3
                    // URIs on an empty selection where one is a video leaves 2, which is less than
                    // 3, so the message shows.
                    if (selectedPhotos == null || imageUris.size() > selectedPhotos.size()) {
                        showMessage("只支持分享图片到社区");
                    }
                    refreshPhotoGrid();
                }
            } else {
                showMessage("只支持分享图片到社区");
            }
        }
    }

    /**
     * Sets permissionAction to 1 first so a granted permission request calls this method again.
     */
    public final void pickPhotos() {
        permissionAction = 1;
        if (PermissionUtils.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Remaining free slots, which shadow the field of the same name. Example: 9 - 4 = 5
            // may be picked; at 0 nothing opens.
            int photoCount = maxPhotoCount - selectedPhotos.size();
            if (photoCount > 0) {
                Intent intent = new Intent(activity, PhotoPickerActivity.class);
                PhotoPickerIntents.setColumn(intent, 3);
                PhotoPickerIntents.setPhotoCount(intent, photoCount);
                PhotoPickerIntents.setShowCamera(intent, true);
                // Request code 3001 is matched in onActivityResult, which appends the returned
                // photos.
                startActivityForResult(intent, 3001);
            }
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    public void setListeners() {
        photoAdapter = new PhotoGridAdapter(activity, gridPhotos, 0);
        // Three equal columns from the screen width less 52 dp. Example: 1080 px at density 3
        // gives (1080 - 156) / 3 = 308 px per cell.
        int decorLen = (int) ((DisplayUtils.getDisplaySize(activity).x - DisplayUtils.dpToPx(activity, 52)) / 3.0F);
        LinearLayout.LayoutParams addPhotoLayoutParams = (LinearLayout.LayoutParams) addPhotoView.getLayoutParams();
        addPhotoLayoutParams.height = decorLen;
        addPhotoLayoutParams.width = decorLen;
        addPhotoView.setLayoutParams(addPhotoLayoutParams);
        photoAdapter.setItemWidth(decorLen);
        photoGrid.setAdapter(photoAdapter);

        messageEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only shows the count; nothing in this listener stops text past 2000.
                wordCountView.setText(s.length() + "/2000");
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        messageEdit.setOnTouchListener(this);

        photoAdapter.setOnItemClickListener(new PhotoGridAdapter.OnPhotoItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // The viewer gets paths from selectedPhotos, not gridPhotos, so the trailing add
                // tile is left out while positions still match.
                ArrayList<String> urlList = new ArrayList<>();
                for (int i = 0, l = selectedPhotos.size(); i < l; i++) {
                    urlList.add(selectedPhotos.get(i).getPath());
                }
                Intent showImageIntent = new Intent(activity, PhotoPagerActivity.class);
                showImageIntent.putStringArrayListExtra("photoUrlList", urlList);
                showImageIntent.putExtra("photoIndex", position);
                showImageIntent.putExtra("showIndicator", true);
                showImageIntent.putExtra("showSave", false);
                activity.startActivity(showImageIntent);
                overridePendingTransition(R.anim.head_in, R.anim.head_out);
            }

            @Override
            public void onItemDelete(int position) {
                // Deleting is ignored during a submit.
                if (!submitting) {
                    selectedPhotos.remove(position);
                    refreshPhotoGrid();
                }
            }

            @Override
            public void onAddClick() {
                pickPhotos();
            }
        });

        addPhotoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickPhotos();
            }
        });
    }

    @Override
    public void initData() {
        // The "tag" extra is read, and tabNames created, before loadChannels because its callback
        // appends to tabNames and compares names with tag.
        tag = getIntent().getStringExtra("tag");
        tabNames = new ArrayList<>();
        loadChannels();

        IntentFilter filter = new IntentFilter(uploadAction);
        // Registered here and unregistered in onDestroy.
        registerReceiver(uploadReceiver, filter);
        currentIntent = getIntent();
        if (currentIntent != null) {
            // Marks the share intent as the action to resume if the permission request below is
            // granted.
            permissionAction = 0;
            if (PermissionUtils.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                handleShareIntent(currentIntent);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
            }
        }
    }


    /**
     * Gives the title bar button a 68 dp width and the full bar height before setting its image.
     */
    public final void setTitleBarButton(ImageView button, int imageId) {
        int decorLen = DisplayUtils.dpToPx(activity, 68);
        ViewGroup.LayoutParams layoutParams = button.getLayoutParams();
        layoutParams.width = decorLen;
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        button.setLayoutParams(layoutParams);
        button.setImageResource(imageId);
    }

    /**
     * Takes the path of file URIs directly and looks up content URIs through MediaStore. It
     * rejects video types, files inside the app's data directory, empty paths, and anything past
     * maxPhotoCount.
     */
    public final void addPhoto(Uri imageUri) {
            if (imageUri == null) {
                return;
            }
            String path = imageUri.getPath();
            String scheme = imageUri.getScheme();
            if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
                path = getRealPathFromURI(activity, imageUri);
            }
            // The MIME type is guessed from the URI's extension, so a content URI without one
            // yields null and is not treated as video.
            String ext = MimeTypeMap.getFileExtensionFromUrl(imageUri.toString());
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            if (type != null && type.contains("video")) {
                return;
            }
            if (!TextUtils.isEmpty(path) && isAppPrivatePath(path)) {
                return;
            }
            if (!TextUtils.isEmpty(path) && selectedPhotos != null && selectedPhotos.size() < maxPhotoCount) {
                selectedPhotos.add(new Photo(path));
            }
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. Appending the separator
     * keeps a sibling such as dataDir + "2" from matching.
     */
    private boolean isAppPrivatePath(String path) {
        try {
            String canonical = new File(path).getCanonicalPath();
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            return canonical.equals(dataDir) || canonical.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            // A path that cannot be resolved counts as private, so addPhoto skips it.
            return true;
        }
    }

    @Override
    public void onBackPressed() {
        // The do/while(false) acts as a breakable block: break falls through to the plain exit
        // below, and return leaves after asking the user.
        do {
            if (published) {
                break;
            }
            String message = messageEdit.getText().toString().trim();
            if (null == message) {
                break;
            }
            // Line breaks are removed before the emptiness check.
            message = message.replaceAll("\r|\n", "");
            if (!TextUtils.isEmpty(message)) {
                confirmExit();
                return;
            }
            if (selectedPhotos.size() > 0) {
                confirmExit();
                return;
            }

        } while (false);

        // A post that was created is announced even when some of its photo uploads failed.
        if (null != postId && postId.length() > 0) {
            EventBus.getDefault().post(new SendPostEvent(SendPostEvent.Type.Create));
        }
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * Leaving through this dialog finishes with RESULT_OK but posts no SendPostEvent.
     */
    public final void confirmExit() {
        new MaterialDialog.Builder(activity).content("退出此次编辑?")
                .positiveText("退出").negativeText("取消")
                .neutralColorRes(R.color.app_color)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                }).show();
    }

    public BroadcastReceiver uploadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (uploadAction != null && uploadAction.equals(action)) {
                // getBoolean returns false when the extra is missing, which counts as a failed
                // upload.
                boolean isSuccess = intent.getExtras().getBoolean("isSuccess");  //检查上传是否成功
                handleUploadResult(isSuccess);
            }
        }
    };

    /**
     * Uses the token and photo at uploadedCount. A missing token, key, photo or path reports a
     * failure, which ends the upload chain.
     */
    public final void uploadNextPhoto() {
        if (uploadTokens != null && uploadTokens.size() > 0) {
            UploadToken uploadToken = uploadTokens.get(uploadedCount);
            if (uploadToken == null) {
                handleUploadResult(false);
            } else {
                String key = uploadToken.getKey();
                String token = uploadToken.getToken();
                Photo photo = pendingPhotos.get(uploadedCount);
                if (TextUtils.isEmpty(key) || TextUtils.isEmpty(token) || photo == null || TextUtils.isEmpty(photo.getPath())) {
                    handleUploadResult(false);
                } else {
                    uploadPhoto(photo, key, token);
                }
            }
        } else {
            handleUploadResult(false);
        }
    }

    public final void handleUploadResult(boolean success) {
        if (success) {
            // Pre-increment counts the photo that just finished. Example: with photoCount 3, the
            // third success makes it 3 and opens the detail; smaller counts start the next upload.
            if (++uploadedCount == photoCount) {
                ApiClient.cancelDialog();
                published = true;
                openPostDetail();
            } else {
                uploadNextPhoto();
            }
        } else {
            // A failure stops the remaining uploads until the next submit sends them on. The post
            // already exists with postId set, and published lets back exit without the prompt.
            ApiClient.cancelDialog();
            submitting = false;
            published = true;
            showToast("图片上传失败");
        }
    }

    /**
     * The award toast shows only when experience plus coins is positive. Request code 2037 returns
     * through onActivityResult to onBackPressed, which then exits without asking because published
     * is set.
     */
    public final void openPostDetail() {
        if (null != award && award.getExp() + award.getCoin() > 0) {
            ExpCoinToast.showExpCoinToast(activity, "+" + award.getExp() + "经验", "+" + award.getCoin() + "花币");
        }
        Intent intent = new Intent(activity, PostDetailActivity.class);
        intent.putExtra("postId", postId);
        intent.putExtra("fromCreate", true);
        startActivityForResult(intent, 2037);
    }

    /**
     * img_count tells the server how many photos follow, and presumably how many tokens to return.
     */
    public final void submitPost(String title, String content, int img_count, final ChannelNameEntity channel) {
        if (submitting) return;

        submitting = true;
        ApiClient.showDialog(activity, "上传中...", false, 100);
        // The post exists already when a photo upload failed: its photos are sent on from the
        // failed one, and no second post is made.
        if (pendingPhotos != null && uploadedCount < pendingPhotos.size()) {
            photoCount = pendingPhotos.size();
            uploadNextPhoto();
            return;
        }
        JSONObject params = new JSONObject();
        params.put("title", title);
        params.put("content", content);
        params.put("img_count", img_count);
        params.put("cname", channel.getName());
        params.put("cid", channel.getId());

        // A post without tokens counts as published at once; otherwise uploads start with the
        // first photo.
        ApiClient.postBBS("social", "POST", "sns/posts", params, new ApiCallback() {
            @Override
            public void onFail(Call call, IOException e) {
                submitting = false;
                ApiClient.cancelDialog();
            }

            @Override
            public void onSuccess(Call call, String json) {
                BaseDataEntity entity = ApiClient.parseData(activity, json);
                if (null == entity) {
                    submitting = false;
                    ApiClient.cancelDialog();
                    return;
                }
                if (entity.getStatus() == 100) {
                    SendPostRespEntity respEntity = JsonUtils.parseObject(entity.getData(), SendPostRespEntity.class);
                    if (null != respEntity) {
                        postId = respEntity.getPostId();
                        award = respEntity.getAward();
                        uploadTokens = respEntity.getTokens();
                        AppLog.d("qiniuEntities===" + (uploadTokens == null ? 0 : uploadTokens.size()));
                        if (uploadTokens == null || uploadTokens.isEmpty()) {
                            ApiClient.cancelDialog();
                            showToast("发布成功");
                            published = true;
                            openPostDetail();
                        } else {
                            // Photos are copied off the UI thread, and uploadedCount is reset on
                            // the UI thread only after the copy is complete, so the first upload
                            // sees the full list.
                            pendingPhotos = new ArrayList<>();
                            //逐个添加到待上传的list
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    for (Photo photo: selectedPhotos) {
                                        if (photo != null) {
                                            String path = photo.getPath();
                                            if (!TextUtils.isEmpty("" + photo.getPath())) {
                                                // The copy keeps each photo's original flag, which
                                                // uploadPhoto reads to decide about compression.
                                                pendingPhotos.add(new Photo(path, photo.getIsOriginal()));
                                            }
                                        }
                                    }
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            uploadedCount = 0;
                                            uploadNextPhoto();
                                        }
                                    });

                                }
                            }).start();
                        }

                    }
                } else {
                    ApiClient.cancelDialog();
                    submitting = false;
                    showToast(entity.getMessage());
                }
            }
        });
    }

    /**
     * Runs compression and the upload call on a new thread. The result arrives later as an
     * uploadAction broadcast, not as a return value.
     */
    public final void uploadPhoto(final Photo photo, final String key, final String token) {
        final String path = photo.getPath();
        final File file = new File(path);
        // The timestamp in the name gives each compression its own file in the external cache.
        final String compressedPath = getApplicationContext().getExternalCacheDir() + "/img_" + System.currentTimeMillis() + "_compressed.jpg";
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean isCompressed = false;
                // Originals and GIFs are uploaded untouched; other images are compressed at
                // quality 75.
                if (photo.getIsOriginal() || photo.getIsGif()) {
                    isCompressed = false;
                } else {
                    // 1 * 1024 * 1024 is 1,048,576 bytes. Smaller files use plain compression,
                    // larger ones the size-aware variant.
                    if (file.length() < (1 * 1024 * 1024)) {
                        isCompressed = ImageCompressor.compressBitmap(path, compressedPath, 75);
                    } else {
                        isCompressed = ImageCompressor.compressBitmapWithSize(path, compressedPath, 75);
                    }
                }
                // When compression reports false, the original file is uploaded instead.
                if (isCompressed) {
                    final File compressedFile = new File(compressedPath);
                    QiniuUploader.uploadFileToQiniu(activity, compressedFile, key, token, uploadAction);
                } else {
                    QiniuUploader.uploadFileToQiniu(activity, file, key, token, uploadAction);
                }
            }
        }).start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results are ignored for both request codes, so cancelling the detail screen
        // leaves this screen open.
        if (resultCode == RESULT_CANCELED) {
            return;
        }
        switch (requestCode) {
            case 2037:
                onBackPressed();
                break;
            case 3001:
                if (null != data) {
                    // Appended without a limit check here; the picker was asked for no more than
                    // the free slots.
                    List<Photo> photos = (List<Photo>) data.getSerializableExtra("SELECTED_PHOTOS");
                    selectedPhotos.addAll(photos);
                    refreshPhotoGrid();
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // Re-runs whichever action permissionAction recorded, since the request itself was
            // issued from several places.
            boolean succuess = PermissionUtils.checkPermissionsResult(grantResults);
            if (succuess) {
                if (permissionAction == 0) {
                    if (currentIntent != null) {
                        handleShareIntent(currentIntent);
                    }
                } else if (permissionAction == 1) {
                    pickPhotos();
                }
            } else {
                // On denial a dialog explains how to enable storage access in settings.
                PermissionUtils.showPermissionDialog(activity, "选取照片需要[读写手机存储]权限\n请点击\"设置\"-\"权限管理\"-开启[读写手机存储]权限。");
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v.getId() == R.id.communitypost_et_message && canScrollText(messageEdit)) {
            // While the text can scroll, parents are asked not to steal the gesture, and the claim
            // is released on ACTION_UP.
            v.getParent().requestDisallowInterceptTouchEvent(true);
            if (event.getAction() == MotionEvent.ACTION_UP) {
                v.getParent().requestDisallowInterceptTouchEvent(false);
            }
        }
        // Returning false lets the EditText still handle the touch itself.
        return false;
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A share arriving while this screen exists replaces currentIntent and goes through the
        // same permission check as initData.
        currentIntent = intent;
        permissionAction = 0;
        if (PermissionUtils.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            handleShareIntent(currentIntent);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in initData.
        unregisterReceiver(uploadReceiver);
        super.onDestroy();
    }

    public final void refreshPhotoGrid() {
        // Rebuilds the adapter's list from selectedPhotos each time.
        gridPhotos.clear();
        gridPhotos.addAll(selectedPhotos);

        int size = gridPhotos.size();
        // The add tile appears only for 1 to 8 photos. At 9 there is none; at 0 the grid is hidden
        // and the large add view is shown instead.
        if (size > 0 && size < maxPhotoCount) {
            gridPhotos.add(new Photo("add_image"));
        }
        photoAdapter.notifyDataSetChanged();
        if (gridPhotos.size() > 0) {
            photoGrid.setVisibility(View.VISIBLE);
            addPhotoView.setVisibility(View.GONE);
        } else {
            photoGrid.setVisibility(View.GONE);
            addPhotoView.setVisibility(View.VISIBLE);
        }

        photoAdapter.notifyDataSetChanged();
    }
}
