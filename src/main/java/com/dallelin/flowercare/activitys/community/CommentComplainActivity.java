/*
 * Shows the details of a content-deletion operation and lets the user appeal it. initData reads
 * the "opId" extra and, if it is non-empty, loadOpInfo fetches the operation with a GET to
 * sns/common/op/<opId>. On success it stores the result in opInfo and calls bindOpInfo, which
 * fills in the avatar, name, time and judgement text. Only then does it attach the click listener
 * to the complain button. Pressing the button makes submitComplain post an appeal and, on an
 * accepted status, open ChatMessageActivity with the operator's user info.
 */
package com.dallelin.flowercare.activitys.community;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.facebook.drawee.view.SimpleDraweeView;
import com.dallelin.flowercare.R;
import com.dallelin.flowercare.entity.shop.BaseDataEntity;
import com.dallelin.hhcc_common.base.BaseActivity;

import java.io.IOException;

import com.dallelin.flowercare.api.ApiCallback;

import com.dallelin.flowercare.entity.community.OpInfo;
import com.dallelin.flowercare.entity.community.OpUserInfo;

import com.dallelin.hhcc_common.base.utils.DateUtils;
import com.dallelin.hhcc_common.base.utils.JsonUtils;

import okhttp3.Call;

import com.dallelin.flowercare.api.ApiClient;

import com.dallelin.flowercare.utils.ImageLoader;
import com.dallelin.flowercare.utils.ResourceUtils;

public class CommentComplainActivity extends BaseActivity implements View.OnClickListener {
    public SimpleDraweeView avatarView;
    public TextView usernameTv;
    public TextView timeTv;
    public TextView tipTv;

    public Button complainBtn;
    /**
     * Taken from the "opId" intent extra. When it is empty, no details are loaded and the complain
     * button never gets a listener.
     */
    public String opId;
    /**
     * Assigned only in loadOpInfo's success path. Both bindOpInfo and the appeal message built in
     * submitComplain read it.
     */
    public OpInfo opInfo;

    public TextView titleTv;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment_complain);
    }

    @Override
    public void initListener() {

    }

    @Override
    public void initTitleBar() {
        setupTitleBar(this.findViewById(R.id.title_bar));
        titleTv = (TextView) this.findViewById(R.id.title_bar_title);
        titleTv.setText(ResourceUtils.getString(R.string.activity_delete_comment_page_title));
        findViewById(R.id.title_bar_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CommentComplainActivity.this.finish();
            }
        });
    }

    @Override
    public void initView() {
        avatarView = (SimpleDraweeView) findViewById(R.id.content_detail_civ_userphoto);
        tipTv = (TextView) findViewById(R.id.post_content_tv_tip);
        complainBtn = (Button) findViewById(R.id.post_content_btn_complain);

        usernameTv = (TextView) findViewById(R.id.content_detail_tv_username);
        timeTv = (TextView) findViewById(R.id.content_detail_tv_ctime);
    }

    @Override
    public void initData() {
        opId = getIntent().getStringExtra("opId");
        if (!TextUtils.isEmpty(opId)) {
            loadOpInfo();
        }

    }


    /**
     * Runs from loadOpInfo's callback right after opInfo is assigned. Because the listener is
     * attached here and not in initListener, the button stays inert until the details have been
     * shown.
     */
    public final void bindOpInfo() {
        ImageLoader.displayImageDP(opInfo.getImg_url(), avatarView, 54);

        usernameTv.setText(opInfo.getName());
        // The raw ts value is turned into display text by DateUtils.formatDateTime.
        timeTv.setText(DateUtils.formatDateTime(opInfo.getTs()));
        tipTv.setText(opInfo.getJudge());
        complainBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.post_content_btn_complain:
                if (!TextUtils.isEmpty(opId)) {
                    submitComplain(opId);
                }
                break;
        }
    }

    /**
     * 申诉被删除内容
     */
    public final void submitComplain(String opId) {
        JSONObject object = new JSONObject();
        object.put("op_id", opId);
        // The appeal body is the single field {"op_id": opId}, posted through the "social"
        // service.
        ApiClient.postBBS("social", "POST", "sns/common/comment/appeal", object, new ApiCallback() {

            @Override
            public void onFail(Call call, IOException e) {
                showMessage("网络出错");
            }

            @Override
            public void onSuccess(Call call, String response) {
                BaseDataEntity data = ApiClient.parseData(activity, response);
                // When parseData yields nothing, the callback does nothing more: no message and no
                // navigation.
                if (data == null) {
                    return;
                }
                int status = data.getStatus();
                // Statuses 100 and 302 both open the chat with the operator named in the response
                // data. Any other status shows the server's own message.
                if (status == 100 || status == 302) {
                    OpUserInfo opUserInfo = JsonUtils.parseObject(data.getData(), OpUserInfo.class);
                    if (opUserInfo != null) {
                        Intent intent = new Intent(activity, ChatMessageActivity.class);
                        intent.putExtra("name", opUserInfo.getOp_name());
                        intent.putExtra("id", opUserInfo.getOp_uid());
                        // Only status 100 adds an "oneMsg" opening line built from opInfo's name.
                        // Under 302 the chat opens without it.
                        if (status == 100) {
                            intent.putExtra("oneMsg", "我是" + opInfo.getName() + "，我对删除操作有所疑问，我有如下申诉理由：");
                        }
                        startActivity(intent);
                    }
                } else {
                    showMessage(data.getMessage());
                }
            }
        });
    }

    /**
     * 查询删除操作的详情
     */
    public final void loadOpInfo() {
        ApiClient.postBBS("social", "GET", "sns/common/op/" + opId, null, new ApiCallback() {

            @Override
            public void onFail(Call call, IOException e) {
                showMessage("网络出错");
            }

            @Override
            public void onSuccess(Call call, String response) {
                BaseDataEntity data = ApiClient.parseData(activity, response);
                if (data == null) {
                    return;
                }
                // A non-100 status shows the generic network-error text, not the server message.
                if (data.getStatus() == 100) {
                    opInfo = JsonUtils.parseObject(data.getData(), OpInfo.class);
                    bindOpInfo();
                } else {
                    showMessage("网络出错");
                }
            }
        });
    }
}
