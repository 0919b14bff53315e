/*
 * Shows a comment box for a community post, prefilled with a saved draft, and posts the typed text
 * and an optional single photo count to the social API. The draft key is the replied comment id
 * when the launching intent carries reply extras, otherwise the post id. When the server answers
 * with upload tokens, the picked photo is copied, optionally compressed on a worker thread and
 * handed to the uploader, which reports back through a broadcast that initData registers and
 * onDestroy unregisters. The submitting flag blocks repeat sends, and the result goes back to the
 * caller through setResult as "commentEntity" or "delete".
 */
package com.dallelin.flowercare.activitys.community;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSONObject;
import com.dallelin.flowercare.R;
import com.dallelin.flowercare.activitys.common.PhotoPagerActivity;
import com.dallelin.flowercare.entity.community.CommentEntity;
import com.dallelin.flowercare.entity.shop.BaseDataEntity;
import com.dallelin.flowercare.eventbus.UserInfoChangeEvent;
import com.dallelin.flowercare.view.ExpCoinToast;
import com.dallelin.flowercare.view.NoBackEditText;
import com.dallelin.flowercare.view.PopupImageView;
import com.dallelin.flowercare.view.photopicker.Photo;
import com.dallelin.flowercare.view.photopicker.PhotoPickerActivity;
import com.litesuits.common.data.DataKeeper;

import com.dallelin.flowercare.utils.permission.PermissionUtils;

import com.dallelin.flowercare.view.photopicker.PhotoPickerIntents;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.dallelin.flowercare.entity.community.UploadToken;

import com.dallelin.flowercare.api.ApiCallback;

import com.dallelin.flowercare.entity.community.CommentPostResult;

import com.dallelin.hhcc_common.base.utils.DateUtils;
import com.dallelin.flowercare.utils.ImageCompressor;
import com.dallelin.hhcc_common.base.utils.JsonUtils;
import com.dallelin.hhcc_common.base.utils.AppLog;
import com.dallelin.flowercare.utils.ToastUtils;

import okhttp3.Call;

import com.dallelin.flowercare.api.ApiClient;

import com.dallelin.flowercare.utils.CacheUtil;
import com.dallelin.flowercare.utils.QiniuUploader;

import org.greenrobot.eventbus.EventBus;

/**
 *公共评论页面
 */
public class CommTranCommentActivity extends FragmentActivity implements View.OnClickListener {
    /**
     * Holds this activity so anonymous callbacks and worker threads can use it as their Context.
     */
    public Activity activity;
    public RelativeLayout rootLayout;
    public NoBackEditText inputEditText;
    /**
     * Cache named "commentHistory" that maps replyCmtId (reply mode) or postId to unsent text; a
     * successful post overwrites the entry with an empty string.
     */
    public DataKeeper draftKeeper;
    public ImageView commentIcon;
    public ImageView deleteIcon;
    public Button sendButton;
    public PopupImageView imageView;
    public RelativeLayout imageLayout;
    public String postId;
    public boolean submitting = false;
    public String replyUserName;
    public String replyUid;
    public String replyCmtId;
    /**
     * Mirror of pickedPhotos made by refreshPreview; its size picks the dialog style and becomes
     * img_count, and it feeds the preview pager.
     */
    public ArrayList<Photo> selectedPhotos = new ArrayList<>();
    /**
     * Latest non-empty picker result; the upload thread copies from this list, not from
     * selectedPhotos.
     */
    public ArrayList<Photo> pickedPhotos = new ArrayList<>();
    public int maxPhotoCount = 1;
    public static final int PERMISSION_REQUEST_CODE = 15;
    /**
     * Tokens from the post response; uploadNextPhoto reads only element 0 and pairs it with
     * element 0 of uploadPhotos.
     */
    public List<UploadToken> uploadTokens;
    public ArrayList<Photo> uploadPhotos;
    /**
     * Built locally from the post response and the typed text, then returned to the caller as
     * "commentEntity".
     */
    public CommentEntity comment;
    public int coinCount;
    public int expCount;
    public String extraText;
    /**
     * Broadcast action handed to the uploader and matched by uploadReceiver; the same string
     * builds the IntentFilter in initData.
     */
    public String uploadAction = "com.dallelin.flowercare.communityPostActivity.commentUploadPhoto";

    //    图片上传完毕的回调
    public BroadcastReceiver uploadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (uploadAction != null && uploadAction.equals(action)) {
                if (intent.getExtras() != null) {
                    boolean isSuccess = intent.getExtras().getBoolean("isSuccess");
                    finishUpload(isSuccess);
                }
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Order matters: bindViews fills the fields that bindListeners and initData use, and
        // initData needs the input box to restore the draft.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comm_tran_comment);
        activity = this;
        bindViews();
        bindListeners();
        initData();
    }

    public final void bindViews() {
        rootLayout = (RelativeLayout) findViewById(R.id.tran_comment_root_layout);
        inputEditText = (NoBackEditText) findViewById(R.id.tran_comment_et_input_comment);
        commentIcon = (ImageView) findViewById(R.id.tran_comment_iv);
        deleteIcon = (ImageView) findViewById(R.id.tran_comment_iv_del);
        sendButton = (Button) findViewById(R.id.tran_comment_btn_send);
        imageView = (PopupImageView) findViewById(R.id.tran_comment_iv_image);
        imageLayout = (RelativeLayout) findViewById(R.id.tran_comment_iv_layout);
    }

    public final void bindListeners() {
        rootLayout.setOnClickListener(this);
        commentIcon.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        imageView.setOnClickListener(this);
        findViewById(R.id.tran_comment_bottom_layout).setOnClickListener(this);
        deleteIcon.setOnClickListener(this);
        // The back key inside the edit box saves the trimmed text under the same key rule as the
        // root-layout tap, then closes; whitespace-only text is not saved, so an older draft
        // stays.
        inputEditText.setBackClickListener(new NoBackEditText.OnBackClickListener() {
            @Override
            public void onBackClicked() {
                String content = inputEditText.getText().toString().trim();
                if (!TextUtils.isEmpty(content) && draftKeeper != null) {
                    if (replyCmtId != null) {
                        draftKeeper.put(replyCmtId, content);
                    } else {
                        draftKeeper.put(postId, content);
                    }
                }
                onBackPressed();
            }
        });
    }

    public final void initData() {
        // Created before any draft lookup, since both branches below read from it.
        draftKeeper = CacheUtil.getDataKeeper(activity, "commentHistory");
        Intent intent = getIntent();
        postId = intent.getStringExtra("postId");
        String preCommentContent;
        // The presence of "cmtuname" alone switches to reply mode, which also supplies the reply
        // uid, the reply comment id and the hint.
        if (intent.hasExtra("cmtuname")) {
            replyUserName = intent.getStringExtra("cmtuname");
            replyUid = intent.getStringExtra("cmtuid");
            replyCmtId = intent.getStringExtra("cmtid");
            inputEditText.setHint("回复" + replyUserName);
            preCommentContent = draftKeeper.get(replyCmtId, "");
            inputEditText.setText(preCommentContent);
        } else {
            preCommentContent = draftKeeper.get(postId, "");
            inputEditText.setText(preCommentContent);
        }
        // Places the cursor after the restored draft; with no draft the default "" gives position
        // 0, and a draft "hello" gives 5.
        inputEditText.setSelection(preCommentContent.length());
        IntentFilter filter = new IntentFilter(uploadAction);
        // Must stay paired with unregisterReceiver in onDestroy.
        registerReceiver(uploadReceiver, filter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick returns here and leaves the previous photo in place.
        if (resultCode != RESULT_OK) {
            return;
        }
        // 3001 matches the request code used by pickPhoto; an empty or missing list also keeps the
        // earlier photo.
        if (requestCode == 3001 && data != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            List<Photo> photos = (List<Photo>) data.getSerializableExtra("SELECTED_PHOTOS");
            if (photos != null && photos.size() > 0) {
                pickedPhotos.clear();
                pickedPhotos.addAll(photos);
                refreshPreview();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        hideKeyboard();
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tran_comment_iv:
                pickPhoto();
                break;
            // Clearing both lists makes the next send report img_count 0 and skip the upload step.
            case R.id.tran_comment_iv_del:
                pickedPhotos.clear();
                selectedPhotos.clear();
                imageLayout.setVisibility(View.GONE);
                break;
            case R.id.tran_comment_iv_image:
                openPhotoPreview();
                break;
            case R.id.tran_comment_btn_send:
                // Trimmed, so whitespace-only input is rejected with a toast and nothing is sent.
                String content = inputEditText.getText().toString().trim();
                if (TextUtils.isEmpty(content)) {
                    ToastUtils.showShortToast(activity, "还没有输入任何信息");
                    return;
                }
                submitComment(postId, content);
                break;
            // Tapping outside the input bar saves the draft and closes, but does nothing while a
            // send is in flight. The bottom layout is registered as clickable with no case here,
            // so taps on it are consumed and do not reach the root layout.
            case R.id.tran_comment_root_layout:
                if (!submitting) {
                    String draft = inputEditText.getText().toString().trim();
                    if (!TextUtils.isEmpty(draft) && draftKeeper != null) {
                        if (replyCmtId != null) {
                            draftKeeper.put(replyCmtId, draft);
                        } else {
                            draftKeeper.put(postId, draft);
                        }
                    }
                    onBackPressed();
                }
                break;
        }
    }

    public final void refreshPreview() {
        // Copies rather than aliases pickedPhotos; with an empty list the preview layout keeps its
        // current visibility.
        selectedPhotos.clear();
        selectedPhotos.addAll(pickedPhotos);
        if (selectedPhotos.size() > 0) {
            // Only the first photo is shown, matching the picker limit of one.
            Photo photo = selectedPhotos.get(0);
            imageLayout.setVisibility(View.VISIBLE);
            Uri uri = Uri.fromFile(new File(photo.getPath()));
            imageView.setImageURI(uri);
        }
    }

    public final void pickPhoto() {
        // Without the storage permission the request is made instead, and
        // onRequestPermissionsResult calls this method again once it is granted.
        if (PermissionUtils.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Intent intent = new Intent(activity, PhotoPickerActivity.class);
            PhotoPickerIntents.setColumn(intent, 3);
            PhotoPickerIntents.setPhotoCount(intent, 1);
            PhotoPickerIntents.setShowCamera(intent, true);
            startActivityForResult(intent, 3001);
        } else {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Other request codes are left to the superclass call above.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            if (PermissionUtils.checkPermissionsResult(grantResults)) {
                pickPhoto();
            } else {//没有获取到权限
                PermissionUtils.showPermissionDialog(activity, "图片需要[读写手机存储]权限\n请点击\"设置\"-\"权限管理\"-开启[读写手机存储]权限。");
            }
        }
    }

    /**
     * The submitting flag blocks repeat sends. It is reset only on failure paths (network failure,
     * an unreadable answer, status 303, other statuses, failed upload) so the user can try again.
     * After success it stays set while the page closes.
     */
    public final void submitComment(String postId, String content) {
        if (submitting) {
            return;
        }
        submitting = true;
        // A photo send gets a non-cancelable wait dialog because it is followed by an upload that
        // can take longer.
        if (selectedPhotos.size() > 0) {
            ApiClient.showDialogDirect(this, getResources().getString(R.string.common_please_wait), false);
        } else {
            ApiClient.showDialog(activity);
        }
        JSONObject postData = new JSONObject();
        // Reply fields are sent only in reply mode, keyed the same way as the launching intent
        // extras.
        if (!TextUtils.isEmpty(replyUserName)) {
            postData.put("cmtuname", replyUserName);
            postData.put("cmtuid", replyUid);
            postData.put("cmtid", replyCmtId);
        }
        postData.put("content", content);
        // Given the picker limit this is 0 or 1.
        postData.put("img_count", selectedPhotos.size());
        // For postId "42" the path becomes "sns/post/42/comment".
        ApiClient.postBBS("social", "POST", "sns/post/" + postId + "/comment", postData,
                new ApiCallback() {
                    @Override
                    public void onFail(Call call, IOException e) {
                        submitting = false;
                        ApiClient.cancelDialog();
                        AppLog.e("statusCode:" + e.toString());
                        ToastUtils.showShortToast(activity, "评论失败");
                    }

                    @Override
                    public void onSuccess(Call call, String response) {
                        // A null parse counts as failure and unlocks sending.
                        BaseDataEntity baseData = ApiClient.parseData(activity, response);
                        if (baseData == null) {
                            submitting = false;
                            ApiClient.cancelDialog();
                            ToastUtils.showShortToast(activity, "评论失败");
                            return;
                        } else {
                            // Status 100 is the only branch that parses the data as a
                            // CommentPostResult and builds the returned comment.
                            if (baseData.getStatus() == 100) {
                                CommentPostResult commentPostResult = JsonUtils.parseObject(baseData.getData(), CommentPostResult.class);
                                if (commentPostResult != null) {
                                    coinCount = commentPostResult.getCoin();
                                    expCount = commentPostResult.getExp();
                                    //构造返回backActivity的实体CommentEntity
                                    comment = new CommentEntity();
                                    comment.setId(commentPostResult.getCmtid());
//                                    这里默认全部都是自己的
                                    comment.setIsMine(true);
                                    // Image URLs come from the response, so the returned comment
                                    // can list them before the upload itself has finished.
                                    comment.setImg_urls((ArrayList) commentPostResult.getImg_urls());
                                    comment.setIslegal(true);
                                    comment.setContent(content);
                                    // The timestamp is the local time of the response, not a
                                    // server value.
                                    comment.setTs(DateUtils.formatYMDTZ(System.currentTimeMillis()));
                                    // The reply target is set as the comment's user only in reply
                                    // mode; the author block always comes from the response.
                                    if (!TextUtils.isEmpty(replyUserName)) {
                                        CommentEntity.UserBean replyee = new CommentEntity.UserBean();
                                        replyee.setName(replyUserName);
                                        replyee.setUid(replyUid);
                                        comment.setUser(replyee);
                                    }
                                    CommentEntity.AuthorBean author = new CommentEntity.AuthorBean();
                                    author.setName(commentPostResult.getUname());
                                    author.setImg_url(commentPostResult.getImg_url());
                                    author.setUid(commentPostResult.getUid());
                                    comment.setAuthor(author);
                                    // Clears the draft under the same key it was saved with, so
                                    // the next open starts empty.
                                    if (replyCmtId != null) {
                                        draftKeeper.put(replyCmtId, "");
                                    } else {
                                        draftKeeper.put(postId, "");
                                    }
                                    uploadTokens = commentPostResult.getTokens();
                                    // Tokens mean photos are still to be sent; without them the
                                    // comment is complete and the page closes at once.
                                    if (uploadTokens != null && !uploadTokens.isEmpty()) {
                                        //按顺序上传，token和photo一一对应
                                        uploadPhotos = new ArrayList<>();
                                        // Copies each picked photo with a non-null path into
                                        // uploadPhotos (path and original flag) off the UI thread,
                                        // then posts uploadNextPhoto back to the UI thread.
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                //在线程中拷贝列表
                                                for (Photo photo : pickedPhotos) {
                                                    if (photo != null) {
                                                        String path = photo.getPath();
                                                        if (!TextUtils.isEmpty("" + photo.getPath())) {
                                                            uploadPhotos.add(new Photo(path, photo.getIsOriginal()));
                                                        }
                                                    }
                                                }
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        uploadNextPhoto();
                                                    }
                                                });
                                            }
                                        }).start();
                                    } else {
                                        // Same steps as the success branch of finishUpload, minus
                                        // the null check on comment, which was just built.
                                        ApiClient.cancelDialog();
                                        showRewardToast();
                                        hideKeyboard();
                                        Intent intent = new Intent();
                                        intent.putExtra("commentEntity", comment);
                                        setResult(Activity.RESULT_OK, intent);
                                        onBackPressed();
                                    }
                                } else {
                                    submitting = false;
                                    ApiClient.cancelDialog();
                                    ToastUtils.showShortToast(activity, "评论失败");
                                }
                            } else if (baseData.getStatus() == 301) {
                                // Returns "delete" set to true so the caller can react to the
                                // removed post; submitting stays set because the page closes.
                                ApiClient.cancelDialog();
                                ToastUtils.showShortToast(activity, "帖子已被删除");
                                Intent intent = new Intent();
                                intent.putExtra("delete", true);
                                setResult(Activity.RESULT_OK, intent);
                                onBackPressed();
                            } else if (baseData.getStatus() == 303) {
                                submitting = false;
                                ApiClient.cancelDialog();
                                // The server's data string is shown as the toast text.
                                ToastUtils.showShortToast(activity, baseData.getData());
                            } else {
                                ToastUtils.showShortToast(activity, "评论失败");
                                submitting = false;
                                ApiClient.cancelDialog();
                            }
                        }
                    }
                });
    }

    public final void uploadNextPhoto() {
        // Every missing token, key, token string, photo or path ends in finishUpload(false), which
        // unlocks sending again.
        if (uploadTokens == null || uploadTokens.size() <= 0) {
            finishUpload(false);
            return;
        }
        UploadToken token = uploadTokens.get(0);
        if (token != null) {
            String key = token.getKey();
            String tokenStr = token.getToken();
            Photo photo = uploadPhotos.get(0);
            if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(tokenStr) &&
                    photo != null && !TextUtils.isEmpty(photo.getPath())) {
                compressAndUpload(photo, key, tokenStr);
            } else {
                finishUpload(false);
            }
        } else {
            finishUpload(false);
        }
    }

    /**
     * 先压缩然后再上传
     */
    public final void compressAndUpload(Photo photo, String key, String token) {
        String path = photo.getPath();
        File originalFile = new File(path);
        String compressedPath = getApplicationContext().getExternalCacheDir() + "/img_" + System.currentTimeMillis() + "_compressed.jpg";
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean compressed = false;
                if (!photo.getIsOriginal() && !photo.getIsGif()) {
                    if (originalFile.length() >= 1024 * 1024) {//大于1M的
                        compressed = ImageCompressor.compressBitmapWithSize(path, compressedPath, 75);
                    } else {
                        compressed = ImageCompressor.compressBitmap(path, compressedPath, 75);
                    }
                }
                if (compressed) {
                    File compressedFile = new File(compressedPath);
                    QiniuUploader.uploadFileToQiniu(activity, compressedFile, key, token, uploadAction);
                } else {
                    QiniuUploader.uploadFileToQiniu(activity, originalFile, key, token, uploadAction);
                }
            }
        }).start();
    }

    public final void finishUpload(boolean isSuccess) {
        // Runs on the main thread, called by the receiver or by uploadNextPhoto, and always closes
        // the wait dialog first.
        ApiClient.cancelDialog();
        if (isSuccess) {
            showRewardToast();
            // The guard keeps a success broadcast with no built comment from sending a null extra,
            // while the page still closes.
            if (comment != null) {
                Intent intent = new Intent();
                intent.putExtra("commentEntity", comment);
                setResult(Activity.RESULT_OK, intent);
            }
            onBackPressed();
        } else {
            // Keeps the page open with the text intact so the user can press send again, which
            // repeats the whole post request.
            submitting = false;//上传失败需要允许继续上传
            ToastUtils.showShortToast(activity, "图片上传失败");
        }
    }

    public final void openPhotoPreview() {
        // Passes only the first selected photo's local path; saving is disabled in the pager.
        ArrayList<String> photoUrlList = new ArrayList<>();
        if (selectedPhotos.size() > 0) {
            Photo photo = selectedPhotos.get(0);
            if (photo != null) {
                photoUrlList.add(photo.getPath());
                Intent intent = new Intent(activity, PhotoPagerActivity.class);
                intent.putStringArrayListExtra("photoUrlList", photoUrlList);
                intent.putExtra("showSave", false);
                startActivity(intent);
                overridePendingTransition(0, 0);
            }
        }
    }

    public final void hideKeyboard() {
        InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Needs a focused view for its window token; without one the keyboard is left as it is.
        if (im != null && getCurrentFocus() != null) {
            im.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public final void showRewardToast() {
        // Shown only when the rewards sum above zero; exp 5 and coin 2 give "+5经验" and "+2花币".
        if (coinCount + expCount > 0) {
            ExpCoinToast.showExpCoinToast(
                    this,
                    "+" + expCount + "经验",
                    "+" + coinCount + "花币");
            // Posted only together with the toast, so zero rewards send no UserInfoChangeEvent.
            EventBus.getDefault().post(new UserInfoChangeEvent());
        }
    }

    @Override
    public void onDestroy() {
        // Pairs with the registerReceiver call in initData.
        unregisterReceiver(uploadReceiver);
        super.onDestroy();
    }
}
